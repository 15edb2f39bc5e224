/*
 * Holds one immutable bone of a custom model: a model id, a bone id, 1 to 32 item fragments, a
 * 14-float transform, a display context, a billboard mode, and an optional packed light value and
 * glow colour. All three entry points (the two public constructors and create) lead into the
 * private constructor. It rejects bad input with IllegalArgumentException before any field is set,
 * then either copies the arrays or keeps them as given. encodedSize adds fixed header bytes, the
 * id lengths, the transform and each fragment's serialized size.
 */
package uk.co.pridenia.replaycore.internal.modern;

public final class Bone {
    public static final int MAX_ID_LENGTH = 128;
    public static final int MAX_ITEM_FRAGMENTS = 32;
    public static final int TRANSFORM_LENGTH = 14;
    public static final int ABSENT_BRIGHTNESS = -1;
    /**
     * Equals 0xF000F0, which puts 15 in bits 20-23 and 15 in bits 4-7; it is the largest
     * brightness the constructor accepts.
     */
    public static final int MAX_PACKED_LIGHT = (15 << 20) | (15 << 4);
    public static final int PACKED_LIGHT_LIMIT = (0xF << 20) | (0xF << 4);
    /**
     * Stored when glowRgb is null. It cannot be mistaken for a real colour, because accepted
     * colours run only from 0 to 0xFFFFFF.
     */
    public static final int ABSENT_GLOW_RGB = -1;

    public enum DisplayContext {
        FIXED(0),
        HEAD(1),
        THIRD_PERSON_RIGHT_HAND(2),
        THIRD_PERSON_LEFT_HAND(3);

        private final int value;
        DisplayContext(int value) {
            this.value = value;
        }
        public int getValue() {
            return value;
        }
    }

    public enum Billboard {
        FIXED(0),
        VERTICAL(1),
        HORIZONTAL(2),
        CENTER(3);

        private final int value;
        Billboard(int value) {
            this.value = value;
        }
        public int getValue() {
            return value;
        }
    }

    private final String modelId;

    private final String boneId;
    private final ItemSnapshot[] itemFragments;
    // 14 floats: [0-2] translation, [3-6] left rotation quaternion, [7-9] scale, [10-13] right rotation quaternion.
    private final float[] transform;

    private final DisplayContext displayContext;
    private final Billboard billboard;
    private final int brightness;

    private final int glowRgb;

    /**
     * Copies both arrays after validation, so the caller may reuse or change its own arrays
     * afterwards.
     */
    public Bone(String modelId, String boneId, ItemSnapshot[] itemFragments,
                float[] transform, DisplayContext displayContext,
                Billboard billboard, Integer brightness, Integer glowRgb) {
        this(modelId, boneId, itemFragments, transform, displayContext, billboard, brightness, glowRgb, false);
    }

    // When capture is set the arrays are taken over without a defensive copy.
    private Bone(String modelId, String boneId, ItemSnapshot[] itemFragments,
                 float[] transform, DisplayContext displayContext,
                 Billboard billboard, Integer brightness, Integer glowRgb, boolean capture) {
        // Every check runs before any field is assigned, so a rejected call never produces a
        // partly built bone.
        String safeModel = validateId(modelId, "modelId");
        String safeBone = validateId(boneId, "boneId");
        validateItemFragments(itemFragments);
        validateTransform(transform);
        if (displayContext == null) {
            throw new IllegalArgumentException("displayContext must not be null");
        }
        if (billboard == null) {
            throw new IllegalArgumentException("billboard must not be null");
        }
        int safeBrightness = brightness == null ? ABSENT_BRIGHTNESS : brightness;
        // A value passes only if all its set bits fall inside 0x00F000F0, which is one 4-bit value
        // at bits 4-7 and another at bits 20-23. For example, 0xF000F0 and 0x500070 pass, while
        // 0x000001 and 0xF000F1 fail the mask. Any negative value other than -1 fails the range
        // test.
        if (safeBrightness != ABSENT_BRIGHTNESS
                && (safeBrightness < 0 || safeBrightness > PACKED_LIGHT_LIMIT
                || (safeBrightness & ~0x00F000F0) != 0)) {
            throw new IllegalArgumentException(
                    "brightness must be absent or Minecraft packed light 0x000000..0xF000F0");
        }
        int safeGlow = glowRgb == null ? ABSENT_GLOW_RGB : glowRgb;
        // Only the low 24 bits may be used. For example, 0xFF8800 passes and 0x1000000 fails,
        // while -1 is read as absent.
        if (safeGlow != ABSENT_GLOW_RGB && (safeGlow < 0 || safeGlow > 0x00FFFFFF)) {
            throw new IllegalArgumentException("glowRgb must be absent or 0x000000..0xFFFFFF");
        }
        this.modelId = safeModel;
        this.boneId = safeBone;
        // When capture is set, the bone shares the caller's arrays, so any later write by the
        // caller changes the validated state.
        this.itemFragments = capture ? itemFragments : itemFragments.clone();
        this.transform = capture ? transform : transform.clone();
        this.displayContext = displayContext;
        this.billboard = billboard;
        this.brightness = safeBrightness;
        this.glowRgb = safeGlow;
    }

    /**
     * Takes ownership of both arrays without copying them, but validation still runs in full.
     */
    public static Bone create(String modelId, String boneId, ItemSnapshot[] itemFragments,
                              float[] transform, DisplayContext displayContext,
                              Billboard billboard, Integer brightness, Integer glowRgb) {
        return new Bone(modelId, boneId, itemFragments, transform, displayContext,
                billboard, brightness, glowRgb, true);
    }

    /**
     * Builds a fresh 14-element array in the layout noted on the transform field. Because capture
     * is false, the private constructor copies that array once more.
     */
    public Bone(String modelId, String boneId, ItemSnapshot[] itemFragments,
                float transformTx, float transformTy, float transformTz,
                float transformLeftX, float transformLeftY, float transformLeftZ, float transformLeftW,
                float scaleX, float scaleY, float scaleZ,
                float transformRightX, float transformRightY, float transformRightZ, float transformRightW,
                DisplayContext displayContext, Billboard billboard,
                Integer brightness, Integer glowRgb) {
        // The caller's fragment array is copied, so later writes to it do not reach this bone.
        this(modelId, boneId, itemFragments, new float[]{
                        transformTx, transformTy, transformTz,
                        transformLeftX, transformLeftY, transformLeftZ, transformLeftW,
                        scaleX, scaleY, scaleZ,
                        transformRightX, transformRightY, transformRightZ, transformRightW},
                displayContext, billboard, brightness, glowRgb, false);
    }

    /**
     * Allows only ASCII letters, digits and the characters _ - . : /, up to 128 characters, then
     * rejects path-like shapes. For example, 'model:arm/left' passes, while 'a/../b', 'a//b',
     * 'x./y', '/a' and 'a/' all fail.
     */
    private static String validateId(String id, String label) {
        if (id == null || id.isEmpty()) {
            throw new IllegalArgumentException(label + " must not be empty");
        }
        if (id.length() > MAX_ID_LENGTH) {
            throw new IllegalArgumentException(label + " exceeds " + MAX_ID_LENGTH + " characters");
        }
        for (int i = 0; i < id.length(); i++) {
            char c = id.charAt(i);
            boolean safe = (c >= 'a' && c <= 'z')
                    || (c >= 'A' && c <= 'Z')
                    || (c >= '0' && c <= '9')
                    || c == '_' || c == '-' || c == '.' || c == ':' || c == '/';
            if (!safe || c < 0x20 || c == 0x7F) {
                throw new IllegalArgumentException(label + " contains an unsafe character");
            }
        }
        if (id.contains("..") || id.contains("//") || id.contains("./") || id.contains("/.") ||
                id.startsWith("/") || id.endsWith("/")) {
            throw new IllegalArgumentException(label + " contains traversal-like path syntax");
        }
        return id;
    }

    private static void validateItemFragments(ItemSnapshot[] fragments) {
        if (fragments == null || fragments.length < 1 || fragments.length > MAX_ITEM_FRAGMENTS) {
            throw new IllegalArgumentException("itemFragments must contain 1..32 items");
        }
        for (ItemSnapshot fragment : fragments) {
            if (fragment == null) {
                throw new IllegalArgumentException("itemFragments must not contain null");
            }
        }
    }

    /**
     * Runs its checks in this order: length 14, every value finite, translation within ±1024, both
     * quaternions nondegenerate, then scale. Quaternions need not be unit length: (0,0,0,2) passes
     * with a squared norm of 4, while (0,0,0,0) fails.
     */
    private static void validateTransform(float[] values) {
        if (values == null || values.length != TRANSFORM_LENGTH) {
            throw new IllegalArgumentException("transform must contain exactly 14 floats");
        }
        for (int index = 0; index < values.length; index++) {
            if (!Float.isFinite(values[index])) {
                throw new IllegalArgumentException("transform must be finite");
            }
        }
        for (int index = 0; index < 3; index++) {
            if (Math.abs(values[index]) > 1024.0f) {
                throw new IllegalArgumentException("translation exceeds +/-1024");
            }
        }
        double leftNorm = quaternionNormSquared(values, 3);
        double rightNorm = quaternionNormSquared(values, 10);
        if (leftNorm <= 1e-12 || rightNorm <= 1e-12) {
            throw new IllegalArgumentException("rotation quaternion must be nondegenerate");
        }
        // Negative scales such as -2 pass. Only exactly zero and magnitudes above 64 are rejected.
        for (int index = 7; index < 10; index++) {
            if (values[index] == 0.0f || Math.abs(values[index]) > 64.0f) {
                throw new IllegalArgumentException("scale must be nonzero and within +/-64");
            }
        }
    }

    /**
     * Squares in double so that large finite components such as 1e20 do not overflow to infinity,
     * as they would in float.
     */
    private static double quaternionNormSquared(float[] values, int offset) {
        return (double) values[offset] * values[offset]
                + (double) values[offset + 1] * values[offset + 1]
                + (double) values[offset + 2] * values[offset + 2]
                + (double) values[offset + 3] * values[offset + 3];
    }

    public String getModelId() {
        return modelId;
    }

    public String getBoneId() {
        return boneId;
    }

    /**
     * Copies the array only; the ItemSnapshot elements themselves are shared.
     */
    public ItemSnapshot[] getItemFragments() {
        return itemFragments.clone();
    }

    public ItemSnapshot[] getItemFragmentsCopy() {
        return getItemFragments();
    }

    public float[] getTransform() {
        return transform.clone();
    }

    public float[] getTransformCopy() {
        return getTransform();
    }

    public int getItemFragmentCount() {
        return itemFragments.length;
    }

    /**
     * Returns the shared element without copying the array. An index outside 0 to count-1 throws
     * ArrayIndexOutOfBoundsException.
     */
    public ItemSnapshot getItemFragment(int index) {
        return itemFragments[index];
    }

    public float getTransformValue(int index) {
        return transform[index];
    }

    public DisplayContext getDisplayContext() {
        return displayContext;
    }

    public int getDisplayContextId() {
        return displayContext.getValue();
    }

    public Billboard getBillboard() {
        return billboard;
    }

    public int getBillboardId() {
        return billboard.getValue();
    }

    /**
     * Returns -1 when no brightness was given, so check hasBrightness before treating the value as
     * packed light.
     */
    public int getBrightness() {
        return brightness;
    }

    public boolean hasBrightness() {
        return brightness != ABSENT_BRIGHTNESS;
    }

    public int getGlowRgb() {
        return glowRgb;
    }

    public int getGlowRgbRaw() {
        return glowRgb;
    }

    public boolean hasGlowRgb() {
        return glowRgb != ABSENT_GLOW_RGB;
    }

    /**
     * Adds 3 plus the model id length, 2 plus the bone id length, 1, 56 for the 14 floats and 4,
     * then 1 plus the serialized size of each fragment. Ids are ASCII-only, so their char count
     * equals their UTF-8 byte count. Example: with modelId 'a', boneId 'b' and one fragment of
     * size 10, the fixed part is 3+1+2+1+1+56+4 = 68, and the fragment adds 11, giving 79.
     */
    public int encodedSize() {
        int size = 3 + modelId.length() + 2 + boneId.length() + 1 + TRANSFORM_LENGTH * Float.BYTES + 4;
        for (ItemSnapshot fragment : itemFragments) {
            size += 1 + fragment.getSerializedSize();
        }
        return size;
    }
}
