/*
 * Validates and holds one item attachment on a model bone: two restricted identifiers, 1 to 32
 * non-null item fragments, a 14-float transform, a display context, a billboard mode and an
 * optional brightness and glow color. Every constructor goes through one private constructor,
 * which runs all checks before any field is set, so a bad argument never leaves a partly built
 * object. The public constructors copy the caller's arrays, while wrapTrusted keeps them as given.
 * Array getters return copies, and getEncodedSize adds up a byte count from the identifier
 * lengths, the fixed-size transform and each fragment's own size.
 */
package uk.co.pridenia.replaycore.internal.legacy;

/**
 * Immutable renderable bone-to-item attachment, addressed by stable model and bone identifiers.
 * Transform order is translation(xyz), left quaternion(xyzw), scale(xyz), right quaternion(xyzw).
 */
public final class BoneAttachment {
    public static final int MAX_ID_LENGTH = 128;
    public static final int MAX_FRAGMENTS = 32;
    public static final int TRANSFORM_LENGTH = 14;
    public static final int UNSET = -1;
    /**
     * Besides being the upper bound, this value is the bit mask for brightness: only bits 4-7 and
     * 20-23 may be set, so 0x00500050 passes while 0x00F000F1 fails on bit 0.
     */
    public static final int MAX_BRIGHTNESS = 0x00F000F0;
    public static final int FULL_BRIGHTNESS = 0x00F000F0;
    public static final int UNSET_GLOW = -1;

    private final String modelId;
    private final String boneId;
    private final ReplayEntry[] itemFragments;
    private final float[] transform;
    private final DisplayContext displayContext;
    private final Billboard billboard;
    private final int brightness;
    private final int glowRgb;

    /**
     * getCode returns the ordinal, here and in Billboard, so reordering or inserting constants
     * changes the codes of every later constant.
     */
    public enum DisplayContext { FIXED, HEAD, THIRD_PERSON_RIGHT_HAND, THIRD_PERSON_LEFT_HAND; public int getCode() { return ordinal(); } }
    public enum Billboard { FIXED, VERTICAL, HORIZONTAL, CENTER; public int getCode() { return ordinal(); } }

    /**
     * Copies the given arrays; a null brightness or glow color is stored as unset.
     */
    public BoneAttachment(String modelId, String boneId, ReplayEntry[] itemFragments, float[] transform,
                          DisplayContext displayContext, Billboard billboard, Integer brightness, Integer glowRgb) {
        this(modelId, boneId, itemFragments, transform, displayContext, billboard, brightness, glowRgb, false);
    }

    /**
     * When trustedImmutableArrays is true, the given arrays become the stored state without
     * copying, so the caller must not change them afterwards.
     */
    private BoneAttachment(String modelId, String boneId, ReplayEntry[] items, float[] transform,
            DisplayContext displayContext, Billboard billboard, Integer brightness, Integer glowRgb,
            boolean trustedImmutableArrays) {
        this.modelId = validateId(modelId, "modelId");
        this.boneId = validateId(boneId, "boneId");
        validateFragments(items); validateTransform(transform);
        if (displayContext == null) throw new IllegalArgumentException("displayContext must not be null");
        if (billboard == null) throw new IllegalArgumentException("billboard must not be null");
        // Passing -1 explicitly cannot be told apart from null and is stored as unset; any other
        // negative value fails the range check below.
        int b = brightness == null ? UNSET : brightness.intValue();
        // The mask test rejects any bit outside 0x00F000F0, so 0x00F00010 passes while 0x00F00008
        // fails, even though it is below the maximum.
        if (b != UNSET && (b < 0 || b > MAX_BRIGHTNESS || (b & ~MAX_BRIGHTNESS) != 0))
            throw new IllegalArgumentException("brightness must be absent or Minecraft packed light " + "0x000000..0xF000F0");
        int g = glowRgb == null ? UNSET_GLOW : glowRgb.intValue();
        // As with brightness, -1 means unset; every other value must fit in 24 bits, so 0x1000000
        // fails.
        if (g != UNSET_GLOW && (g < 0 || g > 0x00FFFFFF))
            throw new IllegalArgumentException("glowRgb must be absent or 0x000000..0xFFFFFF");
        // The copies are shallow, so the fragment objects themselves are still shared with the
        // caller.
        this.itemFragments = trustedImmutableArrays ? items : items.clone();
        this.transform = trustedImmutableArrays ? transform : transform.clone();
        this.displayContext = displayContext; this.billboard = billboard; this.brightness = b; this.glowRgb = g;
    }

    public static BoneAttachment wrapTrusted(String modelId, String boneId, ReplayEntry[] itemFragments, float[] transform,
            DisplayContext displayContext, Billboard billboard, Integer brightness, Integer glowRgb) {
        return new BoneAttachment(modelId, boneId, itemFragments, transform, displayContext, billboard,
                brightness, glowRgb, true);
    }

    public BoneAttachment(String modelId, String boneId, ReplayEntry[] itemFragments,
            float tx, float ty, float tz, float lrx, float lry, float lrz, float lrw,
            float sx, float sy, float sz, float rrx, float rry, float rrz, float rrw,
            DisplayContext displayContext, Billboard billboard, Integer brightness, Integer glowRgb) {
        // Packs the fourteen scalars in the stored order: indices 0-2 translation, 3-6 left
        // quaternion, 7-9 scale and 10-13 right quaternion.
        this(modelId, boneId, itemFragments,
                new float[] { tx, ty, tz, lrx, lry, lrz, lrw, sx, sy, sz, rrx, rry, rrz, rrw },
                displayContext, billboard, brightness, glowRgb, false);
    }

    private static String validateId(String value, String label) {
        if (value == null || value.isEmpty()) throw new IllegalArgumentException(label + " must not be empty");
        if (value.length() > MAX_ID_LENGTH) throw new IllegalArgumentException(label + " exceeds "
                + MAX_ID_LENGTH + " characters");
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // Only ASCII letters, digits and _ - . : / are accepted, so an identifier has one byte
            // per char in any ASCII-compatible encoding.
            boolean allowed = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
                    || (c >= '0' && c <= '9') || c == '_' || c == '-' || c == '.' || c == ':' || c == '/';
            if (!allowed || c < 0x20 || c == 0x7F)
                throw new IllegalArgumentException(label + " contains an unsafe character");
        }
        // "arm/left" passes, while "a/./b", "a//b", "a..b", "/arm" and "arm/" are rejected; a
        // leading dot, as in ".arm", is still allowed.
        if (value.contains("..") || value.contains("//") || value.contains("./") || value.contains("/.")
                || value.startsWith("/") || value.endsWith("/"))
            throw new IllegalArgumentException(label + " contains traversal-like path syntax");
        return value;
    }

    private static void validateFragments(ReplayEntry[] fragments) {
        if (fragments == null || fragments.length < 1 || fragments.length > MAX_FRAGMENTS)
            throw new IllegalArgumentException("itemFragments must contain 1..32 items");
        for (ReplayEntry fragment : fragments)
            if (fragment == null) throw new IllegalArgumentException("itemFragments must not contain null");
    }

    private static void validateTransform(float[] transform) {
        if (transform == null || transform.length != TRANSFORM_LENGTH)
            throw new IllegalArgumentException("transform must contain exactly 14 floats");
        // Finiteness is checked first because NaN fails every comparison, so a NaN translation or
        // scale would otherwise slip past the range tests below.
        for (int i = 0; i < transform.length; i++) if (!Float.isFinite(transform[i]))
            throw new IllegalArgumentException("transform must be finite");
        for (int i = 0; i < 3; i++) if (Math.abs(transform[i]) > 1024f)
            throw new IllegalArgumentException("translation exceeds +/-1024");
        // The left quaternion sits at indices 3-6 and the right one at 10-13; each needs a squared
        // norm above 1e-12, so (0,0,0,1) passes and all zeros fail, and unit length is not
        // required.
        if (quaternionNormSquared(transform, 3) <= 1e-12 || quaternionNormSquared(transform, 10) <= 1e-12)
            throw new IllegalArgumentException("rotation quaternion must be nondegenerate");
        // Indices 7-9 hold the scale; negative values are allowed, so -2 passes while 0 or 65
        // fails.
        for (int i = 7; i < 10; i++) if (transform[i] == 0f || Math.abs(transform[i]) > 64f)
            throw new IllegalArgumentException("scale must be nonzero and within +/-64");
    }

    /**
     * Widens each component to double before squaring, then sums the four values starting at
     * index.
     */
    private static double quaternionNormSquared(float[] t, int index) {
        return (double) t[index] * t[index] + (double) t[index + 1] * t[index + 1]
                + (double) t[index + 2] * t[index + 2] + (double) t[index + 3] * t[index + 3];
    }

    public String getModelId() { return modelId; }
    public String getBoneId() { return boneId; }
    /**
     * Returns a shallow copy; copyItemFragments and copyTransform are the same calls under other
     * names.
     */
    public ReplayEntry[] getItemFragments() { return itemFragments.clone(); }
    public ReplayEntry[] copyItemFragments() { return getItemFragments(); }
    public float[] getTransform() { return transform.clone(); }
    public float[] copyTransform() { return getTransform(); }
    public int getFragmentCount() { return itemFragments.length; }
    /**
     * Reads the stored array directly, so an index outside 0..getFragmentCount()-1 throws
     * ArrayIndexOutOfBoundsException.
     */
    public ReplayEntry getItemFragment(int index) { return itemFragments[index]; }
    public float getTransformValue(int index) { return transform[index]; }
    public DisplayContext getDisplayContext() { return displayContext; }
    public int getDisplayContextCode() { return displayContext.getCode(); }
    public Billboard getBillboard() { return billboard; }
    public int getBillboardCode() { return billboard.getCode(); }
    /**
     * Returns -1 when unset, so check hasBrightness before treating the result as a light value.
     */
    public int getBrightness() { return brightness; }
    public boolean hasBrightness() { return brightness != UNSET; }
    public int getGlowRgb() { return glowRgb; }
    public int getGlowRgbValue() { return glowRgb; }
    public boolean hasGlowRgb() { return glowRgb != UNSET_GLOW; }

    public int getEncodedSize() {
        // The fixed part is 1 + 2 + model id length + 2 + bone id length + 1 + 56 transform bytes
        // + 4, which is 68 with ids "m" and "b"; each fragment then adds one byte plus its own
        // encoded size.
        int size = 1 + 2 + modelId.length() + 2 + boneId.length() + 1 + TRANSFORM_LENGTH * 4 + 4;
        for (ReplayEntry fragment : itemFragments) size += 1 + fragment.encodedSize();
        return size;
    }
}
