package uk.co.pridenia.replaycore.internal.modern;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Immutable metadata for a recorded entity: identity, position, movement flags
 * and optional sections.
 *
 * <p>UTF-8 byte arrays of the text fields are computed once in the constructor.</p>
 */
public final class ReplayMetadata {
    /**
     * Limits count UTF-16 chars, not encoded bytes: a 256-char name made of three-byte characters
     * encodes to 768 bytes, so the byte arrays can exceed these numbers.
     */
    public static final int MAX_NAME_LENGTH = 256;
    public static final int MAX_SUBTITLE_LENGTH = 64;
    public static final int MAX_TAG_LENGTH = 64;
    public static final int MAX_DATA_LENGTH = 2048;
    public static final int MAX_EXTRA_LENGTH = 512;
    public static final int MAX_SLOT_INDEX = 0xFF;
    /**
     * Upper bound for slotX and slotY.
     */
    public static final int MAX_SLOT_COUNT = 0xFF;
    /** Default mode (no mode set). */
    public static final int DEFAULT_MODE = 0;
    public static final int MODE_ENABLED = 1;
    public static final int FLAG_OFF = 0;
    public static final int FLAG_ON = 1;
    /** Maximum valid level value. */
    public static final int MAX_LEVEL = 0x7F;

    private final UUID uuid;
    private final String idString;
    private final byte[] idBytes;
    private final String name;
    private final byte[] nameBytes;
    private final byte[] subtitleBytes;
    private final String subtitle;
    private final double posX;
    private final double posY;
    private final double posZ;
    private final float yaw;
    private final float pitch;
    private final boolean onGround;
    private final boolean sneaking;
    private final boolean sprinting;
    private final boolean swinging;
    // NaN = not set
    private final float health;
    // 0-255; -1 = not set
    private final int mainSlot;
    // 0-255; -1 = not set
    private final int offSlot;
    // 0-255; -1 = not set (set only together with slotY)
    private final int slotX;
    // 0-255; -1 = not set (set only together with slotX)
    private final int slotY;
    // 0-11, only with slot coordinates; 0 = not set
    private final int mode;
    // 0 = off, 1 = on, only with slot coordinates; -1 = not set
    private final int flagState;
    // 0 or 1; -1 = not set
    private final int variant;
    // 0-127; -1 = not set
    private final int level;
    private final boolean hidden;
    // null = not set
    private final ReplayPlayerState state;
    private final boolean compressed;
    private final boolean locked;
    // truncated to 2048 characters; null = not set
    private final String descriptionText;
    private final byte[] descriptionBytes;
    // truncated to 64 characters; null = not set
    private final String categoryText;
    private final byte[] categoryBytes;
    // truncated to 64 characters; null = not set
    private final String tag;
    private final byte[] tagBytes;
    private final boolean pinned;
    // truncated to 512 characters; null = not set
    private final String extraText;
    private final byte[] extraBytes;
    private final boolean archived;
    // 0.0-1.0; NaN = not set
    private final float scale;

    /**
     * Each shorter constructor calls the next longer one with not-set defaults (-1, NaN, null or
     * false). Only the full constructor validates, so a new section needs a parameter there and a
     * default in the constructor above it.
     */
    public ReplayMetadata(UUID uuid,
                          String name,
                          double posX,
                          double posY,
                          double posZ,
                          float yaw,
                          float pitch,
                          boolean onGround,
                          boolean sneaking,
                          boolean sprinting,
                          boolean swinging) {
        this(uuid, name, (String) null, posX, posY, posZ, yaw, pitch, onGround, sneaking, sprinting, swinging, null);
    }

    public ReplayMetadata(UUID uuid,
                          String name,
                          String subtitle,
                          double posX,
                          double posY,
                          double posZ,
                          float yaw,
                          float pitch,
                          boolean onGround,
                          boolean sneaking,
                          boolean sprinting,
                          boolean swinging) {
        this(uuid, name, subtitle, posX, posY, posZ, yaw, pitch, onGround, sneaking, sprinting, swinging, null);
    }

    public ReplayMetadata(UUID uuid,
                          String name,
                          String subtitle,
                          double posX,
                          double posY,
                          double posZ,
                          float yaw,
                          float pitch,
                          boolean onGround,
                          boolean sneaking,
                          boolean sprinting,
                          boolean swinging,
                          ReplayPlayerState state) {
        this(uuid, name, subtitle, posX, posY, posZ, yaw, pitch,
                onGround, sneaking, sprinting, swinging,
                Float.NaN, -1, state);
    }

    /**
     * Health NaN and mainSlot -1 reach this point as not set when the shorter constructors are
     * used.
     */
    public ReplayMetadata(UUID uuid,
                          String name,
                          String subtitle,
                          double posX,
                          double posY,
                          double posZ,
                          float yaw,
                          float pitch,
                          boolean onGround,
                          boolean sneaking,
                          boolean sprinting,
                          boolean swinging,
                          float health,
                          int mainSlot,
                          ReplayPlayerState state) {
        this(uuid, name, subtitle, posX, posY, posZ, yaw, pitch,
                onGround, sneaking, sprinting, swinging,
                health, mainSlot, -1, -1, -1, state);
    }

    /**
     * Constructor with optional offSlot, slotX, and slotY sections.
     * Use -1 to indicate not set for any optional field.
     */
    public ReplayMetadata(UUID uuid,
                          String name,
                          String subtitle,
                          double posX,
                          double posY,
                          double posZ,
                          float yaw,
                          float pitch,
                          boolean onGround,
                          boolean sneaking,
                          boolean sprinting,
                          boolean swinging,
                          float health,
                          int mainSlot,
                          int offSlot,
                          int slotX,
                          int slotY,
                          ReplayPlayerState state) {
        this(uuid, name, subtitle, posX, posY, posZ, yaw, pitch,
                onGround, sneaking, sprinting, swinging,
                health, mainSlot, offSlot, slotX, slotY, state, false, null, null, null);
    }

    /**
     * Constructor with optional compressed, descriptionText, categoryText and tag sections.
     * Passes {@link #DEFAULT_MODE} as mode.
     */
    public ReplayMetadata(UUID uuid,
                          String name,
                          String subtitle,
                          double posX,
                          double posY,
                          double posZ,
                          float yaw,
                          float pitch,
                          boolean onGround,
                          boolean sneaking,
                          boolean sprinting,
                          boolean swinging,
                          float health,
                          int mainSlot,
                          int offSlot,
                          int slotX,
                          int slotY,
                          ReplayPlayerState state,
                          boolean compressed,
                          String descriptionText,
                          String categoryText,
                          String tag) {
        this(uuid, name, subtitle, posX, posY, posZ, yaw, pitch,
                onGround, sneaking, sprinting, swinging,
                health, mainSlot, offSlot, slotX, slotY, DEFAULT_MODE,
                state, compressed, descriptionText, categoryText, tag);
    }

    /**
     * Constructor with mode section support.
     * Passes {@code false} as pinned.
     */
    public ReplayMetadata(UUID uuid,
                          String name,
                          String subtitle,
                          double posX,
                          double posY,
                          double posZ,
                          float yaw,
                          float pitch,
                          boolean onGround,
                          boolean sneaking,
                          boolean sprinting,
                          boolean swinging,
                          float health,
                          int mainSlot,
                          int offSlot,
                          int slotX,
                          int slotY,
                          int mode,
                          ReplayPlayerState state,
                          boolean compressed,
                          String descriptionText,
                          String categoryText,
                          String tag) {
        this(uuid, name, subtitle, posX, posY, posZ, yaw, pitch,
                onGround, sneaking, sprinting, swinging,
                health, mainSlot, offSlot, slotX, slotY, mode,
                state, compressed, descriptionText, categoryText, tag, false);
    }

    /**
     * Constructor with pinned section support.
     * Passes {@code null} as extraText for convenience.
     */
    public ReplayMetadata(UUID uuid,
                          String name,
                          String subtitle,
                          double posX,
                          double posY,
                          double posZ,
                          float yaw,
                          float pitch,
                          boolean onGround,
                          boolean sneaking,
                          boolean sprinting,
                          boolean swinging,
                          float health,
                          int mainSlot,
                          int offSlot,
                          int slotX,
                          int slotY,
                          int mode,
                          ReplayPlayerState state,
                          boolean compressed,
                          String descriptionText,
                          String categoryText,
                          String tag,
                          boolean pinned) {
        this(uuid, name, subtitle, posX, posY, posZ, yaw, pitch,
                onGround, sneaking, sprinting, swinging,
                health, mainSlot, offSlot, slotX, slotY, mode,
                state, compressed, descriptionText, categoryText, tag, pinned, null);
    }

    /**
     * Constructor with extraText section support.
     * Passes {@code false} as locked for convenience.
     */
    public ReplayMetadata(UUID uuid,
                          String name,
                          String subtitle,
                          double posX,
                          double posY,
                          double posZ,
                          float yaw,
                          float pitch,
                          boolean onGround,
                          boolean sneaking,
                          boolean sprinting,
                          boolean swinging,
                          float health,
                          int mainSlot,
                          int offSlot,
                          int slotX,
                          int slotY,
                          int mode,
                          ReplayPlayerState state,
                          boolean compressed,
                          String descriptionText,
                          String categoryText,
                          String tag,
                          boolean pinned,
                          String extraText) {
        this(uuid, name, subtitle, posX, posY, posZ, yaw, pitch,
                onGround, sneaking, sprinting, swinging,
                health, mainSlot, offSlot, slotX, slotY, mode,
                state, compressed, descriptionText, categoryText, tag, pinned, extraText, false);
    }

    /**
     * Constructor with locked section support.
     * Passes -1 (not set) as flagState.
     */
    public ReplayMetadata(UUID uuid,
                          String name,
                          String subtitle,
                          double posX,
                          double posY,
                          double posZ,
                          float yaw,
                          float pitch,
                          boolean onGround,
                          boolean sneaking,
                          boolean sprinting,
                          boolean swinging,
                          float health,
                          int mainSlot,
                          int offSlot,
                          int slotX,
                          int slotY,
                          int mode,
                          ReplayPlayerState state,
                          boolean compressed,
                          String descriptionText,
                          String categoryText,
                          String tag,
                          boolean pinned,
                          String extraText,
                          boolean locked) {
        this(uuid, name, subtitle, posX, posY, posZ, yaw, pitch,
                onGround, sneaking, sprinting, swinging,
                health, mainSlot, offSlot, slotX, slotY, mode,
                state, compressed, descriptionText, categoryText, tag, pinned, extraText, locked, -1);
    }

    /**
     * Constructor with explicit flagState value.
     * Passes {@code false} as archived for convenience.
     */
    public ReplayMetadata(UUID uuid,
                          String name,
                          String subtitle,
                          double posX,
                          double posY,
                          double posZ,
                          float yaw,
                          float pitch,
                          boolean onGround,
                          boolean sneaking,
                          boolean sprinting,
                          boolean swinging,
                          float health,
                          int mainSlot,
                          int offSlot,
                          int slotX,
                          int slotY,
                          int mode,
                          ReplayPlayerState state,
                          boolean compressed,
                          String descriptionText,
                          String categoryText,
                          String tag,
                          boolean pinned,
                          String extraText,
                          boolean locked,
                          int flagState) {
        this(uuid, name, subtitle, posX, posY, posZ, yaw, pitch,
                onGround, sneaking, sprinting, swinging,
                health, mainSlot, offSlot, slotX, slotY, mode,
                state, compressed, descriptionText, categoryText, tag, pinned, extraText, locked, flagState, false);
    }

    /**
     * Constructor with archived flag.
     * Passes -1 (not set) as variant and level.
     */
    public ReplayMetadata(UUID uuid,
                          String name,
                          String subtitle,
                          double posX,
                          double posY,
                          double posZ,
                          float yaw,
                          float pitch,
                          boolean onGround,
                          boolean sneaking,
                          boolean sprinting,
                          boolean swinging,
                          float health,
                          int mainSlot,
                          int offSlot,
                          int slotX,
                          int slotY,
                          int mode,
                          ReplayPlayerState state,
                          boolean compressed,
                          String descriptionText,
                          String categoryText,
                          String tag,
                          boolean pinned,
                          String extraText,
                          boolean locked,
                          int flagState,
                          boolean archived) {
        this(uuid, name, subtitle, posX, posY, posZ, yaw, pitch,
                onGround, sneaking, sprinting, swinging,
                health, mainSlot, offSlot, slotX, slotY, mode,
                state, compressed, descriptionText, categoryText, tag, pinned, extraText,
                locked, flagState, archived, -1, -1);
    }

    /**
     * Constructor with variant and level sections.
     * Use -1 to indicate not set for either optional field.
     */
    public ReplayMetadata(UUID uuid,
                          String name,
                          String subtitle,
                          double posX,
                          double posY,
                          double posZ,
                          float yaw,
                          float pitch,
                          boolean onGround,
                          boolean sneaking,
                          boolean sprinting,
                          boolean swinging,
                          float health,
                          int mainSlot,
                          int offSlot,
                          int slotX,
                          int slotY,
                          int mode,
                          ReplayPlayerState state,
                          boolean compressed,
                          String descriptionText,
                          String categoryText,
                          String tag,
                          boolean pinned,
                          String extraText,
                          boolean locked,
                          int flagState,
                          boolean archived,
                          int variant,
                          int level) {
        this(uuid, name, subtitle, posX, posY, posZ, yaw, pitch,
                onGround, sneaking, sprinting, swinging,
                health, mainSlot, offSlot, slotX, slotY, mode,
                state, compressed, descriptionText, categoryText, tag, pinned, extraText,
                locked, flagState, archived, variant, level, Float.NaN, false);
    }

    /**
     * Constructor with scale.
     * Use Float.NaN to indicate no scale section (default scale).
     */
    public ReplayMetadata(UUID uuid,
                          String name,
                          String subtitle,
                          double posX,
                          double posY,
                          double posZ,
                          float yaw,
                          float pitch,
                          boolean onGround,
                          boolean sneaking,
                          boolean sprinting,
                          boolean swinging,
                          float health,
                          int mainSlot,
                          int offSlot,
                          int slotX,
                          int slotY,
                          int mode,
                          ReplayPlayerState state,
                          boolean compressed,
                          String descriptionText,
                          String categoryText,
                          String tag,
                          boolean pinned,
                          String extraText,
                          boolean locked,
                          int flagState,
                          boolean archived,
                          int variant,
                          int level,
                          float scale) {
        this(uuid, name, subtitle, posX, posY, posZ, yaw, pitch,
                onGround, sneaking, sprinting, swinging,
                health, mainSlot, offSlot, slotX, slotY, mode,
                state, compressed, descriptionText, categoryText, tag, pinned, extraText,
                locked, flagState, archived, variant, level, scale, false);
    }

    /**
     * Every other constructor ends here, so all range checks and truncation apply to every
     * instance.
     */
    public ReplayMetadata(UUID uuid,
                          String name,
                          String subtitle,
                          double posX,
                          double posY,
                          double posZ,
                          float yaw,
                          float pitch,
                          boolean onGround,
                          boolean sneaking,
                          boolean sprinting,
                          boolean swinging,
                          float health,
                          int mainSlot,
                          int offSlot,
                          int slotX,
                          int slotY,
                          int mode,
                          ReplayPlayerState state,
                          boolean compressed,
                          String descriptionText,
                          String categoryText,
                          String tag,
                          boolean pinned,
                          String extraText,
                          boolean locked,
                          int flagState,
                          boolean archived,
                          int variant,
                          int level,
                          float scale,
                          boolean hidden) {
        // uuid and name are the only required values; every other section may be absent.
        if (uuid == null) {
            throw new IllegalArgumentException("uuid must not be null");
        }
        if (name == null) {
            throw new IllegalArgumentException("name must not be null");
        }
        this.uuid = uuid;
        // UUID.toString always gives 36 ASCII characters, so idBytes is always 36 bytes long.
        this.idString = uuid.toString();
        this.idBytes = idString.getBytes(StandardCharsets.UTF_8);
        // Unlike the optional text sections, an empty name is kept as is and always has a byte
        // array.
        this.name = name.length() > MAX_NAME_LENGTH ? name.substring(0, MAX_NAME_LENGTH) : name;
        this.nameBytes = this.name.getBytes(StandardCharsets.UTF_8);
        // An empty subtitle counts as absent, so hasSubtitleBytes is never true for a zero-length
        // section.
        if (subtitle == null || subtitle.isEmpty()) {
            this.subtitle = null;
            this.subtitleBytes = null;
        } else {
            this.subtitle = subtitle.length() > MAX_SUBTITLE_LENGTH ? subtitle.substring(0, MAX_SUBTITLE_LENGTH) : subtitle;
            this.subtitleBytes = this.subtitle.getBytes(StandardCharsets.UTF_8);
        }
        this.posX = posX;
        this.posY = posY;
        this.posZ = posZ;
        this.yaw = yaw;
        this.pitch = pitch;
        this.onGround = onGround;
        this.sneaking = sneaking;
        this.sprinting = sprinting;
        this.swinging = swinging;
        // Health is stored unchecked: negatives and infinity are kept, and only NaN reads as not
        // set.
        this.health = health;  // NaN = not set
        // Out-of-range slots become -1 instead of throwing, so 256 and -5 both read as not set.
        this.mainSlot = (mainSlot >= 0 && mainSlot <= MAX_SLOT_INDEX) ? mainSlot : -1;  // 0-255 valid range
        this.offSlot = (offSlot >= 0 && offSlot <= MAX_SLOT_INDEX) ? offSlot : -1;
        // The coordinates must be resolved before mode and flagState, because both of those depend
        // on validSlotX.
        int validSlotX = (slotX >= 0 && slotX <= MAX_SLOT_COUNT) ? slotX : -1;
        int validSlotY = (slotY >= 0 && slotY <= MAX_SLOT_COUNT) ? slotY : -1;
        // Example: slotX 3 with slotY 300 stores -1 for both, so hasSlotX and hasSlotY always
        // agree.
        if (validSlotX < 0 || validSlotY < 0) {  // coordinates are kept only as a pair
            validSlotX = -1;
            validSlotY = -1;
        }
        this.slotX = validSlotX;
        this.slotY = validSlotY;
        // Mode 0-11 is kept only when both coordinates are set; anything else becomes
        // DEFAULT_MODE, which hasMode reports as unset. An explicit 0 therefore reads the same as
        // no mode.
        int validMode = validSlotX < 0 ? DEFAULT_MODE
                : (mode < 0 || mode > 11 ? DEFAULT_MODE : mode);
        this.mode = validMode;
        this.flagState = (validSlotX < 0) ? -1  // flag requires slot coordinates
                : (flagState < 0 || flagState > FLAG_ON) ? -1 : flagState;  // out-of-range = not set
        this.variant = (variant == 1 || variant == 0) ? variant : -1;  // 0 or 1 valid, else not set
        this.level = (level < 0 || level > MAX_LEVEL) ? -1 : level;  // 0-127 valid, else not set
        this.hidden = hidden;
        this.state = state;
        this.compressed = compressed;
        // truncate maps both null and empty to null, so each text field and its byte array are
        // null together.
        this.descriptionText = truncate(descriptionText, MAX_DATA_LENGTH);
        this.descriptionBytes = (this.descriptionText == null) ? null
                : this.descriptionText.getBytes(StandardCharsets.UTF_8);
        // Category is capped with the subtitle limit, 64 characters.
        this.categoryText = truncate(categoryText, MAX_SUBTITLE_LENGTH);
        this.categoryBytes = (this.categoryText == null) ? null
                : this.categoryText.getBytes(StandardCharsets.UTF_8);
        this.tag = truncate(tag, MAX_TAG_LENGTH);
        this.tagBytes = (this.tag == null) ? null : this.tag.getBytes(StandardCharsets.UTF_8);
        this.pinned = pinned;
        this.extraText = truncate(extraText, MAX_EXTRA_LENGTH);
        this.extraBytes = (this.extraText == null) ? null
                : this.extraText.getBytes(StandardCharsets.UTF_8);
        this.locked = locked;
        this.archived = archived;
        // NaN fails both comparisons and stays NaN. Out-of-range values such as 1.5 or -0.1 are
        // not clamped; they become not set.
        this.scale = (scale >= 0f && scale <= 1f) ? scale : Float.NaN;
    }

    /**
     * Returns a copy of this metadata without the state and extra sections,
     * or this instance when no state is set.
     */
    public ReplayMetadata copy() {
        // Returns this when no state is set, so an instance with extra text but no state keeps its
        // extra section.
        if (state == null) {
            return this;
        }
        // The stored values are already inside the accepted ranges, so passing them back through
        // the full constructor reproduces them unchanged.
        return new ReplayMetadata(uuid, name, subtitle, posX, posY, posZ, yaw, pitch,
                onGround, sneaking, sprinting, swinging,
                health, mainSlot, offSlot, slotX, slotY, mode, null, compressed,
                descriptionText, categoryText, tag, pinned, null, locked, flagState,
                archived, variant, level, scale, hidden);
    }

    public ReplayMetadata withSubtitle(String s) {
        // Returns this for null or whitespace-only input. Otherwise a new instance is built
        // through the full constructor, which applies all limits again.
        if (s == null || s.trim().isEmpty()) return this;
        return new ReplayMetadata(uuid, s, subtitle, posX, posY, posZ, yaw, pitch,
                onGround, sneaking, sprinting, swinging,
                health, mainSlot, offSlot, slotX, slotY, mode, state, compressed,
                descriptionText, categoryText, tag, pinned, extraText, locked, flagState,
                archived, variant, level, scale, hidden);
    }

    /**
     * Shared by the optional text sections: null and empty both mean absent, and longer text is
     * cut to max characters. For example, a 3000-char description keeps its first 2048.
     */
    private static String truncate(String s, int max) {
        if (s == null || s.isEmpty()) return null;
        return s.length() > max ? s.substring(0, max) : s;
    }

    public UUID getUuid() {
        return uuid;
    }

    public String getIdString() {
        return idString;
    }

    public byte[] getIdBytes() {
        return idBytes;
    }

    public String getName() {
        return name;
    }

    public byte[] getNameBytes() {
        return nameBytes;
    }

    public boolean hasSubtitleBytes() {
        return subtitleBytes != null;
    }

    public byte[] getSubtitleBytes() {
        return subtitleBytes;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public double getPosX() {
        return posX;
    }

    public double getPosY() {
        return posY;
    }

    public double getPosZ() {
        return posZ;
    }

    public float getYaw() {
        return yaw;
    }

    public float getPitch() {
        return pitch;
    }

    public boolean isOnGround() {
        return onGround;
    }

    public boolean isSneaking() {
        return sneaking;
    }

    public boolean isSprinting() {
        return sprinting;
    }

    public boolean isSwinging() {
        return swinging;
    }

    public boolean hasHealth() {
        return !Float.isNaN(health);
    }

    public float getHealth() {
        return health;
    }

    public boolean hasMainSlot() {
        return mainSlot >= 0;
    }

    public int getMainSlot() {
        return mainSlot;
    }

    public boolean hasOffSlot() {
        return offSlot >= 0;
    }

    public int getOffSlot() {
        return offSlot;
    }

    public boolean hasSlotX() {
        return slotX >= 0;
    }

    public int getSlotX() {
        return slotX;
    }

    public boolean hasSlotY() {
        return slotY >= 0;
    }

    public int getSlotY() {
        return slotY;
    }

    public boolean hasMode() {
        // A mode of 0 is indistinguishable from no mode.
        return mode != DEFAULT_MODE;
    }

    public int getMode() {
        return mode;
    }

    // -1 = not set; FLAG_OFF = off; FLAG_ON = on
    public boolean hasFlagState() {
        return flagState >= 0;
    }

    public int getFlagState() {
        return flagState;
    }

    /**
     * False both when the flag is off and when it is not set; use hasFlagState to tell these
     * apart.
     */
    public boolean isFlagOn() {
        return flagState == FLAG_ON;
    }

    public boolean hasVariant() {
        return variant >= 0;
    }

    public int getVariant() {
        return variant;
    }

    public boolean hasLevel() {
        return level >= 0;
    }

    public int getLevel() {
        return level;
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean hasState() {
        return state != null;
    }

    public ReplayPlayerState getState() {
        return state;
    }

    public boolean isCompressed() {
        return compressed;
    }

    public boolean isLocked() {
        return locked;
    }

    public boolean hasDescriptionBytes() {
        return descriptionBytes != null;
    }

    public boolean hasExtraBytes() {
        return extraBytes != null;
    }

    // null = no description section
    public String getDescription() {
        return descriptionText;
    }

    public byte[] getDescriptionBytes() {
        return descriptionBytes;
    }

    // null = no extra section
    public String getExtra() {
        return extraText;
    }

    public byte[] getExtraBytes() {
        return extraBytes;
    }

    public boolean hasCategoryBytes() {
        return categoryBytes != null;
    }

    // null = no category section
    public String getCategory() {
        return categoryText;
    }

    public byte[] getCategoryBytes() {
        return categoryBytes;
    }

    public boolean hasTagBytes() {
        return tagBytes != null;
    }

    // null = no tag section
    public String getTag() {
        // tag and tagBytes are null together, so this returns the same value as tag.
        return tagBytes == null ? null : tag;
    }

    public byte[] getTagBytes() {
        return tagBytes;
    }

    public boolean isPinned() {
        return pinned;
    }

    public boolean isArchived() {
        return archived;
    }

    public boolean hasScale() {
        return !Float.isNaN(scale);
    }

    // scale value (0.0-1.0), NaN if not set
    public float getScale() {
        return scale;
    }

    /**
     * Rough byte estimate: 80 fixed bytes plus the 36 id bytes and the name bytes. Example: name
     * "Steve" with no optional sections gives 80 + 36 + 5 = 121.
     */
    public int estimateSize() {
        // fixed-size part plus the id and name bytes
        int size = 80 + idBytes.length + nameBytes.length;
        if (subtitleBytes != null) {
            // Each present text section adds a 4-byte prefix plus its encoded bytes.
            size += 4 + subtitleBytes.length;
        }
        if (descriptionBytes != null) {
            size += 4 + descriptionBytes.length;
        }
        if (categoryBytes != null) {
            size += 4 + categoryBytes.length;
        }
        if (tagBytes != null) {
            size += 4 + tagBytes.length;
        }
        if (hidden) {
            size += 4;
        }
        if (variant >= 0) {
            size += 4;
        }
        if (level >= 0) {
            size += 4;
        }
        if (!Float.isNaN(scale)) {
            size += 12;
        }
        if (state != null) {
            // The nested state adds 4 bytes plus its own estimate, which includes every armor and
            // inventory slot.
            size += 4 + state.estimateSize();
        }
        return size;
    }
}
