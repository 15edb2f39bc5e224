/*
 * Holds a normalised bundle of style attributes: a name, float, flag and color arrays, tag and
 * label lists, a mode, an alpha, two booleans and three single colors. The short constructor
 * forwards to the full one, which clamps, truncates and copies each input through the private
 * static helpers, so every field holds a bounded value. isEmpty, countSetFields and
 * getSerializedSize read the same normalised fields and treat a null name, empty arrays or lists,
 * zero, false and UNSET as absent. ItemSnapshot calls isEmpty to drop an empty style and adds
 * getSerializedSize to its own size.
 */
package uk.co.pridenia.replaycore.internal.modern;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class AttributeSet {
   public static final int MODE_NONE = 0;
   public static final int MODE_ONE = 1;
   public static final int MODE_TWO = 2;
   /**
    * Marks an absent single color; clampColor maps every negative input here, so any other stored
    * single color lies in 0..16777215.
    */
   public static final int UNSET = -1;
   public static final int MAX_ARRAY_LENGTH = 64;
   /**
    * Counts chars, not UTF-8 bytes, so nameBytes can be longer than 256 bytes when the name has
    * multi-byte characters.
    */
   public static final int MAX_STRING_LENGTH = 256;
   private final String name;
   private final byte[] nameBytes;
   private final float[] floatValues;
   private final boolean[] flags;
   private final List<String> tags;
   private final int[] colors;
   private final int mode;
   private final boolean enabled;
   private final List<String> labels;
   private final float alpha;
   private final boolean visible;
   private final int colorA;
   private final int colorB;
   private final int colorC;

   /**
    * Leaves all three single colors at UNSET, so passing null, zero or false for every other
    * argument gives an instance whose isEmpty is true.
    */
   public AttributeSet(
      String name,
      float[] floatValues,
      boolean[] flags,
      List<String> tags,
      int[] colors,
      int mode,
      boolean enabled,
      List<String> labels,
      float alpha,
      boolean visible
   ) {
      this(name, floatValues, flags, tags, colors, mode, enabled, labels, alpha, visible, UNSET, UNSET, UNSET);
   }

   public AttributeSet(
      String name,
      float[] floatValues,
      boolean[] flags,
      List<String> tags,
      int[] colors,
      int mode,
      boolean enabled,
      List<String> labels,
      float alpha,
      boolean visible,
      int colorA,
      int colorB,
      int colorC
   ) {
      // Empty names become null like missing ones, and nameBytes is encoded from the already
      // truncated name so the two always match.
      this.name = truncateName(name);
      this.nameBytes = this.name == null ? null : this.name.getBytes(StandardCharsets.UTF_8);
      this.floatValues = sanitizeFloats(floatValues);
      if (flags == null) {
         this.flags = new boolean[0];
      } else {
         // copyFlags needs a limit no larger than the source length, which the min guarantees; at
         // most the first 64 flags are kept.
         this.flags = copyFlags(flags, Math.min(flags.length, MAX_ARRAY_LENGTH));
      }

      this.tags = sanitizeList(tags);
      if (colors == null) {
         this.colors = new int[0];
      } else {
         // Each element keeps only its low 24 bits; unlike the single colors, a negative entry is
         // not turned into UNSET, so -1 is stored as 16777215.
         this.colors = maskColors(colors);
      }

      // Any value other than MODE_ONE or MODE_TWO, such as 7 or -1, falls back to MODE_NONE.
      this.mode = mode >= 1 && mode <= 2 ? mode : 0;
      this.enabled = enabled;
      this.labels = sanitizeList(labels);
      // NaN and infinities become 0 and finite values are clamped to 0..1, so 1.5 gives 1.0 and
      // -0.2 gives 0.0.
      this.alpha = Float.isFinite(alpha)
         ? Math.max(0.0F, Math.min(1.0F, alpha))
         : 0.0F;
      this.visible = visible;
      // Non-negative inputs keep their low 24 bits, so 16777216 is stored as 0 and counts as set.
      this.colorA = clampColor(colorA);
      this.colorB = clampColor(colorB);
      this.colorC = clampColor(colorC);
   }

   /**
    * True only when every field still holds the value the constructor produces for absent input.
    * ItemSnapshot relies on this to drop an empty style.
    */
   public boolean isEmpty() {
      return this.name == null
         && this.floatValues.length == 0
         && this.flags.length == 0
         && this.tags.isEmpty()
         && this.colors.length == 0
         && this.mode == 0
         && !this.enabled
         && this.labels.isEmpty()
         && this.alpha == 0.0F
         && !this.visible
         && this.colorA == UNSET
         && this.colorB == UNSET
         && this.colorC == UNSET;
   }

   public String getName() {
      return this.name;
   }

   /**
    * This and the other array getters return the stored array itself, not a copy, so writing into
    * it changes this instance.
    */
   public byte[] getNameBytes() {
      return this.nameBytes;
   }

   public float[] getFloatValues() {
      return this.floatValues;
   }

   public boolean[] getFlags() {
      return this.flags;
   }

   public List<String> getTags() {
      return this.tags;
   }

   public int[] getColors() {
      return this.colors;
   }

   public int getMode() {
      return this.mode;
   }

   public boolean isEnabled() {
      return this.enabled;
   }

   public List<String> getLabels() {
      return this.labels;
   }

   public float getAlpha() {
      return this.alpha;
   }

   public boolean isVisible() {
      return this.visible;
   }

   public int getColorA() {
      return this.colorA;
   }

   public int getColorB() {
      return this.colorB;
   }

   public int getColorC() {
      return this.colorC;
   }

   /**
    * Returns 0 to 13, and returns 0 exactly when isEmpty is true, because alpha can never be
    * negative after clamping.
    */
   public int countSetFields() {
      int count = 0;
      if (this.name != null) count++;
      if (this.floatValues.length > 0) count++;
      if (this.flags.length > 0) count++;
      if (!this.tags.isEmpty()) count++;
      if (this.colors.length > 0) count++;
      if (this.mode != 0) count++;
      if (this.enabled) count++;
      if (!this.labels.isEmpty()) count++;
      if (this.alpha > 0.0F) count++;
      if (this.visible) count++;
      if (this.colorA != UNSET) count++;
      if (this.colorB != UNSET) count++;
      if (this.colorC != UNSET) count++;
      return count;
   }

   /**
    * Mode, enabled, alpha and visible add nothing here. For example, name "ab" with one float and
    * colorA set gives 4 + (4 + 2) + 9 + 6 = 25.
    */
   public int getSerializedSize() {
      int size = 4;
      if (this.nameBytes != null) {
         size += 4 + this.nameBytes.length;
      }

      size += this.floatValues.length * 9;
      size += this.flags.length;
      size += this.colors.length * 5;

      for (int i = 0; i < this.tags.size(); i++) {
         // Unlike the name, tags and labels are sized by String length in chars rather than by
         // encoded bytes.
         size += 2 + this.tags.get(i).length();
      }

      for (int i = 0; i < this.labels.size(); i++) {
         size += 2 + this.labels.get(i).length();
      }

      if (this.colorA != UNSET) {
         size += 6;
      }

      if (this.colorB != UNSET) {
         size += 6;
      }

      if (this.colorC != UNSET) {
         size += 6;
      }

      return size;
   }

   private static int clampColor(int color) {
      return color < 0 ? UNSET : color & 16777215;
   }

   /**
    * Also used by sanitizeList, where returning null for an empty string is what drops empty
    * entries.
    */
   private static String truncateName(String name) {
      if (name == null) {
         return null;
      } else if (name.isEmpty()) {
         return null;
      } else {
         return name.length() > MAX_STRING_LENGTH ? name.substring(0, MAX_STRING_LENGTH) : name;
      }
   }

   /**
    * Always returns a fresh array, even for null or empty input, so floatValues is never null.
    */
   private static float[] sanitizeFloats(float[] floatValues) {
      if (floatValues != null && floatValues.length != 0) {
         int limit = Math.min(floatValues.length, MAX_ARRAY_LENGTH);
         float[] copy = new float[limit];

         for (int i = 0; i < limit; i++) {
            float value = floatValues[i];
            copy[i] = Float.isFinite(value) ? value : 0.0F;
         }

         return copy;
      } else {
         return new float[0];
      }
   }

   private static boolean[] copyFlags(boolean[] flags, int limit) {
      boolean[] copy = new boolean[limit];
      System.arraycopy(flags, 0, copy, 0, limit);
      return copy;
   }

   private static int[] maskColors(int[] colors) {
      int limit = Math.min(colors.length, MAX_ARRAY_LENGTH);
      int[] copy = new int[limit];

      for (int i = 0; i < limit; i++) {
         copy[i] = colors[i] & 16777215;
      }

      return copy;
   }

   /**
    * Returns Collections.emptyList() when nothing survives, otherwise an unmodifiable view over a
    * private copy.
    */
   private static List<String> sanitizeList(List<String> list) {
      if (list != null && !list.isEmpty()) {
         List<String> sanitized = new ArrayList<>(Math.min(list.size(), MAX_ARRAY_LENGTH));

         for (String value : list) {
            String truncated = truncateName(value);
            if (truncated != null) {
               sanitized.add(truncated);
               // Only kept entries count toward the 64 cap, so skipped null or empty entries don't
               // end collection early.
               if (sanitized.size() >= MAX_ARRAY_LENGTH) break;
            }
         }

         return sanitized.isEmpty() ? Collections.emptyList() : Collections.unmodifiableList(sanitized);
      } else {
         return Collections.emptyList();
      }
   }
}
