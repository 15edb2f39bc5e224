/*
 * Holds one normalized item record: an id, an amount, a display name, enchantments, numeric
 * attributes, book and banner data, a trim, and an optional TextStyle and SkinProfile. Every
 * constructor overload forwards to the next longer one, filling omitted arguments with 0,
 * UNSET_VALUE or null, so all input is handled in the 16-argument constructor. That constructor
 * truncates text, clamps numbers, turns empty strings into null and caches UTF-8 bytes for the id,
 * name, custom item id and trim. It also derives the book and banner presence flags. The
 * has-methods and encodedSize read only these normalized fields, and encodedSize calls
 * TextStyle.encodedSize for the style.
 */
package uk.co.pridenia.replaycore.internal.legacy;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ReplayEntry {

    /**
     * Negative color input is stored as this value, and hasColor and encodedSize treat it as
     * meaning no color.
     */
    public static final int UNSET_VALUE = -1;

    /**
     * Text limits count UTF-16 chars through String.length, not encoded bytes, so a 256-char id of
     * non-ASCII text can encode to more than 256 UTF-8 bytes.
     */
    public static final int MAX_ID_LENGTH = 256;
    public static final int MAX_DISPLAY_NAME_LENGTH = 256;
    public static final int MAX_CUSTOM_ITEM_ID_LENGTH = 256;

    /**
     * At most 32 enchantments are kept, each cut to its first 64 chars.
     */
    public static final int MAX_ENCHANTMENT_COUNT = 32;
    public static final int MAX_ENCHANTMENT_LENGTH = 64;

    public static final int MAX_BOOK_TEXT_LENGTH = 256;
    /**
     * At most 100 pages are kept, each cut to 1024 chars, while the title and author are each cut
     * to 256 chars.
     */
    public static final int MAX_PAGE_COUNT = 100;
    public static final int MAX_PAGE_LENGTH = 1024;

    public static final int MAX_BANNER_PATTERN_COUNT = 16;
    public static final int MAX_BANNER_TEXT_LENGTH = 64;
    public static final int MAX_TRIM_LENGTH = 96;

    /**
     * The constructor clamps damage into 0..65535.
     */
    public static final int MAX_DAMAGE = 65535;

    private final String id;
    /**
     * The UTF-8 bytes are computed once from the already truncated id, and encodedSize uses their
     * length.
     */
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
     * The flag is set from the cleaned title, author and pages, not from the raw arguments, so a
     * book given only empty strings counts as absent.
     */
    private final boolean bookPresent;
    private final String bannerBaseColor;
    private final List<String> bannerPatterns;
    private final boolean bannerPresent;
    private final String trim;
    private final byte[] trimBytes;
    private final TextStyle style;
    private final SkinProfile extras;

    /**
     * The shortest overload defaults customModelData and damage to 0 and color to UNSET_VALUE, and
     * every later field becomes null.
     */
    public ReplayEntry(String id, int amount, String displayName, List<String> enchantments) {
        this(id, amount, displayName, enchantments, 0);
    }

    public ReplayEntry(String id, int amount, String displayName, List<String> enchantments, int customModelData) {
        this(id, amount, displayName, enchantments, customModelData, 0, UNSET_VALUE);
    }

    public ReplayEntry(String id, int amount, String displayName, List<String> enchantments, int customModelData,
                       int damage, int color) {
        this(id, amount, displayName, enchantments, customModelData, damage, color, null);
    }

    public ReplayEntry(String id, int amount, String displayName, List<String> enchantments, int customModelData,
                       int damage, int color, String customItemId) {
        this(id, amount, displayName, enchantments, customModelData, damage, color, customItemId, null, null, null,
                null, null);
    }

    public ReplayEntry(String id, int amount, String displayName, List<String> enchantments, int customModelData,
                       int damage, int color, String customItemId, String bookTitle, String bookAuthor,
                       List<String> bookPages, String bannerBaseColor, List<String> bannerPatterns) {
        this(id, amount, displayName, enchantments, customModelData, damage, color, customItemId, bookTitle, bookAuthor,
                bookPages, bannerBaseColor, bannerPatterns, null);
    }

    public ReplayEntry(String id, int amount, String displayName, List<String> enchantments, int customModelData,
                       int damage, int color, String customItemId, String bookTitle, String bookAuthor,
                       List<String> bookPages, String bannerBaseColor, List<String> bannerPatterns, String trim) {
        this(id, amount, displayName, enchantments, customModelData, damage, color, customItemId, bookTitle, bookAuthor,
                bookPages, bannerBaseColor, bannerPatterns, trim, null, null);
    }

    public ReplayEntry(String id, int amount, String displayName, List<String> enchantments, int customModelData,
                       int damage, int color, String customItemId, String bookTitle, String bookAuthor,
                       List<String> bookPages, String bannerBaseColor, List<String> bannerPatterns, String trim,
                       TextStyle style) {
        this(id, amount, displayName, enchantments, customModelData, damage, color, customItemId, bookTitle, bookAuthor,
                bookPages, bannerBaseColor, bannerPatterns, trim, style, null);
    }

    /**
     * Every other overload ends here, so this body holds all the clamping and defaulting rules.
     */
    public ReplayEntry(String id, int amount, String displayName, List<String> enchantments, int customModelData,
                       int damage, int color, String customItemId, String bookTitle, String bookAuthor,
                       List<String> bookPages, String bannerBaseColor, List<String> bannerPatterns, String trim,
                       TextStyle style, SkinProfile extras) {
        // id is the only required field. An empty id is rejected rather than stored as null, so
        // idBytes is never null.
        if (id == null || id.isEmpty()) {
            throw new IllegalArgumentException("id must not be null or empty");
        }
        // Truncation happens before the bytes are encoded, so idBytes always matches the stored
        // id.
        this.id = clampText(id, MAX_ID_LENGTH);
        this.idBytes = this.id.getBytes(StandardCharsets.UTF_8);
        // The amount is at least 1, so zero or negative input becomes 1.
        this.amount = Math.max(1, amount);
        // An empty name is treated like null, so hasDisplayNameBytes is false and encodedSize adds
        // nothing for it.
        if (displayName == null || displayName.isEmpty()) {
            this.displayName = null;
            this.displayNameBytes = null;
        } else {
            this.displayName = clampText(displayName, MAX_DISPLAY_NAME_LENGTH);
            this.displayNameBytes = this.displayName.getBytes(StandardCharsets.UTF_8);
        }
        if (enchantments == null || enchantments.isEmpty()) {
            this.enchantments = Collections.emptyList();
        } else {
            // The initial capacity is capped at the limit, so a very large input list does not
            // cause a large allocation.
            List<String> normalized = new ArrayList<String>(Math.min(enchantments.size(), MAX_ENCHANTMENT_COUNT));
            for (String enchantment : enchantments) {
                // Null and empty enchantments are skipped and do not count toward MAX_ENCHANTMENT_COUNT.
                if (enchantment == null || enchantment.isEmpty()) {
                    continue;
                }
                // A 70-char enchantment keeps its first 64 chars.
                String value = enchantment.length() > MAX_ENCHANTMENT_LENGTH
                        ? enchantment.substring(0, MAX_ENCHANTMENT_LENGTH) : enchantment;
                normalized.add(value);
                // The check runs after each add, so the list stops at exactly 32 entries and any
                // later input is ignored.
                if (normalized.size() >= MAX_ENCHANTMENT_COUNT) {
                    break;
                }
            }
            // If every input entry was null or empty, this wraps an empty list, and
            // hasEnchantments still returns false.
            this.enchantments = Collections.unmodifiableList(normalized);
        }
        // Negative values become 0, which hasCustomModelData and encodedSize treat as unset.
        this.customModelData = Math.max(0, customModelData);
        // For example, an input of 70000 becomes 65535, and -3 becomes 0.
        this.damage = Math.max(0, Math.min(MAX_DAMAGE, damage));
        // Only the low 24 bits of a non-negative color are kept, so 0x12ABCDEF becomes 0x00ABCDEF.
        // An int with its top bit set, such as 0xFF112233, is negative and becomes UNSET_VALUE.
        this.color = (color < 0) ? UNSET_VALUE : color & 0x00FFFFFF;
        if (customItemId == null || customItemId.isEmpty()) {
            this.customItemId = null;
            this.customItemIdBytes = null;
        } else {
            this.customItemId = clampText(customItemId, MAX_CUSTOM_ITEM_ID_LENGTH);
            this.customItemIdBytes = this.customItemId.getBytes(StandardCharsets.UTF_8);
        }
        // clampText returns null for a null or empty title or author, and that null feeds the
        // bookPresent test.
        String cleanBookTitle = clampText(bookTitle, MAX_BOOK_TEXT_LENGTH);
        String cleanBookAuthor = clampText(bookAuthor, MAX_BOOK_TEXT_LENGTH);
        List<String> cleanBookPages;
        if (bookPages == null || bookPages.isEmpty()) {
            cleanBookPages = Collections.emptyList();
        } else {
            List<String> normalized = new ArrayList<String>(Math.min(bookPages.size(), MAX_PAGE_COUNT));
            for (String page : bookPages) {
                // Only null pages are skipped. Empty pages are kept and counted, unlike enchantments and
                // banner patterns.
                if (page == null) {
                    continue;
                }
                String value = page.length() > MAX_PAGE_LENGTH ? page.substring(0, MAX_PAGE_LENGTH) : page;
                normalized.add(value);
                if (normalized.size() >= MAX_PAGE_COUNT) {
                    break;
                }
            }
            // A page list holding only nulls becomes the shared empty list.
            cleanBookPages = normalized.isEmpty() ? Collections.<String>emptyList()
                    : Collections.unmodifiableList(normalized);
        }
        this.bookTitle = cleanBookTitle;
        this.bookAuthor = cleanBookAuthor;
        this.bookPages = cleanBookPages;
        // The book counts as present when its title, author or any page survives cleaning.
        // encodedSize adds the book block only in that case.
        this.bookPresent = cleanBookTitle != null || cleanBookAuthor != null || !cleanBookPages.isEmpty();

        String cleanBannerBaseColor = clampText(bannerBaseColor, MAX_BANNER_TEXT_LENGTH);
        List<String> cleanBannerPatterns;
        if (bannerPatterns == null || bannerPatterns.isEmpty()) {
            cleanBannerPatterns = Collections.emptyList();
        } else {
            // Banner patterns follow the enchantment rules: null and empty entries are skipped,
            // each pattern is cut to 64 chars, and the list stops after 16 entries.
            List<String> normalized = new ArrayList<String>(Math.min(bannerPatterns.size(), MAX_BANNER_PATTERN_COUNT));
            for (String pattern : bannerPatterns) {
                if (pattern == null || pattern.isEmpty()) {
                    continue;
                }
                String value = pattern.length() > MAX_BANNER_TEXT_LENGTH
                        ? pattern.substring(0, MAX_BANNER_TEXT_LENGTH) : pattern;
                normalized.add(value);
                if (normalized.size() >= MAX_BANNER_PATTERN_COUNT) {
                    break;
                }
            }
            cleanBannerPatterns = normalized.isEmpty() ? Collections.<String>emptyList()
                    : Collections.unmodifiableList(normalized);
        }
        this.bannerBaseColor = cleanBannerBaseColor;
        this.bannerPatterns = cleanBannerPatterns;
        // The banner block follows the same rule: either the base colour or a non-empty pattern list
        // marks it present.
        this.bannerPresent = cleanBannerBaseColor != null || !cleanBannerPatterns.isEmpty();

        // An empty trim becomes null, which leaves trimBytes null and makes hasTrimBytes false.
        String cleanTrim = clampText(trim, MAX_TRIM_LENGTH);
        this.trim = cleanTrim;
        this.trimBytes = cleanTrim == null ? null : cleanTrim.getBytes(StandardCharsets.UTF_8);

        // A style whose isDefault is true is stored as null, so hasStyle is false and encodedSize
        // adds nothing for it.
        this.style = (style == null || style.isDefault()) ? null : style;
        // Empty extras are stored as null, so encodedSize can test only for null before reading
        // the SkinProfile getters.
        this.extras = (extras == null || extras.isEmpty()) ? null : extras;
    }

    /**
     * Returns null for null or empty input, otherwise the first max chars. For example, a 300-char
     * value with max 256 keeps its first 256 chars.
     */
    private static String clampText(String value, int max) {
        if (value == null || value.isEmpty()) {
            return null;
        }
        return value.length() > max ? value.substring(0, max) : value;
    }

    public String getId() {
        return id;
    }

    /**
     * Returns the stored array itself, not a copy, as the other byte-array getters also do.
     */
    public byte[] getIdBytes() {
        return idBytes;
    }

    public int getAmount() {
        return amount;
    }

    public String getDisplayName() {
        return displayName;
    }

    public boolean hasDisplayNameBytes() {
        return displayNameBytes != null;
    }

    public byte[] getDisplayNameBytes() {
        return displayNameBytes;
    }

    public List<String> getEnchantments() {
        return enchantments;
    }

    public boolean hasEnchantments() {
        return !enchantments.isEmpty();
    }

    public int getCustomModelData() {
        return customModelData;
    }

    public boolean hasCustomModelData() {
        // The test is greater than zero because the constructor maps all negative input to 0, its
        // unset value.
        return customModelData > 0;
    }

    public int getDamage() {
        return damage;
    }

    public boolean hasDamage() {
        // Zero damage counts as absent, and encodedSize uses the same test.
        return damage > 0;
    }

    public int getColor() {
        return color;
    }

    public boolean hasColor() {
        return color >= 0;
    }

    public String getCustomItemId() {
        return customItemId;
    }

    public boolean hasCustomItemIdBytes() {
        return customItemIdBytes != null;
    }

    public byte[] getCustomItemIdBytes() {
        return customItemIdBytes;
    }

    public String getBookTitle() {
        return bookTitle;
    }

    public String getBookAuthor() {
        return bookAuthor;
    }

    public List<String> getBookPages() {
        return bookPages;
    }

    /**
     * Reads the flag fixed in the constructor rather than re-checking the title, author and pages.
     */
    public boolean hasBook() {
        return bookPresent;
    }

    public String getBannerBaseColor() {
        return bannerBaseColor;
    }

    public List<String> getBannerPatterns() {
        return bannerPatterns;
    }

    public boolean hasBanner() {
        return bannerPresent;
    }

    public String getTrim() {
        return trim;
    }

    public boolean hasTrimBytes() {
        return trimBytes != null;
    }

    public byte[] getTrimBytes() {
        return trimBytes;
    }

    public TextStyle getStyle() {
        return style;
    }

    public boolean hasStyle() {
        return style != null;
    }

    public SkinProfile getExtras() {
        return extras;
    }

    public boolean hasExtras() {
        return extras != null;
    }

    /**
     * Byte estimate of the encoded entry: 8 fixed bytes plus the UTF-8 id, then per-field
     * overhead only for fields that are set. Enchantments, book pages, banner patterns, book title,
     * book author and extras strings are counted by char length, not UTF-8 bytes. E.g. id "abc"
     * alone gives 4 + 2 + 3 + 2 = 11, and adding custom model data gives 17.
     */
    public int encodedSize() {
        // The base is 8 fixed bytes plus the id bytes, and every later block is added only when
        // its field is set.
        int size = 4 + 2 + idBytes.length + 2;
        if (displayNameBytes != null) {
            size += 4 + displayNameBytes.length;
        }
        // The enchantment list adds a 4-byte header plus 2 bytes and the char length for each
        // entry. For example, ["sharp","unbreak"] adds 4 + 7 + 9 = 20.
        if (!enchantments.isEmpty()) {
            size += 2 + 2;
            for (int i = 0; i < enchantments.size(); i++) {
                size += 2 + enchantments.get(i).length();
            }
        }
        if (customModelData > 0) {
            size += 2 + 4;
        }
        if (damage > 0) {
            size += 2 + 2 + 1;
        }
        if (color >= 0) {
            size += 2 + 4;
        }
        // The custom item id is counted by its UTF-8 byte length, unlike the book and banner
        // strings.
        if (customItemIdBytes != null) {
            size += 2 + 3 + customItemIdBytes.length;
        }
        // The book block adds a 6-byte header, 3 bytes plus the length for the title and for the
        // author, and 4 bytes plus 3 bytes and the length per page. For example, a title "T" alone
        // adds 6 + 4 = 10.
        if (bookPresent) {
            size += 2 + 2 + 2;
            if (bookTitle != null) {
                size += 3 + bookTitle.length();
            }
            if (bookAuthor != null) {
                size += 3 + bookAuthor.length();
            }
            if (!bookPages.isEmpty()) {
                size += 2 + 2;
                for (int i = 0; i < bookPages.size(); i++) {
                    size += 3 + bookPages.get(i).length();
                }
            }
        }
        // The banner block adds 6 bytes, 3 bytes plus the length for the base color, and 4 bytes
        // plus 2 bytes and the length per pattern.
        if (bannerPresent) {
            size += 2 + 2 + 2;
            if (bannerBaseColor != null) {
                size += 3 + bannerBaseColor.length();
            }
            if (!bannerPatterns.isEmpty()) {
                size += 2 + 2;
                for (int i = 0; i < bannerPatterns.size(); i++) {
                    size += 2 + bannerPatterns.get(i).length();
                }
            }
        }
        // A style with only the text "hi" adds 4 + (4 + 4 + 2) = 14.
        if (style != null) {
            size += 2 + 2 + style.encodedSize();
        }
        if (extras != null) {
            size += 2 + 2;
            if (extras.getTextureValue() != null) {
                size += 2 + 2 + extras.getTextureValue().length();
            }
            if (extras.getTextureUrl() != null) {
                size += 2 + 3 + extras.getTextureUrl().length();
            }
            if (extras.getModel() != null) {
                size += 2 + 2 + extras.getModel().length();
            }
            if (extras.getUuid() != null) {
                size += 2 + 2 + extras.getUuid().length();
            }
            if (extras.getUsername() != null) {
                size += 2 + 2 + extras.getUsername().length();
            }
            // Each sherd adds 2 bytes plus its char length, and a map id adds a fixed 8 bytes.
            if (extras.hasSherds()) {
                for (String sherd : extras.getSherds()) {
                    size += 2 + sherd.length();
                }
            }
            if (extras.hasMapId()) {
                size += 4 + 4;
            }
        }
        return size;
    }
}
