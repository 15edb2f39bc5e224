/*
 * Holds one entity's definition: a validated namespaced type key plus many optional attributes,
 * all in final fields. Every public constructor forwards to the widest one and fills omitted
 * trailing arguments with absence sentinels: NO_VALUE for ints, NaN for floats, null for objects
 * and false for flags. That constructor checks the type key and records it in a bounded static set
 * shared by all instances. It also truncates text fields and pre-encodes them as UTF-8. The has*
 * methods test those sentinels, and estimateSerializedSize adds up the stored byte lengths;
 * createMarker builds a placeholder through a separate constructor that skips validation.
 */
package uk.co.pridenia.replaycore.internal.modern;

import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

public final class EntityDefinition {

    /**
     * A longer entityType makes the main constructor throw; like the other limits here it counts
     * UTF-16 chars, not bytes.
     */
    public static final int MAX_ENTITY_TYPE_LENGTH = 256;
    /**
     * Display names longer than this are cut rather than rejected; their UTF-8 form can reach
     * three times this many bytes.
     */
    public static final int MAX_DISPLAY_NAME_LENGTH = 256;
    /**
     * Applies both to custom names and to the names given to createMarker, each cut to this
     * length.
     */
    public static final int MAX_CUSTOM_NAME_LENGTH = 64;
    /**
     * Upper bound on the result of sanitizeDisplayName, applied after formatting codes are removed
     * and the string is trimmed.
     */
    public static final int MAX_SANITIZED_NAME_LENGTH = 64;

    public static final int KIND_NONE = 0;
    public static final int KIND_1 = 1;
    public static final int KIND_2 = 2;
    public static final int KIND_3 = 3;
    public static final int KIND_4 = 4;
    public static final int KIND_5 = 5;
    public static final int KIND_6 = 6;
    public static final int KIND_7 = 7;
    public static final int KIND_8 = 8;

    public static final int FLAG_1 = 0x1;
    public static final int FLAG_2 = 0x2;
    public static final int FLAG_3 = 0x1;
    public static final int FLAG_4 = 0x2;
    public static final int FLAG_5 = 0x4;
    public static final int FLAG_6 = 0x8;
    public static final int FLAG_7 = 0x10;
    public static final int FLAG_8 = 0x20;
    public static final int FLAG_9 = 0x40;

    /**
     * Sentinel for an absent int attribute, tested by the has* methods; an int field holding -1
     * therefore always reads as unset.
     */
    public static final int NO_VALUE = -1;
    /**
     * Effects are stored in an array of exactly this many slots; input entries beyond it are
     * dropped.
     */
    public static final int MAX_EFFECTS = 6;

    public static final int MODE_0 = 0;
    public static final int MODE_1 = 1;
    public static final int MODE_2 = 2;
    public static final int MODE_3 = 3;
    public static final int MODE_4 = 4;
    public static final int MODE_5 = 5;

    /**
     * Whole-string pattern: a namespace of lowercase letters, digits, underscore, dot or hyphen,
     * then one colon, then a path that may also contain slashes; uppercase letters and a second
     * colon fail.
     */
    private static final Pattern NAMESPACED_KEY_PATTERN =
        Pattern.compile("[a-z0-9_.\\-]+:[a-z0-9_.\\-/]+");

    /** Maximum number of interned entity types to prevent unbounded memory growth. */
    private static final int MAX_INTERNED_TYPES = 1000;

    /** Thread-safe set for string interning. */
    private static final Set<String> internedTypes = ConcurrentHashMap.newKeySet(256);

    /** Atomic counter for the interned types set size. */
    private static final AtomicInteger internedTypeCount = new AtomicInteger(0);

    /** Cached UTF-8 bytes for interned strings (avoid re-encoding). */
    private static final ConcurrentHashMap<String, byte[]> typeBytesCache = new ConcurrentHashMap<>(256);

    private final int entityId;
    private final String entityType;
    /**
     * For an interned type this is the array held in typeBytesCache, so definitions with the same
     * type share one array.
     */
    private final byte[] entityTypeBytes;
    private final double sizeX;
    private final double sizeY;
    private final double sizeZ;
    private final float hitWidth;
    private final float hitHeight;
    private final String displayName;
    private final byte[] displayNameBytes;

    private final int spawnLimit;
    private final float shadowRadius;
    private final boolean summonable;
    private final float offsetX;
    private final float offsetY;
    private final float offsetZ;

    private final int color;
    private final String tooltip;
    private final byte[] tooltipBytes;

    private final int attackDamage;
    private final int armor;
    private final int health;

    private final TextCue modifier;

    private final int lifeSpan;
    private final int extraCount;
    private final int trackingRange;
    private final int updateInterval;
    private final float speedMultiplier;

    /**
     * Either null or a MAX_EFFECTS-length array with at least one non-null slot.
     */
    private final ItemSnapshot[] effects;

    private final byte[] customNameBytes;
    /**
     * Null or a non-empty string of at most MAX_CUSTOM_NAME_LENGTH chars; customNameBytes is null
     * exactly when this is.
     */
    private final String customName;

    private final String description;
    private final byte[] descriptionBytes;

    private final int variant;

    public static final int MAX_DESCRIPTION_LENGTH = 256;

    private final int groupId;
    private final boolean ambient;
    private final ItemSnapshot primaryEffect;
    private final ItemSnapshot secondaryEffect;

    /**
     * True only for instances made by createMarker; the public constructors set false.
     */
    private final boolean placeholder;

    /**
     * Shortest form: identity, size, hitbox and display name only; every other attribute is left
     * at its absence sentinel.
     */
    public EntityDefinition(int entityId, String entityType,
                             double sizeX, double sizeY, double sizeZ,
                             float hitW, float hitH,
                             String displayName) {
        this(entityId, entityType, sizeX, sizeY, sizeZ, hitW, hitH,
             displayName, NO_VALUE, Float.NaN, false, 0.0f, 0.0f, 0.0f,
             NO_VALUE, null, NO_VALUE, NO_VALUE, NO_VALUE);
    }

    /**
     * Adds spawn, shadow, offset, color, tooltip and combat values; the modifier is passed on as
     * null.
     */
    public EntityDefinition(int entityId, String entityType,
                             double sizeX, double sizeY, double sizeZ,
                             float hitW, float hitH,
                             String displayName,
                             int spawnLimit, float shadowRadius, boolean summonable,
                             float offsetX, float offsetY, float offsetZ,
                             int color, String tooltip,
                             int attackDamage, int armor, int health) {
        this(entityId, entityType, sizeX, sizeY, sizeZ, hitW, hitH,
             displayName, spawnLimit, shadowRadius, summonable,
             offsetX, offsetY, offsetZ, color, tooltip,
             attackDamage, armor, health, null);
    }

    /**
     * Adds the modifier; lifespan, counts, range and interval default to NO_VALUE and the speed
     * multiplier to NaN.
     */
    public EntityDefinition(int entityId, String entityType,
                             double sizeX, double sizeY, double sizeZ,
                             float hitW, float hitH,
                             String displayName,
                             int spawnLimit, float shadowRadius, boolean summonable,
                             float offsetX, float offsetY, float offsetZ,
                             int color, String tooltip,
                             int attackDamage, int armor, int health,
                             TextCue modifier) {
        this(entityId, entityType, sizeX, sizeY, sizeZ, hitW, hitH,
             displayName, spawnLimit, shadowRadius, summonable,
             offsetX, offsetY, offsetZ, color, tooltip,
             attackDamage, armor, health, modifier,
             NO_VALUE, NO_VALUE, NO_VALUE, NO_VALUE, Float.NaN, null);
    }

    /**
     * Adds the lifespan-through-effects group; custom name and description are passed on as null.
     */
    public EntityDefinition(int entityId, String entityType,
                             double sizeX, double sizeY, double sizeZ,
                             float hitW, float hitH,
                             String displayName,
                             int spawnLimit, float shadowRadius, boolean summonable,
                             float offsetX, float offsetY, float offsetZ,
                             int color, String tooltip,
                             int attackDamage, int armor, int health,
                             TextCue modifier,
                             int lifeSpan, int extraCount, int trackingRange,
                             int updateInterval, float speedMultiplier,
                             ItemSnapshot[] effects) {
        this(entityId, entityType, sizeX, sizeY, sizeZ, hitW, hitH,
             displayName, spawnLimit, shadowRadius, summonable,
             offsetX, offsetY, offsetZ, color, tooltip,
             attackDamage, armor, health, modifier,
             lifeSpan, extraCount, trackingRange,
             updateInterval, speedMultiplier, effects, null);
    }

    public EntityDefinition(int entityId, String entityType,
                             double sizeX, double sizeY, double sizeZ,
                             float hitW, float hitH,
                             String displayName,
                             int spawnLimit, float shadowRadius, boolean summonable,
                             float offsetX, float offsetY, float offsetZ,
                             int color, String tooltip,
                             int attackDamage, int armor, int health,
                             TextCue modifier,
                             int lifeSpan, int extraCount, int trackingRange,
                             int updateInterval, float speedMultiplier,
                             ItemSnapshot[] effects, String customName) {
        this(entityId, entityType, sizeX, sizeY, sizeZ, hitW, hitH,
             displayName, spawnLimit, shadowRadius, summonable,
             offsetX, offsetY, offsetZ, color, tooltip,
             attackDamage, armor, health, modifier,
             lifeSpan, extraCount, trackingRange,
             updateInterval, speedMultiplier, effects, customName, null);
    }

    public EntityDefinition(int entityId, String entityType,
                             double sizeX, double sizeY, double sizeZ,
                             float hitW, float hitH,
                             String displayName,
                             int spawnLimit, float shadowRadius, boolean summonable,
                             float offsetX, float offsetY, float offsetZ,
                             int color, String tooltip,
                             int attackDamage, int armor, int health,
                             TextCue modifier,
                             int lifeSpan, int extraCount, int trackingRange,
                             int updateInterval, float speedMultiplier,
                             ItemSnapshot[] effects, String customName,
                             String description) {
        // The -1 for groupId equals NO_VALUE, so hasGroupId is false, and no ambient flag or
        // single effects are set.
        this(entityId, entityType, sizeX, sizeY, sizeZ, hitW, hitH,
             displayName, spawnLimit, shadowRadius, summonable,
             offsetX, offsetY, offsetZ, color, tooltip,
             attackDamage, armor, health, modifier,
             lifeSpan, extraCount, trackingRange,
             updateInterval, speedMultiplier, effects, customName,
             description, -1, false, null, null);
    }

    public EntityDefinition(int entityId, String entityType,
                             double sizeX, double sizeY, double sizeZ,
                             float hitW, float hitH,
                             String displayName,
                             int spawnLimit, float shadowRadius, boolean summonable,
                             float offsetX, float offsetY, float offsetZ,
                             int color, String tooltip,
                             int attackDamage, int armor, int health,
                             TextCue modifier,
                             int lifeSpan, int extraCount, int trackingRange,
                             int updateInterval, float speedMultiplier,
                             ItemSnapshot[] effects, String customName,
                             String description,
                             int groupId, boolean ambient,
                             ItemSnapshot primaryEffect,
                             ItemSnapshot secondaryEffect) {
        // A variant of -1 is kept unchanged and makes hasVariant false.
        this(entityId, entityType, sizeX, sizeY, sizeZ, hitW, hitH,
             displayName, spawnLimit, shadowRadius, summonable,
             offsetX, offsetY, offsetZ, color, tooltip,
             attackDamage, armor, health, modifier,
             lifeSpan, extraCount, trackingRange,
             updateInterval, speedMultiplier, effects, customName,
             description, groupId, ambient, primaryEffect, secondaryEffect, -1);
    }

    /**
     * Every public overload ends here, and this is the only constructor that validates. It throws
     * IllegalArgumentException for a null, empty, over-long or malformed type. Other input is
     * never rejected; over-long text is cut instead.
     */
    public EntityDefinition(int entityId, String entityType,
                             double sizeX, double sizeY, double sizeZ,
                             float hitW, float hitH,
                             String displayName,
                             int spawnLimit, float shadowRadius, boolean summonable,
                             float offsetX, float offsetY, float offsetZ,
                             int color, String tooltip,
                             int attackDamage, int armor, int health,
                             TextCue modifier,
                             int lifeSpan, int extraCount, int trackingRange,
                             int updateInterval, float speedMultiplier,
                             ItemSnapshot[] effects, String customName,
                             String description,
                             int groupId, boolean ambient,
                             ItemSnapshot primaryEffect,
                             ItemSnapshot secondaryEffect,
                             int variant) {
        if (entityType == null || entityType.isEmpty()) {
            throw new IllegalArgumentException("entityType must not be empty");
        }

        if (entityType.length() > MAX_ENTITY_TYPE_LENGTH) {
            throw new IllegalArgumentException(
                "entityType exceeds " + MAX_ENTITY_TYPE_LENGTH + " characters: " + entityType.length());
        }

        // Unknown types are validated once, then interned while the set is below its bound.
        if (!internedTypes.contains(entityType)) {
            // The regex runs only for types not yet in the set. A type enters the set only after
            // passing it, so skipping the check for known types loses nothing.
            if (!isValidNamespacedKey(entityType)) {
                throw new IllegalArgumentException(
                    "entityType is not a valid NamespacedKey or contains path-traversal sequences: " + entityType);
            }
            // Once MAX_INTERNED_TYPES is reached, new types are still accepted but are neither
            // interned nor given cached bytes.
            if (internedTypeCount.get() < MAX_INTERNED_TYPES) {
                // add returns false if another thread inserted the same type first, so the counter
                // is raised only by the thread that actually inserted it.
                if (internedTypes.add(entityType)) {
                    internedTypeCount.incrementAndGet();
                }
            }
            // If bound exceeded, the type is still valid but not interned.
        }

        this.entityId = entityId;
        this.entityType = entityType;
        // Called after interning, so a type seen for the first time already gets its bytes cached.
        this.entityTypeBytes = utf8Bytes(entityType);
        this.sizeX = sizeX;
        this.sizeY = sizeY;
        this.sizeZ = sizeZ;
        this.hitWidth = hitW;
        this.hitHeight = hitH;

        // An empty display name stays an empty string rather than becoming null; hasDisplayName
        // treats it as absent.
        String truncatedDisplayName = (displayName != null && displayName.length() > MAX_DISPLAY_NAME_LENGTH)
            ? displayName.substring(0, MAX_DISPLAY_NAME_LENGTH) : displayName;
        this.displayName = truncatedDisplayName;
        this.displayNameBytes = truncatedDisplayName != null ? truncatedDisplayName.getBytes(StandardCharsets.UTF_8) : null;

        this.spawnLimit = spawnLimit;
        this.shadowRadius = shadowRadius;
        this.summonable = summonable;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.offsetZ = offsetZ;
        this.color = color;
        this.tooltip = tooltip;
        // Tooltips are stored in full with no length limit, and an empty tooltip is kept.
        this.tooltipBytes = tooltip != null ? tooltip.getBytes(StandardCharsets.UTF_8) : null;

        this.attackDamage = attackDamage;
        this.armor = armor;
        this.health = health;
        this.modifier = modifier;

        this.lifeSpan = lifeSpan;
        this.extraCount = extraCount;
        this.trackingRange = trackingRange;
        this.updateInterval = updateInterval;
        this.speedMultiplier = speedMultiplier;

        // Copy at most MAX_EFFECTS entries; an array holding only nulls is stored as null.
        if (effects == null) {
            this.effects = null;
        } else {
            // The copy always has MAX_EFFECTS slots, whatever the input length. An input of length
            // 2 leaves slots 2 to 5 null. An input of length 8 loses entries 6 and 7, so an array
            // whose only non-null entry is at index 7 ends up stored as null.
            ItemSnapshot[] copy = new ItemSnapshot[MAX_EFFECTS];
            boolean hasNonNull = false;
            int count = Math.min(effects.length, MAX_EFFECTS);
            for (int i = 0; i < count; i++) {
                copy[i] = effects[i];
                if (copy[i] != null) hasNonNull = true;
            }
            this.effects = hasNonNull ? copy : null;
        }

        // An empty custom name becomes null, unlike the display name, so hasCustomName is false
        // for it.
        if (customName != null && !customName.isEmpty()) {
            String truncatedCustomName = customName.length() > MAX_CUSTOM_NAME_LENGTH
                ? customName.substring(0, MAX_CUSTOM_NAME_LENGTH) : customName;
            this.customNameBytes = truncatedCustomName.getBytes(StandardCharsets.UTF_8);
            this.customName = truncatedCustomName;
        } else {
            this.customNameBytes = null;
            this.customName = null;
        }

        if (description != null && !description.isEmpty()) {
            // The description uses its own 256-char limit, MAX_DESCRIPTION_LENGTH, declared among
            // the fields.
            String truncatedDescription = description.length() > MAX_DESCRIPTION_LENGTH
                ? description.substring(0, MAX_DESCRIPTION_LENGTH) : description;
            this.description = truncatedDescription;
            this.descriptionBytes = truncatedDescription.getBytes(StandardCharsets.UTF_8);
        } else {
            this.description = null;
            this.descriptionBytes = null;
        }

        this.groupId = groupId;
        this.ambient = ambient;
        this.primaryEffect = primaryEffect;
        this.secondaryEffect = secondaryEffect;
        // Any negative variant is normalised to -1.
        this.variant = (variant >= 0) ? variant : -1;
        // Public construction never yields a placeholder; only the private constructor below can
        // set this.
        this.placeholder = false;
    }

    /**
     * Builds a placeholder with the fixed type minecraft:marker, bypassing type validation,
     * interning and the byte cache. All attributes are absent except the given name, which is
     * stored as the custom name, not the display name.
     */
    private EntityDefinition(int entityId, String placeholderDisplayName,
                             boolean isPlaceholder) {
        this.entityId = entityId;
        this.entityType = "minecraft:marker";
        this.entityTypeBytes = this.entityType.getBytes(StandardCharsets.UTF_8);
        this.sizeX = 0.0;
        this.sizeY = 0.0;
        this.sizeZ = 0.0;
        this.hitWidth = 0.0f;
        this.hitHeight = 0.0f;
        this.displayName = null;
        this.displayNameBytes = null;
        this.spawnLimit = NO_VALUE;
        this.shadowRadius = Float.NaN;
        this.summonable = false;
        this.offsetX = 0.0f;
        this.offsetY = 0.0f;
        this.offsetZ = 0.0f;
        this.color = NO_VALUE;
        this.tooltip = null;
        this.tooltipBytes = null;
        this.attackDamage = NO_VALUE;
        this.armor = NO_VALUE;
        this.health = NO_VALUE;
        this.modifier = null;
        this.lifeSpan = NO_VALUE;
        this.extraCount = NO_VALUE;
        this.trackingRange = NO_VALUE;
        this.updateInterval = NO_VALUE;
        this.speedMultiplier = Float.NaN;
        this.effects = null;
        // Same rule as the public path: a null or empty name gives no custom name, and longer
        // names are cut to MAX_CUSTOM_NAME_LENGTH.
        if (placeholderDisplayName != null && !placeholderDisplayName.isEmpty()) {
            String truncated = placeholderDisplayName.length() > MAX_CUSTOM_NAME_LENGTH
                ? placeholderDisplayName.substring(0, MAX_CUSTOM_NAME_LENGTH)
                : placeholderDisplayName;
            this.customNameBytes = truncated.getBytes(StandardCharsets.UTF_8);
            this.customName = truncated;
        } else {
            this.customNameBytes = null;
            this.customName = null;
        }
        this.description = null;
        this.descriptionBytes = null;
        this.groupId = NO_VALUE;
        this.ambient = false;
        this.primaryEffect = null;
        this.secondaryEffect = null;
        this.variant = NO_VALUE;
        this.placeholder = isPlaceholder;
    }

    /**
     * The only way to obtain an instance for which isPlaceholder is true.
     */
    public static EntityDefinition createMarker(int entityId, String displayName) {
        return new EntityDefinition(entityId, displayName, true);
    }

    public int getEntityId() { return entityId; }
    public String getEntityType() { return entityType; }
    public byte[] getEntityTypeBytes() { return entityTypeBytes; }
    public double getSizeX() { return sizeX; }
    public double getSizeY() { return sizeY; }
    public double getSizeZ() { return sizeZ; }
    public float getHitWidth() { return hitWidth; }
    public float getHitHeight() { return hitHeight; }
    public String getDisplayName() { return displayName; }
    public byte[] getDisplayNameBytes() { return displayNameBytes; }
    /**
     * Null and empty both count as no display name, because the constructor keeps empty strings.
     */
    public boolean hasDisplayName() { return displayName != null && !displayName.isEmpty(); }

    public boolean hasSpawnLimit() { return spawnLimit != NO_VALUE; }
    public int getSpawnLimit() { return spawnLimit; }
    public boolean hasShadowRadius() { return !Float.isNaN(shadowRadius); }
    public float getShadowRadius() { return shadowRadius; }
    public boolean isSummonable() { return summonable; }
    public float getOffsetX() { return offsetX; }
    public float getOffsetY() { return offsetY; }
    public float getOffsetZ() { return offsetZ; }
    /**
     * A color of 0, the value of MODE_0, reads as absent just as NO_VALUE does.
     */
    public boolean hasColor() { return color != NO_VALUE && color != MODE_0; }
    public int getColor() { return color; }
    public boolean hasTooltip() { return tooltip != null && !tooltip.isEmpty(); }
    public String getTooltip() { return tooltip; }
    public byte[] getTooltipBytes() { return tooltipBytes; }

    public boolean hasAttackDamage() { return attackDamage != NO_VALUE; }
    public int getAttackDamage() { return attackDamage; }
    public boolean hasArmor() { return armor != NO_VALUE; }
    public int getArmor() { return armor; }
    public boolean hasHealth() { return health != NO_VALUE; }
    public int getHealth() { return health; }
    public TextCue getModifier() { return modifier; }

    public boolean hasLifeSpan() { return lifeSpan != NO_VALUE; }
    public int getLifeSpan() { return lifeSpan; }
    public boolean hasExtraCount() { return extraCount != NO_VALUE; }
    public int getExtraCount() { return extraCount; }
    public int getTrackingRange() { return trackingRange; }
    public int getUpdateInterval() { return updateInterval; }
    /**
     * NaN and exactly 1.0 both read as no multiplier, so a stored 1.0 is treated like the default.
     */
    public boolean hasSpeedMultiplier() {
        return !Float.isNaN(speedMultiplier) && speedMultiplier != 1.0f;
    }
    public float getSpeedMultiplier() { return speedMultiplier; }

    /**
     * Non-null implies at least one non-null slot, since the constructor stores an all-null array
     * as null.
     */
    public boolean hasEffects() { return effects != null; }
    public ItemSnapshot[] getEffects() { return effects; }

    public boolean hasGroupId() { return groupId != NO_VALUE; }
    public int getGroupId() { return groupId; }
    /**
     * True if the ambient flag is set or either single effect is present; estimateSerializedSize
     * applies the same test.
     */
    public boolean hasAmbientOrEffectInfo() {
        return ambient || primaryEffect != null || secondaryEffect != null;
    }
    public boolean isAmbient() { return ambient; }
    public ItemSnapshot getPrimaryEffect() { return primaryEffect; }
    public ItemSnapshot getSecondaryEffect() { return secondaryEffect; }
    public boolean hasVariant() { return variant != NO_VALUE; }
    public int getVariant() { return variant; }

    /**
     * Tests the bytes rather than the string; the constructors set both or neither.
     */
    public boolean hasCustomName() { return customNameBytes != null; }
    public String getCustomName() { return customName; }
    public byte[] getCustomNameBytes() { return customNameBytes; }
    public boolean hasDescription() { return descriptionBytes != null; }
    public String getDescription() { return description; }
    public byte[] getDescriptionBytes() { return descriptionBytes; }

    public boolean isPlaceholder() { return placeholder; }

    /**
     * Starts from a base of 64, adds the type bytes, then adds a fixed overhead plus the payload
     * for each present field. For type minecraft:pig (13 bytes) with display name Bob and nothing
     * else set, it returns 64 + 13 + 4 + 3 = 84. Nested values contribute whatever
     * ItemSnapshot.getSerializedSize and the box's encodedSize report.
     */
    public int estimateSerializedSize() {
        int size = 64;
        size += entityTypeBytes.length;
        if (displayNameBytes != null) size += 4 + displayNameBytes.length;
        if (tooltipBytes != null) size += 4 + tooltipBytes.length;
        if (customNameBytes != null) size += 4 + customNameBytes.length;
        if (descriptionBytes != null) size += 5 + descriptionBytes.length;
        if (variant != NO_VALUE) size += 6;
        if (lifeSpan != NO_VALUE) size += 6;
        if (extraCount != NO_VALUE) size += 12;
        // Mirrors hasSpeedMultiplier: NaN or 1.0 adds nothing.
        if (!Float.isNaN(speedMultiplier) && speedMultiplier != 1.0f) {
            size += 11;
        }
        if (groupId != NO_VALUE) size += 6;
        if (effects != null) {
            size += 4;
            // Walks all MAX_EFFECTS slots, adding three bytes of overhead plus the entry's own
            // size for each non-null slot and nothing for empty ones.
            for (int i = 0; i < effects.length; i++) {
                if (effects[i] != null) {
                    size += 3 + effects[i].getSerializedSize();
                }
            }
        }
        // Four bytes once any ambient or effect data is present, four more when ambient is set,
        // then each present single effect with three bytes of overhead.
        if (ambient || primaryEffect != null || secondaryEffect != null) {
            size += 4;
            if (ambient) size += 4;
            if (primaryEffect != null) size += 3 + primaryEffect.getSerializedSize();
            if (secondaryEffect != null) size += 3 + secondaryEffect.getSerializedSize();
        }
        // A modifier without a box adds nothing.
        if (modifier != null && modifier.hasBox()) {
            size += 3 + modifier.getBox().encodedSize();
        }
        return size;
    }

    /**
     * Removes each section sign together with the character after it, trims the rest, and returns
     * null if nothing remains; otherwise it returns at most MAX_SANITIZED_NAME_LENGTH chars. For
     * example, "§aHi " becomes "Hi". Null or empty input returns null.
     */
    public static String sanitizeDisplayName(String raw) {
        if (raw == null || raw.isEmpty()) return null;
        StringBuilder sb = null;
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            // No builder exists until the first section sign, at which point the chars before it
            // are copied in; strings without one skip the builder entirely.
            if (c == '\u00A7') {
                if (sb == null) {
                    sb = new StringBuilder(raw.length());
                    sb.append(raw, 0, i);
                }
                // Skips the character after the sign as well; a sign at the very end simply ends
                // the loop.
                i++;
            } else {
                if (sb != null) sb.append(c);
            }
        }
        String result = sb != null ? sb.toString() : raw;
        result = result.trim();
        if (result.isEmpty()) return null;
        // The cut is applied after trimming, so the limit counts only the trimmed text.
        if (result.length() > MAX_SANITIZED_NAME_LENGTH) {
            result = result.substring(0, MAX_SANITIZED_NAME_LENGTH);
        }
        return result;
    }

    /**
     * Returns cached bytes when present. Otherwise it encodes the string and caches the bytes only
     * if the string is interned, so the cache never holds a key outside the bounded intern set.
     */
    private static byte[] utf8Bytes(String s) {
        byte[] cached = typeBytesCache.get(s);
        if (cached != null) {
            return cached;
        }
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        if (internedTypes.contains(s)) {
            typeBytesCache.putIfAbsent(s, bytes);
        }
        return bytes;
    }

    private static boolean isValidNamespacedKey(String key) {
        // matches requires the whole key to fit the pattern, not just a substring of it.
        if (!NAMESPACED_KEY_PATTERN.matcher(key).matches()) return false;
        // The pattern allows dots and slashes in the path, so .., // and ./ are rejected
        // separately; minecraft:../x passes the regex but fails here.
        if (key.contains("..") || key.contains("//") || key.contains("./")) return false;
        return true;
    }
}
