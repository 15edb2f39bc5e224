package uk.co.pridenia.replaycore.internal.legacy;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Immutable once built. Strings are cut to their limits and encoded to UTF-8 up front, and absent
 * optional values are -1, NaN or null. The byte getters return the stored arrays themselves, so
 * callers must not write into them.
 */
public final class ParticleRecord {
    /**
     * These limits count UTF-16 chars, not bytes, so the encoded arrays can be longer. A cut
     * through a surrogate pair leaves a lone surrogate, which the UTF-8 encoder writes as '?'.
     */
    public static final int MAX_NAME_LENGTH = 256;
    public static final int MAX_WORLD_LENGTH = 64;
    /**
     * Applies to both subtitle and caption.
     */
    public static final int MAX_CAPTION_LENGTH = 64;
    public static final int MAX_LABEL_LENGTH = 2048;
    public static final int MAX_NOTE_LENGTH = 512;

    /**
     * Colour and light values outside 0..255 are stored as -1, not clamped.
     */
    public static final int MAX_COLOR = 255;
    public static final int MAX_LIGHT = 255;

    public static final int ANIMATION_NONE = 0;

    public static final int FACING_POSITIVE = 1;

    public static final int AXIS_X = 0;
    public static final int AXIS_Y = 1;

    /**
     * An age outside 0..127 is stored as -1.
     */
    public static final int MAX_AGE = 127;

    private final UUID uuid;
    private final String uuidString;
    private final byte[] uuidBytes;
    private final String name;
    private final byte[] nameBytes;
    private final byte[] worldBytes;
    private final String world;
    private final double x;
    private final double y;
    private final double z;
    private final float yaw;
    private final float pitch;
    private final boolean onGround;
    private final boolean invisible;
    private final boolean glowing;
    private final boolean silent;
    private final float opacity;
    private final int colorRed;
    private final int colorGreen;
    private final int lightBlock;
    private final int lightSky;
    private final int animation;
    private final int facing;
    private final int axis;
    private final int age;
    private final boolean reversed;
    private final KeyframeSnapshot attachment;
    private final boolean ignored;
    private final boolean hidden;
    private final String textLabel;
    private final byte[] textLabelBytes;
    private final String subtitle;
    private final byte[] subtitleBytes;
    private final String caption;
    private final byte[] captionBytes;
    private final boolean trailing;
    private final String note;
    private final byte[] noteBytes;
    private final boolean flipped;
    private final float brightness;

    /**
     * Each shorter constructor passes defaults for the parameters it lacks to the next longer one.
     * All of them end in the last constructor, which does every check. The defaults are: no world,
     * NaN opacity and brightness, -1 for colours, lights, facing, axis and age, ANIMATION_NONE,
     * null texts, and false for every flag.
     */
    public ParticleRecord(
            UUID uuid,
            String name,
            double x,
            double y,
            double z,
            float yaw,
            float pitch,
            boolean onGround,
            boolean invisible,
            boolean glowing,
            boolean silent
    ) {
        this(uuid, name, null, x, y, z, yaw, pitch, onGround, invisible, glowing, silent, null);
    }

    public ParticleRecord(
            UUID uuid,
            String name,
            String world,
            double x,
            double y,
            double z,
            float yaw,
            float pitch,
            boolean onGround,
            boolean invisible,
            boolean glowing,
            boolean silent
    ) {
        this(uuid, name, world, x, y, z, yaw, pitch, onGround, invisible, glowing, silent, null);
    }

    public ParticleRecord(
            UUID uuid,
            String name,
            String world,
            double x,
            double y,
            double z,
            float yaw,
            float pitch,
            boolean onGround,
            boolean invisible,
            boolean glowing,
            boolean silent,
            KeyframeSnapshot attachment
    ) {
        // NaN opacity and -1 colorRed mark both as absent.
        this(uuid, name, world, x, y, z, yaw, pitch, onGround, invisible, glowing, silent, Float.NaN, -1, attachment);
    }

    public ParticleRecord(
            UUID uuid,
            String name,
            String world,
            double x,
            double y,
            double z,
            float yaw,
            float pitch,
            boolean onGround,
            boolean invisible,
            boolean glowing,
            boolean silent,
            float opacity,
            int colorRed,
            KeyframeSnapshot attachment
    ) {
        this(uuid, name, world, x, y, z, yaw, pitch, onGround, invisible, glowing, silent, opacity, colorRed,
                -1, -1, -1, attachment);
    }

    public ParticleRecord(
            UUID uuid,
            String name,
            String world,
            double x,
            double y,
            double z,
            float yaw,
            float pitch,
            boolean onGround,
            boolean invisible,
            boolean glowing,
            boolean silent,
            float opacity,
            int colorRed,
            int colorGreen,
            int lightBlock,
            int lightSky,
            KeyframeSnapshot attachment
    ) {
        this(uuid, name, world, x, y, z, yaw, pitch, onGround, invisible, glowing, silent, opacity, colorRed,
                colorGreen, lightBlock, lightSky, attachment, false, null, null, null);
    }

    public ParticleRecord(
            UUID uuid,
            String name,
            String world,
            double x,
            double y,
            double z,
            float yaw,
            float pitch,
            boolean onGround,
            boolean invisible,
            boolean glowing,
            boolean silent,
            float opacity,
            int colorRed,
            int colorGreen,
            int lightBlock,
            int lightSky,
            KeyframeSnapshot attachment,
            boolean ignored,
            String textLabel,
            String subtitle,
            String caption
    ) {
        this(uuid, name, world, x, y, z, yaw, pitch, onGround, invisible, glowing, silent, opacity, colorRed,
                colorGreen, lightBlock, lightSky, ANIMATION_NONE, attachment, ignored, textLabel, subtitle, caption);
    }

    public ParticleRecord(
            UUID uuid,
            String name,
            String world,
            double x,
            double y,
            double z,
            float yaw,
            float pitch,
            boolean onGround,
            boolean invisible,
            boolean glowing,
            boolean silent,
            float opacity,
            int colorRed,
            int colorGreen,
            int lightBlock,
            int lightSky,
            int animation,
            KeyframeSnapshot attachment,
            boolean ignored,
            String textLabel,
            String subtitle,
            String caption
    ) {
        this(uuid, name, world, x, y, z, yaw, pitch, onGround, invisible, glowing, silent, opacity, colorRed,
                colorGreen, lightBlock, lightSky, animation, attachment, ignored, textLabel, subtitle, caption,
                false);
    }

    public ParticleRecord(
            UUID uuid,
            String name,
            String world,
            double x,
            double y,
            double z,
            float yaw,
            float pitch,
            boolean onGround,
            boolean invisible,
            boolean glowing,
            boolean silent,
            float opacity,
            int colorRed,
            int colorGreen,
            int lightBlock,
            int lightSky,
            int animation,
            KeyframeSnapshot attachment,
            boolean ignored,
            String textLabel,
            String subtitle,
            String caption,
            boolean trailing
    ) {
        this(uuid, name, world, x, y, z, yaw, pitch, onGround, invisible, glowing, silent, opacity, colorRed,
                colorGreen, lightBlock, lightSky, animation, attachment, ignored, textLabel, subtitle, caption,
                trailing, null);
    }

    public ParticleRecord(
            UUID uuid,
            String name,
            String world,
            double x,
            double y,
            double z,
            float yaw,
            float pitch,
            boolean onGround,
            boolean invisible,
            boolean glowing,
            boolean silent,
            float opacity,
            int colorRed,
            int colorGreen,
            int lightBlock,
            int lightSky,
            int animation,
            KeyframeSnapshot attachment,
            boolean ignored,
            String textLabel,
            String subtitle,
            String caption,
            boolean trailing,
            String note
    ) {
        this(uuid, name, world, x, y, z, yaw, pitch, onGround, invisible, glowing, silent, opacity, colorRed,
                colorGreen, lightBlock, lightSky, animation, attachment, ignored, textLabel, subtitle, caption,
                trailing, note, false);
    }

    public ParticleRecord(
            UUID uuid,
            String name,
            String world,
            double x,
            double y,
            double z,
            float yaw,
            float pitch,
            boolean onGround,
            boolean invisible,
            boolean glowing,
            boolean silent,
            float opacity,
            int colorRed,
            int colorGreen,
            int lightBlock,
            int lightSky,
            int animation,
            KeyframeSnapshot attachment,
            boolean ignored,
            String textLabel,
            String subtitle,
            String caption,
            boolean trailing,
            String note,
            boolean hidden
    ) {
        this(uuid, name, world, x, y, z, yaw, pitch, onGround, invisible, glowing, silent, opacity, colorRed,
                colorGreen, lightBlock, lightSky, animation, attachment, ignored, textLabel, subtitle, caption,
                trailing, note, hidden, -1);
    }

    public ParticleRecord(
            UUID uuid,
            String name,
            String world,
            double x,
            double y,
            double z,
            float yaw,
            float pitch,
            boolean onGround,
            boolean invisible,
            boolean glowing,
            boolean silent,
            float opacity,
            int colorRed,
            int colorGreen,
            int lightBlock,
            int lightSky,
            int animation,
            KeyframeSnapshot attachment,
            boolean ignored,
            String textLabel,
            String subtitle,
            String caption,
            boolean trailing,
            String note,
            boolean hidden,
            int facing
    ) {
        this(uuid, name, world, x, y, z, yaw, pitch, onGround, invisible, glowing, silent, opacity, colorRed,
                colorGreen, lightBlock, lightSky, animation, attachment, ignored, textLabel, subtitle, caption,
                trailing, note, hidden, facing, false);
    }

    public ParticleRecord(
            UUID uuid,
            String name,
            String world,
            double x,
            double y,
            double z,
            float yaw,
            float pitch,
            boolean onGround,
            boolean invisible,
            boolean glowing,
            boolean silent,
            float opacity,
            int colorRed,
            int colorGreen,
            int lightBlock,
            int lightSky,
            int animation,
            KeyframeSnapshot attachment,
            boolean ignored,
            String textLabel,
            String subtitle,
            String caption,
            boolean trailing,
            String note,
            boolean hidden,
            int facing,
            boolean flipped
    ) {
        this(uuid, name, world, x, y, z, yaw, pitch, onGround, invisible, glowing, silent, opacity,
                colorRed, colorGreen, lightBlock, lightSky, animation, attachment, ignored,
                textLabel, subtitle, caption, trailing, note, hidden, facing, flipped, -1, -1);
    }

    public ParticleRecord(
            UUID uuid,
            String name,
            String world,
            double x,
            double y,
            double z,
            float yaw,
            float pitch,
            boolean onGround,
            boolean invisible,
            boolean glowing,
            boolean silent,
            float opacity,
            int colorRed,
            int colorGreen,
            int lightBlock,
            int lightSky,
            int animation,
            KeyframeSnapshot attachment,
            boolean ignored,
            String textLabel,
            String subtitle,
            String caption,
            boolean trailing,
            String note,
            boolean hidden,
            int facing,
            boolean flipped,
            int axis,
            int age
    ) {
        this(uuid, name, world, x, y, z, yaw, pitch, onGround, invisible, glowing, silent, opacity,
                colorRed, colorGreen, lightBlock, lightSky, animation, attachment, ignored,
                textLabel, subtitle, caption, trailing, note, hidden, facing, flipped, axis, age, Float.NaN, false);
    }

    public ParticleRecord(
            UUID uuid,
            String name,
            String world,
            double x,
            double y,
            double z,
            float yaw,
            float pitch,
            boolean onGround,
            boolean invisible,
            boolean glowing,
            boolean silent,
            float opacity,
            int colorRed,
            int colorGreen,
            int lightBlock,
            int lightSky,
            int animation,
            KeyframeSnapshot attachment,
            boolean ignored,
            String textLabel,
            String subtitle,
            String caption,
            boolean trailing,
            String note,
            boolean hidden,
            int facing,
            boolean flipped,
            int axis,
            int age,
            float brightness
    ) {
        this(uuid, name, world, x, y, z, yaw, pitch, onGround, invisible, glowing, silent, opacity,
                colorRed, colorGreen, lightBlock, lightSky, animation, attachment, ignored,
                textLabel, subtitle, caption, trailing, note, hidden, facing, flipped, axis, age, brightness, false);
    }

    /**
     * The only constructor that assigns fields. uuid and name are required. Every other argument
     * is cut or range-checked here.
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
            boolean onGround,
            boolean invisible,
            boolean glowing,
            boolean silent,
            float opacity,
            int colorRed,
            int colorGreen,
            int lightBlock,
            int lightSky,
            int animation,
            KeyframeSnapshot attachment,
            boolean ignored,
            String textLabel,
            String subtitle,
            String caption,
            boolean trailing,
            String note,
            boolean hidden,
            int facing,
            boolean flipped,
            int axis,
            int age,
            float brightness,
            boolean reversed
    ) {
        if (uuid == null) {
            throw new IllegalArgumentException("uuid must not be null");
        }
        if (name == null) {
            throw new IllegalArgumentException("name must not be null");
        }
        this.uuid = uuid;
        // UUID.toString always gives 36 characters, so uuidBytes is always 36 bytes.
        this.uuidString = uuid.toString();
        this.uuidBytes = uuidString.getBytes(StandardCharsets.UTF_8);
        // Names longer than MAX_NAME_LENGTH are cut. An empty name is kept as "".
        String trimmedName = name.length() > MAX_NAME_LENGTH ? name.substring(0, MAX_NAME_LENGTH) : name;
        this.name = trimmedName;
        this.nameBytes = trimmedName.getBytes(StandardCharsets.UTF_8);
        // An empty world is treated like null, so hasWorld is false for both.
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
        this.onGround = onGround;
        this.invisible = invisible;
        this.glowing = glowing;
        this.silent = silent;
        // Opacity is stored as given, unlike brightness. Any non-NaN value, including a negative
        // one, counts as present.
        this.opacity = opacity;
        // Example: 256 or -5 become -1, meaning no colour.
        this.colorRed = colorRed >= 0 && colorRed <= MAX_COLOR ? colorRed : -1;
        this.colorGreen = colorGreen >= 0 && colorGreen <= MAX_COLOR ? colorGreen : -1;
        // Example: lightBlock 15 with lightSky 300 ends up storing both as -1.
        int keptLightBlock = lightBlock >= 0 && lightBlock <= MAX_LIGHT ? lightBlock : -1;
        int keptLightSky = lightSky >= 0 && lightSky <= MAX_LIGHT ? lightSky : -1;
        // Both light values are kept only as a pair.
        if (keptLightBlock < 0 || keptLightSky < 0) {
            keptLightBlock = -1;
            keptLightSky = -1;
        }
        this.lightBlock = keptLightBlock;
        this.lightSky = keptLightSky;
        // Animation and facing survive only when the light pair is present. Without it they are
        // forced to ANIMATION_NONE and -1 whatever was passed. Animation accepts 0..11, and 0 is
        // ANIMATION_NONE.
        this.animation = keptLightBlock < 0 ? ANIMATION_NONE
                : (animation >= 0 && animation <= 11 ? animation : ANIMATION_NONE);
        // Only facing 0 or 1 is kept. Anything else becomes -1.
        this.facing = keptLightBlock < 0 ? -1
                : (facing >= 0 && facing <= 1 ? facing : -1);
        // Only AXIS_X or AXIS_Y is kept. Anything else becomes -1.
        this.axis = (axis == AXIS_Y || axis == AXIS_X) ? axis : -1;
        this.age = age >= 0 && age <= MAX_AGE ? age : -1;
        this.reversed = reversed;
        this.attachment = attachment;
        this.ignored = ignored;
        // truncate turns "" into null, so an empty label, subtitle, caption or note reads as
        // absent, unlike an empty name.
        String trimmedTextLabel = truncate(textLabel, MAX_LABEL_LENGTH);
        this.textLabel = trimmedTextLabel;
        this.textLabelBytes = trimmedTextLabel == null ? null : trimmedTextLabel.getBytes(StandardCharsets.UTF_8);
        String trimmedSubtitle = truncate(subtitle, MAX_CAPTION_LENGTH);
        this.subtitle = trimmedSubtitle;
        this.subtitleBytes = trimmedSubtitle == null ? null : trimmedSubtitle.getBytes(StandardCharsets.UTF_8);
        String trimmedCaption = truncate(caption, MAX_CAPTION_LENGTH);
        this.caption = trimmedCaption;
        this.captionBytes = trimmedCaption == null ? null : trimmedCaption.getBytes(StandardCharsets.UTF_8);
        this.trailing = trailing;
        String trimmedNote = truncate(note, MAX_NOTE_LENGTH);
        this.note = trimmedNote;
        this.noteBytes = trimmedNote == null ? null : trimmedNote.getBytes(StandardCharsets.UTF_8);
        this.hidden = hidden;
        this.flipped = flipped;
        // Out-of-range brightness becomes NaN. A NaN input also stays NaN, because both
        // comparisons fail.
        this.brightness = brightness >= 0.0F && brightness <= 1.0F ? brightness : Float.NaN;
    }

    /**
     * Returns this when there is no attachment, so callers cannot count on getting a new instance.
     */
    public ParticleRecord withoutAttachment() {
        if (attachment == null) {
            return this;
        }
        return new ParticleRecord(uuid, name, world, x, y, z, yaw, pitch, onGround, invisible, glowing, silent,
                opacity, colorRed, colorGreen, lightBlock, lightSky, animation, null,
                ignored, textLabel, subtitle, caption, trailing, note, hidden, facing, flipped, axis, age, brightness, reversed);
    }

    /**
     * Null or blank names return this unchanged. Otherwise the name is used untrimmed and cut to
     * MAX_NAME_LENGTH, so " a " keeps its spaces.
     */
    public ParticleRecord withName(String newName) {
        if (newName == null || newName.trim().isEmpty()) {
            return this;
        }
        return new ParticleRecord(uuid, newName, world, x, y, z, yaw, pitch, onGround, invisible, glowing, silent,
                opacity, colorRed, colorGreen, lightBlock, lightSky, animation, attachment,
                ignored, textLabel, subtitle, caption, trailing, note, hidden, facing, flipped, axis, age, brightness, reversed);
    }

    /**
     * Null and empty both give null. Longer values are cut to max chars.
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

    public byte[] getUuidBytes() {
        return uuidBytes;
    }

    public String getName() {
        return name;
    }

    public byte[] getNameBytes() {
        return nameBytes;
    }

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

    public boolean isOnGround() {
        return onGround;
    }

    public boolean isInvisible() {
        return invisible;
    }

    public boolean isGlowing() {
        return glowing;
    }

    public boolean isSilent() {
        return silent;
    }

    public boolean hasOpacity() {
        return !Float.isNaN(opacity);
    }

    public float getOpacity() {
        return opacity;
    }

    public boolean hasColorRed() {
        return colorRed >= 0;
    }

    public int getColorRed() {
        return colorRed;
    }

    public boolean hasColorGreen() {
        return colorGreen >= 0;
    }

    public int getColorGreen() {
        return colorGreen;
    }

    public boolean hasLightBlock() {
        return lightBlock >= 0;
    }

    public int getLightBlock() {
        return lightBlock;
    }

    public boolean hasLightSky() {
        return lightSky >= 0;
    }

    public int getLightSky() {
        return lightSky;
    }

    /**
     * False for 0, since 0 is ANIMATION_NONE.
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
     * Facing 0 is present but not positive. Facing -1 is neither present nor positive.
     */
    public boolean isFacingPositive() {
        return facing == FACING_POSITIVE;
    }

    public boolean hasAxis() {
        return axis >= 0;
    }
    public int getAxis() {
        return axis;
    }
    public boolean hasAge() {
        return age >= 0;
    }
    public int getAge() {
        return age;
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

    public boolean isIgnored() {
        return ignored;
    }

    public boolean isHidden() {
        return hidden;
    }

    /**
     * Tests the encoded bytes, which are null exactly when the string is null.
     */
    public boolean hasTextLabel() {
        return textLabelBytes != null;
    }

    public boolean hasNote() {
        return noteBytes != null;
    }

    public String getTextLabel() {
        return textLabel;
    }

    public byte[] getTextLabelBytes() {
        return textLabelBytes;
    }

    public String getNote() {
        return note;
    }

    public byte[] getNoteBytes() {
        return noteBytes;
    }

    public boolean hasSubtitle() {
        return subtitleBytes != null;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public byte[] getSubtitleBytes() {
        return subtitleBytes;
    }

    public boolean hasCaption() {
        return captionBytes != null;
    }

    public String getCaption() {
        return caption;
    }

    public byte[] getCaptionBytes() {
        return captionBytes;
    }

    public boolean isTrailing() {
        return trailing;
    }

    public boolean isFlipped() {
        return flipped;
    }

    public boolean hasBrightness() {
        return !Float.isNaN(brightness);
    }

    public float getBrightness() {
        return brightness;
    }

    /**
     * Returns an estimate, not an exact encoded length. Example: the 36-byte UUID, name "flash"
     * and world "world" give 80 + 36 + 5 + 4 + 5 = 130.
     */
    public int estimateSize() {
        int size = 80 + uuidBytes.length + nameBytes.length;
        if (worldBytes != null) {
            size += 4 + worldBytes.length;
        }
        if (textLabelBytes != null) {
            size += 4 + textLabelBytes.length;
        }
        if (subtitleBytes != null) {
            size += 4 + subtitleBytes.length;
        }
        if (captionBytes != null) {
            size += 4 + captionBytes.length;
        }
        // Axis, age and reversed each add a fixed 4.
        if (axis >= 0) {
            size += 4;
        }
        if (age >= 0) {
            size += 4;
        }
        if (reversed) {
            size += 4;
        }
        // Brightness adds a fixed 12 when present.
        if (!Float.isNaN(brightness)) {
            size += 12;
        }
        if (attachment != null) {
            // An attachment adds 4 plus its own estimate.
            size += 4 + attachment.estimateSize();
        }
        return size;
    }
}
