/*
 * Holds an immutable description of one cue: up to three layered images or a single image, line
 * count and position, transform and colour numbers, an optional 15-value matrix, text or name
 * strings, validated extras and an optional box. Instances come only from the static factories,
 * which check, truncate or copy their input and return null when nothing meaningful would be
 * stored. They then hand everything to the private constructors, which delegate to the fullest
 * one. attachBox and withBox derive a copy that differs only in its box. CueExtras validates its
 * optional values by storing null for anything out of range.
 */
package uk.co.pridenia.replaycore.internal.modern;

import java.util.Locale;

public final class TextCue {

    public static final int FLAG_ALIGN_START   = 0x0001;
    public static final int FLAG_ALIGN_END     = 0x0002;
    public static final int FLAG_ALIGN_CENTER  = 0x0004;
    public static final int FLAG_ALIGN_JUSTIFY = 0x0008;

    /**
     * ORs the four single-bit flags into 0x000F, so value & ALIGN_MASK keeps only the alignment
     * bits.
     */
    public static final int ALIGN_MASK = FLAG_ALIGN_START | FLAG_ALIGN_END
            | FLAG_ALIGN_CENTER | FLAG_ALIGN_JUSTIFY;

    /** Maximum length for the cue text. */
    public static final int MAX_TEXT_LENGTH = 256;

    /** Maximum length for region text. */
    public static final int MAX_REGION_TEXT_LENGTH = 512;

    /** Maximum length for identifier strings. */
    public static final int MAX_ID_LENGTH = 128;

    /**
     * These three layer slots are the ones hasAnyImage checks; the shadow image is not counted
     * there.
     */
    private final ItemSnapshot backgroundImage;
    private final ItemSnapshot foregroundImage;
    private final ItemSnapshot overlayImage;
    private final int lineCount;
    private final boolean vertical;
    private final float left;
    private final float top;
    private final float zIndex;

    /**
     * The image-only factories (createImageCueWithExtras, createRotatedImage, createFromImage)
     * store their single image in this slot, so it is read through getShadowImage.
     */
    private final ItemSnapshot shadowImage;

    private final boolean flipped;
    private final float scaleX;
    private final float scaleY;
    private final float rotation;
    private final float skewX;
    private final float skewY;
    private final float translateX;
    private final float translateY;
    private final float pivotX;
    private final float pivotY;
    private final float alpha;
    private final float hue;
    private final float saturation;
    private final float brightness;
    private final float contrast;
    /**
     * Either null or a 15-element array that cloneMatrix copied and found to hold a non-zero
     * entry. getMatrix hands out this same array, and attachBox passes it on, so derived cues
     * share it.
     */
    private final float[] matrix;
    private final String alignment;
    private final String text;
    private final String styleName;

    private final CueExtras extras;

    private final Skeleton box;

    /** Immutable bag of cue-rendering extras. Out-of-range optional values are stored as null. */
    public static final class CueExtras {
        private final String text;
        private final int width;
        private final int height;
        private final int offsetX;
        private final int offsetY;
        private final boolean italic;

        /**
         * Optional values: null means either not supplied or rejected by the range checks below.
         */
        private final Long startTimeMillis;
        private final Integer fontSize;
        private final Integer maxWidth;
        private final String alignment;
        private final Boolean bold;
        private final Boolean underline;
        private final Boolean hidden;

        /**
         * Leaves every optional value null, so emptiness then depends only on text, width, height
         * and italic.
         */
        public CueExtras(String text, int width, int height, int offsetX, int offsetY,
                         boolean italic) {
            this(text, width, height, offsetX, offsetY, italic,
                    null, null, null, null, null, null, null);
        }

        public CueExtras(String text, int width, int height, int offsetX, int offsetY,
                         boolean italic,
                         Long startTimeMillis, Integer fontSize, Integer maxWidth,
                         String alignment, Boolean bold, Boolean underline,
                         Boolean hidden) {
            this.text = text;
            // Width and both offsets are floored at zero, e.g. width -5 becomes 0, while height is
            // stored exactly as given.
            this.width = Math.max(0, width);
            this.height = height;
            this.offsetX = Math.max(0, offsetX);
            this.offsetY = Math.max(0, offsetY);
            this.italic = italic;

            // Out-of-range optionals are replaced by null, not pulled to the nearest bound; e.g. a
            // font size of 300 becomes null, not 255.
            this.startTimeMillis = clampStartTime(startTimeMillis);
            this.fontSize = clampFontSize(fontSize);
            this.maxWidth = clampMaxWidth(maxWidth);
            this.alignment = normalizeAlignment(alignment);
            this.bold = bold;
            this.underline = underline;
            this.hidden = hidden;
        }

        public String getText() { return text; }
        public int getWidth() { return width; }
        public int getHeight() { return height; }
        public int getOffsetX() { return offsetX; }
        public int getOffsetY() { return offsetY; }
        public boolean isItalic() { return italic; }

        public Long getStartTimeMillis() { return startTimeMillis; }
        public Integer getFontSize() { return fontSize; }
        public Integer getMaxWidth() { return maxWidth; }
        public String getAlignment() { return alignment; }
        public Boolean getBold() { return bold; }
        public Boolean getUnderline() { return underline; }
        public Boolean getHidden() { return hidden; }

        /**
         * offsetX and offsetY are not consulted, so extras carrying only offsets count as empty. A
         * negative height does make the extras non-empty, because only zero passes.
         */
        public boolean isEmpty() {
            return text == null && width == 0 && height == 0
                    && !italic
                    && startTimeMillis == null && fontSize == null
                    && maxWidth == null && alignment == null && bold == null
                    && underline == null && hidden == null;
        }

        private static Long clampStartTime(Long v) {
            if (v == null) return null;
            // Accepts 0 through 0xFFFFFFFFL (4294967295, the largest unsigned 32-bit value);
            // anything outside gives null.
            if (v < 0 || v > 0xFFFFFFFFL) return null;
            return v;
        }

        private static Integer clampFontSize(Integer v) {
            if (v == null) return null;
            if (v < 0 || v > 255) return null;
            return v;
        }

        private static Integer clampMaxWidth(Integer v) {
            if (v == null) return null;
            if (v < 0 || v > 8192) return null;
            return v;
        }

        private static String normalizeAlignment(String s) {
            if (s == null) return null;
            // Lower-casing with Locale.ROOT keeps the match independent of the default locale, so
            // "CENTER" always becomes "center"; any value other than left, center or right, such
            // as "justify", becomes null.
            String lc = s.toLowerCase(java.util.Locale.ROOT);
            if ("left".equals(lc) || "center".equals(lc) || "right".equals(lc)) return lc;
            return null;
        }
    }

    // ======================================================================
    // CONSTRUCTOR (PRIVATE)
    // ======================================================================

    private TextCue(
            ItemSnapshot backgroundImage,
            ItemSnapshot foregroundImage,
            ItemSnapshot overlayImage,
            int lineCount,
            boolean vertical,
            float left,
            float top,
            float zIndex,
            ItemSnapshot shadowImage,
            boolean flipped,
            float scaleX,
            float scaleY,
            float rotation,
            float skewX,
            float skewY,
            float translateX,
            float translateY,
            float pivotX,
            float pivotY,
            float alpha,
            float hue,
            float saturation,
            float brightness,
            float contrast,
            float[] matrix,
            String alignment,
            String text,
            String styleName,
            CueExtras extras
    ) {
        // Chains to the full constructor with no box; attachBox is the only path shown that
        // supplies one.
        this(backgroundImage, foregroundImage, overlayImage,
                lineCount, vertical, left, top, zIndex,
                shadowImage, flipped, scaleX, scaleY, rotation,
                skewX, skewY, translateX, translateY, pivotX, pivotY,
                alpha, hue, saturation, brightness, contrast,
                matrix, alignment, text, styleName, extras, null);
    }

    private TextCue(
            ItemSnapshot backgroundImage,
            ItemSnapshot foregroundImage,
            ItemSnapshot overlayImage,
            int lineCount,
            boolean vertical,
            float left,
            float top,
            float zIndex,
            ItemSnapshot shadowImage,
            boolean flipped,
            float scaleX,
            float scaleY,
            float rotation,
            float skewX,
            float skewY,
            float translateX,
            float translateY,
            float pivotX,
            float pivotY,
            float alpha,
            float hue,
            float saturation,
            float brightness,
            float contrast,
            float[] matrix,
            String alignment,
            String text,
            String styleName,
            CueExtras extras,
            Skeleton box
    ) {

        this.backgroundImage = backgroundImage;
        this.foregroundImage = foregroundImage;
        this.overlayImage = overlayImage;
        // A negative line count is stored as 0, so hasLines stays false; e.g. -3 becomes 0.
        this.lineCount = Math.max(0, lineCount);
        this.vertical = vertical;
        this.left = left;
        this.top = top;
        this.zIndex = zIndex;

        this.shadowImage = shadowImage;

        this.flipped = flipped;
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        this.rotation = rotation;
        this.skewX = skewX;
        this.skewY = skewY;
        this.translateX = translateX;
        this.translateY = translateY;
        this.pivotX = pivotX;
        this.pivotY = pivotY;
        this.alpha = alpha;
        this.hue = hue;
        this.saturation = saturation;
        this.brightness = brightness;
        this.contrast = contrast;
        this.matrix = matrix;
        this.alignment = alignment;
        this.text = text;
        this.styleName = styleName;

        this.extras = extras;

        this.box = box;
    }

    // ======================================================================
    // FACTORY METHODS
    // ======================================================================

    public static TextCue createFromImages(
            ItemSnapshot backgroundImage,
            ItemSnapshot foregroundImage,
            int lineCount,
            boolean vertical,
            float left,
            float top,
            float zIndex
    ) {
        // Delegates with no matrix, so the cue only exists if an image, a positive line count or
        // vertical is given.
        return createWithMatrix(
                backgroundImage,
                foregroundImage,
                lineCount,
                vertical,
                left,
                top,
                zIndex,
                null
        );
    }

    public static TextCue createWithMatrix(
            ItemSnapshot backgroundImage,
            ItemSnapshot foregroundImage,
            int lineCount,
            boolean vertical,
            float left,
            float top,
            float zIndex,
            float[] matrix
    ) {
        float[] resolvedMatrix = cloneMatrix(matrix);

        // The emptiness test uses the validated matrix, so an all-zero or wrongly sized matrix
        // counts as absent here.
        if (backgroundImage == null &&
                foregroundImage == null &&
                lineCount <= 0 &&
                !vertical &&
                resolvedMatrix == null) {
            return null;
        }

        // Passes the caller's array rather than the validated copy; createWithThreeImages
        // validates and copies it again itself.
        return createWithThreeImages(backgroundImage, foregroundImage, null,
                lineCount, vertical, left, top, zIndex, matrix);
    }

    public static TextCue createWithThreeImages(
            ItemSnapshot backgroundImage,
            ItemSnapshot foregroundImage,
            ItemSnapshot overlayImage,
            int lineCount,
            boolean vertical,
            float left,
            float top,
            float zIndex,
            float[] matrix
    ) {
        float[] resolvedMatrix = cloneMatrix(matrix);

        // Same emptiness rule as createWithMatrix, with the overlay image also able to keep the
        // cue alive.
        if (backgroundImage == null &&
                foregroundImage == null &&
                overlayImage == null &&
                lineCount <= 0 &&
                !vertical &&
                resolvedMatrix == null) {
            return null;
        }

        // Only layout fields and the validated matrix come from the caller; the shadow, transform
        // and colour slots get fixed defaults and no strings, extras or box are set.
        return new TextCue(
                backgroundImage,
                foregroundImage,
                overlayImage,
                lineCount,
                vertical,
                left,
                top,
                zIndex,
                null,
                false,
                0f,
                0f,
                0f,
                0f,
                0f,
                0f,
                1f,
                0f,
                0f,
                0f,
                1f,
                1f,
                1f,
                1f,
                resolvedMatrix,
                null,
                null,
                null,
                null
        );
    }

    /** Returns a copy of a 15-element matrix, or null if it is missing, misshaped or all zeros. */
    private static float[] cloneMatrix(float[] matrix) {
        // A missing matrix and a wrongly sized one are treated alike: both yield null rather than
        // an exception.
        if (matrix == null) {
            return null;
        }
        if (matrix.length != 15) {
            return null;
        }

        boolean hasTranslation = false;
        for (int i = 0; i < 15; i++) {
            // -0f compares equal to 0f and so counts as zero, while NaN compares unequal and
            // counts as a non-zero entry.
            if (matrix[i] != 0f) {
                hasTranslation = true;
                break;
            }
        }

        // The clone keeps later changes to the caller's array from reaching the cue; an all-zero
        // array is dropped entirely.
        return hasTranslation ? matrix.clone() : null;
    }

    public static TextCue createImageCue(
            ItemSnapshot image,
            boolean flipped,
            float scaleX,
            float scaleY,
            float rotation,
            float skewX,
            float skewY,
            float translateX,
            float translateY,
            float saturation,
            float brightness,
            float contrast) {

        // Rejects the no-image, not-flipped case early; the delegate would also reject it, since
        // no extras are passed.
        if (image == null && !flipped) {
            return null;
        }

        // Supplies fixed values for pivotX, pivotY, alpha and hue and no extras; the remaining
        // arguments pass through unchanged.
        return createImageCueWithExtras(image, flipped, scaleX, scaleY, rotation,
                skewX, skewY, translateX, translateY,
                0f, 0f, 0f, 1f,
                saturation, brightness, contrast, null);
    }

    public static TextCue createImageCueWithExtras(
            ItemSnapshot image,
            boolean flipped,
            float scaleX,
            float scaleY,
            float rotation,
            float skewX,
            float skewY,
            float translateX,
            float translateY,
            float pivotX,
            float pivotY,
            float alpha,
            float hue,
            float saturation,
            float brightness,
            float contrast,
            CueExtras extras) {

        // Non-empty extras alone are enough to create a cue, even with no image and no flip.
        if (image == null && !flipped && (extras == null || extras.isEmpty())) {
            return null;
        }

        // No layer images, line count, position, matrix or strings are set; the image goes into
        // the shadow slot.
        return new TextCue(null, null, null, 0, false, 0f, 0f, 0f,
                image, flipped,
                scaleX, scaleY, rotation, skewX, skewY, translateX, translateY,
                pivotX, pivotY, alpha, hue, saturation, brightness, contrast,
                null, null, null, null, extras);
    }

    /**
     * Eight steps of 45 degrees cover a full turn, which is why the index is reduced modulo 8.
     */
    private static final double ANGLE_STEP_DEGREES = 45.0;

    public static TextCue createRotatedImage(ItemSnapshot image, int rotationIndex) {
        // Normalize to [0, 7] — handles negative values correctly
        int idx = ((rotationIndex % 8) + 8) % 8;

        // Index 0 with no image carries nothing, so null is returned; a non-zero index without an
        // image still produces a cue.
        if (image == null && idx == 0) {
            return null;
        }

        // Worked example: rotationIndex 10 normalises to 2, giving 90 degrees; half of that is 45
        // degrees, so sine and cosine are both about 0.7071.
        double angleRadians = Math.toRadians(idx * ANGLE_STEP_DEGREES);
        double halfAngle = angleRadians / 2.0;
        float sinHalf = (float) Math.sin(halfAngle);
        float cosHalf = (float) Math.cos(halfAngle);

        // flipped is set for every non-zero index; the half-angle sine and cosine occupy the
        // translateX and translateY slots.
        return new TextCue(null, null, null, 0, false, 0f, 0f, 0f, image,
                idx != 0,
                0f, 0f, 0f, 0f, 0f,
                sinHalf,
                cosHalf,
                0f, 0f, 0f,
                1f, 1f, 1f, 1f,
                null, null, null, null, null);
    }

    public static TextCue createFromImage(ItemSnapshot image) {
        // Unlike the other image factories, this one has no flip or extras to fall back on, so a
        // null image always yields null.
        if (image == null) {
            return null;
        }

        return new TextCue(null, null, null, 0, false, 0f, 0f, 0f, image, false,
                0f, 0f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 1f, 1f, 1f, 1f,
                null, null, null, null, null);
    }

    public static TextCue createTextCueWithExtras(
            String text,
            boolean flipped,
            float scaleX,
            float scaleY,
            float rotation,
            float skewX,
            float skewY,
            float translateX,
            float translateY,
            float pivotX,
            float pivotY,
            float alpha,
            float hue,
            float saturation,
            float brightness,
            float contrast,
            CueExtras extras) {

        // Text here is cut to MAX_TEXT_LENGTH (256); an empty string becomes null and so counts as
        // absent.
        String resolvedText = truncateText(text, MAX_TEXT_LENGTH);

        // A cue is still built from a flip or non-empty extras even when the text is missing or
        // empty.
        if (resolvedText == null && !flipped && (extras == null || extras.isEmpty())) {
            return null;
        }

        return new TextCue(null, null, null, 0, false, 0f, 0f, 0f, null, flipped,
                scaleX, scaleY, rotation, skewX, skewY, translateX, translateY,
                pivotX, pivotY, alpha, hue, saturation, brightness, contrast,
                null, resolvedText, null, null, extras);
    }

    public static TextCue createText(String text) {

        // Null or empty text yields null; text longer than 256 characters keeps only its first
        // 256.
        String resolvedText = truncateText(text, MAX_TEXT_LENGTH);
        if (resolvedText == null) {
            return null;
        }

        return new TextCue(null, null, null, 0, false, 0f, 0f, 0f, null, false,
                0f, 0f, 0f, 0f, 0f, 0f, 1f, 1f, 1f, 1f, 0f, 0f, 0f, 1f,
                null, resolvedText, null, null, null);
    }

    public static TextCue createTextWithDefaults(String text) {
        // Same as createTextWithExtras with no extras, so the 512-character limit applies rather
        // than createText's 256.
        return createTextWithExtras(text, null);
    }

    public static TextCue createTextWithExtras(String text, CueExtras extras) {

        // Uses the larger region limit: a 600-character string keeps its first 512 characters.
        String resolvedText = truncateText(text, MAX_REGION_TEXT_LENGTH);

        if (resolvedText == null && (extras == null || extras.isEmpty())) {
            return null;
        }

        return new TextCue(null, null, null, 0, false, 0f, 0f, 0f, null, false,
                0f, 0f, 0f, 0f, 0f, 0f, 1f, 1f, 1f, 1f, 0f, 0f, 0f, 1f,
                null, null, resolvedText, null, extras);
    }

    public static TextCue createNamedText(String name) {

        // The name is limited to MAX_ID_LENGTH (128) characters and stored as the style name.
        String resolvedName = truncateText(name, MAX_ID_LENGTH);

        if (resolvedName == null) {
            return null;
        }

        return new TextCue(null, null, null, 0, false, 0f, 0f, 0f, null, false,
                0f, 0f, 0f, 0f, 0f, 0f, 1f, 1f, 1f, 1f, 0f, 0f, 0f, 1f,
                null, null, null, resolvedName, null);
    }

    private static String truncateText(String text, int maxLength) {
        // Empty strings are folded into null so every caller can use a single null check for "no
        // text".
        if (text == null || text.isEmpty()) {
            return null;
        }
        if (text.length() > maxLength) {
            // Length and cut point count UTF-16 chars, not code points or bytes.
            return text.substring(0, maxLength);
        }
        return text;
    }

    public static TextCue attachBox(TextCue cue, Skeleton box) {
        // A null or empty box leaves the input unchanged, including returning null when the cue
        // itself is null.
        if (box == null || box.isEmpty()) {
            return cue;
        }
        if (cue == null) {
            // With no cue to copy, a box-only cue is built around default values.
            return new TextCue(null, null, null, 0, false, 0f, 0f, 0f,
                    null, false, 0f, 0f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 1f, 1f, 1f, 1f,
                    null, null, null, null, null, box);
        }
        // Copies each field by reference into a new instance, so the original cue is left
        // unchanged and shares its images, matrix array and extras with the copy.
        return new TextCue(
                cue.backgroundImage, cue.foregroundImage, cue.overlayImage,
                cue.lineCount, cue.vertical, cue.left, cue.top, cue.zIndex,
                cue.shadowImage, cue.flipped, cue.scaleX, cue.scaleY,
                cue.rotation, cue.skewX, cue.skewY, cue.translateX, cue.translateY,
                cue.pivotX, cue.pivotY, cue.alpha,
                cue.hue, cue.saturation, cue.brightness, cue.contrast,
                cue.matrix, cue.alignment, cue.text, cue.styleName, cue.extras, box);
    }

    public TextCue withBox(Skeleton box) {
        // Same rules as attachBox; an empty box returns this very instance.
        return attachBox(this, box);
    }

    public boolean hasAnyImage() {
        return backgroundImage != null ||
                foregroundImage != null ||
                overlayImage != null;
    }

    public ItemSnapshot getBackgroundImage() {
        return backgroundImage;
    }

    public ItemSnapshot getForegroundImage() {
        return foregroundImage;
    }

    public ItemSnapshot getOverlayImage() {
        return overlayImage;
    }

    public boolean hasLines() {
        return lineCount > 0;
    }

    public int getLineCount() {
        return lineCount;
    }

    public boolean isVertical() {
        return vertical;
    }

    public float getLeft() {
        return left;
    }

    public float getTop() {
        return top;
    }

    public float getZIndex() {
        return zIndex;
    }

    public boolean hasShadowImage() {
        return shadowImage != null;
    }

    public ItemSnapshot getShadowImage() {
        return shadowImage;
    }

    public boolean isFlipped() {
        return flipped;
    }

    public float getScaleX() {
        return scaleX;
    }

    public float getScaleY() {
        return scaleY;
    }

    public float getRotation() {
        return rotation;
    }

    public float getSkewX() {
        return skewX;
    }

    public float getSkewY() {
        return skewY;
    }

    public float getTranslateX() {
        return translateX;
    }

    public float getTranslateY() {
        return translateY;
    }

    public float getPivotX() {
        return pivotX;
    }

    public float getPivotY() {
        return pivotY;
    }

    public float getAlpha() {
        return alpha;
    }

    public float getHue() {
        return hue;
    }

    public float getSaturation() {
        return saturation;
    }

    public float getBrightness() {
        return brightness;
    }

    public float getContrast() {
        return contrast;
    }

    /**
     * Extras that exist but are empty (see CueExtras.isEmpty) are reported as absent.
     */
    public boolean hasExtras() {
        return extras != null && !extras.isEmpty();
    }

    public CueExtras getExtras() {
        return extras;
    }

    public boolean hasMatrix() {
        return matrix != null;
    }

    /**
     * Returns the stored array itself, which may be null; hasMatrix tells the two cases apart.
     */
    public float[] getMatrix() {
        return matrix;
    }

    public boolean hasAlignment() {
        return alignment != null;
    }

    public String getAlignment() {
        return alignment;
    }

    public boolean hasText() {
        return text != null;
    }

    public String getText() {
        return text;
    }

    public boolean hasStyleName() {
        return styleName != null;
    }

    public String getStyleName() {
        return styleName;
    }

    /**
     * Like hasExtras, an attached but empty box counts as no box, while getBox still returns it.
     */
    public boolean hasBox() {
        return box != null && !box.isEmpty();
    }

    public Skeleton getBox() {
        return box;
    }
}
