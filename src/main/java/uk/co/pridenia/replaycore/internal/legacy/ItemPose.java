/*
 * Bundles the optional parts of an item or text display pose: up to three items plus flags and an
 * offset, an overlay item with translation, rotation, scale and pivot values, a 15-float extra
 * transform, three text slots with different caps, a label and a custom model. Each public factory
 * fills one subset of slots, sets the rest to fixed defaults and returns null when its inputs
 * carry nothing, so callers must handle a null result. All factories end in one private
 * constructor, which stores values as given except that negative flags become zero.
 * applyCustomModel is the one way to attach a model, and it copies every field of an existing pose
 * into a new one.
 */
package uk.co.pridenia.replaycore.internal.legacy;

import java.util.Locale;

/**
 * Immutable item/text display pose carrying optional items, transform, text, label and
 * custom model payloads. Factories return null when there is nothing to carry.
 */
public final class ItemPose {
    /**
     * The four flag bits make up FLAG_MASK; the constructor raises negative flags to 0 but does
     * not mask them, so values above 15 are kept.
     */
    public static final int FLAG_ONE   = 1;
    public static final int FLAG_TWO   = 1 << 1;
    public static final int FLAG_FOUR  = 1 << 2;
    public static final int FLAG_EIGHT = 1 << 3;
    public static final int FLAG_MASK  = 15;

    /** Primary text character cap. */
    public static final int TEXT_LIMIT_SHORT = 256;
    /** Secondary text character cap. */
    public static final int TEXT_LIMIT_LONG = 512;
    /** Tertiary text character cap. */
    public static final int TEXT_LIMIT_TINY = 128;

    /**
     * Optional display metadata for a text or item pose; out-of-range numbers and unknown
     * alignments become null instead of failing, and isEmpty reports whether anything is set at
     * all.
     */
    public static final class Label {
        private final String text;
        private final int paddingLeft;
        private final int paddingTop;
        private final int paddingRight;
        private final int paddingBottom;
        private final boolean shadow;
        private final Long timestamp;
        private final Integer opacity;
        private final Integer lifetimeTicks;
        private final String alignment;
        private final Boolean bold;
        private final Boolean italic;
        private final Boolean underlined;

        public Label(String text, int paddingLeft, int paddingTop, int paddingRight,
                     int paddingBottom, boolean shadow) {
            this(text, paddingLeft, paddingTop, paddingRight, paddingBottom,
                    shadow, null, null, null, null, null, null, null);
        }

        public Label(String text, int paddingLeft, int paddingTop, int paddingRight,
                     int paddingBottom, boolean shadow, Long timestamp, Integer opacity,
                     Integer lifetimeTicks, String alignment, Boolean bold, Boolean italic,
                     Boolean underlined) {
            this.text          = text;
            // Left, right and bottom padding are raised to at least 0, so -4 is stored as 0; top
            // padding keeps its sign.
            this.paddingLeft   = Math.max(0, paddingLeft);
            this.paddingTop    = paddingTop;
            this.paddingRight  = Math.max(0, paddingRight);
            this.paddingBottom = Math.max(0, paddingBottom);
            this.shadow        = shadow;
            // These values are not clamped to the nearest bound but dropped, so an opacity of 300
            // or a lifetime of -1 is stored as null.
            this.timestamp = clampTimestamp(timestamp);
            this.opacity = clampOpacity(opacity);
            this.lifetimeTicks = clampLifetime(lifetimeTicks);
            this.alignment = normalizeAlignment(alignment);
            this.bold = bold;
            this.italic = italic;
            this.underlined = underlined;
        }

        public String  getText()          { return text; }
        public int     getPaddingLeft()   { return paddingLeft; }
        public int     getPaddingTop()    { return paddingTop; }
        public int     getPaddingRight()  { return paddingRight; }
        public int     getPaddingBottom() { return paddingBottom; }
        public boolean isShadow()         { return shadow; }
        public Long getTimestamp() { return timestamp; }
        public Integer getOpacity() { return opacity; }
        public Integer getLifetimeTicks() { return lifetimeTicks; }
        public String getAlignment() { return alignment; }
        public Boolean isBold() { return bold; }
        public Boolean isItalic() { return italic; }
        public Boolean isUnderlined() { return underlined; }

        /**
         * Negative left, right or bottom padding still counts as empty because it was raised to 0,
         * but a negative top padding makes the label non-empty.
         */
        public boolean isEmpty() {
            return text == null && paddingLeft == 0 && paddingTop == 0
                    && paddingRight == 0 && paddingBottom == 0
                    && !shadow && timestamp == null && opacity == null
                    && lifetimeTicks == null && alignment == null
                    && bold == null && italic == null && underlined == null;
        }

        private static Long clampTimestamp(Long value) {
            if (value == null) return null;
            long v = value.longValue();
            // Accepts the unsigned 32-bit range 0..0xFFFFFFFF; both -5 and 0x1_0000_0000 become
            // null.
            return v < 0L || v > 0xFFFF_FFFFL ? null : value;
        }

        private static Integer clampOpacity(Integer value) {
            return value == null || value.intValue() < 0 || value.intValue() > 255
                    ? null : value;
        }

        private static Integer clampLifetime(Integer value) {
            // A lifetime of 8192 is kept, while 8193 becomes null.
            return value == null || value.intValue() < 0 || value.intValue() > 8192
                    ? null : value;
        }

        private static String normalizeAlignment(String value) {
            if (value == null) return null;
            String normalized = value.toLowerCase(Locale.ROOT);
            return "left".equals(normalized) || "center".equals(normalized)
                    || "right".equals(normalized) ? normalized : null;
        }
    }

    private final ReplayEntry primaryItem;
    private final ReplayEntry secondaryItem;
    private final ReplayEntry tertiaryItem;
    /**
     * Never negative, and the emptiness tests in the factories treat 0 as no flags.
     */
    private final int flags;
    /**
     * Tells whether offsetX..Z were supplied; a set offset alone is enough for ofThreeItems to
     * return a pose.
     */
    private final boolean offsetSet;
    private final float offsetX;
    private final float offsetY;
    private final float offsetZ;
    /**
     * The single-item factories store their item here rather than in primaryItem, so for those
     * poses hasItems is false and hasOverlay is true.
     */
    private final ReplayEntry overlayItem;
    /**
     * Tells whether translation, rotation, scale and pivot were supplied; when it is false, those
     * fields still hold the factory's defaults.
     */
    private final boolean transformSet;
    private final float translationX;
    private final float translationY;
    private final float translationZ;
    private final float rotationX;
    private final float rotationY;
    private final float rotationZ;
    private final float rotationW;
    private final float scaleX;
    private final float scaleY;
    private final float scaleZ;
    private final float pivotX;
    private final float pivotY;
    private final float pivotZ;
    private final float pivotW;
    /**
     * Either null or a 15-float array with at least one nonzero entry; getExtraTransform returns
     * this array itself, and applyCustomModel passes the same reference to the new pose.
     */
    private final float[] extraTransform;
    private final String textPrimary;
    private final String textSecondary;
    private final String textTertiary;
    private final Label label;
    private final CustomModel customModel;

    /**
     * Eight steps make a full turn.
     */
    private static final double DEGREES_PER_STEP = 45.0;

    /**
     * Every factory except applyCustomModel goes through this constructor, so factory-built poses
     * start without a custom model.
     */
    private ItemPose(ReplayEntry primaryItem, ReplayEntry secondaryItem, ReplayEntry tertiaryItem,
                     int flags, boolean offsetSet, float offsetX, float offsetY,
                     float offsetZ,
                     ReplayEntry overlayItem, boolean transformSet,
                     float translationX, float translationY, float translationZ,
                     float rotationX, float rotationY, float rotationZ, float rotationW,
                     float scaleX, float scaleY, float scaleZ,
                     float pivotX, float pivotY, float pivotZ, float pivotW,
                     float[] extraTransform,
                     String textPrimary,
                     String textSecondary,
                     String textTertiary,
                     Label label) {
        this(primaryItem, secondaryItem, tertiaryItem, flags, offsetSet,
                offsetX, offsetY, offsetZ, overlayItem, transformSet,
                translationX, translationY, translationZ, rotationX, rotationY,
                rotationZ, rotationW, scaleX, scaleY, scaleZ, pivotX, pivotY,
                pivotZ, pivotW, extraTransform, textPrimary, textSecondary,
                textTertiary, label, null);
    }

    private ItemPose(ReplayEntry primaryItem, ReplayEntry secondaryItem, ReplayEntry tertiaryItem,
                     int flags, boolean offsetSet, float offsetX, float offsetY,
                     float offsetZ, ReplayEntry overlayItem, boolean transformSet,
                     float translationX, float translationY, float translationZ,
                     float rotationX, float rotationY, float rotationZ, float rotationW,
                     float scaleX, float scaleY, float scaleZ, float pivotX, float pivotY,
                     float pivotZ, float pivotW, float[] extraTransform, String textPrimary,
                     String textSecondary, String textTertiary, Label label,
                     CustomModel customModel) {
        this.primaryItem    = primaryItem;
        this.secondaryItem  = secondaryItem;
        this.tertiaryItem   = tertiaryItem;
        // Negative flags are stored as 0.
        this.flags          = Math.max(0, flags);
        this.offsetSet      = offsetSet;
        this.offsetX        = offsetX;
        this.offsetY        = offsetY;
        this.offsetZ        = offsetZ;
        this.overlayItem    = overlayItem;
        this.transformSet   = transformSet;
        this.translationX = translationX;
        this.translationY = translationY;
        this.translationZ = translationZ;
        this.rotationX = rotationX;
        this.rotationY = rotationY;
        this.rotationZ = rotationZ;
        this.rotationW = rotationW;
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        this.scaleZ = scaleZ;
        this.pivotX = pivotX;
        this.pivotY = pivotY;
        this.pivotZ = pivotZ;
        this.pivotW = pivotW;
        this.extraTransform = extraTransform;
        this.textPrimary      = textPrimary;
        this.textSecondary    = textSecondary;
        this.textTertiary     = textTertiary;
        this.label          = label;
        this.customModel = customModel;
    }

    /** Factory for an item rotated by whole 45-degree steps; null when there is neither an item nor a rotation. */
    public static ItemPose ofItemRotation(ReplayEntry item, int rotationSteps) {
        // Java's % keeps the sign of the dividend, so -1 % 8 is -1 and the correction below turns
        // it into 7; 9 becomes 1 and 8 becomes 0.
        int step = rotationSteps % 8;
        if (step < 0) step += 8;
        // An item with step 0 still gives a pose, with transformSet false.
        if (item == null && step == 0) return null;
        // Builds a quaternion about the Z axis from half the angle: step 2 is 90 degrees, half of
        // that is pi/4, so rotZ = rotW ≈ 0.7071; step 0 gives (0, 1).
        double half = Math.toRadians((double) step * DEGREES_PER_STEP) / 2.0;
        float rotZ = (float) Math.sin(half);
        float rotW = (float) Math.cos(half);
        // A null item with a nonzero step still yields a pose, and transformSet records that a
        // rotation is present.
        return new ItemPose(null, null, null, 0, false,
                0.0f, 0.0f, 0.0f,
                item, step != 0,
                0.0f, 0.0f, 0.0f,
                0.0f, 0.0f, rotZ, rotW,
                0.0f, 0.0f, 0.0f,
                1.0f, 1.0f, 1.0f, 1.0f,
                null,
                null, null, null,
                null);
    }

    /** Static factory. Returns null when the item is null. */
    public static ItemPose ofItem(ReplayEntry item) {
        // A non-null item gives a pose that has only the overlay item set and transformSet false.
        if (item == null) return null;
        return new ItemPose(null, null, null, 0, false, 0.0f, 0.0f, 0.0f, item, false,
                0.0f, 0.0f,
                0.0f, 0.0f, 0.0f, 0.0f, 1.0f,
                0.0f, 0.0f, 0.0f,
                1.0f, 1.0f, 1.0f, 1.0f,
                null,
                null, null, null, null);
    }

    /** Static factory with pose offsets; returns null when empty. */
    public static ItemPose ofItemOffset(ReplayEntry item, boolean transformSet,
                                        float translationX, float translationY, float translationZ,
                                        float rotationX, float rotationY, float rotationZ,
                                        float rotationW,
                                        float scaleX, float scaleY, float scaleZ) {
        // A null item with transformSet true still produces a pose; the label passed on is always
        // null, so only these two inputs decide emptiness.
        if (item == null && !transformSet) {
            return null;
        }
        return ofItemWithLabel(item, transformSet, translationX, translationY, translationZ,
                rotationX, rotationY, rotationZ, rotationW,
                0.0f, 0.0f, 0.0f, 1.0f,
                scaleX, scaleY, scaleZ,
                (Label) null);
    }

    public static ItemPose ofItemWithLabel(ReplayEntry item, boolean transformSet,
                                           float translationX, float translationY,
                                           float translationZ,
                                           float rotationX, float rotationY,
                                           float rotationZ, float rotationW,
                                           float pivotX, float pivotY,
                                           float pivotZ, float pivotW,
                                           float scaleX, float scaleY, float scaleZ,
                                           Label label) {
        // A label counts only when it is non-null and not empty, so an item-less pose with an
        // all-default label returns null.
        if (item == null && !transformSet && (label == null || label.isEmpty())) {
            return null;
        }
        // Item poses fill the shared slots in argument order: pivot quaternion before scale.
        return new ItemPose(null, null, null, 0, false, 0.0f, 0.0f, 0.0f, item, transformSet,
                translationX, translationY, translationZ,
                rotationX, rotationY, rotationZ, rotationW,
                pivotX, pivotY, pivotZ,
                pivotW, scaleX, scaleY, scaleZ,
                null,
                null, null, null, label);
    }

    /** Static factory. Returns null when there are no items, no flags and no offsets set. */
    public static ItemPose ofItems(ReplayEntry primaryItem, ReplayEntry secondaryItem, int flags, boolean offsetSet,
                                   float offsetX, float offsetY, float offsetZ) {
        // Passes no extra transform, so emptiness depends only on the items, flags and offsetSet.
        return ofItemsWithTransform(primaryItem, secondaryItem, flags, offsetSet, offsetX, offsetY, offsetZ, null);
    }

    /** Static factory keeping a 15-float transform payload only when it is not all zero. Null when empty. */
    public static ItemPose ofItemsWithTransform(ReplayEntry primaryItem, ReplayEntry secondaryItem, int flags,
                                                boolean offsetSet, float offsetX, float offsetY, float offsetZ,
                                                float[] extraTransform) {
        // Leaves the tertiary item null.
        return ofThreeItems(primaryItem, secondaryItem, null, flags, offsetSet,
                offsetX, offsetY, offsetZ, extraTransform);
    }

    /** Primary + secondary + tertiary factory. Null when empty. */
    public static ItemPose ofThreeItems(ReplayEntry primaryItem, ReplayEntry secondaryItem,
                                        ReplayEntry tertiaryItem,
                                        int flags, boolean offsetSet,
                                        float offsetX, float offsetY, float offsetZ,
                                        float[] extraTransform) {
        // Sanitizing first lets an all-zero or wrong-length extra transform count as absent in the
        // emptiness test below.
        float[] sanitized = sanitizeTransform(extraTransform);
        // flags <= 0 counts as no flags, so flags = -3 on its own returns null, and flags = -3
        // with an item is stored as 0.
        if (primaryItem == null && secondaryItem == null && tertiaryItem == null
                && flags <= 0 && !offsetSet && sanitized == null) {
            return null;
        }
        return new ItemPose(primaryItem, secondaryItem, tertiaryItem, flags, offsetSet,
                offsetX, offsetY, offsetZ, null, false,
                0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f,
                0.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f, 1.0f,
                sanitized,
                null, null, null, null);
    }

    private static float[] sanitizeTransform(float[] extraTransform) {
        // An array of any other length is dropped without an error.
        if (extraTransform == null || extraTransform.length != 15) return null;
        for (int i = 0; i < 15; i++) {
            // The first nonzero entry keeps the whole array as a copy, so later changes by the
            // caller do not reach the pose; -0.0f equals 0f and counts as zero, while a NaN entry
            // is kept.
            if (extraTransform[i] != 0f) return extraTransform.clone();
        }
        return null;
    }

    /** Static factory for text display components. Null when empty. */
    public static ItemPose ofText(String textPrimary, boolean transformSet,
                                  float translationX, float translationY,
                                  float translationZ,
                                  float rotationX, float rotationY,
                                  float rotationZ, float rotationW,
                                  float scaleX, float scaleY, float scaleZ,
                                  float pivotX, float pivotY, float pivotZ,
                                  float pivotW, Label label) {
        // The text is capped at 256 chars, and empty text counts as absent. A set transform or a
        // non-empty label alone is enough to produce a pose.
        String line = truncate(textPrimary, TEXT_LIMIT_SHORT);
        if (line == null && !transformSet
                && (label == null || label.isEmpty())) {
            return null;
        }
        // The text goes in the primary slot, and the label is stored as given, even an empty one
        // that hasLabel will report as absent.
        return new ItemPose(null, null, null, 0, false, 0.0f, 0.0f, 0.0f, null, transformSet,
                translationX, translationY, translationZ,
                rotationX, rotationY, rotationZ, rotationW,
                scaleX, scaleY, scaleZ,
                pivotX, pivotY, pivotZ, pivotW,
                null,
                line, null, null, label);
    }

    /** Default text capture (no display metadata). */
    public static ItemPose ofTextOnly(String text) {
        // Null or empty text returns null; no transform or label is stored.
        String line = truncate(text, TEXT_LIMIT_SHORT);
        if (line == null) return null;
        return new ItemPose(null, null, null, 0, false, 0.0f, 0.0f, 0.0f, null, false,
                0.0f, 0.0f, 0.0f,
                0.0f, 0.0f, 0.0f, 1.0f,
                1.0f, 1.0f, 1.0f,
                0.0f, 0.0f, 0.0f, 1.0f,
                null,
                line, null, null, null);
    }

    /** Secondary text without display metadata. */
    public static ItemPose ofTextDefault(String text) {
        // With no label, null or empty text returns null.
        return ofNotice(text, null);
    }

    /** Secondary text with optional label metadata. Null when both are empty. */
    public static ItemPose ofNotice(String text, Label displayMeta) {
        // Secondary text is capped at 512 chars; a non-empty label alone is enough for a pose, and
        // any label is stored once text is present.
        String line = truncate(text, TEXT_LIMIT_LONG);
        if (line == null && (displayMeta == null || displayMeta.isEmpty())) return null;
        return new ItemPose(null, null, null, 0, false, 0.0f, 0.0f, 0.0f, null, false,
                0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f,
                1.0f, 1.0f, 1.0f,
                0.0f, 0.0f, 0.0f, 1.0f,
                null,
                null, line, null, displayMeta);
    }

    /** Tertiary text, capped at 128 characters. */
    public static ItemPose ofTertiaryText(String text) {
        // A 200-char string keeps its first 128 chars.
        String line = truncate(text, TEXT_LIMIT_TINY);
        if (line == null) return null;
        return new ItemPose(null, null, null, 0, false, 0.0f, 0.0f, 0.0f, null, false,
                0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f,
                1.0f, 1.0f, 1.0f,
                0.0f, 0.0f, 0.0f, 1.0f,
                null,
                null, null, line, null);
    }

    private static String truncate(String text, int limit) {
        // Null and empty both become null, which the factories treat as absent text; the cut
        // counts chars, so a 300-char string with limit 256 keeps chars 0 to 255.
        if (text == null || text.isEmpty()) return null;
        return text.length() > limit ? text.substring(0, limit) : text;
    }

    /** Returns a copy of the pose carrying the model, or the pose unchanged when the model is absent or empty. */
    public static ItemPose applyCustomModel(ItemPose geometryPose, CustomModel model) {
        // A null or empty model returns the pose itself, which may be null, so the result is null
        // only when neither input carries anything.
        if (model == null || model.isEmpty()) {
            return geometryPose;
        }
        // With no pose, the result carries only the model, with every other slot at its default
        // and flags 0.
        if (geometryPose == null) {
            return new ItemPose(null, null, null, 0, false, 0.0f, 0.0f, 0.0f, null, false,
                    0.0f, 0.0f, 0.0f,
                    0.0f, 0.0f, 0.0f, 1.0f,
                    0.0f, 0.0f, 0.0f,
                    1.0f, 1.0f, 1.0f, 1.0f,
                    null,
                    null, null, null, null, model);
        }
        // All fields are copied and the model replaces any earlier one; the item, label and extra
        // transform objects are shared with the source pose, not cloned.
        return new ItemPose(geometryPose.primaryItem, geometryPose.secondaryItem,
                geometryPose.tertiaryItem, geometryPose.flags, geometryPose.offsetSet,
                geometryPose.offsetX, geometryPose.offsetY, geometryPose.offsetZ,
                geometryPose.overlayItem, geometryPose.transformSet,
                geometryPose.translationX, geometryPose.translationY,
                geometryPose.translationZ,
                geometryPose.rotationX, geometryPose.rotationY,
                geometryPose.rotationZ, geometryPose.rotationW,
                geometryPose.scaleX, geometryPose.scaleY, geometryPose.scaleZ,
                geometryPose.pivotX, geometryPose.pivotY,
                geometryPose.pivotZ, geometryPose.pivotW,
                geometryPose.extraTransform,
                geometryPose.textPrimary, geometryPose.textSecondary,
                geometryPose.textTertiary, geometryPose.label, model);
    }

    /**
     * Follows applyCustomModel with this pose as input, so it returns this very pose when the
     * model is null or empty.
     */
    public ItemPose withCustomModel(CustomModel model) {
        return applyCustomModel(this, model);
    }

    /**
     * Checks only the three item slots; the overlay item is reported by hasOverlay.
     */
    public boolean hasItems()         { return primaryItem != null || secondaryItem != null || tertiaryItem != null; }
    public ReplayEntry getPrimaryItem()   { return primaryItem; }
    public ReplayEntry getSecondaryItem() { return secondaryItem; }
    public ReplayEntry getTertiaryItem()  { return tertiaryItem; }
    public boolean hasFlags()         { return flags > 0; }
    public int     getFlags()         { return flags; }
    public boolean isOffsetSet()      { return offsetSet; }
    public float   getOffsetX()       { return offsetX; }
    public float   getOffsetY()       { return offsetY; }
    public float   getOffsetZ()       { return offsetZ; }
    public boolean hasOverlay()       { return overlayItem != null; }
    public ReplayEntry getOverlayItem() { return overlayItem; }
    public boolean isTransformSet()   { return transformSet; }
    public float getTranslationX() { return translationX; }
    public float getTranslationY() { return translationY; }
    public float getTranslationZ() { return translationZ; }
    public float getRotationX() { return rotationX; }
    public float getRotationY() { return rotationY; }
    public float getRotationZ() { return rotationZ; }
    public float getRotationW() { return rotationW; }
    public float getScaleX() { return scaleX; }
    public float getScaleY() { return scaleY; }
    public float getScaleZ() { return scaleZ; }
    public float getPivotX() { return pivotX; }
    public float getPivotY() { return pivotY; }
    public float getPivotZ() { return pivotZ; }
    public float getPivotW() { return pivotW; }
    /**
     * getLabel can return an empty label that hasLabel reports as absent.
     */
    public boolean hasLabel() { return label != null && !label.isEmpty(); }
    public Label getLabel() { return label; }
    public boolean hasExtraTransform()    { return extraTransform != null; }
    public float[] getExtraTransform()    { return extraTransform; }

    public boolean hasTextPrimary() { return textPrimary != null; }
    public String getTextPrimary() { return textPrimary; }
    public boolean hasTextSecondary() { return textSecondary != null; }
    public String getTextSecondary() { return textSecondary; }
    public boolean hasTextTertiary() { return textTertiary != null; }
    public String getTextTertiary() { return textTertiary; }
    /**
     * applyCustomModel refuses empty models, so any model stored through it makes this true.
     */
    public boolean hasCustomModel() { return customModel != null && !customModel.isEmpty(); }
    public CustomModel getCustomModel() { return customModel; }
}
