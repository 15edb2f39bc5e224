package uk.co.pridenia.replaycore.internal.modern;

import java.util.HashSet;
import java.util.Set;

public final class Skeleton {
    public static final int SCHEMA_VERSION = 1;
    public static final int MAX_BONES = 256;

    private final int schemaVersion;
    private final boolean captureOwned;
    private final Bone[] bones;

    public Skeleton(boolean captureOwned, Bone[] bones) {
        this(SCHEMA_VERSION, captureOwned, bones);
    }

    public Skeleton(int schemaVersion, boolean captureOwned, Bone[] bones) {
        this(schemaVersion, captureOwned, bones, false);
    }

    private Skeleton(int schemaVersion, boolean captureOwned, Bone[] bones, boolean capture) {
        if (schemaVersion != SCHEMA_VERSION) {
            throw new IllegalArgumentException("unsupported custom model schema");
        }
        if (bones == null) {
            throw new IllegalArgumentException("bones must not be null");
        }
        if (bones.length > MAX_BONES) {
            throw new IllegalArgumentException("custom model snapshot exceeds 256 bones");
        }
        Bone[] safe = capture ? bones : bones.clone();
        for (Bone bone : safe) {
            if (bone == null) {
                throw new IllegalArgumentException("bones must not contain null");
            }
        }
        if (capture) {
            for (int index = 1; index < safe.length; index++) {
                Bone previous = safe[index - 1];
                Bone current = safe[index];
                int comparison = previous.getModelId().compareTo(current.getModelId());
                if (comparison == 0) {
                    comparison = previous.getBoneId().compareTo(current.getBoneId());
                }
                if (comparison >= 0) {
                    throw new IllegalArgumentException(comparison == 0
                            ? "duplicate custom model bone identity: " + current.getModelId()
                            + ":" + current.getBoneId()
                            : "capture-owned custom model bones must be sorted");
                }
            }
        } else {
            Set<String> keys = new HashSet<>();
            for (Bone bone : safe) {
                String key = bone.getModelId() + '\u0000' + bone.getBoneId();
                if (!keys.add(key)) {
                    throw new IllegalArgumentException("duplicate custom model bone identity: "
                            + bone.getModelId() + ":" + bone.getBoneId());
                }
            }
        }
        this.schemaVersion = schemaVersion;
        this.captureOwned = captureOwned;
        this.bones = safe;
    }

    public static Skeleton ofCaptured(boolean captureOwned, Bone[] bones) {
        return new Skeleton(SCHEMA_VERSION, captureOwned, bones, true);
    }

    public int getSchemaVersion() {
        return schemaVersion;
    }

    public boolean isCaptureOwned() {
        return captureOwned;
    }

    public boolean hasCaptureOwnership() {
        return captureOwned;
    }

    public Bone[] getBones() {
        return bones.clone();
    }

    public int getBoneCount() {
        return bones.length;
    }

    public boolean isEmpty() {
        return bones.length == 0;
    }

    public Bone getBone(int index) {
        return bones[index];
    }

    public int encodedSize() {
        int size = 3;
        for (Bone bone : bones) {
            size += bone.encodedSize();
        }
        return size;
    }
}
