/*
 * Holds a bounded, normalized bundle of text styling: one text, per-item weight, flag and color
 * arrays, label and alias lists, a mode, an enabled and a visible switch, an alpha, and three
 * single colors. Both constructors converge on the longer one, which copies each array and list,
 * caps it at 64 entries and cleans out-of-range values. isDefault reports whether every field
 * still holds its empty value, which ReplayEntry uses to store the style as null. encodedSize
 * gives the byte estimate that ReplayEntry.encodedSize adds to its own, and countSetFields counts
 * the non-empty fields.
 */
package uk.co.pridenia.replaycore.internal.legacy;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class TextStyle {

    /**
     * The constructor keeps only MODE_FIRST and MODE_SECOND, and any other int becomes MODE_NONE.
     */
    public static final int MODE_NONE = 0;
    public static final int MODE_FIRST = 1;
    public static final int MODE_SECOND = 2;

    /**
     * The three single colors fall back to this value when they are omitted or negative.
     */
    public static final int UNSET_VALUE = -1;
    public static final int MAX_TEXT_LENGTH = 256;
    /**
     * Caps the length of every array and list, and labels or aliases count only entries that are
     * non-empty.
     */
    public static final int MAX_ITEM_COUNT = 64;

    private final String text;
    private final byte[] textBytes;
    private final float[] weights;
    private final boolean[] flags;
    private final List<String> labels;
    private final int[] colors;
    private final int mode;
    private final boolean enabled;
    private final List<String> aliases;
    private final float alpha;
    private final boolean visible;
    private final int primaryColor;
    private final int secondaryColor;
    private final int tertiaryColor;

    /**
     * This overload leaves the primary, secondary and tertiary colors at UNSET_VALUE.
     */
    public TextStyle(String text, float[] weights, boolean[] flags, List<String> labels,
                     int[] colors, int mode, boolean enabled, List<String> aliases,
                     float alpha, boolean visible) {
        this(text, weights, flags, labels, colors, mode, enabled, aliases, alpha, visible,
                UNSET_VALUE, UNSET_VALUE, UNSET_VALUE);
    }

    public TextStyle(String text, float[] weights, boolean[] flags, List<String> labels,
                     int[] colors, int mode, boolean enabled, List<String> aliases,
                     float alpha, boolean visible, int primaryColor, int secondaryColor, int tertiaryColor) {
        this.text = clampText(text);
        this.textBytes = this.text == null ? null : this.text.getBytes(StandardCharsets.UTF_8);
        this.weights = clampWeights(weights);
        // A null array becomes an empty one, and otherwise only the first 64 flags are copied.
        this.flags = flags == null ? new boolean[0] : copyFlags(flags, Math.min(flags.length, MAX_ITEM_COUNT));
        this.labels = clampLabels(labels);
        this.colors = colors == null ? new int[0] : maskColors(colors);
        // For example, a mode of 5 is stored as MODE_NONE.
        this.mode = mode == MODE_FIRST || mode == MODE_SECOND ? mode : MODE_NONE;
        this.enabled = enabled;
        this.aliases = clampLabels(aliases);
        // NaN and infinities become 0, and other values are clamped into 0..1, so 1.5 becomes 1.0
        // and -0.2 becomes 0.0.
        this.alpha = Float.isFinite(alpha) ? Math.max(0.0f, Math.min(1.0f, alpha)) : 0.0f;
        this.visible = visible;
        this.primaryColor = maskColor(primaryColor);
        this.secondaryColor = maskColor(secondaryColor);
        this.tertiaryColor = maskColor(tertiaryColor);
    }

    /**
     * This is true only when every field equals what the constructor yields for absent input: null
     * text, empty arrays and lists, MODE_NONE, false switches, alpha 0 and unset colors.
     */
    public boolean isDefault() {
        return text == null
                && weights.length == 0
                && flags.length == 0
                && labels.isEmpty()
                && colors.length == 0
                && mode == MODE_NONE
                && !enabled
                && aliases.isEmpty()
                && alpha == 0.0f
                && !visible
                && primaryColor == UNSET_VALUE
                && secondaryColor == UNSET_VALUE
                && tertiaryColor == UNSET_VALUE;
    }

    public String getText() {
        return text;
    }

    public byte[] getTextBytes() {
        return textBytes;
    }

    /**
     * Returns the stored array, which the constructor built as a fresh copy of the caller's input.
     */
    public float[] getWeights() {
        return weights;
    }

    public boolean[] getFlags() {
        return flags;
    }

    public List<String> getLabels() {
        return labels;
    }

    public int[] getColors() {
        return colors;
    }

    public int getMode() {
        return mode;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public List<String> getAliases() {
        return aliases;
    }

    public float getAlpha() {
        return alpha;
    }

    public boolean isVisible() {
        return visible;
    }

    public int getPrimaryColor() {
        return primaryColor;
    }

    public int getSecondaryColor() {
        return secondaryColor;
    }

    public int getTertiaryColor() {
        return tertiaryColor;
    }

    public int countSetFields() {
        int count = 0;
        if (text != null) count++;
        if (weights.length > 0) count++;
        if (flags.length > 0) count++;
        if (!labels.isEmpty()) count++;
        if (colors.length > 0) count++;
        if (mode != MODE_NONE) count++;
        if (enabled) count++;
        if (!aliases.isEmpty()) count++;
        // Alpha is clamped to [0,1], so testing for a value above zero is the opposite of the
        // equals-zero check in isDefault.
        if (alpha > 0.0f) count++;
        if (visible) count++;
        if (primaryColor != UNSET_VALUE) count++;
        if (secondaryColor != UNSET_VALUE) count++;
        if (tertiaryColor != UNSET_VALUE) count++;
        return count;
    }

    /**
     * The fixed 4 bytes also cover the mode, enabled, alpha and visible fields, which add nothing
     * more. For example, text "hi", two weights and a set primary color give 4 + 6 + 18 + 6 = 34.
     */
    public int encodedSize() {
        int size = 2 + 1 + 1;
        if (textBytes != null) {
            size += 4 + textBytes.length;
        }
        // Each weight costs 9 bytes, each flag 1 byte and each color 5 bytes.
        size += weights.length * 9 + flags.length + colors.length * 5;
        for (int i = 0; i < labels.size(); i++) {
            size += 2 + labels.get(i).length();
        }
        for (int i = 0; i < aliases.size(); i++) {
            size += 2 + aliases.get(i).length();
        }
        if (primaryColor != UNSET_VALUE) {
            size += 2 + 4;
        }
        if (secondaryColor != UNSET_VALUE) {
            size += 2 + 4;
        }
        if (tertiaryColor != UNSET_VALUE) {
            size += 2 + 4;
        }
        return size;
    }

    private static int maskColor(int color) {
        // A negative input maps to UNSET_VALUE, while a non-negative one keeps its low 24 bits.
        return color < 0 ? UNSET_VALUE : color & 0x00FFFFFF;
    }

    private static String clampText(String value) {
        if (value == null || value.isEmpty()) {
            return null;
        }
        return value.length() > MAX_TEXT_LENGTH ? value.substring(0, MAX_TEXT_LENGTH) : value;
    }

    /**
     * Keeps at most the first 64 weights, and NaN or infinite entries become 0.
     */
    private static float[] clampWeights(float[] values) {
        if (values == null || values.length == 0) {
            return new float[0];
        }
        int max = Math.min(values.length, MAX_ITEM_COUNT);
        float[] result = new float[max];
        for (int i = 0; i < max; i++) {
            result[i] = Float.isFinite(values[i]) ? values[i] : 0f;
        }
        return result;
    }

    private static boolean[] copyFlags(boolean[] values, int max) {
        boolean[] result = new boolean[max];
        System.arraycopy(values, 0, result, 0, max);
        return result;
    }

    /**
     * Unlike maskColor, negatives are not mapped to UNSET_VALUE, so an entry of -1 becomes
     * 0x00FFFFFF.
     */
    private static int[] maskColors(int[] values) {
        int max = Math.min(values.length, MAX_ITEM_COUNT);
        int[] result = new int[max];
        for (int i = 0; i < max; i++) {
            result[i] = values[i] & 0x00FFFFFF;
        }
        return result;
    }

    /**
     * Null and empty entries are dropped, the rest are cut to 256 chars, and collection stops at
     * 64 kept entries. An input of only nulls returns the shared empty list.
     */
    private static List<String> clampLabels(List<String> values) {
        if (values == null || values.isEmpty()) {
            return Collections.emptyList();
        }
        List<String> result = new ArrayList<String>(Math.min(values.size(), MAX_ITEM_COUNT));
        for (String value : values) {
            String clamped = clampText(value);
            if (clamped != null) {
                result.add(clamped);
                if (result.size() >= MAX_ITEM_COUNT) {
                    break;
                }
            }
        }
        return result.isEmpty() ? Collections.<String>emptyList() : Collections.unmodifiableList(result);
    }
}
