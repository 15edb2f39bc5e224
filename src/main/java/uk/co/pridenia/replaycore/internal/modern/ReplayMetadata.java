/*
 * Holds one snapshot of a recorded entity: identity, name, position, look angles, movement flags
 * and optional sections, each with a not-set value (null, NaN, -1 or DEFAULT_MODE). Shorter
 * constructors pass not-set defaults on to longer ones until all reach the 32-argument
 * constructor. Only that constructor validates, truncates and stores, and it turns out-of-range
 * optional values into not-set rather than throwing. Kept text is encoded to UTF-8 once there, and
 * the getters hand out those arrays. The has methods report which sections are set, copy and
 * withName rebuild through the same constructor, and estimateSize sums a byte estimate that
 * includes the attached player state.
 */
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
     * The text limits below count UTF-16 chars, not bytes, so a name of 256 three-byte characters
     * is kept whole yet encodes to 768 bytes in nameBytes.
     */
    public static final int MAX_NAME_LENGTH = 256;
    /**
     * Char limit shared by the world name and the client brand.
     */
    public static final int MAX_SUBTITLE_LENGTH = 64;
    /**
     * Char limit for the client version; the same number as the brand limit but a separate
     * constant.
     */
    public static final int MAX_TAG_LENGTH = 64;
    /**
     * Char limit for the skin texture, the longest of the optional text sections.
     */
    public static final int MAX_DATA_LENGTH = 2048;
    /**
     * Char limit for the permission prefix.
     */
    public static final int MAX_EXTRA_LENGTH = 512;
    /**
     * Inclusive upper bound 255 for poseFlags and swingTicks; values above it or below 0 are
     * stored as -1.
     */
    public static final int MAX_SLOT_INDEX = 0xFF;
    /**
     * Upper bound for usingItemTicks and usingItemDuration.
     */
    public static final int MAX_SLOT_COUNT = 0xFF;
    /** Default item kind (no item kind set). */
    public static final int DEFAULT_MODE = 0;
    public static final int MODE_ENABLED = 1;
    public static final int FLAG_OFF = 0;
    /**
     * Highest usingHand value the constructor keeps, and the value isOffHand compares against.
     */
    public static final int FLAG_ON = 1;
    /** Maximum valid skinMask value. */
    public static final int MAX_LEVEL = 0x7F;

    private final UUID uuid;
    /**
     * Derived from uuid once in the constructor: the standard 36-char string form and its UTF-8
     * bytes, which are all ASCII, so idBytes always has 36 entries.
     */
    private final String idString;
    private final byte[] idBytes;
    private final String name;
    private final byte[] nameBytes;
    /**
     * worldNameBytes and worldName are null together whenever the given world name was null or
     * empty.
     */
    private final byte[] worldNameBytes;
    private final String worldName;
    /**
     * Position and look angles are stored exactly as given, with no range or NaN checks.
     */
    private final double posX;
    private final double posY;
    private final double posZ;
    private final float yaw;
    private final float pitch;
    /**
     * Required movement flags; unlike the optional sections they have no not-set value.
     */
    private final boolean sneaking;
    private final boolean sprinting;
    private final boolean swinging;
    private final boolean onGround;
    // NaN = not set
    private final float bodyYaw;
    // 0-255; -1 = not set
    private final int poseFlags;
    // 0-255; -1 = not set
    private final int swingTicks;
    // 0-255; -1 = not set (set only together with usingItemDuration)
    private final int usingItemTicks;
    // 0-255; -1 = not set (set only together with usingItemTicks)
    private final int usingItemDuration;
    // 0-11, only with the use ticks; 0 = not set
    private final int usingItemKind;
    // 0 = main hand, 1 = off hand, only with the use ticks; -1 = not set
    private final int usingHand;
    // 0 or 1; -1 = not set
    private final int mainHand;
    // 0-127; -1 = not set
    private final int skinMask;
    /**
     * Passed as false by every constructor that stops before the paddling parameter; when true,
     * estimateSize adds 4 bytes.
     */
    private final boolean paddling;
    // null = not set
    private final ReplayPlayerState state;
    /**
     * Passed as false by the constructors that stop before the burning parameter.
     */
    private final boolean burning;
    /**
     * Passed as false by the constructors that stop before the glowing parameter.
     */
    private final boolean glowing;
    // truncated to 2048 characters; null = not set
    private final String skinTexture;
    /**
     * Each optional text section keeps its string and its UTF-8 bytes in step: both are null when
     * the text was null or empty, and the bytes are encoded from the truncated string.
     */
    private final byte[] skinTextureBytes;
    // truncated to 64 characters; null = not set
    private final String clientBrand;
    /**
     * Encoded from the truncated brand, so its length can exceed 64 when the brand holds non-ASCII
     * characters.
     */
    private final byte[] clientBrandBytes;
    // truncated to 64 characters; null = not set
    private final String clientVersion;
    private final byte[] clientVersionBytes;
    /**
     * Passed as false by the constructors that stop before the concealed parameter.
     */
    private final boolean concealed;
    // truncated to 512 characters; null = not set
    private final String permissionPrefix;
    private final byte[] permissionPrefixBytes;
    /**
     * Passed as false by the constructors that stop before the externallyHandled parameter.
     */
    private final boolean externallyHandled;
    // 0.0-1.0; NaN = not set
    private final float attackCooldown;

    /**
     * Shortest form, with no world name and no state; following the chain, every optional section
     * reaches the full constructor as not set and every extra flag as false.
     */
    public ReplayMetadata(UUID uuid,
                          String name,
                          double posX,
                          double posY,
                          double posZ,
                          float yaw,
                          float pitch,
                          boolean sneaking,
                          boolean sprinting,
                          boolean swinging,
                          boolean onGround) {
        // Jumps straight to the constructor that takes a state, passing null for both the world
        // name and the state.
        this(uuid, name, (String) null, posX, posY, posZ, yaw, pitch, sneaking, sprinting, swinging, onGround, null);
    }

    /**
     * Same as the shortest form but with a world name, which is cut to 64 chars, or dropped when
     * empty.
     */
    public ReplayMetadata(UUID uuid,
                          String name,
                          String worldName,
                          double posX,
                          double posY,
                          double posZ,
                          float yaw,
                          float pitch,
                          boolean sneaking,
                          boolean sprinting,
                          boolean swinging,
                          boolean onGround) {
        this(uuid, name, worldName, posX, posY, posZ, yaw, pitch, sneaking, sprinting, swinging, onGround, null);
    }

    /**
     * Entry point for attaching a ReplayPlayerState; a null state leaves hasState false.
     */
    public ReplayMetadata(UUID uuid,
                          String name,
                          String worldName,
                          double posX,
                          double posY,
                          double posZ,
                          float yaw,
                          float pitch,
                          boolean sneaking,
                          boolean sprinting,
                          boolean swinging,
                          boolean onGround,
                          ReplayPlayerState state) {
        // Fills bodyYaw with NaN and poseFlags with -1, the values that hasBodyYaw and
        // hasPoseFlags read as not set.
        this(uuid, name, worldName, posX, posY, posZ, yaw, pitch,
                sneaking, sprinting, swinging, onGround,
                Float.NaN, -1, state);
    }

    /**
     * bodyYaw NaN and poseFlags -1 reach this point as not set when the shorter constructors are
     * used.
     */
    public ReplayMetadata(UUID uuid,
                          String name,
                          String worldName,
                          double posX,
                          double posY,
                          double posZ,
                          float yaw,
                          float pitch,
                          boolean sneaking,
                          boolean sprinting,
                          boolean swinging,
                          boolean onGround,
                          float bodyYaw,
                          int poseFlags,
                          ReplayPlayerState state) {
        // All three tick values are passed as -1, so the use-tick pair, and with it the item kind
        // and the using hand, end up not set.
        this(uuid, name, worldName, posX, posY, posZ, yaw, pitch,
                sneaking, sprinting, swinging, onGround,
                bodyYaw, poseFlags, -1, -1, -1, state);
    }

    /**
     * Constructor with optional swingTicks, usingItemTicks, and usingItemDuration sections.
     * Use -1 to indicate not set for any optional field.
     */
    public ReplayMetadata(UUID uuid,
                          String name,
                          String worldName,
                          double posX,
                          double posY,
                          double posZ,
                          float yaw,
                          float pitch,
                          boolean sneaking,
                          boolean sprinting,
                          boolean swinging,
                          boolean onGround,
                          float bodyYaw,
                          int poseFlags,
                          int swingTicks,
                          int usingItemTicks,
                          int usingItemDuration,
                          ReplayPlayerState state) {
        // burning false and null for the skin texture, client brand and client version mean none
        // of those sections is present.
        this(uuid, name, worldName, posX, posY, posZ, yaw, pitch,
                sneaking, sprinting, swinging, onGround,
                bodyYaw, poseFlags, swingTicks, usingItemTicks, usingItemDuration, state, false, null, null, null);
    }

    /**
     * Constructor with optional burning, skinTexture, clientBrand and clientVersion sections.
     * Passes {@link #DEFAULT_MODE} as usingItemKind.
     */
    public ReplayMetadata(UUID uuid,
                          String name,
                          String worldName,
                          double posX,
                          double posY,
                          double posZ,
                          float yaw,
                          float pitch,
                          boolean sneaking,
                          boolean sprinting,
                          boolean swinging,
                          boolean onGround,
                          float bodyYaw,
                          int poseFlags,
                          int swingTicks,
                          int usingItemTicks,
                          int usingItemDuration,
                          ReplayPlayerState state,
                          boolean burning,
                          String skinTexture,
                          String clientBrand,
                          String clientVersion) {
        // DEFAULT_MODE makes hasUsingItemKind false even when the use ticks given here are valid.
        this(uuid, name, worldName, posX, posY, posZ, yaw, pitch,
                sneaking, sprinting, swinging, onGround,
                bodyYaw, poseFlags, swingTicks, usingItemTicks, usingItemDuration, DEFAULT_MODE,
                state, burning, skinTexture, clientBrand, clientVersion);
    }

    /**
     * Constructor with usingItemKind section support.
     * Passes {@code false} as concealed.
     */
    public ReplayMetadata(UUID uuid,
                          String name,
                          String worldName,
                          double posX,
                          double posY,
                          double posZ,
                          float yaw,
                          float pitch,
                          boolean sneaking,
                          boolean sprinting,
                          boolean swinging,
                          boolean onGround,
                          float bodyYaw,
                          int poseFlags,
                          int swingTicks,
                          int usingItemTicks,
                          int usingItemDuration,
                          int usingItemKind,
                          ReplayPlayerState state,
                          boolean burning,
                          String skinTexture,
                          String clientBrand,
                          String clientVersion) {
        this(uuid, name, worldName, posX, posY, posZ, yaw, pitch,
                sneaking, sprinting, swinging, onGround,
                bodyYaw, poseFlags, swingTicks, usingItemTicks, usingItemDuration, usingItemKind,
                state, burning, skinTexture, clientBrand, clientVersion, false);
    }

    /**
     * Constructor with concealed section support.
     * Passes {@code null} as permissionPrefix for convenience.
     */
    public ReplayMetadata(UUID uuid,
                          String name,
                          String worldName,
                          double posX,
                          double posY,
                          double posZ,
                          float yaw,
                          float pitch,
                          boolean sneaking,
                          boolean sprinting,
                          boolean swinging,
                          boolean onGround,
                          float bodyYaw,
                          int poseFlags,
                          int swingTicks,
                          int usingItemTicks,
                          int usingItemDuration,
                          int usingItemKind,
                          ReplayPlayerState state,
                          boolean burning,
                          String skinTexture,
                          String clientBrand,
                          String clientVersion,
                          boolean concealed) {
        // A null permission prefix leaves hasPermissionPrefixBytes false.
        this(uuid, name, worldName, posX, posY, posZ, yaw, pitch,
                sneaking, sprinting, swinging, onGround,
                bodyYaw, poseFlags, swingTicks, usingItemTicks, usingItemDuration, usingItemKind,
                state, burning, skinTexture, clientBrand, clientVersion, concealed, null);
    }

    /**
     * Constructor with permissionPrefix section support.
     * Passes {@code false} as glowing for convenience.
     */
    public ReplayMetadata(UUID uuid,
                          String name,
                          String worldName,
                          double posX,
                          double posY,
                          double posZ,
                          float yaw,
                          float pitch,
                          boolean sneaking,
                          boolean sprinting,
                          boolean swinging,
                          boolean onGround,
                          float bodyYaw,
                          int poseFlags,
                          int swingTicks,
                          int usingItemTicks,
                          int usingItemDuration,
                          int usingItemKind,
                          ReplayPlayerState state,
                          boolean burning,
                          String skinTexture,
                          String clientBrand,
                          String clientVersion,
                          boolean concealed,
                          String permissionPrefix) {
        this(uuid, name, worldName, posX, posY, posZ, yaw, pitch,
                sneaking, sprinting, swinging, onGround,
                bodyYaw, poseFlags, swingTicks, usingItemTicks, usingItemDuration, usingItemKind,
                state, burning, skinTexture, clientBrand, clientVersion, concealed, permissionPrefix, false);
    }

    /**
     * Constructor with glowing section support.
     * Passes -1 (not set) as usingHand.
     */
    public ReplayMetadata(UUID uuid,
                          String name,
                          String worldName,
                          double posX,
                          double posY,
                          double posZ,
                          float yaw,
                          float pitch,
                          boolean sneaking,
                          boolean sprinting,
                          boolean swinging,
                          boolean onGround,
                          float bodyYaw,
                          int poseFlags,
                          int swingTicks,
                          int usingItemTicks,
                          int usingItemDuration,
                          int usingItemKind,
                          ReplayPlayerState state,
                          boolean burning,
                          String skinTexture,
                          String clientBrand,
                          String clientVersion,
                          boolean concealed,
                          String permissionPrefix,
                          boolean glowing) {
        // The -1 leaves the using hand unset even when the use ticks are valid.
        this(uuid, name, worldName, posX, posY, posZ, yaw, pitch,
                sneaking, sprinting, swinging, onGround,
                bodyYaw, poseFlags, swingTicks, usingItemTicks, usingItemDuration, usingItemKind,
                state, burning, skinTexture, clientBrand, clientVersion, concealed, permissionPrefix, glowing, -1);
    }

    /**
     * Constructor with explicit usingHand value.
     * Passes {@code false} as externallyHandled for convenience.
     */
    public ReplayMetadata(UUID uuid,
                          String name,
                          String worldName,
                          double posX,
                          double posY,
                          double posZ,
                          float yaw,
                          float pitch,
                          boolean sneaking,
                          boolean sprinting,
                          boolean swinging,
                          boolean onGround,
                          float bodyYaw,
                          int poseFlags,
                          int swingTicks,
                          int usingItemTicks,
                          int usingItemDuration,
                          int usingItemKind,
                          ReplayPlayerState state,
                          boolean burning,
                          String skinTexture,
                          String clientBrand,
                          String clientVersion,
                          boolean concealed,
                          String permissionPrefix,
                          boolean glowing,
                          int usingHand) {
        this(uuid, name, worldName, posX, posY, posZ, yaw, pitch,
                sneaking, sprinting, swinging, onGround,
                bodyYaw, poseFlags, swingTicks, usingItemTicks, usingItemDuration, usingItemKind,
                state, burning, skinTexture, clientBrand, clientVersion, concealed, permissionPrefix, glowing, usingHand, false);
    }

    /**
     * Constructor with externallyHandled flag.
     * Passes -1 (not set) as mainHand and skinMask.
     */
    public ReplayMetadata(UUID uuid,
                          String name,
                          String worldName,
                          double posX,
                          double posY,
                          double posZ,
                          float yaw,
                          float pitch,
                          boolean sneaking,
                          boolean sprinting,
                          boolean swinging,
                          boolean onGround,
                          float bodyYaw,
                          int poseFlags,
                          int swingTicks,
                          int usingItemTicks,
                          int usingItemDuration,
                          int usingItemKind,
                          ReplayPlayerState state,
                          boolean burning,
                          String skinTexture,
                          String clientBrand,
                          String clientVersion,
                          boolean concealed,
                          String permissionPrefix,
                          boolean glowing,
                          int usingHand,
                          boolean externallyHandled) {
        // Both -1 values become not set, so hasMainHand and hasSkinMask return false and
        // estimateSize adds nothing for them.
        this(uuid, name, worldName, posX, posY, posZ, yaw, pitch,
                sneaking, sprinting, swinging, onGround,
                bodyYaw, poseFlags, swingTicks, usingItemTicks, usingItemDuration, usingItemKind,
                state, burning, skinTexture, clientBrand, clientVersion, concealed, permissionPrefix,
                glowing, usingHand, externallyHandled, -1, -1);
    }

    /**
     * Constructor with mainHand and skinMask sections.
     * Use -1 to indicate not set for either optional field.
     */
    public ReplayMetadata(UUID uuid,
                          String name,
                          String worldName,
                          double posX,
                          double posY,
                          double posZ,
                          float yaw,
                          float pitch,
                          boolean sneaking,
                          boolean sprinting,
                          boolean swinging,
                          boolean onGround,
                          float bodyYaw,
                          int poseFlags,
                          int swingTicks,
                          int usingItemTicks,
                          int usingItemDuration,
                          int usingItemKind,
                          ReplayPlayerState state,
                          boolean burning,
                          String skinTexture,
                          String clientBrand,
                          String clientVersion,
                          boolean concealed,
                          String permissionPrefix,
                          boolean glowing,
                          int usingHand,
                          boolean externallyHandled,
                          int mainHand,
                          int skinMask) {
        // NaN leaves attackCooldown unset, and the trailing false turns paddling off.
        this(uuid, name, worldName, posX, posY, posZ, yaw, pitch,
                sneaking, sprinting, swinging, onGround,
                bodyYaw, poseFlags, swingTicks, usingItemTicks, usingItemDuration, usingItemKind,
                state, burning, skinTexture, clientBrand, clientVersion, concealed, permissionPrefix,
                glowing, usingHand, externallyHandled, mainHand, skinMask, Float.NaN, false);
    }

    /**
     * Constructor with attackCooldown.
     * Use Float.NaN to indicate no attackCooldown section.
     */
    public ReplayMetadata(UUID uuid,
                          String name,
                          String worldName,
                          double posX,
                          double posY,
                          double posZ,
                          float yaw,
                          float pitch,
                          boolean sneaking,
                          boolean sprinting,
                          boolean swinging,
                          boolean onGround,
                          float bodyYaw,
                          int poseFlags,
                          int swingTicks,
                          int usingItemTicks,
                          int usingItemDuration,
                          int usingItemKind,
                          ReplayPlayerState state,
                          boolean burning,
                          String skinTexture,
                          String clientBrand,
                          String clientVersion,
                          boolean concealed,
                          String permissionPrefix,
                          boolean glowing,
                          int usingHand,
                          boolean externallyHandled,
                          int mainHand,
                          int skinMask,
                          float attackCooldown) {
        // Passes paddling false; this is the longest constructor that does not take paddling.
        this(uuid, name, worldName, posX, posY, posZ, yaw, pitch,
                sneaking, sprinting, swinging, onGround,
                bodyYaw, poseFlags, swingTicks, usingItemTicks, usingItemDuration, usingItemKind,
                state, burning, skinTexture, clientBrand, clientVersion, concealed, permissionPrefix,
                glowing, usingHand, externallyHandled, mainHand, skinMask, attackCooldown, false);
    }

    /**
     * The only constructor that assigns fields; every other constructor, copy and withName end
     * here, so the validation and truncation rules below apply to every instance.
     */
    public ReplayMetadata(UUID uuid,
                          String name,
                          String worldName,
                          double posX,
                          double posY,
                          double posZ,
                          float yaw,
                          float pitch,
                          boolean sneaking,
                          boolean sprinting,
                          boolean swinging,
                          boolean onGround,
                          float bodyYaw,
                          int poseFlags,
                          int swingTicks,
                          int usingItemTicks,
                          int usingItemDuration,
                          int usingItemKind,
                          ReplayPlayerState state,
                          boolean burning,
                          String skinTexture,
                          String clientBrand,
                          String clientVersion,
                          boolean concealed,
                          String permissionPrefix,
                          boolean glowing,
                          int usingHand,
                          boolean externallyHandled,
                          int mainHand,
                          int skinMask,
                          float attackCooldown,
                          boolean paddling) {
        // Only uuid and name are required; each other reference argument may be null and then
        // marks its section as absent.
        if (uuid == null) {
            throw new IllegalArgumentException("uuid must not be null");
        }
        if (name == null) {
            throw new IllegalArgumentException("name must not be null");
        }
        this.uuid = uuid;
        this.idString = uuid.toString();
        this.idBytes = idString.getBytes(StandardCharsets.UTF_8);
        // Keeps the first 256 chars, so a 300-char name keeps chars 0 to 255; an empty name is
        // allowed and gives an empty nameBytes.
        this.name = name.length() > MAX_NAME_LENGTH ? name.substring(0, MAX_NAME_LENGTH) : name;
        this.nameBytes = this.name.getBytes(StandardCharsets.UTF_8);
        // An empty world name counts as absent, so hasWorldNameBytes is never true for a zero-length
        // section.
        if (worldName == null || worldName.isEmpty()) {
            // Both fields are nulled together, so hasWorldNameBytes and getWorldName always agree.
            this.worldName = null;
            this.worldNameBytes = null;
        } else {
            // A non-empty world name longer than 64 chars keeps only its first 64.
            this.worldName = worldName.length() > MAX_SUBTITLE_LENGTH ? worldName.substring(0, MAX_SUBTITLE_LENGTH) : worldName;
            this.worldNameBytes = this.worldName.getBytes(StandardCharsets.UTF_8);
        }
        this.posX = posX;
        this.posY = posY;
        this.posZ = posZ;
        this.yaw = yaw;
        this.pitch = pitch;
        this.sneaking = sneaking;
        this.sprinting = sprinting;
        this.swinging = swinging;
        this.onGround = onGround;
        // Body yaw is stored unchecked: negatives and infinity are kept, and only NaN reads as not
        // set.
        this.bodyYaw = bodyYaw;  // NaN = not set
        // Out-of-range values become -1 instead of throwing, so 256 and -5 both read as not set.
        this.poseFlags = (poseFlags >= 0 && poseFlags <= MAX_SLOT_INDEX) ? poseFlags : -1;  // 0-255 valid range
        // Same 0-255 rule as poseFlags: swingTicks 0 is kept and reads as set, while 300 becomes
        // -1.
        this.swingTicks = (swingTicks >= 0 && swingTicks <= MAX_SLOT_INDEX) ? swingTicks : -1;
        // The use ticks must be resolved before usingItemKind and usingHand, because both of those
        // depend on validUsingItemTicks.
        int validUsingItemTicks = (usingItemTicks >= 0 && usingItemTicks <= MAX_SLOT_COUNT) ? usingItemTicks : -1;
        int validUsingItemDuration = (usingItemDuration >= 0 && usingItemDuration <= MAX_SLOT_COUNT) ? usingItemDuration : -1;
        // Example: usingItemTicks 3 with usingItemDuration 300 stores -1 for both, so
        // hasUsingItemTicks and hasUsingItemDuration always agree.
        if (validUsingItemTicks < 0 || validUsingItemDuration < 0) {  // the use ticks are kept only as a pair
            // Dropping one half also drops the other; for example ticks 10 with duration -1 leaves
            // both -1.
            validUsingItemTicks = -1;
            validUsingItemDuration = -1;
        }
        // Example: ticks 5 with duration 20 both pass the 0-255 check and are stored as given.
        this.usingItemTicks = validUsingItemTicks;
        this.usingItemDuration = validUsingItemDuration;
        // Item kind 0-11 is kept only when both use ticks are set; anything else becomes
        // DEFAULT_MODE, which hasUsingItemKind reports as unset. An explicit 0 therefore reads the
        // same as no item kind.
        int validUsingItemKind = validUsingItemTicks < 0 ? DEFAULT_MODE
                : (usingItemKind < 0 || usingItemKind > 11 ? DEFAULT_MODE : usingItemKind);
        // Example: with ticks 5 and duration 20 set, kind 4 is kept while kind 12 or -3 becomes 0;
        // with the pair unset, any kind becomes 0.
        this.usingItemKind = validUsingItemKind;
        // Example: with ticks 5 and duration 20 set, usingHand 1 is kept and 2 becomes -1; with
        // the pair unset, any hand becomes -1.
        this.usingHand = (validUsingItemTicks < 0) ? -1  // the hand requires the use ticks
                : (usingHand < 0 || usingHand > FLAG_ON) ? -1 : usingHand;  // out-of-range = not set
        // Unlike usingHand, the main hand does not depend on the use ticks.
        this.mainHand = (mainHand == 1 || mainHand == 0) ? mainHand : -1;  // 0 or 1 valid, else not set
        // Example: 127 is kept, while 128 and -1 both read as not set.
        this.skinMask = (skinMask < 0 || skinMask > MAX_LEVEL) ? -1 : skinMask;  // 0-127 valid, else not set
        this.paddling = paddling;
        // The state object is stored by reference, not copied, so it is the same instance that
        // getState returns and estimateSize measures.
        this.state = state;
        this.burning = burning;
        // Every optional text goes through truncate, so an empty string and null both leave the
        // section absent.
        this.skinTexture = truncate(skinTexture, MAX_DATA_LENGTH);
        this.skinTextureBytes = (this.skinTexture == null) ? null
                : this.skinTexture.getBytes(StandardCharsets.UTF_8);
        // The client brand is capped with the world-name limit, 64 characters.
        this.clientBrand = truncate(clientBrand, MAX_SUBTITLE_LENGTH);
        this.clientBrandBytes = (this.clientBrand == null) ? null
                : this.clientBrand.getBytes(StandardCharsets.UTF_8);
        // Limited to 64 chars through MAX_TAG_LENGTH.
        this.clientVersion = truncate(clientVersion, MAX_TAG_LENGTH);
        this.clientVersionBytes = (this.clientVersion == null) ? null : this.clientVersion.getBytes(StandardCharsets.UTF_8);
        this.concealed = concealed;
        // Limited to 512 chars.
        this.permissionPrefix = truncate(permissionPrefix, MAX_EXTRA_LENGTH);
        this.permissionPrefixBytes = (this.permissionPrefix == null) ? null
                : this.permissionPrefix.getBytes(StandardCharsets.UTF_8);
        this.glowing = glowing;
        this.externallyHandled = externallyHandled;
        // NaN fails both comparisons and so stays NaN; values outside 0-1 are not clamped but
        // become not set, so 1.5 and -0.1 both become NaN while 0 and 1 are kept.
        this.attackCooldown = (attackCooldown >= 0f && attackCooldown <= 1f) ? attackCooldown : Float.NaN;
    }

    /**
     * Returns a copy of this metadata without the state and permission prefix sections,
     * or this instance when no state is set.
     */
    public ReplayMetadata copy() {
        // Returns this when no state is set, so an instance with a permission prefix but no state
        // keeps its permission prefix section.
        if (state == null) {
            // Callers may get back the identical reference in this case.
            return this;
        }
        // Passes null for the state and the permission prefix; every other argument is an already
        // validated stored value, so the constructor keeps it unchanged and only re-encodes the
        // text bytes.
        return new ReplayMetadata(uuid, name, worldName, posX, posY, posZ, yaw, pitch,
                sneaking, sprinting, swinging, onGround,
                bodyYaw, poseFlags, swingTicks, usingItemTicks, usingItemDuration, usingItemKind, null, burning,
                skinTexture, clientBrand, clientVersion, concealed, null, glowing, usingHand,
                externallyHandled, mainHand, skinMask, attackCooldown, paddling);
    }

    /**
     * Returns a renamed copy that, unlike copy, keeps the state and the permission prefix.
     */
    public ReplayMetadata withName(String s) {
        // A null, empty or whitespace-only name returns this instance unchanged; a non-blank name
        // is stored untrimmed, so " Bob " keeps its spaces.
        if (s == null || s.trim().isEmpty()) return this;
        // The new name is cut to 256 chars and re-encoded by the full constructor.
        return new ReplayMetadata(uuid, s, worldName, posX, posY, posZ, yaw, pitch,
                sneaking, sprinting, swinging, onGround,
                bodyYaw, poseFlags, swingTicks, usingItemTicks, usingItemDuration, usingItemKind, state, burning,
                skinTexture, clientBrand, clientVersion, concealed, permissionPrefix, glowing, usingHand,
                externallyHandled, mainHand, skinMask, attackCooldown, paddling);
    }

    /**
     * Shared by the optional text sections: null and empty both mean absent, and longer text is
     * cut to max characters. For example, a 3000-char skin texture keeps its first 2048.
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

    /**
     * Hands out the stored array itself, not a copy, as do all of the byte getters below; callers
     * must not modify it.
     */
    public byte[] getIdBytes() {
        return idBytes;
    }

    public String getName() {
        return name;
    }

    /**
     * Never null because name is required, but empty when an empty name was given.
     */
    public byte[] getNameBytes() {
        return nameBytes;
    }

    /**
     * True only when a non-empty world name was given; getWorldName and getWorldNameBytes are then
     * both non-null.
     */
    public boolean hasWorldNameBytes() {
        return worldNameBytes != null;
    }

    public byte[] getWorldNameBytes() {
        return worldNameBytes;
    }

    public String getWorldName() {
        return worldName;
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

    public boolean isSneaking() {
        return sneaking;
    }

    public boolean isSprinting() {
        return sprinting;
    }

    public boolean isSwinging() {
        return swinging;
    }

    public boolean isOnGround() {
        return onGround;
    }

    /**
     * Infinite or negative body yaws count as set; only NaN does not.
     */
    public boolean hasBodyYaw() {
        return !Float.isNaN(bodyYaw);
    }

    public float getBodyYaw() {
        return bodyYaw;
    }

    /**
     * True for any stored value from 0 to 255, including 0.
     */
    public boolean hasPoseFlags() {
        return poseFlags >= 0;
    }

    public int getPoseFlags() {
        return poseFlags;
    }

    public boolean hasSwingTicks() {
        return swingTicks >= 0;
    }

    public int getSwingTicks() {
        return swingTicks;
    }

    /**
     * hasUsingItemTicks and hasUsingItemDuration always return the same answer, because the
     * constructor keeps or drops the pair together.
     */
    public boolean hasUsingItemTicks() {
        return usingItemTicks >= 0;
    }

    public int getUsingItemTicks() {
        return usingItemTicks;
    }

    public boolean hasUsingItemDuration() {
        return usingItemDuration >= 0;
    }

    public int getUsingItemDuration() {
        return usingItemDuration;
    }

    public boolean hasUsingItemKind() {
        // An item kind of 0 is indistinguishable from no item kind.
        return usingItemKind != DEFAULT_MODE;
    }

    /**
     * Returns 1-11 when an item kind is set, otherwise DEFAULT_MODE 0.
     */
    public int getUsingItemKind() {
        return usingItemKind;
    }

    // -1 = not set; FLAG_OFF = main hand; FLAG_ON = off hand
    public boolean hasUsingHand() {
        return usingHand >= 0;
    }

    /**
     * Returns -1, 0 or 1; it is non-negative only while the use ticks are set.
     */
    public int getUsingHand() {
        return usingHand;
    }

    /**
     * False both for the main hand and when no hand is set; use hasUsingHand to tell these
     * apart.
     */
    public boolean isOffHand() {
        return usingHand == FLAG_ON;
    }

    /**
     * True for 0 or 1 only.
     */
    public boolean hasMainHand() {
        return mainHand >= 0;
    }

    public int getMainHand() {
        return mainHand;
    }

    /**
     * True for stored values 0-127.
     */
    public boolean hasSkinMask() {
        return skinMask >= 0;
    }

    public int getSkinMask() {
        return skinMask;
    }

    public boolean isPaddling() {
        return paddling;
    }

    /**
     * False on any instance returned by copy, which either drops the state or returns an instance
     * that already had none.
     */
    public boolean hasState() {
        return state != null;
    }

    /**
     * Returns the same ReplayPlayerState reference that was passed to the constructor, or null.
     */
    public ReplayPlayerState getState() {
        return state;
    }

    public boolean isBurning() {
        return burning;
    }

    public boolean isGlowing() {
        return glowing;
    }

    /**
     * True only when a non-empty skin texture was given.
     */
    public boolean hasSkinTextureBytes() {
        return skinTextureBytes != null;
    }

    /**
     * False on instances built by copy from one that had a state, since copy drops the prefix in
     * that case.
     */
    public boolean hasPermissionPrefixBytes() {
        return permissionPrefixBytes != null;
    }

    // null = no skin texture section
    public String getSkinTexture() {
        return skinTexture;
    }

    /**
     * Null exactly when getSkinTexture is null.
     */
    public byte[] getSkinTextureBytes() {
        return skinTextureBytes;
    }

    // null = no permission prefix section
    public String getPermissionPrefix() {
        return permissionPrefix;
    }

    /**
     * Null exactly when getPermissionPrefix is null.
     */
    public byte[] getPermissionPrefixBytes() {
        return permissionPrefixBytes;
    }

    /**
     * True only when a non-empty client brand was given.
     */
    public boolean hasClientBrandBytes() {
        return clientBrandBytes != null;
    }

    // null = no client brand section
    public String getClientBrand() {
        return clientBrand;
    }

    public byte[] getClientBrandBytes() {
        return clientBrandBytes;
    }

    /**
     * True only when a non-empty client version was given.
     */
    public boolean hasClientVersionBytes() {
        return clientVersionBytes != null;
    }

    // null = no client version section
    public String getClientVersion() {
        // clientVersion and clientVersionBytes are null together, so this returns the same value as
        // clientVersion.
        return clientVersionBytes == null ? null : clientVersion;
    }

    public byte[] getClientVersionBytes() {
        return clientVersionBytes;
    }

    public boolean isConcealed() {
        return concealed;
    }

    public boolean isExternallyHandled() {
        return externallyHandled;
    }

    /**
     * True only for values from 0.0 to 1.0 inclusive, as passed to the constructor.
     */
    public boolean hasAttackCooldown() {
        return !Float.isNaN(attackCooldown);
    }

    // attack cooldown (0.0-1.0), NaN if not set
    public float getAttackCooldown() {
        return attackCooldown;
    }

    /**
     * Adds a fixed base to the lengths of the stored byte arrays, plus fixed amounts for each set
     * section. Example: a 36-byte id, the name Steve (5 bytes) and the world name world (5 bytes),
     * with nothing else set, give 80 + 36 + 5 + 4 + 5 = 130.
     */
    public int estimateSize() {
        // fixed-size part plus the id and name bytes
        int size = 80 + idBytes.length + nameBytes.length;
        // Each present text section adds 4 bytes on top of its encoded length; for example a
        // 2048-char ASCII skin texture adds 2052.
        if (worldNameBytes != null) {
            size += 4 + worldNameBytes.length;
        }
        if (skinTextureBytes != null) {
            size += 4 + skinTextureBytes.length;
        }
        if (clientBrandBytes != null) {
            size += 4 + clientBrandBytes.length;
        }
        if (clientVersionBytes != null) {
            size += 4 + clientVersionBytes.length;
        }
        // Only a true paddling flag adds to the size.
        if (paddling) {
            size += 4;
        }
        // mainHand and skinMask each add 4 when they are set, that is, not -1.
        if (mainHand >= 0) {
            size += 4;
        }
        if (skinMask >= 0) {
            size += 4;
        }
        // A set attack cooldown adds 12.
        if (!Float.isNaN(attackCooldown)) {
            size += 12;
        }
        // Example: a state with no items and no effects estimates 48 + 2 + 4 + 36 + 4 = 94 bytes,
        // because each null item slot counts 1, so this branch adds 98.
        if (state != null) {
            size += 4 + state.estimateSize();
        }
        return size;
    }
}
