/*
 * Holds one captured state of an entity identified by a UUID: name, world, position, rotation,
 * movement flags, a long list of optional details and an optional nested KeyframeSnapshot. The
 * constructors funnel into the 32-argument one. It rejects a null uuid or name, cuts texts to
 * their length limits, turns out-of-range numbers into absent markers (-1, NaN or ANIMATION_NONE)
 * and caches the UTF-8 bytes of each stored text. The has methods read those markers back, and
 * estimateSize adds up the cached byte lengths and fixed costs. withoutAttachment and withName
 * build a changed copy through the same 32-argument constructor.
 */
package uk.co.pridenia.replaycore.internal.legacy;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class ParticleRecord {
    /**
     * Length limits count Java chars, not bytes, so the cached UTF-8 arrays can be longer: a
     * 256-char name made of two-byte characters such as é gives 512 bytes in nameBytes.
     */
    public static final int MAX_NAME_LENGTH = 256;
    /**
     * The world limit is applied only when the world is non-empty, because an empty world is
     * stored as null.
     */
    public static final int MAX_WORLD_LENGTH = 64;
    /**
     * Applies to both client brand and client version.
     */
    public static final int MAX_CLIENT_INFO_LENGTH = 64;
    public static final int MAX_SKIN_TEXTURES_LENGTH = 2048;
    /**
     * Skin textures, client brand, client version and prefix are cut by truncate, which also turns
     * an empty string into null.
     */
    public static final int MAX_PREFIX_LENGTH = 512;

    /**
     * Pose flags, swing-cooldown ticks and use ticks outside 0..255 are stored as -1, not clamped.
     */
    public static final int MAX_COLOR = 255;
    /**
     * Bounds both useTicks and useTotalTicks. The pair check in the full constructor then drops
     * both if either one fails.
     */
    public static final int MAX_USE_TICKS = 255;

    /**
     * Doubles as the absent marker for animation, so hasAnimation cannot tell a stored 0 from no
     * animation.
     */
    public static final int ANIMATION_NONE = 0;

    /**
     * facing is stored only as 0, 1 or -1, and isFacingPositive is true just for 1.
     */
    public static final int FACING_POSITIVE = 1;

    /**
     * leftHanded keeps these two values as given; any other input becomes -1, which hasLeftHanded
     * reports as absent.
     */
    public static final int RIGHT_HANDED = 0;
    public static final int LEFT_HANDED = 1;

    /**
     * A view distance outside 0..127 is stored as -1.
     */
    public static final int MAX_VIEW_DISTANCE = 127;

    private final UUID uuid;
    /**
     * uuidString and uuidBytes are computed once in the constructor. UUID.toString gives 36 ASCII
     * characters, so uuidBytes is 36 bytes long.
     */
    private final String uuidString;
    private final byte[] uuidBytes;
    private final String name;
    private final byte[] nameBytes;
    /**
     * worldBytes and world are either both null or both set, and hasWorld tests the bytes.
     */
    private final byte[] worldBytes;
    private final String world;
    private final double x;
    private final double y;
    private final double z;
    private final float yaw;
    private final float pitch;
    private final boolean sneaking;
    private final boolean sprinting;
    private final boolean onSwingCooldown;
    private final boolean onGround;
    /**
     * NaN means no opacity; any other float, including negatives, counts as present.
     */
    private final float opacity;
    private final int poseFlags;
    private final int swingCooldownTicks;
    private final int useTicks;
    private final int useTotalTicks;
    /**
     * Holds 0..11, with 0 meaning none; it is forced to 0 whenever the use tick pair is absent.
     */
    private final int animation;
    private final int facing;
    /**
     * -1 for unknown, RIGHT_HANDED (0) or LEFT_HANDED (1).
     */
    private final int leftHanded;
    private final int viewDistance;
    private final boolean reversed;
    /**
     * Nested snapshot, or null when there is none. Its own estimateSize feeds this record's
     * estimate.
     */
    private final KeyframeSnapshot attachment;
    private final boolean onFire;
    private final boolean glowing;
    private final String skinTextures;
    private final byte[] skinTexturesBytes;
    private final String clientBrand;
    private final byte[] clientBrandBytes;
    private final String clientVersion;
    private final byte[] clientVersionBytes;
    private final boolean invisible;
    private final String prefix;
    private final byte[] prefixBytes;
    private final boolean hurt;
    /**
     * Holds a value in 0..1, or NaN when absent or out of range.
     */
    private final float attackCooldown;

    /**
     * Each shorter constructor passes defaults for the parameters it lacks to the next longer one.
     * All of them end in the last constructor, which does every check. The defaults are: no world,
     * NaN opacity and attack cooldown, -1 for pose flags, ticks, facing, handedness and view
     * distance, ANIMATION_NONE, null texts, and false for every flag.
     */
    public ParticleRecord(
            UUID uuid,
            String name,
            double x,
            double y,
            double z,
            float yaw,
            float pitch,
            boolean sneaking,
            boolean sprinting,
            boolean onSwingCooldown,
            boolean onGround
    ) {
        this(uuid, name, null, x, y, z, yaw, pitch, sneaking, sprinting, onSwingCooldown, onGround, null);
    }

    /**
     * Same as the shortest form but with a world; an empty string here behaves like null.
     */
    public ParticleRecord(
            UUID uuid,
            String name,
            String world,
            double x,
            double y,
            double z,
            float yaw,
            float pitch,
            boolean sneaking,
            boolean sprinting,
            boolean onSwingCooldown,
            boolean onGround
    ) {
        this(uuid, name, world, x, y, z, yaw, pitch, sneaking, sprinting, onSwingCooldown, onGround, null);
    }

    /**
     * Adds the attachment as the last argument. In the forms from animation onward it moves behind
     * animation, so argument positions shift between overloads.
     */
    public ParticleRecord(
            UUID uuid,
            String name,
            String world,
            double x,
            double y,
            double z,
            float yaw,
            float pitch,
            boolean sneaking,
            boolean sprinting,
            boolean onSwingCooldown,
            boolean onGround,
            KeyframeSnapshot attachment
    ) {
        // NaN opacity and -1 poseFlags mark both as absent.
        this(uuid, name, world, x, y, z, yaw, pitch, sneaking, sprinting, onSwingCooldown, onGround, Float.NaN, -1, attachment);
    }

    /**
     * Opacity and poseFlags are inserted before the attachment. The three tick values go in as -1,
     * which also forces animation to ANIMATION_NONE and facing to -1 in the full constructor.
     */
    public ParticleRecord(
            UUID uuid,
            String name,
            String world,
            double x,
            double y,
            double z,
            float yaw,
            float pitch,
            boolean sneaking,
            boolean sprinting,
            boolean onSwingCooldown,
            boolean onGround,
            float opacity,
            int poseFlags,
            KeyframeSnapshot attachment
    ) {
        this(uuid, name, world, x, y, z, yaw, pitch, sneaking, sprinting, onSwingCooldown, onGround, opacity, poseFlags,
                -1, -1, -1, attachment);
    }

    /**
     * The tick values given here decide whether the animation and facing supplied by longer forms
     * are kept. This form itself sends ANIMATION_NONE downstream through the next one.
     */
    public ParticleRecord(
            UUID uuid,
            String name,
            String world,
            double x,
            double y,
            double z,
            float yaw,
            float pitch,
            boolean sneaking,
            boolean sprinting,
            boolean onSwingCooldown,
            boolean onGround,
            float opacity,
            int poseFlags,
            int swingCooldownTicks,
            int useTicks,
            int useTotalTicks,
            KeyframeSnapshot attachment
    ) {
        this(uuid, name, world, x, y, z, yaw, pitch, sneaking, sprinting, onSwingCooldown, onGround, opacity, poseFlags,
                swingCooldownTicks, useTicks, useTotalTicks, attachment, false, null, null, null);
    }

    /**
     * skinTextures, clientBrand and clientVersion enter here, and an empty string counts as
     * absent, just like null.
     */
    public ParticleRecord(
            UUID uuid,
            String name,
            String world,
            double x,
            double y,
            double z,
            float yaw,
            float pitch,
            boolean sneaking,
            boolean sprinting,
            boolean onSwingCooldown,
            boolean onGround,
            float opacity,
            int poseFlags,
            int swingCooldownTicks,
            int useTicks,
            int useTotalTicks,
            KeyframeSnapshot attachment,
            boolean onFire,
            String skinTextures,
            String clientBrand,
            String clientVersion
    ) {
        this(uuid, name, world, x, y, z, yaw, pitch, sneaking, sprinting, onSwingCooldown, onGround, opacity, poseFlags,
                swingCooldownTicks, useTicks, useTotalTicks, ANIMATION_NONE, attachment, onFire, skinTextures, clientBrand, clientVersion);
    }

    /**
     * animation sits between useTotalTicks and attachment here, so a call moving up from the
     * shorter form must insert it before the attachment argument.
     */
    public ParticleRecord(
            UUID uuid,
            String name,
            String world,
            double x,
            double y,
            double z,
            float yaw,
            float pitch,
            boolean sneaking,
            boolean sprinting,
            boolean onSwingCooldown,
            boolean onGround,
            float opacity,
            int poseFlags,
            int swingCooldownTicks,
            int useTicks,
            int useTotalTicks,
            int animation,
            KeyframeSnapshot attachment,
            boolean onFire,
            String skinTextures,
            String clientBrand,
            String clientVersion
    ) {
        this(uuid, name, world, x, y, z, yaw, pitch, sneaking, sprinting, onSwingCooldown, onGround, opacity, poseFlags,
                swingCooldownTicks, useTicks, useTotalTicks, animation, attachment, onFire, skinTextures, clientBrand, clientVersion,
                false);
    }

    /**
     * invisible enters here, and prefix is passed on as null, meaning no prefix.
     */
    public ParticleRecord(
            UUID uuid,
            String name,
            String world,
            double x,
            double y,
            double z,
            float yaw,
            float pitch,
            boolean sneaking,
            boolean sprinting,
            boolean onSwingCooldown,
            boolean onGround,
            float opacity,
            int poseFlags,
            int swingCooldownTicks,
            int useTicks,
            int useTotalTicks,
            int animation,
            KeyframeSnapshot attachment,
            boolean onFire,
            String skinTextures,
            String clientBrand,
            String clientVersion,
            boolean invisible
    ) {
        this(uuid, name, world, x, y, z, yaw, pitch, sneaking, sprinting, onSwingCooldown, onGround, opacity, poseFlags,
                swingCooldownTicks, useTicks, useTotalTicks, animation, attachment, onFire, skinTextures, clientBrand, clientVersion,
                invisible, null);
    }

    /**
     * prefix enters here and is cut to 512 chars. An empty prefix is stored as null.
     */
    public ParticleRecord(
            UUID uuid,
            String name,
            String world,
            double x,
            double y,
            double z,
            float yaw,
            float pitch,
            boolean sneaking,
            boolean sprinting,
            boolean onSwingCooldown,
            boolean onGround,
            float opacity,
            int poseFlags,
            int swingCooldownTicks,
            int useTicks,
            int useTotalTicks,
            int animation,
            KeyframeSnapshot attachment,
            boolean onFire,
            String skinTextures,
            String clientBrand,
            String clientVersion,
            boolean invisible,
            String prefix
    ) {
        this(uuid, name, world, x, y, z, yaw, pitch, sneaking, sprinting, onSwingCooldown, onGround, opacity, poseFlags,
                swingCooldownTicks, useTicks, useTotalTicks, animation, attachment, onFire, skinTextures, clientBrand, clientVersion,
                invisible, prefix, false);
    }

    /**
     * glowing enters here, and facing is passed on as -1, so hasFacing is false.
     */
    public ParticleRecord(
            UUID uuid,
            String name,
            String world,
            double x,
            double y,
            double z,
            float yaw,
            float pitch,
            boolean sneaking,
            boolean sprinting,
            boolean onSwingCooldown,
            boolean onGround,
            float opacity,
            int poseFlags,
            int swingCooldownTicks,
            int useTicks,
            int useTotalTicks,
            int animation,
            KeyframeSnapshot attachment,
            boolean onFire,
            String skinTextures,
            String clientBrand,
            String clientVersion,
            boolean invisible,
            String prefix,
            boolean glowing
    ) {
        this(uuid, name, world, x, y, z, yaw, pitch, sneaking, sprinting, onSwingCooldown, onGround, opacity, poseFlags,
                swingCooldownTicks, useTicks, useTotalTicks, animation, attachment, onFire, skinTextures, clientBrand, clientVersion,
                invisible, prefix, glowing, -1);
    }

    /**
     * facing survives only when both use tick values are in 0..255. For example, facing 1 with
     * useTicks -1 is stored as -1.
     */
    public ParticleRecord(
            UUID uuid,
            String name,
            String world,
            double x,
            double y,
            double z,
            float yaw,
            float pitch,
            boolean sneaking,
            boolean sprinting,
            boolean onSwingCooldown,
            boolean onGround,
            float opacity,
            int poseFlags,
            int swingCooldownTicks,
            int useTicks,
            int useTotalTicks,
            int animation,
            KeyframeSnapshot attachment,
            boolean onFire,
            String skinTextures,
            String clientBrand,
            String clientVersion,
            boolean invisible,
            String prefix,
            boolean glowing,
            int facing
    ) {
        this(uuid, name, world, x, y, z, yaw, pitch, sneaking, sprinting, onSwingCooldown, onGround, opacity, poseFlags,
                swingCooldownTicks, useTicks, useTotalTicks, animation, attachment, onFire, skinTextures, clientBrand, clientVersion,
                invisible, prefix, glowing, facing, false);
    }

    /**
     * hurt enters here; handedness and view distance go on as -1.
     */
    public ParticleRecord(
            UUID uuid,
            String name,
            String world,
            double x,
            double y,
            double z,
            float yaw,
            float pitch,
            boolean sneaking,
            boolean sprinting,
            boolean onSwingCooldown,
            boolean onGround,
            float opacity,
            int poseFlags,
            int swingCooldownTicks,
            int useTicks,
            int useTotalTicks,
            int animation,
            KeyframeSnapshot attachment,
            boolean onFire,
            String skinTextures,
            String clientBrand,
            String clientVersion,
            boolean invisible,
            String prefix,
            boolean glowing,
            int facing,
            boolean hurt
    ) {
        this(uuid, name, world, x, y, z, yaw, pitch, sneaking, sprinting, onSwingCooldown, onGround, opacity,
                poseFlags, swingCooldownTicks, useTicks, useTotalTicks, animation, attachment, onFire,
                skinTextures, clientBrand, clientVersion, invisible, prefix, glowing, facing, hurt, -1, -1);
    }

    /**
     * leftHanded and viewDistance enter here. A viewDistance of 200 becomes -1, as does leftHanded
     * 2.
     */
    public ParticleRecord(
            UUID uuid,
            String name,
            String world,
            double x,
            double y,
            double z,
            float yaw,
            float pitch,
            boolean sneaking,
            boolean sprinting,
            boolean onSwingCooldown,
            boolean onGround,
            float opacity,
            int poseFlags,
            int swingCooldownTicks,
            int useTicks,
            int useTotalTicks,
            int animation,
            KeyframeSnapshot attachment,
            boolean onFire,
            String skinTextures,
            String clientBrand,
            String clientVersion,
            boolean invisible,
            String prefix,
            boolean glowing,
            int facing,
            boolean hurt,
            int leftHanded,
            int viewDistance
    ) {
        this(uuid, name, world, x, y, z, yaw, pitch, sneaking, sprinting, onSwingCooldown, onGround, opacity,
                poseFlags, swingCooldownTicks, useTicks, useTotalTicks, animation, attachment, onFire,
                skinTextures, clientBrand, clientVersion, invisible, prefix, glowing, facing, hurt, leftHanded, viewDistance, Float.NaN, false);
    }

    /**
     * attackCooldown enters here: 1.5 becomes NaN, while 0 and 1 are kept.
     */
    public ParticleRecord(
            UUID uuid,
            String name,
            String world,
            double x,
            double y,
            double z,
            float yaw,
            float pitch,
            boolean sneaking,
            boolean sprinting,
            boolean onSwingCooldown,
            boolean onGround,
            float opacity,
            int poseFlags,
            int swingCooldownTicks,
            int useTicks,
            int useTotalTicks,
            int animation,
            KeyframeSnapshot attachment,
            boolean onFire,
            String skinTextures,
            String clientBrand,
            String clientVersion,
            boolean invisible,
            String prefix,
            boolean glowing,
            int facing,
            boolean hurt,
            int leftHanded,
            int viewDistance,
            float attackCooldown
    ) {
        this(uuid, name, world, x, y, z, yaw, pitch, sneaking, sprinting, onSwingCooldown, onGround, opacity,
                poseFlags, swingCooldownTicks, useTicks, useTotalTicks, animation, attachment, onFire,
                skinTextures, clientBrand, clientVersion, invisible, prefix, glowing, facing, hurt, leftHanded, viewDistance, attackCooldown, false);
    }

    /**
     * The normalisation is idempotent: passing a built record's stored values back in yields the
     * same stored values. That is what lets withoutAttachment and withName copy fields straight
     * across.
     */
    public ParticleRecord(
            UUID uuid,
            String name,
            String world,
            double x,
            double y,
            double z,
            float yaw,
            float pitch,
            boolean sneaking,
            boolean sprinting,
            boolean onSwingCooldown,
            boolean onGround,
            float opacity,
            int poseFlags,
            int swingCooldownTicks,
            int useTicks,
            int useTotalTicks,
            int animation,
            KeyframeSnapshot attachment,
            boolean onFire,
            String skinTextures,
            String clientBrand,
            String clientVersion,
            boolean invisible,
            String prefix,
            boolean glowing,
            int facing,
            boolean hurt,
            int leftHanded,
            int viewDistance,
            float attackCooldown,
            boolean reversed
    ) {
        // Both checks run before any field is set, so a failing call builds nothing.
        if (uuid == null) {
            throw new IllegalArgumentException("uuid must not be null");
        }
        if (name == null) {
            throw new IllegalArgumentException("name must not be null");
        }
        this.uuid = uuid;
        this.uuidString = uuid.toString();
        this.uuidBytes = uuidString.getBytes(StandardCharsets.UTF_8);
        // Only the name is cut without turning "" into null, so an empty name is kept and
        // nameBytes has length 0.
        String trimmedName = name.length() > MAX_NAME_LENGTH ? name.substring(0, MAX_NAME_LENGTH) : name;
        this.name = trimmedName;
        this.nameBytes = trimmedName.getBytes(StandardCharsets.UTF_8);
        // Example: a world of "" gives hasWorld false and getWorld null, the same as passing null.
        if (world == null || world.isEmpty()) {
            this.worldBytes = null;
            this.world = null;
        } else {
            String trimmedWorld = world.length() > MAX_WORLD_LENGTH ? world.substring(0, MAX_WORLD_LENGTH) : world;
            this.worldBytes = trimmedWorld.getBytes(StandardCharsets.UTF_8);
            this.world = trimmedWorld;
        }
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
        this.sneaking = sneaking;
        this.sprinting = sprinting;
        this.onSwingCooldown = onSwingCooldown;
        this.onGround = onGround;
        // Opacity is stored as given, unlike the attack cooldown. Any non-NaN value, including a
        // negative one, counts as present.
        this.opacity = opacity;
        // Example: 256 or -5 become -1, meaning absent.
        this.poseFlags = poseFlags >= 0 && poseFlags <= MAX_COLOR ? poseFlags : -1;
        this.swingCooldownTicks = swingCooldownTicks >= 0 && swingCooldownTicks <= MAX_COLOR ? swingCooldownTicks : -1;
        // Example: useTicks 15 with useTotalTicks 300 ends up storing both as -1.
        int keptUseTicks = useTicks >= 0 && useTicks <= MAX_USE_TICKS ? useTicks : -1;
        int keptUseTotalTicks = useTotalTicks >= 0 && useTotalTicks <= MAX_USE_TICKS ? useTotalTicks : -1;
        // Both use tick values are kept only as a pair.
        if (keptUseTicks < 0 || keptUseTotalTicks < 0) {
            keptUseTicks = -1;
            keptUseTotalTicks = -1;
        }
        this.useTicks = keptUseTicks;
        this.useTotalTicks = keptUseTotalTicks;
        // Animation and facing survive only when the use tick pair is present. Without it they are
        // forced to ANIMATION_NONE and -1 whatever was passed. Animation accepts 0..11, and 0 is
        // ANIMATION_NONE.
        this.animation = keptUseTicks < 0 ? ANIMATION_NONE
                : (animation >= 0 && animation <= 11 ? animation : ANIMATION_NONE);
        // Example: useTicks 10, useTotalTicks 20 and facing 1 store 1, while facing 2 stores -1.
        this.facing = keptUseTicks < 0 ? -1
                : (facing >= 0 && facing <= 1 ? facing : -1);
        // Only RIGHT_HANDED or LEFT_HANDED is kept. Anything else becomes -1.
        this.leftHanded = (leftHanded == LEFT_HANDED || leftHanded == RIGHT_HANDED) ? leftHanded : -1;
        this.viewDistance = viewDistance >= 0 && viewDistance <= MAX_VIEW_DISTANCE ? viewDistance : -1;
        this.reversed = reversed;
        // The attachment is kept by reference; withoutAttachment is how a copy without it is made.
        this.attachment = attachment;
        this.onFire = onFire;
        // truncate turns "" into null, so empty skin textures, client brand, client version or
        // prefix read as absent, unlike an empty name.
        String trimmedSkinTextures = truncate(skinTextures, MAX_SKIN_TEXTURES_LENGTH);
        this.skinTextures = trimmedSkinTextures;
        // Each text and its bytes are null together, which is why the has methods can test the
        // byte array alone.
        this.skinTexturesBytes = trimmedSkinTextures == null ? null : trimmedSkinTextures.getBytes(StandardCharsets.UTF_8);
        String trimmedClientBrand = truncate(clientBrand, MAX_CLIENT_INFO_LENGTH);
        this.clientBrand = trimmedClientBrand;
        this.clientBrandBytes = trimmedClientBrand == null ? null : trimmedClientBrand.getBytes(StandardCharsets.UTF_8);
        String trimmedClientVersion = truncate(clientVersion, MAX_CLIENT_INFO_LENGTH);
        this.clientVersion = trimmedClientVersion;
        this.clientVersionBytes = trimmedClientVersion == null ? null : trimmedClientVersion.getBytes(StandardCharsets.UTF_8);
        this.invisible = invisible;
        String trimmedPrefix = truncate(prefix, MAX_PREFIX_LENGTH);
        this.prefix = trimmedPrefix;
        this.prefixBytes = trimmedPrefix == null ? null : trimmedPrefix.getBytes(StandardCharsets.UTF_8);
        this.glowing = glowing;
        this.hurt = hurt;
        // An out-of-range attack cooldown becomes NaN. A NaN input also stays NaN, because both
        // comparisons fail.
        this.attackCooldown = attackCooldown >= 0.0F && attackCooldown <= 1.0F ? attackCooldown : Float.NaN;
    }

    /**
     * Returns this unchanged when there is nothing to drop. Otherwise it rebuilds through the full
     * constructor with a null attachment and every other stored value passed back in.
     */
    public ParticleRecord withoutAttachment() {
        if (attachment == null) {
            return this;
        }
        return new ParticleRecord(uuid, name, world, x, y, z, yaw, pitch, sneaking, sprinting, onSwingCooldown, onGround,
                opacity, poseFlags, swingCooldownTicks, useTicks, useTotalTicks, animation, null,
                onFire, skinTextures, clientBrand, clientVersion, invisible, prefix, glowing, facing, hurt, leftHanded, viewDistance, attackCooldown, reversed);
    }

    /**
     * Blank input such as null or "  " keeps this record. Any other name is stored untrimmed and
     * cut to 256 chars by the constructor, so " a " stays " a ".
     */
    public ParticleRecord withName(String newName) {
        if (newName == null || newName.trim().isEmpty()) {
            return this;
        }
        return new ParticleRecord(uuid, newName, world, x, y, z, yaw, pitch, sneaking, sprinting, onSwingCooldown, onGround,
                opacity, poseFlags, swingCooldownTicks, useTicks, useTotalTicks, animation, attachment,
                onFire, skinTextures, clientBrand, clientVersion, invisible, prefix, glowing, facing, hurt, leftHanded, viewDistance, attackCooldown, reversed);
    }

    /**
     * Example: truncate("abcdef", 4) gives "abcd", while truncate("", 4) and truncate(null, 4)
     * both give null.
     */
    private static String truncate(String value, int max) {
        if (value == null || value.isEmpty()) {
            return null;
        }
        return value.length() > max ? value.substring(0, max) : value;
    }

    public UUID getUuid() {
        return uuid;
    }

    public String getUuidString() {
        return uuidString;
    }

    /**
     * Returns the stored array itself, so a change made by the caller shows in later calls and in
     * estimateSize.
     */
    public byte[] getUuidBytes() {
        return uuidBytes;
    }

    public String getName() {
        return name;
    }

    public byte[] getNameBytes() {
        return nameBytes;
    }

    /**
     * False both for a null world and for an empty one.
     */
    public boolean hasWorld() {
        return worldBytes != null;
    }

    public byte[] getWorldBytes() {
        return worldBytes;
    }

    public String getWorld() {
        return world;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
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

    public boolean isOnSwingCooldown() {
        return onSwingCooldown;
    }

    public boolean isOnGround() {
        return onGround;
    }

    /**
     * Any non-NaN value counts, including negatives and infinities, because opacity is stored
     * without a range check.
     */
    public boolean hasOpacity() {
        return !Float.isNaN(opacity);
    }

    public float getOpacity() {
        return opacity;
    }

    public boolean hasPoseFlags() {
        return poseFlags >= 0;
    }

    public int getPoseFlags() {
        return poseFlags;
    }

    public boolean hasSwingCooldownTicks() {
        return swingCooldownTicks >= 0;
    }

    public int getSwingCooldownTicks() {
        return swingCooldownTicks;
    }

    /**
     * hasUseTicks and hasUseTotalTicks always agree, since the constructor keeps the two values
     * only as a pair.
     */
    public boolean hasUseTicks() {
        return useTicks >= 0;
    }

    public int getUseTicks() {
        return useTicks;
    }

    public boolean hasUseTotalTicks() {
        return useTotalTicks >= 0;
    }

    public int getUseTotalTicks() {
        return useTotalTicks;
    }

    /**
     * False both when no use ticks were kept and when animation 0 was passed, since 0 is
     * ANIMATION_NONE.
     */
    public boolean hasAnimation() {
        return animation != ANIMATION_NONE;
    }

    public int getAnimation() {
        return animation;
    }

    public boolean hasFacing() {
        return facing >= 0;
    }
    public int getFacing() {
        return facing;
    }
    /**
     * False when facing is absent (-1) as well as when it is 0.
     */
    public boolean isFacingPositive() {
        return facing == FACING_POSITIVE;
    }

    /**
     * True for both RIGHT_HANDED (0) and LEFT_HANDED (1); getLeftHanded then tells which one.
     */
    public boolean hasLeftHanded() {
        return leftHanded >= 0;
    }
    public int getLeftHanded() {
        return leftHanded;
    }
    public boolean hasViewDistance() {
        return viewDistance >= 0;
    }
    public int getViewDistance() {
        return viewDistance;
    }

    public boolean isReversed() {
        return reversed;
    }

    public boolean hasAttachment() {
        return attachment != null;
    }

    public KeyframeSnapshot getAttachment() {
        return attachment;
    }

    public boolean isOnFire() {
        return onFire;
    }

    public boolean isGlowing() {
        return glowing;
    }

    /**
     * Tests the byte array, which is null exactly when skinTextures is null.
     */
    public boolean hasSkinTextures() {
        return skinTexturesBytes != null;
    }

    public boolean hasPrefix() {
        return prefixBytes != null;
    }

    public String getSkinTextures() {
        return skinTextures;
    }

    public byte[] getSkinTexturesBytes() {
        return skinTexturesBytes;
    }

    public String getPrefix() {
        return prefix;
    }

    public byte[] getPrefixBytes() {
        return prefixBytes;
    }

    public boolean hasClientBrand() {
        return clientBrandBytes != null;
    }

    public String getClientBrand() {
        return clientBrand;
    }

    public byte[] getClientBrandBytes() {
        return clientBrandBytes;
    }

    public boolean hasClientVersion() {
        return clientVersionBytes != null;
    }

    public String getClientVersion() {
        return clientVersion;
    }

    public byte[] getClientVersionBytes() {
        return clientVersionBytes;
    }

    public boolean isInvisible() {
        return invisible;
    }

    public boolean isHurt() {
        return hurt;
    }

    /**
     * False when the input was NaN or outside 0..1.
     */
    public boolean hasAttackCooldown() {
        return !Float.isNaN(attackCooldown);
    }

    public float getAttackCooldown() {
        return attackCooldown;
    }

    public int estimateSize() {
        // Starts at a fixed 80 plus the 36 UUID bytes and the name bytes. It then adds 4 plus the
        // length for each present world, skin textures, client brand and client version. Example:
        // name "abc", world "w" and nothing else gives 80 + 36 + 3 + (4 + 1) = 124.
        int size = 80 + uuidBytes.length + nameBytes.length;
        if (worldBytes != null) {
            size += 4 + worldBytes.length;
        }
        if (skinTexturesBytes != null) {
            size += 4 + skinTexturesBytes.length;
        }
        if (clientBrandBytes != null) {
            size += 4 + clientBrandBytes.length;
        }
        if (clientVersionBytes != null) {
            size += 4 + clientVersionBytes.length;
        }
        // Handedness, view distance and reversed each add a fixed 4.
        if (leftHanded >= 0) {
            size += 4;
        }
        if (viewDistance >= 0) {
            size += 4;
        }
        if (reversed) {
            size += 4;
        }
        // The attack cooldown adds a fixed 12 when present.
        if (!Float.isNaN(attackCooldown)) {
            size += 12;
        }
        if (attachment != null) {
            // Adds 4 on top of whatever the attachment's own estimateSize returns.
            size += 4 + attachment.estimateSize();
        }
        return size;
    }
}
