/*
 * Groups up to 256 bone attachments under schema version 1 and rejects any two that share the same
 * model id and bone id. The public constructors copy the array and find duplicates with a hash
 * set. wrapTrusted keeps the given array and instead requires strict ascending order by model id,
 * then by bone id. getEncodedSize adds each bone's size to a 3-byte base.
 */
package uk.co.pridenia.replaycore.internal.legacy;

import java.util.HashSet;
import java.util.Set;

public final class CustomModel {
    public static final int SCHEMA_VERSION = 1;
    public static final int MAX_BONES = 256;

    private final int schemaVersion;
    private final boolean trusted;
    private final BoneAttachment[] bones;

    public CustomModel(boolean trustedSource, BoneAttachment[] bones) {
        this(SCHEMA_VERSION, trustedSource, bones);
    }
    public CustomModel(int schemaVersion, boolean trustedSource, BoneAttachment[] bones) {
        this(schemaVersion, trustedSource, bones, false);
    }

    private CustomModel(int schemaVersion, boolean trustedSource, BoneAttachment[] bones,
                        boolean capturePreviouslyValidated) {
        if (schemaVersion != SCHEMA_VERSION) throw new IllegalArgumentException("unsupported custom model schema");
        if (bones == null) throw new IllegalArgumentException("bones must not be null");
        if (bones.length > MAX_BONES) throw new IllegalArgumentException("custom model snapshot exceeds 256 bones");
        // A trusted capture shares the caller's array, so its order and contents must stay fixed
        // after the call.
        BoneAttachment[] copy = capturePreviouslyValidated ? bones : bones.clone();
        for (BoneAttachment bone : copy) if (bone == null) throw new IllegalArgumentException("bones must not contain null");

        if (capturePreviouslyValidated) {
            // Strict ascending order places equal identities next to each other, so comparing
            // neighbours finds duplicates in one pass: ("m","a") then ("m","b") passes, the
            // reversed pair is reported as unsorted, and an equal pair is reported as a duplicate.
            for (int i = 1; i < copy.length; i++) {
                BoneAttachment previous = copy[i - 1], current = copy[i];
                int byModel = previous.getModelId().compareTo(current.getModelId());
                int order = byModel != 0 ? byModel : previous.getBoneId().compareTo(current.getBoneId());
                if (order >= 0) {
                    throw new IllegalArgumentException(order == 0
                            ? "duplicate custom model bone identity: "
                            + current.getModelId() + ':' + current.getBoneId()
                            : "capture-owned custom model bones must be sorted");
                }
            }
        } else {
            Set<String> seen = new HashSet<String>();
            for (BoneAttachment bone : copy) {
                // Validated ids cannot contain NUL, so the separator keeps pairs apart: ("a","bc")
                // and ("ab","c") give different keys.
                String identity = bone.getModelId() + '\0' + bone.getBoneId();
                if (!seen.add(identity))
                    throw new IllegalArgumentException("duplicate custom model bone identity: "
                            + bone.getModelId() + ':' + bone.getBoneId());
            }
        }
        this.schemaVersion = schemaVersion;
        // The trust flag is only stored and reported; none of the checks here depend on it.
        this.trusted = trustedSource;
        this.bones = copy;
    }

    public static CustomModel wrapTrusted(boolean trustedSource, BoneAttachment[] bones) {
        return new CustomModel(SCHEMA_VERSION, trustedSource, bones, true);
    }

    public int getSchemaVersion() { return schemaVersion; }
    public boolean isTrusted() { return trusted; }
    public boolean isTrustedSource() { return trusted; }
    public BoneAttachment[] copyBones() { return bones.clone(); }
    public int getBoneCount() { return bones.length; }
    public boolean isEmpty() { return bones.length == 0; }
    public BoneAttachment getBone(int index) { return bones[index]; }

    public int getEncodedSize() {
        // An empty model still counts as 3 bytes.
        int size = 3;
        for (BoneAttachment bone : bones) size += bone.getEncodedSize();
        return size;
    }
}
