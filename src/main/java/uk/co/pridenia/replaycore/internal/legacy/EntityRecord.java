package uk.co.pridenia.replaycore.internal.legacy;

import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

/**
 * Entity state snapshot for a single frame.
 *
 * <p><b>NamespacedKey validation:</b> {@code entityType} must match the regex
 * {@code [a-z0-9_.\-]+:[a-z0-9_.\-/]+} and is rejected if it contains {@code ".."},
 * {@code "//"} or {@code "./"}, so path-traversal sequences never reach a stored record.
 * Validated types are remembered in a set backed by {@link ConcurrentHashMap#newKeySet()}
 * (capped at 1000 entries) so repeated types skip the regex and reuse cached UTF-8 bytes.
 *
 * <p><b>Optional field contract:</b></p>
 * <ul>
 *   <li>{@code customText} null/empty → {@code hasCustomText()} false.</li>
 *   <li>{@code variant} = -1 → {@code hasVariant()} false.</li>
 *   <li>{@code label} null/empty → {@code hasLabel()} false.</li>
 *   <li>{@code health} = Float.NaN (default) → {@code hasHealth()} false.</li>
 *   <li>{@code age} = -1 (default) → {@code hasAge()} false.</li>
 *   <li>{@code extraB} = -1 (default) → {@code hasExtraB()} false.</li>
 *   <li>{@code tint} = -1 or 0 → {@code hasTint()} false.</li>
 * </ul>
 */
public final class EntityRecord {

    /** Maximum entity type key length. */
    public static final int MAX_TYPE_LENGTH = 256;
    /** Maximum stored text length for custom text and secondary names (truncated). */
    public static final int MAX_TEXT_LENGTH = 256;
    /** Maximum stored name-tag text length. */
    public static final int MAX_NAME_LENGTH = 64;
    /** Maximum stored secondary-name length constant. */
    public static final int MAX_ALT_LENGTH = 64;
    /** Maximum stored label length constant. */
    public static final int MAX_LABEL_LENGTH = MAX_TEXT_LENGTH;
    /**
     * KIND_0 and KIND_1 also serve as the plain numbers 0 and 1 elsewhere in this class, for
     * example zero coordinates in the marker constructor and the 1.0f scale check in hasScale().
     * Changing their values changes those results too.
     */
    public static final int KIND_0 = 0;
    public static final int KIND_1 = 1;
    public static final int KIND_2 = 2;
    public static final int KIND_3 = 3;
    public static final int KIND_4 = 4;
    public static final int KIND_5 = 5;
    public static final int KIND_6 = 6;
    public static final int KIND_7 = 7;
    public static final int KIND_8 = 8;
    public static final int MODE_ONE = 1;
    public static final int MODE_TWO = 2;
    public static final int MODE_FOUR = 4;
    public static final int MODE_EIGHT = 8;
    public static final int MODE_SIXTEEN = 16;
    public static final int MODE_THIRTY_TWO = 32;
    public static final int MODE_SIXTY_FOUR = 64;
    /**
     * This matches the -1 literal that every has* method and constructor in this class uses to
     * mean "absent".
     */
    public static final int NONE_VALUE = -1;
    /**
     * This is the fixed length of the slots array kept by the full constructor. Input slots beyond
     * this count are dropped.
     */
    public static final int DEFAULT_SIX = 6;

    public static final int PHASE_ZERO = 0;
    public static final int PHASE_ONE = 1;
    public static final int PHASE_TWO = 2;
    public static final int PHASE_THREE = 3;
    public static final int PHASE_FOUR = 4;
    public static final int PHASE_FIVE = 5;
    public static final int FLAG_ONE = 1;
    public static final int FLAG_TWO = 2;

    /**
     * matches() requires the whole key to fit this pattern. The pattern allows exactly one colon:
     * '/' may appear only after it, and upper case is never accepted. For example,
     * "minecraft:zombie" passes and "Minecraft:Zombie" fails.
     */
    private static final Pattern KEY_PATTERN =
        Pattern.compile("[a-z0-9_.\\-]+:[a-z0-9_.\\-/]+");

    /**
     * Because BYTES_CACHE only stores known types, this cap bounds both sets. Once the cap is
     * reached, new types still pass validation but are checked by the regex on every construction.
     */
    private static final int MAX_KNOWN_TYPES = 1000;
    // Validated entity types; concurrent so several threads may register types. Growth is capped
    // at MAX_KNOWN_TYPES.
    private static final Set<String> KNOWN_TYPES = ConcurrentHashMap.newKeySet(256);
    /**
     * This counts successful adds to KNOWN_TYPES and is read before each registration attempt.
     */
    private static final AtomicInteger KNOWN_TYPE_COUNT = new AtomicInteger();
    // Per-type UTF-8 bytes cache — only caches types that have been validated and added to KNOWN_TYPES.
    private static final ConcurrentHashMap<String, byte[]> BYTES_CACHE =
        new ConcurrentHashMap<>(256);

    /**
     * Returns UTF-8 bytes for {@code key}. Types that are in the known set are cached so
     * repeated encoding of the same type avoids allocating a new byte[] each time.
     * Types outside the known set are never cached.
     */
    private static byte[] cachedBytes(String key) {
        // A cache hit returns the same array instance to every record of that type, so callers
        // must never write into it.
        byte[] cached = BYTES_CACHE.get(key);
        if (cached != null) return cached;
        byte[] bytes = key.getBytes(StandardCharsets.UTF_8);
        if (KNOWN_TYPES.contains(key)) {
            // If two threads race here, putIfAbsent keeps one array. The other thread returns its
            // own array with identical contents.
            BYTES_CACHE.putIfAbsent(key, bytes);
        }
        return bytes;
    }

    public static String stripFormatting(final String text) {
        if (text == null || text.isEmpty()) return null;
        StringBuilder builder = null;
        for (int i = 0; i < text.length(); i++) {
            final char current = text.charAt(i);
            if (current == '\u00A7') {
                // The builder is created only at the first format marker, and the clean prefix
                // before it is copied in. Text without markers never allocates.
                if (builder == null) builder = new StringBuilder(text.length()).append(text, 0, i);
                i++; // also skip the format-code suffix
                continue;
            }
            if (builder != null) builder.append(current);
        }
        // A null builder means no marker was seen, so the original text is trimmed directly.
        final String result = builder != null ? builder.toString().trim() : text.trim();
        if (result.isEmpty()) return null;
        // Truncation happens after trimming, so leading spaces never use up the 64-character
        // budget.
        return result.length() > MAX_NAME_LENGTH ? result.substring(0, MAX_NAME_LENGTH) : result;
    }

    /** Entity identifier. */
    private final int entityId;
    /** Namespaced entity type key, for example {@code minecraft:zombie} (validated on construction). */
    private final String entityType;
    /**
     * This may be the same array instance held in BYTES_CACHE and shared with other records.
     */
    private final byte[] entityTypeBytes;
    /** World X position. */
    private final double x;
    /** World Y position. */
    private final double y;
    /** World Z position. */
    private final double z;
    /** Collision width. */
    private final float width;
    /** Collision height. */
    private final float height;
    /** Optional custom text, truncated to 256 characters. May be {@code null}. */
    private final String customText;
    /**
     * This is null only when customText is null. Empty text gives a zero-length array, which
     * estimateSize() still charges for.
     */
    private final byte[] customTextBytes;
    /** Type-specific variant (-1 = no variant). */
    private final int variant;
    /** Health of the entity, or NaN when absent. */
    private final float health;
    /** Whether the entity is glowing. */
    private final boolean glowing;
    /** Velocity components; all zero when absent. */
    private final float velocityX, velocityY, velocityZ;
    /** Packed tint; -1 or 0 means no tint. */
    private final int tint;
    /** Optional text label. */
    private final String label;
    /**
     * This is null only when label is null. It is encoded from the label exactly as passed in.
     */
    private final byte[] labelBytes;
    /** Optional entity-type-specific sub-discriminator. -1 = unused. */
    private final int subtype;
    /** Optional generic per-entity integer slot. -1 = unused. */
    private final int extra;
    /** Second entity-specific integer slot. -1 = unused. */
    private final int extraB;
    /** Optional attachment, or null when absent. */
    private final ItemPose attachment;
    /** Optional entity age in ticks. -1 = unknown (default). */
    private final int age;
    /** Optional timer value, or -1 when unknown. */
    private final int timer;
    /**
     * phase and stage use -1 for absent. scale uses NaN for absent, and hasScale() also treats
     * 1.0f as default.
     */
    private final int phase;
    private final int stage;
    private final float scale;
    /**
     * Captured slots, at most six. Null means no slot info was captured.
     * Any nulls within the array indicate empty slots.
     */
    private final ReplayEntry[] slots;
    /**
     * nameTagBytes and nameTagText are always both null or both set. An empty tag is stored as
     * null.
     */
    private final byte[] nameTagBytes;
    private final String nameTagText;
    private final String secondaryName;
    private final byte[] secondaryNameBytes;
    /**
     * This is -1 or a non-negative value; the full constructor maps every negative input to -1.
     */
    private final int index;
    private final int link;
    private final boolean locked;
    private final ReplayEntry heldItem;
    private final ReplayEntry offhandItem;
    /**
     * Only createMarker sets this to true. Every public constructor stores false.
     */
    private final boolean hidden;

    /**
     * Creates the minimal entity snapshot.
     *
     * @param entityId replay entity id
     * @param entityType namespaced entity type key
     * @param x world X coordinate
     * @param y world Y coordinate
     * @param z world Z coordinate
     * @param width collision width
     * @param height collision height
     * @param customText optional display name or custom text
     */
    public EntityRecord(final int entityId,
                 final String entityType,
                 final double x, final double y, final double z,
                 final float width, final float height,
                 final String customText) {
        // Everything beyond the minimal fields gets its absent value: -1 sentinels, NaN health,
        // zero velocity, no tint or label.
        this(entityId, entityType, x, y, z, width, height, customText,
            -1, Float.NaN, false, 0.0F, 0.0F, 0.0F, -1, null, -1, -1, -1);
    }

    /**
     * Creates an entity snapshot without an attachment.
     *
     * @param entityId replay entity id
     * @param entityType namespaced entity type key
     * @param x world X coordinate
     * @param y world Y coordinate
     * @param z world Z coordinate
     * @param width collision width
     * @param height collision height
     * @param customText optional custom text
     * @param variant type-specific variant, or -1 when absent
     * @param health health value, or NaN when absent
     * @param glowing whether the entity is glowing
     * @param velocityX X velocity
     * @param velocityY Y velocity
     * @param velocityZ Z velocity
     * @param tint packed tint, or -1 when absent
     * @param label optional text label
     * @param subtype entity-specific subtype, or -1 when absent
     * @param extra entity-specific integer slot, or -1 when absent
     * @param extraB second entity-specific integer slot, or -1 when absent
     */
    public EntityRecord(final int entityId,
                 final String entityType,
                 final double x, final double y, final double z,
                 final float width, final float height,
                 final String customText,
                 final int variant,
                 final float health,
                 final boolean glowing,
                 final float velocityX, final float velocityY, final float velocityZ,
                 final int tint,
                 final String label,
                 final int subtype,
                 final int extra,
                 final int extraB) {
        this(entityId, entityType, x, y, z, width, height, customText, variant, health, glowing, velocityX, velocityY, velocityZ, tint, label, subtype, extra, extraB, null);
    }

    /**
     * Creates an entity snapshot with an optional attachment.
     *
     * @param entityId replay entity id
     * @param entityType namespaced entity type key
     * @param x world X coordinate
     * @param y world Y coordinate
     * @param z world Z coordinate
     * @param width collision width
     * @param height collision height
     * @param customText optional custom text
     * @param variant type-specific variant, or -1 when absent
     * @param health health value, or NaN when absent
     * @param glowing whether the entity is glowing
     * @param velocityX X velocity
     * @param velocityY Y velocity
     * @param velocityZ Z velocity
     * @param tint packed tint, or -1 when absent
     * @param label optional text label
     * @param subtype entity-specific subtype, or -1 when absent
     * @param extra entity-specific integer slot, or -1 when absent
     * @param extraB second entity-specific integer slot, or -1 when absent
     * @param attachment optional attachment, or null when absent
     */
    public EntityRecord(final int entityId,
                 final String entityType,
                 final double x, final double y, final double z,
                 final float width, final float height,
                 final String customText,
                 final int variant,
                 final float health,
                 final boolean glowing,
                 final float velocityX, final float velocityY, final float velocityZ,
                 final int tint,
                 final String label,
                 final int subtype,
                 final int extra,
                 final int extraB,
                 final ItemPose attachment) {
        // age, timer, phase and stage default to -1, scale to NaN, and slots to null.
        this(entityId, entityType, x, y, z, width, height, customText, variant, health, glowing, velocityX, velocityY, velocityZ, tint, label, subtype, extra, extraB, attachment, -1, -1, -1, -1, Float.NaN, null);
    }

    /**
     * Creates an entity snapshot with age, timer, phase, stage, scale and slot fields.
     *
     * @param entityId replay entity id
     * @param entityType namespaced entity type key
     * @param x world X coordinate
     * @param y world Y coordinate
     * @param z world Z coordinate
     * @param width collision width
     * @param height collision height
     * @param customText optional custom text
     * @param variant type-specific variant, or -1 when absent
     * @param health health value, or NaN when absent
     * @param glowing whether the entity is glowing
     * @param velocityX X velocity
     * @param velocityY Y velocity
     * @param velocityZ Z velocity
     * @param tint packed tint, or -1 when absent
     * @param label optional text label
     * @param subtype entity-specific subtype, or -1 when absent
     * @param extra entity-specific integer slot, or -1 when absent
     * @param extraB second entity-specific integer slot, or -1 when absent
     * @param attachment optional attachment, or null when absent
     * @param age optional entity age in ticks, or -1 when absent
     * @param timer optional timer value, or -1 when absent
     * @param phase optional phase value, or -1 when absent
     * @param stage optional stage value, or -1 when absent
     * @param scale optional scale value, or NaN when absent
     * @param slots optional slot snapshots
     */
    public EntityRecord(final int entityId,
                 final String entityType,
                 final double x, final double y, final double z,
                 final float width, final float height,
                 final String customText,
                 final int variant,
                 final float health,
                 final boolean glowing,
                 final float velocityX, final float velocityY, final float velocityZ,
                 final int tint,
                 final String label,
                 final int subtype,
                 final int extra,
                 final int extraB,
                 final ItemPose attachment,
                 final int age,
                 final int timer,
                 final int phase,
                 final int stage,
                 final float scale,
                 final ReplayEntry[] slots) {
        this(entityId, entityType, x, y, z, width, height, customText, variant, health, glowing, velocityX, velocityY, velocityZ, tint, label, subtype, extra, extraB, attachment, age, timer, phase, stage, scale, slots, null);
    }

    /**
     * Creates an entity snapshot with a name tag.
     *
     * @param entityId replay entity id
     * @param entityType namespaced entity type key
     * @param x world X coordinate
     * @param y world Y coordinate
     * @param z world Z coordinate
     * @param width collision width
     * @param height collision height
     * @param customText optional custom text
     * @param variant type-specific variant, or -1 when absent
     * @param health health value, or NaN when absent
     * @param glowing whether the entity is glowing
     * @param velocityX X velocity
     * @param velocityY Y velocity
     * @param velocityZ Z velocity
     * @param tint packed tint, or -1 when absent
     * @param label optional text label
     * @param subtype entity-specific subtype, or -1 when absent
     * @param extra entity-specific integer slot, or -1 when absent
     * @param extraB second entity-specific integer slot, or -1 when absent
     * @param attachment optional attachment, or null when absent
     * @param age optional entity age in ticks, or -1 when absent
     * @param timer optional timer value, or -1 when absent
     * @param phase optional phase value, or -1 when absent
     * @param stage optional stage value, or -1 when absent
     * @param scale optional scale value, or NaN when absent
     * @param slots optional slot snapshots
     * @param nameTag optional name tag, truncated to 64 characters
     */
    public EntityRecord(final int entityId,
                 final String entityType,
                 final double x, final double y, final double z,
                 final float width, final float height,
                 final String customText,
                 final int variant,
                 final float health,
                 final boolean glowing,
                 final float velocityX, final float velocityY, final float velocityZ,
                 final int tint,
                 final String label,
                 final int subtype,
                 final int extra,
                 final int extraB,
                 final ItemPose attachment,
                 final int age,
                 final int timer,
                 final int phase,
                 final int stage,
                 final float scale,
                 final ReplayEntry[] slots,
                 final String nameTag) {
        this(entityId, entityType, x, y, z, width, height, customText, variant, health, glowing, velocityX, velocityY, velocityZ, tint, label, subtype, extra, extraB, attachment, age, timer, phase, stage, scale, slots, nameTag, null);
    }

    /**
     * Creates an entity snapshot with a name tag and a secondary name.
     *
     * @param entityId replay entity id
     * @param entityType namespaced entity type key
     * @param x world X coordinate
     * @param y world Y coordinate
     * @param z world Z coordinate
     * @param width collision width
     * @param height collision height
     * @param customText optional custom text
     * @param variant type-specific variant, or -1 when absent
     * @param health health value, or NaN when absent
     * @param glowing whether the entity is glowing
     * @param velocityX X velocity
     * @param velocityY Y velocity
     * @param velocityZ Z velocity
     * @param tint packed tint, or -1 when absent
     * @param label optional text label
     * @param subtype entity-specific subtype, or -1 when absent
     * @param extra entity-specific integer slot, or -1 when absent
     * @param extraB second entity-specific integer slot, or -1 when absent
     * @param attachment optional attachment, or null when absent
     * @param age optional entity age in ticks, or -1 when absent
     * @param timer optional timer value, or -1 when absent
     * @param phase optional phase value, or -1 when absent
     * @param stage optional stage value, or -1 when absent
     * @param scale optional scale value, or NaN when absent
     * @param slots optional slot snapshots
     * @param nameTag optional name tag, truncated to 64 characters
     * @param secondaryName optional secondary name, truncated to 256 characters
     */
    public EntityRecord(final int entityId,
                 final String entityType,
                 final double x, final double y, final double z,
                 final float width, final float height,
                 final String customText,
                 final int variant,
                 final float health,
                 final boolean glowing,
                 final float velocityX, final float velocityY, final float velocityZ,
                 final int tint,
                 final String label,
                 final int subtype,
                 final int extra,
                 final int extraB,
                 final ItemPose attachment,
                 final int age,
                 final int timer,
                 final int phase,
                 final int stage,
                 final float scale,
                 final ReplayEntry[] slots,
                 final String nameTag,
                 final String secondaryName) {
        // This defaults to no link (-1), unlocked, and no held or offhand item.
        this(entityId, entityType, x, y, z, width, height, customText, variant, health, glowing, velocityX, velocityY, velocityZ, tint, label, subtype, extra, extraB, attachment, age, timer, phase, stage, scale, slots, nameTag, secondaryName, -1, false, null, null);
    }

    /**
     * Creates an entity snapshot with link and state fields.
     *
     * @param entityId replay entity id
     * @param entityType namespaced entity type key
     * @param x world X coordinate
     * @param y world Y coordinate
     * @param z world Z coordinate
     * @param width collision width
     * @param height collision height
     * @param customText optional custom text
     * @param variant type-specific variant, or -1 when absent
     * @param health health value, or NaN when absent
     * @param glowing whether the entity is glowing
     * @param velocityX X velocity
     * @param velocityY Y velocity
     * @param velocityZ Z velocity
     * @param tint packed tint, or -1 when absent
     * @param label optional text label
     * @param subtype entity-specific subtype, or -1 when absent
     * @param extra entity-specific integer slot, or -1 when absent
     * @param extraB second entity-specific integer slot, or -1 when absent
     * @param attachment optional attachment, or null when absent
     * @param age optional entity age in ticks, or -1 when absent
     * @param timer optional timer value, or -1 when absent
     * @param phase optional phase value, or -1 when absent
     * @param stage optional stage value, or -1 when absent
     * @param scale optional scale value, or NaN when absent
     * @param slots optional slot snapshots
     * @param nameTag optional name tag, truncated to 64 characters
     * @param secondaryName optional secondary name, truncated to 256 characters
     * @param link optional link value, or -1 when absent
     * @param locked locked state flag
     * @param heldItem optional held-item snapshot
     * @param offhandItem optional offhand-item snapshot
     */
    public EntityRecord(final int entityId,
                 final String entityType,
                 final double x, final double y, final double z,
                 final float width, final float height,
                 final String customText,
                 final int variant,
                 final float health,
                 final boolean glowing,
                 final float velocityX, final float velocityY, final float velocityZ,
                 final int tint,
                 final String label,
                 final int subtype,
                 final int extra,
                 final int extraB,
                 final ItemPose attachment,
                 final int age,
                 final int timer,
                 final int phase,
                 final int stage,
                 final float scale,
                 final ReplayEntry[] slots,
                 final String nameTag,
                 final String secondaryName,
                 final int link,
                 final boolean locked,
                 final ReplayEntry heldItem,
                 final ReplayEntry offhandItem) {
        // A -1 index marks it as not captured.
        this(entityId, entityType, x, y, z, width, height, customText, variant, health, glowing, velocityX, velocityY, velocityZ, tint, label, subtype, extra, extraB, attachment, age, timer, phase, stage, scale, slots, nameTag, secondaryName, link, locked, heldItem, offhandItem, -1);
    }

    /**
     * Every other public constructor ends here, so validation, truncation and slot bounding happen
     * only in this one.
     */
    public EntityRecord(final int entityId,
                         final String entityType,
                         final double x,
                         final double y,
                         final double z,
                         final float width,
                         final float height,
                         final String customText,
                         final int variant,
                         final float health,
                         final boolean glowing,
                         final float velocityX,
                         final float velocityY,
                         final float velocityZ,
                         final int tint,
                         final String label,
                         final int subtype,
                         final int extra,
                         final int extraB,
                         final ItemPose attachment,
                         final int age,
                         final int timer,
                         final int phase,
                         final int stage,
                         final float scale,
                         final ReplayEntry[] slots,
                         final String nameTag,
                         final String secondaryName,
                         final int link,
                         final boolean locked,
                         final ReplayEntry heldItem,
                         final ReplayEntry offhandItem,
                         final int index) {
        // Null and empty are rejected before the length check and the regex, so neither ever sees
        // a null.
        if (entityType == null || entityType.isEmpty()) {
            throw new IllegalArgumentException("entityType must not be empty");
        }
        // The length cap runs before the regex, which bounds the regex cost for each new type.
        if (entityType.length() > MAX_TYPE_LENGTH) {
            throw new IllegalArgumentException(
                "entityType exceeds " + MAX_TYPE_LENGTH + " characters: " + entityType.length());
        }
        // Only invoke the regex for types not yet in the known set. The validation also
        // rejects path-traversal sequences such as "..", "//" and "./".
        if (!KNOWN_TYPES.contains(entityType)) {
            if (!isValidKey(entityType)) {
                throw new IllegalArgumentException(
                    "entityType is not a valid NamespacedKey or contains path-traversal sequences: "
                        + entityType);
            }
            // Register new entity types up to the cap.
            if (KNOWN_TYPE_COUNT.get() < MAX_KNOWN_TYPES && KNOWN_TYPES.add(entityType)) {
                KNOWN_TYPE_COUNT.incrementAndGet();
            }
        }
        this.entityId = entityId;
        this.entityType = entityType;
        // This must run after registration above, so that the first record of a newly known type
        // already puts its bytes into the cache.
        this.entityTypeBytes = cachedBytes(entityType);
        this.x = x;
        this.y = y;
        this.z = z;
        this.width = width;
        this.height = height;
        // Truncate custom text to 256 characters.
        final String sanitizedCustomText =
            customText != null && customText.length() > MAX_TEXT_LENGTH ? customText.substring(0, MAX_TEXT_LENGTH) : customText;
        this.customText = sanitizedCustomText;
        // Truncation counts UTF-16 chars, not bytes. So 256 chars of three-byte UTF-8 text encode
        // to 768 bytes.
        this.customTextBytes = sanitizedCustomText != null ? sanitizedCustomText.getBytes(StandardCharsets.UTF_8) : null;
        this.variant = variant;
        this.health = health;
        this.glowing = glowing;
        this.velocityX = velocityX;
        this.velocityY = velocityY;
        this.velocityZ = velocityZ;
        this.tint = tint;
        this.label = label;
        this.labelBytes = label != null ? label.getBytes(StandardCharsets.UTF_8) : null;
        this.subtype = subtype;
        this.extra = extra;
        this.extraB = extraB;
        this.attachment = attachment;
        this.age = age;
        this.timer = timer;
        this.phase = phase;
        this.stage = stage;
        this.scale = scale;
        if (slots == null) {
            this.slots = null;
        } else {
            // Keep at most six slots; drop the array entirely when every slot is empty.
            final ReplayEntry[] bounded = new ReplayEntry[DEFAULT_SIX];
            // The loop copies into a fresh array, so later changes to the caller's array do not
            // reach this record. The ReplayEntry objects themselves are shared.
            boolean hasAny = false;
            final int limit = Math.min(slots.length, DEFAULT_SIX);
            for (int i = KIND_0; i < limit; i++) {
                bounded[i] = slots[i];
                if (bounded[i] != null) hasAny = true;
            }
            // An all-null or zero-length input leaves slots null, so hasSlots() is false rather
            // than returning six empty entries.
            this.slots = hasAny ? bounded : null;
        }
        // An empty name tag counts as absent, the same as null.
        if (nameTag == null || nameTag.isEmpty()) {
            this.nameTagBytes = null;
            this.nameTagText = null;
        } else {
            final String truncatedName = nameTag.length() > MAX_NAME_LENGTH
                ? nameTag.substring(0, MAX_NAME_LENGTH)
                : nameTag;
            this.nameTagBytes =
                truncatedName.getBytes(StandardCharsets.UTF_8);
            this.nameTagText = truncatedName;
        }
        // The secondary name is capped at MAX_TEXT_LENGTH (256), not at the 64 used for name tags.
        if (secondaryName == null || secondaryName.isEmpty()) {
            this.secondaryName = null;
            this.secondaryNameBytes = null;
        } else {
            final String truncated = secondaryName.length() > MAX_TEXT_LENGTH
                ? secondaryName.substring(0, MAX_TEXT_LENGTH) : secondaryName;
            this.secondaryName = truncated;
            this.secondaryNameBytes =
                truncated.getBytes(StandardCharsets.UTF_8);
        }
        this.link = link;
        this.locked = locked;
        this.heldItem = heldItem;
        this.offhandItem = offhandItem;
        // Any negative index collapses to -1, so hasIndex() only needs to test one value. For
        // example, -5 is stored as -1.
        this.index = index >= 0 ? index : -1;
        this.hidden = false;
    }

    /**
     * The marker type is fixed, so this constructor skips validation and neither registers the
     * type in KNOWN_TYPES nor uses BYTES_CACHE. Each marker encodes its own bytes.
     */
    private EntityRecord(final int entityId, final String markerName, final boolean hidden) {
        final String markerType = "minecraft:marker";
        this.entityId = entityId;
        this.entityType = markerType;
        this.entityTypeBytes = markerType.getBytes(StandardCharsets.UTF_8);
        this.x = KIND_0;
        this.y = KIND_0;
        this.z = KIND_0;
        this.width = KIND_0;
        this.height = KIND_0;
        this.customText = null;
        this.customTextBytes = null;
        this.variant = -1;
        this.health = Float.NaN;
        this.glowing = false;
        this.velocityX = 0.0F;
        this.velocityY = 0.0F;
        this.velocityZ = 0.0F;
        this.tint = -1;
        this.label = null;
        this.labelBytes = null;
        this.subtype = -1;
        this.extra = -1;
        this.extraB = -1;
        this.attachment = null;
        // -KIND_1 is -1, the absent sentinel.
        this.age = - KIND_1;
        this.timer = - KIND_1;
        this.phase = - KIND_1;
        this.stage = - KIND_1;
        this.scale = Float.NaN;
        this.slots = null;
        // This follows the same rules as nameTag in the full constructor: empty means absent, and
        // longer names are cut to 64 characters.
        if (markerName == null || markerName.isEmpty()) {
            this.nameTagBytes = null;
            this.nameTagText = null;
        } else {
            final String truncatedName = markerName.length() > MAX_NAME_LENGTH
                ? markerName.substring(0, MAX_NAME_LENGTH)
                : markerName;
            this.nameTagBytes =
                truncatedName.getBytes(StandardCharsets.UTF_8);
            this.nameTagText = truncatedName;
        }
        this.secondaryName = null;
        this.secondaryNameBytes = null;
        this.link = -1;
        this.locked = false;
        this.heldItem = null;
        this.offhandItem = null;
        this.index = -1;
        this.hidden = hidden;
    }

    /** Builds a hidden zero-size marker record typed as {@code minecraft:marker}, carrying {@code label} as its name tag. */
    public static EntityRecord createMarker(final int entityId, final String label) {
        // The label argument becomes the name tag. The label field stays null, so hasLabel() is
        // false for markers.
        return new EntityRecord(entityId, label, true);
    }

    /** Entity identifier. */
    public int getEntityId() {
        return entityId;
    }

    /** Validated namespaced entity type key. */
    public String getEntityType() {
        return entityType;
    }

    /** Pre-encoded UTF-8 type bytes, to skip re-encoding when serialising. */
    public byte[] getEntityTypeBytes() {
        // This returns the internal array, which may be shared through BYTES_CACHE. Callers must
        // not modify it.
        return entityTypeBytes;
    }

    /** World X coordinate. */
    public double getX() {
        return x;
    }

    /** World Y coordinate. */
    public double getY() {
        return y;
    }

    /** World Z coordinate. */
    public double getZ() {
        return z;
    }

    /** Collision width. */
    public float getWidth() {
        return width;
    }

    /** Collision height. */
    public float getHeight() {
        return height;
    }

    /** Raw custom text value for the useful entity state. */
    public String getCustomText() {
        return customText;
    }

    /** Pre-encoded UTF-8 custom-text bytes (avoids per-write allocation). */
    public byte[] getCustomTextBytes() {
        return customTextBytes;
    }

    /** True when custom text is present and should be written. */
    public boolean hasCustomText() {
        // This tests the string, not the bytes. An empty custom text has a non-null byte array but
        // still reports false.
        return customText != null && !customText.isEmpty();
    }

    /** True when a variant is set and should be written. */
    public boolean hasVariant() {
        return variant != -1;
    }

    /** Raw variant value for the useful entity state. */
    public int getVariant() {
        return variant;
    }

    /** True when health is present and should be written. */
    public boolean hasHealth() {
        return !Float.isNaN(health);
    }

    /** Raw health value for the useful entity state. */
    public float getHealth() {
        return health;
    }

    /** True when the entity is glowing. */
    public boolean isGlowing() {
        return glowing;
    }

    /** Velocity X component. */
    public float getVelocityX() {
        return velocityX;
    }

    /** Velocity Y component. */
    public float getVelocityY() {
        return velocityY;
    }

    /** Velocity Z component. */
    public float getVelocityZ() {
        return velocityZ;
    }

    /** True when any velocity component is non-zero. */
    public boolean hasVelocity() {
        return velocityX != 0.0F || velocityY != 0.0F || velocityZ != 0.0F;
    }

    /** True when a meaningful per-entity tint is set (not -1 default, not 0). */
    public boolean hasTint() {
        // Both -1 and 0 mean no tint, so a tint value of 0 can never be reported as present.
        return tint != -1 && tint != 0;
    }

    /** Raw tint value for the useful entity state. */
    public int getTint() {
        return tint;
    }

    /** True when a text label is attached and should be written. */
    public boolean hasLabel() {
        return label != null && !label.isEmpty();
    }

    /** Raw label value for the useful entity state. */
    public String getLabel() {
        return label;
    }

    /** Pre-encoded UTF-8 label bytes (avoids per-write allocation). */
    public byte[] getLabelBytes() {
        return labelBytes;
    }

    /** True when a subtype is attached. */
    public boolean hasSubtype() {
        return subtype != -1;
    }

    /** Raw subtype value for the useful entity state. */
    public int getSubtype() {
        return subtype;
    }

    /** True when the extra integer slot is populated. */
    public boolean hasExtra() {
        return extra != -1;
    }

    /** Raw extra value for the useful entity state. */
    public int getExtra() {
        return extra;
    }

    /** True when a secondary integer slot (extraB) is populated. */
    public boolean hasExtraB() {
        return extraB != -1;
    }

    /** Raw extraB value for the useful entity state. */
    public int getExtraB() {
        return extraB;
    }

    /** Attachment, or {@code null} when absent. */
    public ItemPose getAttachment() {
        return attachment;
    }

    /** True when an age was captured. */
    public boolean hasAge() {
        return age != -1;
    }

    /** Entity age in ticks, or -1 when unknown. */
    public int getAge() {
        return age;
    }

    /** True when a timer value was explicitly captured. */
    public boolean hasTimer() {
        return timer != -1;
    }

    /** Raw timer value for the useful entity state. */
    public int getTimer() {
        return timer;
    }

    /** Raw phase value for the useful entity state. */
    public int getPhase() {
        return phase;
    }

    /** Raw stage value for the useful entity state. */
    public int getStage() {
        return stage;
    }

    /** True when a non-default scale was captured (not NaN and not 1.0f). */
    public boolean hasScale() {
        // (float) KIND_1 is 1.0f. A captured scale of exactly 1.0 reports as absent, just like
        // NaN.
        return !Float.isNaN(scale) && scale != (float) KIND_1;
    }

    /** Raw scale value for the useful entity state. */
    public float getScale() {
        return scale;
    }

    /** True when slots were captured. */
    public boolean hasSlots() {
        return slots != null;
    }

    /** Captured slot entries, or null when none were captured. */
    public ReplayEntry[] getSlots() {
        // This returns the internal array. When non-null it always has length 6, and each element
        // may be null.
        return slots;
    }

    /** True when a link value was captured. */
    public boolean hasLink() {
        return link != -1;
    }

    /** Raw link value for the useful entity state. */
    public int getLink() {
        return link;
    }

    /** True when any non-default state flag is set. */
    public boolean hasStateFlags() {
        // This condition must stay identical to the state-flag block in estimateSize().
        return locked || heldItem != null || offhandItem != null;
    }

    /** Raw locked value for the useful entity state. */
    public boolean isLocked() {
        return locked;
    }

    /** Held-item snapshot data for the useful entity state. */
    public ReplayEntry getHeldItem() {
        return heldItem;
    }

    /** Raw offhand item value for the useful entity state. */
    public ReplayEntry getOffhandItem() {
        return offhandItem;
    }

    /** True when a slot index was captured. */
    public boolean hasIndex() {
        return index != -1;
    }

    /** Slot index, or -1 when unknown. */
    public int getIndex() {
        return index;
    }

    /** True when a name tag was captured. */
    public boolean hasNameTag() {
        // This checks the bytes, which the constructors always set together with nameTagText.
        return nameTagBytes != null;
    }

    /** Name tag text, or {@code null} when none. */
    public String getNameTagText() {
        return nameTagText;
    }

    /** Pre-encoded UTF-8 of the name tag, or {@code null} when none. */
    public byte[] getNameTagBytes() {
        return nameTagBytes;
    }

    /** True when a secondary name was captured. */
    public boolean hasSecondaryName() {
        return secondaryNameBytes != null;
    }

    /** Secondary name, or null if not set. */
    public String getSecondaryName() {
        return secondaryName;
    }

    /** Pre-encoded UTF-8 of the secondary name (avoids per-write allocation), or null. */
    public byte[] getSecondaryNameBytes() {
        return secondaryNameBytes;
    }

    /** True when this record is a hidden marker built by {@link #createMarker(int, String)}. */
    public boolean isHidden() {
        return hidden;
    }

    /**
     * Returns an estimated per-frame storage size for this compact entity record.
     *
     * @return estimated serialized byte count
     */
    public int estimateSize() {
        // The base is 64 bytes plus the type bytes. Each optional field adds its overhead only
        // when present. For example, "minecraft:zombie" (16 bytes) with custom text "Bob" gives
        // 64+16+4+3 = 87.
        int size = 64 + entityTypeBytes.length;
        // This tests the bytes, not hasCustomText(), so an empty custom text still adds 4.
        if (customTextBytes != null) size += 4 + customTextBytes.length;
        if (labelBytes != null) size += 4 + labelBytes.length;
        if (nameTagBytes != null) size += 4 + nameTagBytes.length;
        if (secondaryNameBytes != null) size += 5 + secondaryNameBytes.length;
        if (index != -1) size += 6;
        if (age != -1) size += 6;
        if (timer != -1) size += 12;
        // This mirrors hasScale(): NaN and 1.0 add nothing.
        if (!Float.isNaN(scale) && scale != 1.0F) size += 11;
        if (link != -1) size += 6;
        if (slots != null) {
            size += 4;
            // slots is always length 6 here. The null entries left by the constructor are skipped.
            for (int i = 0; i < slots.length; i++) {
                if (slots[i] != null) {
                    size += 3 + slots[i].encodedSize();
                }
            }
        }
        if (locked || heldItem != null || offhandItem != null) {
            size += 4;
            if (locked) size += 4;
            if (heldItem != null) size += 3 + heldItem.encodedSize();
            if (offhandItem != null) size += 3 + offhandItem.encodedSize();
        }
        // An attachment adds to the estimate only when it carries a custom model.
        if (attachment != null && attachment.hasCustomModel()) {
            size += 3 + attachment.getCustomModel().getEncodedSize();
        }
        return size;
    }

    /** Returns true when the key is a namespaced key without path-traversal sequences. */
    private static boolean isValidKey(String key) {
        // The pattern permits '.' and '/', so the substring checks are what exclude traversal. For
        // example, "minecraft:a/../b" passes the regex but is rejected here.
        if (!KEY_PATTERN.matcher(key).matches()) return false;
        if (key.contains("..") || key.contains("//") || key.contains("./")) return false;
        return true;
    }
}
