/*
 * Builds one ReplayMetadata per eligible online player each time snapshot is called, reading
 * position, pose, item use, profile and privacy state from the Bukkit Player. considerPlayer
 * applies its filters in order: offline, exempt, hidden, vanished when skipExempt is set, missing
 * world, arena membership, and the 1024-per-call ceiling. It then resolves the position through
 * this instance's PositionTracker and passes everything to buildSnapshot. The static caches for
 * profiles, prefixes, pose samples and movement flags are shared by every instance.
 * recordPoseSample and recordFlags fill those caches, and forget clears all four for one player.
 */
package uk.co.pridenia.replaycore.recorder.modern;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Boat;
import org.bukkit.entity.Player;
import org.bukkit.entity.Pose;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

import uk.co.pridenia.replaycore.api.plugin.CaptureVisibility;
import uk.co.pridenia.replaycore.internal.modern.Arena;
import uk.co.pridenia.replaycore.internal.modern.IntSet;
import uk.co.pridenia.replaycore.internal.modern.ItemCategory;
import uk.co.pridenia.replaycore.internal.modern.PacketFlags;
import uk.co.pridenia.replaycore.internal.modern.PermissionPrefixes;
import uk.co.pridenia.replaycore.internal.modern.PlayerExemptions;
import uk.co.pridenia.replaycore.internal.modern.PlayerIdentity;
import uk.co.pridenia.replaycore.internal.modern.PositionTracker;
import uk.co.pridenia.replaycore.internal.modern.ReplayMetadata;
import uk.co.pridenia.replaycore.internal.modern.ReplayPlayerState;
import uk.co.pridenia.replaycore.recorder.core.privacy.SubjectPrivacyRegistry;

final class PlayerSnapshotBuilder {

    private final Arena arena;

    /**
     * Reports, by UUID, whether each captured player is swinging and for how many ticks.
     */
    private final PresenceTracker swings;

    /**
     * Entity IDs checked to set externallyHandled; when this is null, no player is marked.
     */
    private final IntSet entityTracker;

    private final boolean skipExempt;

    private final PlayerExemptions exemptions;

    private final SubjectPrivacyRegistry privacy;

    /**
     * Players seen inside the arena bounds at least once. A UUID in this set keeps the player
     * captured even from a world outside the arena.
     */
    private final Set<UUID> recordedPlayers = new HashSet<UUID>();

    private final PositionTracker particleCapture = new PositionTracker();

    private final SpawnLocationCache worldOrigins = new SpawnLocationCache();

    /**
     * Reused result list: snapshot clears and refills it, so a list returned earlier changes on
     * the next call.
     */
    private final ArrayList<ReplayMetadata> captured = new ArrayList<ReplayMetadata>();

    /**
     * Players skipped because the 1024 ceiling was reached, summed over every snapshot call of
     * this instance.
     */
    private long droppedCount;

    /**
     * Limits the ceiling warning to one log line per instance.
     */
    private boolean ceilingWarned;

    private static final Logger LOGGER =
            Logger.getLogger(PlayerSnapshotBuilder.class.getName());

    private static final PlayerIdentity.ProfileCache profileCache = new PlayerIdentity.ProfileCache();

    private static final ConcurrentMap<UUID, PlayerSample> sampleCache =
            new ConcurrentHashMap<UUID, PlayerSample>();

    private static final ConcurrentMap<UUID, Boolean> flagCache =
            new ConcurrentHashMap<UUID, Boolean>();

    private static final PermissionPrefixes.PrefixCache nameCache =
            new PermissionPrefixes.PrefixCache();

    /**
     * Version string read once at class load and passed to every profile lookup.
     */
    private static final String serverId = BukkitVersions.currentVersion();

    PlayerSnapshotBuilder(Arena arena, PresenceTracker swings) {
        this(arena, swings, true, new PlayerExemptions());
    }

    PlayerSnapshotBuilder(Arena arena, PresenceTracker swings, boolean skipExempt) {
        this(arena, swings, skipExempt, new PlayerExemptions());
    }

    PlayerSnapshotBuilder(Arena arena, PresenceTracker swings, boolean skipExempt,
            PlayerExemptions exemptions) {
        this(arena, swings, skipExempt, exemptions, null);
    }

    PlayerSnapshotBuilder(Arena arena, PresenceTracker swings, boolean skipExempt,
            PlayerExemptions exemptions, IntSet entityTracker) {
        this(arena, swings, skipExempt, exemptions, entityTracker, null);
    }

    /**
     * Null exemptions or privacy fall back to empty defaults, and entityTracker may be null. arena
     * and swings are used without checks and must be non-null.
     */
    PlayerSnapshotBuilder(Arena arena, PresenceTracker swings, boolean skipExempt,
            PlayerExemptions exemptions, IntSet entityTracker, SubjectPrivacyRegistry privacy) {
        this.arena = arena;
        this.swings = swings;
        this.skipExempt = skipExempt;
        this.exemptions = exemptions == null ? new PlayerExemptions() : exemptions;
        this.entityTracker = entityTracker;
        this.privacy = privacy == null ? new SubjectPrivacyRegistry() : privacy;
    }

    List<ReplayMetadata> snapshot() {
        Collection<? extends Player> onlinePlayers = Bukkit.getOnlinePlayers();
        captured.clear();
        // Capacity is capped at 1024 because considerPlayer never adds more entries than that.
        captured.ensureCapacity(Math.min(onlinePlayers.size(), 1024));

        // Lists are walked by index, which avoids creating an iterator; other collections use the
        // for-each loop.
        if (onlinePlayers instanceof List<?>) {
            List<? extends Player> list = (List<? extends Player>) onlinePlayers;
            for (int i = 0, n = list.size(); i < n; i++) {
                considerPlayer(list.get(i));
            }
        } else {
            for (Player player : onlinePlayers) {
                considerPlayer(player);
            }
        }

        return captured;
    }

    long getDroppedCount() {
        return droppedCount;
    }

    private void considerPlayer(Player player) {
        if (!player.isOnline()) {
            return;
        }
        if (exemptions.isExempt(player.getUniqueId())) {
            return;
        }
        if (isHidden(player.getUniqueId(), privacy)) {
            return;
        }
        // Vanished players are skipped only when skipExempt is set. Otherwise they are recorded
        // with concealed set.
        boolean vanished = RecordingFilters.isVanished(player);
        if (skipExempt && vanished) {
            return;
        }
        boolean redacted = isRedacted(player.getUniqueId(), privacy);
        boolean concealed = vanished || redacted;

        Location loc = player.getLocation();
        if (loc.getWorld() == null) {
            return;
        }
        String worldName = loc.getWorld().getName();
        // When the arena matches all worlds, the world test goes to matchesWorld; otherwise the
        // name must equal the arena's world exactly.
        boolean inArena = arena.matchesAll()
                ? arena.matchesWorld(worldName)
                : arena.worldName().equals(worldName);
        if (inArena && arena.contains(loc.getX(), loc.getY(), loc.getZ())) {
            recordedPlayers.add(player.getUniqueId());
        }
        // Players in the arena's world are captured even outside the bounds, while players
        // elsewhere are captured only if they were once inside the bounds. For example, a player
        // who entered the box and then moved to another world is still captured.
        if (!inArena && !recordedPlayers.contains(player.getUniqueId())) {
            return;
        }

        // The ceiling check comes after every filter, so only eligible players count toward the
        // 1024 and the drop counter.
        if (captured.size() >= 1024) {
            droppedCount = droppedCount + 1L;
            if (!ceilingWarned) {
                ceilingWarned = true;
                LOGGER.warning("ReplayCore capture exceeded the per-tick player ceiling"
                    + " (1024);"
                        + " recording the first 1024"
                        + " players and counting the rest (drop counts are reported"
                        + " at finalisation).");
            }
            return;
        }

        boolean swinging = swings.isPresent(player.getUniqueId());
        int swingTicks = swings.elapsedTicks(player.getUniqueId());
        boolean externallyHandled = entityTracker != null && entityTracker.contains(player.getEntityId());
        // The snapshot takes the tracker's from coordinates, yaw and pitch rather than the raw
        // location.
        PositionTracker.MoveResult result = resolvePosition(
                particleCapture, worldOrigins, player.getUniqueId(),
                loc, worldName);

        ReplayMetadata plain = buildSnapshot(player, result.getFromX(), result.getFromY(),
            result.getFromZ(), result.getYaw(), result.getPitch(), worldName,
                swinging, swingTicks, concealed, externallyHandled);
        // Redaction replaces only the name, and only when the registry has a display name; hidden
        // players never reach this point.
        ReplayMetadata presented = withDisplayName(plain, player.getUniqueId(), redacted, privacy);
        captured.add(presented);
    }

    static boolean isHidden(UUID uuid, SubjectPrivacyRegistry privacy) {
        return privacy.visibilityOf(uuid) == CaptureVisibility.HIDDEN;
    }

    static boolean isRedacted(UUID uuid, SubjectPrivacyRegistry privacy) {
        return privacy.visibilityOf(uuid) == CaptureVisibility.REDACTED;
    }

    static ReplayMetadata withDisplayName(ReplayMetadata metadata, UUID uuid, boolean redacted,
            SubjectPrivacyRegistry privacy) {
        if (!redacted) {
            return metadata;
        }
        String displayName = privacy.displayNameOf(uuid);
        if (displayName == null) {
            return metadata;
        }
        return metadata.withName(displayName);
    }

    /**
     * The start coordinates are the current location unless the cache knows a spawn for the world,
     * in which case the integer spawn coordinates replace them. Both the current location and the
     * start go to the tracker.
     */
    static PositionTracker.MoveResult resolvePosition(PositionTracker tracker,
            SpawnLocationCache origins, UUID uuid, Location loc, String worldName) {
        double startX = loc.getX();
        double startY = loc.getY();
        double startZ = loc.getZ();
        int[] spawn = origins.getSpawn(loc.getWorld(), worldName);
        if (spawn != null) {
            startX = spawn[0];
            startY = spawn[1];
            startZ = spawn[2];
        }
        return tracker.track(uuid, worldName, loc.getX(), loc.getY(), loc.getZ(),
                loc.getYaw(), loc.getPitch(), startX, startY, startZ);
    }

    /**
     * These shorter overloads pass false for concealed and externallyHandled.
     */
    static ReplayMetadata buildSnapshot(Player p, double x, double y, double z,
            float yaw, float pitch, String worldName,
            boolean swinging, int swingTicks) {
        return buildSnapshot(p, x, y, z, yaw, pitch, worldName, swinging, swingTicks, false, false);
    }

    static ReplayMetadata buildSnapshot(Player p, double x, double y, double z,
            float yaw, float pitch, String worldName,
            boolean swinging, int swingTicks, boolean concealed) {
        return buildSnapshot(p, x, y, z, yaw, pitch, worldName, swinging, swingTicks, concealed, false);
    }

    static ReplayMetadata buildSnapshot(Player p, double x, double y, double z,
            float yaw, float pitch, String worldName,
            boolean swinging, int swingTicks, boolean concealed,
            boolean externallyHandled) {
        ReplayPlayerState inv = ItemSnapshots.capture(p);
        float capturedBodyYaw = bodyYaw(p, yaw);
        int packedFlags = poseFlags(p, swinging);
        int usingItemTicks = activeItemUsedTicks(p);

        int usingItemRemaining;
        int usingItemKind;
        int usingHand;
        // A negative used time means no item is in use, so the remaining time, kind and hand
        // become -1, 0 and -1 without any further reads.
        if (usingItemTicks < 0) {
            usingItemRemaining = -1;
            usingItemKind = 0;
            usingHand = -1;
        } else {
            usingItemRemaining = remainingUseTicks(p, usingItemTicks);
            usingItemKind = activeItemKind(p);
            usingHand = activeHandIndex(p);
        }

        boolean burning = fireTicks(p) > 0;
        boolean glowing = isGlowing(p);

        PlayerIdentity.ProfileInfo profile = profileCache.resolve(
                p.getUniqueId(), p, serverId);

        String permissionPrefix = nameCache.getPrefixSummary(p.getUniqueId());

        // Without a pose sample, main hand and skin mask are -1, a value recordPoseSample never
        // stores, since it writes only 0 or 1 and 0 to 127.
        PlayerSample sample = sampleCache.get(p.getUniqueId());
        int mainHand = (sample == null) ? -1 : sample.mainHand;
        int skinMask = (sample == null) ? -1 : sample.skinMask;

        // A missing flag entry counts as no movement input.
        boolean movementInput = Boolean.TRUE.equals(flagCache.get(p.getUniqueId()));
        // Paddling is set only when the player rides a Boat and the last recorded input had a
        // direction pressed.
        boolean paddling = bothTrue(isOnBoat(p), movementInput);

        float attackCooldown = attackCooldown(p);

        return new ReplayMetadata(
                p.getUniqueId(),
                p.getName(),
                worldName,
                x, y, z,
                yaw, pitch,
                p.isSneaking(),
                p.isSprinting(),
                swinging,
                p.isOnGround(),
                capturedBodyYaw,
                packedFlags,
                swingTicks,
                usingItemTicks,
                usingItemRemaining,
                usingItemKind,
                inv,
                burning,
                profile.texture,
                profile.brand,
                profile.version,
                concealed,
                permissionPrefix,
                glowing,
                usingHand,
                externallyHandled,
                mainHand,
                skinMask,
                attackCooldown,
                paddling);
    }

    /**
     * Only a mainHand of exactly 1 is kept as 1. The skin mask is clamped to 0..127, so 200
     * becomes 127 and -3 becomes 0.
     */
    static void recordPoseSample(UUID uuid, int mainHand, int skinMask) {
        if (uuid == null) {
            return;
        }
        int safeMainHand = mainHand == 1 ? 1 : 0;
        int safeSkinMask = Math.max(0, Math.min(127, skinMask));
        sampleCache.put(uuid, new PlayerSample(safeMainHand, safeSkinMask));
    }

    /**
     * Stores whether any of the four direction inputs was pressed; buildSnapshot reads this for
     * the paddling flag.
     */
    static void recordFlags(UUID uuid, boolean forward, boolean backward,
            boolean left, boolean right) {
        if (uuid == null) {
            return;
        }
        flagCache.put(uuid, forward || backward || left || right);
    }

    static boolean bothTrue(boolean first, boolean second) {
        return first && second;
    }

    private static boolean isOnBoat(Player p) {
        try {
            return p.getVehicle() instanceof Boat;
        } catch (Throwable t) {
            return false;
        }
    }

    static int fireTicks(Player p) {
        try {
            return p.getFireTicks();
        } catch (Throwable t) {
            return 0;
        }
    }

    static boolean isGlowing(Player p) {
        try {
            return p.isGlowing();
        } catch (Throwable t) {
            return false;
        }
    }

    static float attackCooldown(Player p) {
        try {
            float value = p.getAttackCooldown();
            // Values outside 0 to 1 become NaN, as does any failure, so NaN marks a cooldown that
            // could not be read.
            return (value >= 0.0f && value <= 1.0f) ? value : Float.NaN;
        } catch (Throwable t) {
            return Float.NaN;
        }
    }

    /**
     * Clears every static cache entry for the player; the per-instance tracker and recordedPlayers
     * are left as they are.
     */
    static void forget(UUID uuid) {
        profileCache.remove(uuid);
        nameCache.invalidate(uuid);
        sampleCache.remove(uuid);
        flagCache.remove(uuid);
    }

    private static final class PlayerSample {
        private final int mainHand;
        private final int skinMask;

        private PlayerSample(int mainHand, int skinMask) {
            this.mainHand = mainHand;
            this.skinMask = skinMask;
        }
    }

    PositionTracker getParticleCapture() {
        return particleCapture;
    }

    /**
     * Returns -1 when no item is in use or the read fails. Otherwise it returns the used time,
     * with a negative value raised to 0.
     */
    static int activeItemUsedTicks(Player p) {
        try {
            if (!p.hasActiveItem()) {
                return -1;
            }
            int used = p.getActiveItemUsedTime();
            return used < 0 ? 0 : used;
        } catch (Throwable t) {
            return -1;
        }
    }

    /**
     * Returns the total use duration, used plus remaining, so used 10 and remaining 22 give 32. A
     * negative remaining time, a failed read or a total of 0 gives -1.
     */
    static int remainingUseTicks(Player p, int usedTicks) {
        int remaining;
        try {
            remaining = p.getActiveItemRemainingTime();
            if (remaining < 0) {
                return -1;
            }
        } catch (Throwable t) {
            return -1;
        }
        int total = usedTicks + remaining;
        return total > 0 ? total : -1;
    }

    /**
     * Returns the ItemCategory code for the active item's material name. It returns 0 when there
     * is no item, no material, or any step throws.
     */
    static int activeItemKind(Player p) {
        try {
            ItemStack stack = p.getActiveItem();
            if (stack == null) {
                return 0;
            }
            Material type = stack.getType();
            if (type == null) {
                return 0;
            }
            return ItemCategory.getCategory(type.name());
        } catch (Throwable t) {
            return 0;
        }
    }

    /**
     * Maps the off hand to 1 and the main hand to 0. Any other slot, null or a failure gives -1.
     */
    static int activeHandIndex(Player p) {
        try {
            EquipmentSlot hand = p.getActiveItemHand();
            if (hand == EquipmentSlot.OFF_HAND) {
                return 1;
            }
            if (hand == EquipmentSlot.HAND) {
                return 0;
            }
            return -1;
        } catch (Throwable t) {
            return -1;
        }
    }

    static float bodyYaw(Player p, float fallbackYaw) {
        try {
            return p.getBodyYaw();
        } catch (Throwable t) {
            return fallbackYaw;
        }
    }

    /**
     * Each read has its own fallback, so one failing call leaves the other flags intact. A pose
     * code of 0 with sneaking set becomes 1, so sneaking still shows when the pose reads as
     * standing.
     */
    static int poseFlags(Player p, boolean swinging) {
        int poseCode = 0;
        try {
            poseCode = poseCode(p.getPose());
        } catch (Throwable t) {
            poseCode = 0;
        }
        try {
            if (poseCode == 0 && p.isSneaking()) {
                poseCode = 1;
            }
        } catch (Throwable t) {
        }
        boolean sprinting = false;
        try {
            sprinting = p.isSprinting();
        } catch (Throwable t) {
            sprinting = false;
        }
        boolean riptide = false;
        try {
            riptide = p.isRiptiding();
        } catch (Throwable t) {
            riptide = false;
        }
        boolean blocking = false;
        try {
            blocking = p.isBlocking();
        } catch (Throwable t) {
            blocking = false;
        }
        boolean onGround = false;
        try {
            onGround = p.isOnGround();
        } catch (Throwable t) {
            onGround = false;
        }
        return PacketFlags.pack(poseCode, sprinting,
                swinging, riptide, blocking, onGround);
    }

    /**
     * Maps a pose to the code packed into the flags. This method never returns 6, and null or any
     * unlisted pose maps to 0.
     */
    static int poseCode(Pose pose) {
        if (pose == null) {
            return 0;
        }
        switch (pose) {
            case SNEAKING:
                return 1;
            case SLEEPING:
                return 2;
            case SWIMMING:
                return 3;
            case FALL_FLYING:
                return 4;
            case SITTING:
                return 5;
            case SPIN_ATTACK:
                return 7;
            default:
                return 0;
        }
    }
}
