/*
 * Captures one item as final, normalised fields: a required id plus an optional display name,
 * enchantments, custom model data, damage, color, custom item id, book and banner data, trim, an
 * AttributeSet style and a PlayerSkin extras object. Each shorter constructor forwards its
 * arguments and defaults down the chain to the sixteen-argument one, which truncates strings, caps
 * list sizes, clamps numbers and precomputes UTF-8 bytes for the id, display name, custom item id
 * and trim. getSerializedSize decides which sections to count with the same presence tests the
 * corresponding has* methods expose, and adds the nested style's own size.
 */
package uk.co.pridenia.replaycore.internal.modern;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ItemSnapshot {
   /**
    * Stored in color when no color is given or a negative one is passed; hasColor treats only this
    * value as absent.
    */
   public static final int UNSET = -1;
   /**
    * All length caps in this class count chars, not UTF-8 bytes, so the matching byte arrays can
    * exceed them for non-ASCII text.
    */
   public static final int MAX_ID_LENGTH = 256;
   public static final int MAX_DISPLAY_NAME_LENGTH = 256;
   public static final int MAX_ENCHANTMENT_COUNT = 32;
   public static final int MAX_ENCHANTMENT_LENGTH = 64;
   /**
    * Upper bound for damage, equal to the largest unsigned 16-bit value.
    */
   public static final int MAX_SHORT = 65535;
   public static final int MAX_BOOK_TITLE_LENGTH = 256;
   public static final int MAX_PAGE_LENGTH = 1024;
   public static final int MAX_PAGE_COUNT = 100;
   public static final int MAX_BANNER_TEXT_LENGTH = 64;
   public static final int MAX_BANNER_PATTERN_COUNT = 16;
   public static final int MAX_TRIM_LENGTH = 96;
   public static final int MAX_CUSTOM_ITEM_ID_LENGTH = 256;
   private final String id;
   private final byte[] idBytes;
   private final int amount;
   private final String displayName;
   private final byte[] displayNameBytes;
   private final List<String> enchantments;
   private final int customModelData;
   private final int damage;
   private final int color;
   private final String customItemId;
   private final byte[] customItemIdBytes;
   private final String bookTitle;
   private final String bookAuthor;
   private final List<String> bookPages;
   /**
    * hasBook and hasBanner are derived in the constructor from the normalised fields, and
    * getSerializedSize uses them to decide whether to count each section's header.
    */
   private final boolean hasBook;
   private final String bannerBaseColor;
   private final List<String> bannerPatterns;
   private final boolean hasBanner;
   private final String trim;
   private final byte[] trimBytes;
   /**
    * Null whenever the given style was null or empty, so a stored style always has at least one
    * set field.
    */
   private final AttributeSet style;
   /**
    * Null when none was passed or when its own isEmpty reports true; otherwise getSerializedSize
    * reads its texture, model, uuid, name, sherd and map id values.
    */
   private final PlayerSkin extras;

   public ItemSnapshot(String id, int amount, String displayName, List<String> enchantments) {
      this(id, amount, displayName, enchantments, 0);
   }

   public ItemSnapshot(String id, int amount, String displayName, List<String> enchantments, int customModelData) {
      this(id, amount, displayName, enchantments, customModelData, 0, UNSET);
   }

   public ItemSnapshot(String id, int amount, String displayName, List<String> enchantments, int customModelData,
         int damage, int color) {
      this(id, amount, displayName, enchantments, customModelData, damage, color, null);
   }

   public ItemSnapshot(String id, int amount, String displayName, List<String> enchantments, int customModelData,
         int damage, int color, String customItemId) {
      // Shorter constructors fill the defaults: custom model data 0, damage 0, color -1 (unset), and null
      // for everything else.
      this(id, amount, displayName, enchantments, customModelData, damage, color, customItemId, null, null, null, null,
            null);
   }

   public ItemSnapshot(String id, int amount, String displayName, List<String> enchantments, int customModelData,
         int damage, int color, String customItemId, String bookTitle, String bookAuthor, List<String> bookPages,
         String bannerBaseColor, List<String> bannerPatterns) {
      this(id, amount, displayName, enchantments, customModelData, damage, color, customItemId, bookTitle, bookAuthor,
            bookPages, bannerBaseColor, bannerPatterns, null);
   }

   public ItemSnapshot(String id, int amount, String displayName, List<String> enchantments, int customModelData,
         int damage, int color, String customItemId, String bookTitle, String bookAuthor, List<String> bookPages,
         String bannerBaseColor, List<String> bannerPatterns, String trim) {
      this(id, amount, displayName, enchantments, customModelData, damage, color, customItemId, bookTitle, bookAuthor,
            bookPages, bannerBaseColor, bannerPatterns, trim, null, null);
   }

   public ItemSnapshot(String id, int amount, String displayName, List<String> enchantments, int customModelData,
         int damage, int color, String customItemId, String bookTitle, String bookAuthor, List<String> bookPages,
         String bannerBaseColor, List<String> bannerPatterns, String trim, AttributeSet style) {
      this(id, amount, displayName, enchantments, customModelData, damage, color, customItemId, bookTitle, bookAuthor,
            bookPages, bannerBaseColor, bannerPatterns, trim, style, null);
   }

   /**
    * Every argument except the id may be null; a null or empty id reaches the final else branch
    * and throws IllegalArgumentException, so no object is created.
    */
   public ItemSnapshot(String id, int amount, String displayName, List<String> enchantments, int customModelData,
         int damage, int color, String customItemId, String bookTitle, String bookAuthor, List<String> bookPages,
         String bannerBaseColor, List<String> bannerPatterns, String trim, AttributeSet style, PlayerSkin extras) {
      if (id != null && !id.isEmpty()) {
         if (id.length() > MAX_ID_LENGTH) {
            // Truncation happens before encoding so idBytes matches id; a 300-char id keeps its
            // first 256 chars.
            id = id.substring(0, MAX_ID_LENGTH);
         }

         this.id = id;
         this.idBytes = id.getBytes(StandardCharsets.UTF_8);
         // An amount below 1 is raised to 1.
         this.amount = Math.max(1, amount);
         if (displayName != null && !displayName.isEmpty()) {
            if (displayName.length() > MAX_DISPLAY_NAME_LENGTH) {
               displayName = displayName.substring(0, MAX_DISPLAY_NAME_LENGTH);
            }

            this.displayName = displayName;
            // displayNameBytes is null exactly when displayName is, so hasDisplayNameBytes also
            // tells whether a display name exists.
            this.displayNameBytes = displayName.getBytes(StandardCharsets.UTF_8);
         } else {
            this.displayName = null;
            this.displayNameBytes = null;
         }

         if (enchantments != null && !enchantments.isEmpty()) {
            // Null and empty enchantments are skipped, each is cut to 64 chars, and collection stops
            // at 32 enchantments.
            List<String> copy = new ArrayList(Math.min(enchantments.size(), MAX_ENCHANTMENT_COUNT));

            for (String enchantment : enchantments) {
               if (enchantment != null && !enchantment.isEmpty()) {
                  if (enchantment.length() > MAX_ENCHANTMENT_LENGTH) {
                     enchantment = enchantment.substring(0, MAX_ENCHANTMENT_LENGTH);
                  }

                  copy.add(enchantment);
                  if (copy.size() >= MAX_ENCHANTMENT_COUNT) {
                     break;
                  }
               }
            }

            // Even when every entry was skipped this wraps an empty copy, and hasEnchantments
            // still reports false.
            this.enchantments = Collections.unmodifiableList(copy);
         } else {
            this.enchantments = Collections.emptyList();
         }

         // A negative custom model data becomes 0, which hasCustomModelData reports as absent.
         this.customModelData = Math.max(0, customModelData);
         // The damage is clamped to 0..65535, so 70000 becomes 65535 and -3 becomes 0.
         this.damage = Math.max(0, Math.min(MAX_SHORT, damage));
         // Non-negative colors keep their low 24 bits, so 16777216 is stored as 0 and hasColor
         // reports true.
         this.color = color < 0 ? UNSET : color & 16777215;
         if (customItemId != null && !customItemId.isEmpty()) {
            // The custom item id is cut at MAX_DISPLAY_NAME_LENGTH, which is 256.
            if (customItemId.length() > MAX_DISPLAY_NAME_LENGTH) {
               customItemId = customItemId.substring(0, MAX_DISPLAY_NAME_LENGTH);
            }

            this.customItemId = customItemId;
            // customItemIdBytes is null exactly when customItemId is null.
            this.customItemIdBytes = customItemId.getBytes(StandardCharsets.UTF_8);
         } else {
            this.customItemId = null;
            this.customItemIdBytes = null;
         }

         String normalizedBookTitle = truncateText(bookTitle, MAX_BOOK_TITLE_LENGTH);
         // The book author shares the book title limit of 256 chars.
         String normalizedBookAuthor = truncateText(bookAuthor, MAX_BOOK_TITLE_LENGTH);
         List<String> normalizedBookPages;
         if (bookPages != null && !bookPages.isEmpty()) {
            List<String> copy = new ArrayList(Math.min(bookPages.size(), MAX_PAGE_COUNT));

            for (String entry : bookPages) {
               // Unlike enchantments, empty pages are kept and only nulls are skipped. Each page is
               // cut to 1024 chars, with at most 100 pages.
               if (entry != null) {
                  if (entry.length() > MAX_PAGE_LENGTH) {
                     entry = entry.substring(0, MAX_PAGE_LENGTH);
                  }

                  copy.add(entry);
                  if (copy.size() >= MAX_PAGE_COUNT) {
                     break;
                  }
               }
            }

            // If every page was null, the shared empty list replaces the empty copy, and the book
            // then counts as absent unless a title or author remains.
            normalizedBookPages = copy.isEmpty() ? Collections.emptyList() : Collections.unmodifiableList(copy);
         } else {
            normalizedBookPages = Collections.emptyList();
         }

         this.bookTitle = normalizedBookTitle;
         this.bookAuthor = normalizedBookAuthor;
         this.bookPages = normalizedBookPages;
         // This is computed from the normalized values, so inputs that are only empty strings
         // leave hasBook false.
         this.hasBook = normalizedBookTitle != null || normalizedBookAuthor != null || !normalizedBookPages.isEmpty();
         // The base colour is cut to 64 chars, the same cap as each pattern, and an empty base
         // colour becomes null.
         String normalizedBannerBaseColor = truncateText(bannerBaseColor, MAX_BANNER_TEXT_LENGTH);
         List<String> normalizedBannerPatterns;
         if (bannerPatterns != null && !bannerPatterns.isEmpty()) {
            List<String> copy = new ArrayList(Math.min(bannerPatterns.size(), MAX_BANNER_PATTERN_COUNT));

            for (String entry : bannerPatterns) {
               // Null and empty patterns are skipped, each is cut to 64 chars, and at most 16
               // are kept.
               if (entry != null && !entry.isEmpty()) {
                  if (entry.length() > MAX_BANNER_TEXT_LENGTH) {
                     entry = entry.substring(0, MAX_BANNER_TEXT_LENGTH);
                  }

                  copy.add(entry);
                  if (copy.size() >= MAX_BANNER_PATTERN_COUNT) {
                     break;
                  }
               }
            }

            // As with pages, patterns that were all null or empty give the shared empty list.
            normalizedBannerPatterns = copy.isEmpty() ? Collections.emptyList() : Collections.unmodifiableList(copy);
         } else {
            normalizedBannerPatterns = Collections.emptyList();
         }

         this.bannerBaseColor = normalizedBannerBaseColor;
         this.bannerPatterns = normalizedBannerPatterns;
         // Like hasBook, this is based on the normalized values. An empty base colour string with
         // no patterns gives false.
         this.hasBanner = normalizedBannerBaseColor != null || !normalizedBannerPatterns.isEmpty();
         // Trim is cut to 96 chars, empty becomes null, and trimBytes is null exactly when trim
         // is.
         String normalizedTrim = truncateText(trim, MAX_TRIM_LENGTH);
         this.trim = normalizedTrim;
         this.trimBytes = normalizedTrim == null ? null : normalizedTrim.getBytes(StandardCharsets.UTF_8);
         // Dropping an empty AttributeSet, such as one built with null, zero and false everywhere,
         // lets hasStyle and getSerializedSize treat it as absent.
         this.style = style != null && !style.isEmpty() ? style : null;
         this.extras = extras != null && !extras.isEmpty() ? extras : null;
      } else {
         throw new IllegalArgumentException("id must not be null or empty");
      }
   }

   /**
    * Null and empty both return null, which is how the optional text fields end up null rather
    * than empty; otherwise the first maxLength chars are kept.
    */
   private static String truncateText(String value, int maxLength) {
      if (value == null) {
         return null;
      } else if (value.isEmpty()) {
         return null;
      } else {
         if (value.length() > maxLength) {
            value = value.substring(0, maxLength);
         }

         return value;
      }
   }

   public String getId() {
      return this.id;
   }

   /**
    * Byte-array getters return the stored arrays, not copies.
    */
   public byte[] getIdBytes() {
      return this.idBytes;
   }

   public int getAmount() {
      return this.amount;
   }

   public String getDisplayName() {
      return this.displayName;
   }

   public boolean hasDisplayNameBytes() {
      return this.displayNameBytes != null;
   }

   public byte[] getDisplayNameBytes() {
      return this.displayNameBytes;
   }

   public List<String> getEnchantments() {
      return this.enchantments;
   }

   public boolean hasEnchantments() {
      return !this.enchantments.isEmpty();
   }

   public int getCustomModelData() {
      return this.customModelData;
   }

   public boolean hasCustomModelData() {
      return this.customModelData > 0;
   }

   public int getDamage() {
      return this.damage;
   }

   /**
    * Damage 0 counts as absent, so undamaged items add nothing for damage to the serialized size.
    */
   public boolean hasDamage() {
      return this.damage > 0;
   }

   public int getColor() {
      return this.color;
   }

   /**
    * After construction only UNSET is negative, so this is true for every stored color, including
    * 0.
    */
   public boolean hasColor() {
      return this.color >= 0;
   }

   public String getCustomItemId() {
      return this.customItemId;
   }

   public boolean hasCustomItemIdBytes() {
      return this.customItemIdBytes != null;
   }

   public byte[] getCustomItemIdBytes() {
      return this.customItemIdBytes;
   }

   public String getBookTitle() {
      return this.bookTitle;
   }

   public String getBookAuthor() {
      return this.bookAuthor;
   }

   public List<String> getBookPages() {
      return this.bookPages;
   }

   public boolean hasBook() {
      return this.hasBook;
   }

   public String getBannerBaseColor() {
      return this.bannerBaseColor;
   }

   public List<String> getBannerPatterns() {
      return this.bannerPatterns;
   }

   public boolean hasBanner() {
      return this.hasBanner;
   }

   public String getTrim() {
      return this.trim;
   }

   public boolean hasTrimBytes() {
      return this.trimBytes != null;
   }

   public byte[] getTrimBytes() {
      return this.trimBytes;
   }

   public AttributeSet getStyle() {
      return this.style;
   }

   public boolean hasStyle() {
      return this.style != null;
   }

   public PlayerSkin getExtras() {
      return this.extras;
   }

   public boolean hasExtras() {
      return this.extras != null;
   }

   /**
    * The base is 8 bytes plus the id bytes, and each optional section adds its prefix only when
    * present. For example, id "abc" with display name "Hi" and nothing else gives 8 + 3 + 4 + 2 = 17.
    * Enchantment, page and pattern entries are sized by char length.
    */
   public int getSerializedSize() {
      // idBytes is never null because the constructor throws without an id, so the base needs no
      // null check.
      int size = 8 + this.idBytes.length;
      if (this.displayNameBytes != null) {
         size += 4 + this.displayNameBytes.length;
      }

      // The 4-byte list prefix is added only when at least one enchantment is present; for example
      // ["sharp", "fire"] adds 4 + 7 + 6 = 17.
      if (!this.enchantments.isEmpty()) {
         size += 4;

         for (int i = 0; i < this.enchantments.size(); i++) {
            size += 2 + this.enchantments.get(i).length();
         }
      }

      // Custom model data, damage and color are fixed-size entries of 6, 5 and 6 bytes, each
      // counted only when its has* method would return true.
      if (this.customModelData > 0) {
         size += 6;
      }

      if (this.damage > 0) {
         size += 5;
      }

      if (this.color >= 0) {
         size += 6;
      }

      // Sized by UTF-8 byte length plus 5, whereas list entries use char length.
      if (this.customItemIdBytes != null) {
         size += 5 + this.customItemIdBytes.length;
      }

      // The 6-byte header is counted once when any of book title, book author or pages is present.
      if (this.hasBook) {
         size += 6;
         // For example, title "T" with one page "ab" and no author adds 6 + 4 + 4 + 5 = 19.
         if (this.bookTitle != null) {
            size += 3 + this.bookTitle.length();
         }

         if (this.bookAuthor != null) {
            size += 3 + this.bookAuthor.length();
         }

         if (!this.bookPages.isEmpty()) {
            size += 4;

            for (int i = 0; i < this.bookPages.size(); i++) {
               size += 3 + this.bookPages.get(i).length();
            }
         }
      }

      // The 6-byte banner header is counted once when the base colour or any pattern is present.
      if (this.hasBanner) {
         size += 6;
         // A base colour "red" with no patterns adds 6 + 6 = 12; patterns add a 4-byte list prefix
         // plus 2 and the char length for each.
         if (this.bannerBaseColor != null) {
            size += 3 + this.bannerBaseColor.length();
         }

         if (!this.bannerPatterns.isEmpty()) {
            size += 4;

            for (int i = 0; i < this.bannerPatterns.size(); i++) {
               size += 2 + this.bannerPatterns.get(i).length();
            }
         }
      }

      if (this.style != null) {
         // A style with only enabled set has size 4, so this adds 4 + 4 = 8.
         size += 4 + this.style.getSerializedSize();
      }

      if (this.extras != null) {
         // The 4-byte extras header is always added; each non-null string then adds a prefix, 5
         // for the texture URL and 4 for the others, plus its char length.
         size += 4;
         if (this.extras.getTextureValue() != null) {
            size += 4 + this.extras.getTextureValue().length();
         }

         if (this.extras.getTextureUrl() != null) {
            size += 5 + this.extras.getTextureUrl().length();
         }

         if (this.extras.getModel() != null) {
            size += 4 + this.extras.getModel().length();
         }

         if (this.extras.getUuid() != null) {
            size += 4 + this.extras.getUuid().length();
         }

         if (this.extras.getName() != null) {
            size += 4 + this.extras.getName().length();
         }

         if (this.extras.hasSherds()) {
            // Sherds add 2 bytes plus char length each, with no list prefix, and only when
            // hasSherds is true.
            String[] sherds = this.extras.getSherds();

            for (String sherd : sherds) {
               size += 2 + sherd.length();
            }
         }

         if (this.extras.hasMapId()) {
            size += 8;
         }
      }

      return size;
   }
}
