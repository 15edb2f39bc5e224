package uk.co.pridenia.replaycore.recorder.legacy;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

import uk.co.pridenia.replaycore.api.plugin.CaptureVisibility;
import uk.co.pridenia.replaycore.internal.legacy.Arena;
import uk.co.pridenia.replaycore.internal.legacy.ClientIdentityResolver;
import uk.co.pridenia.replaycore.internal.legacy.IntMatcher;
import uk.co.pridenia.replaycore.internal.legacy.KeyframeSnapshot;
import uk.co.pridenia.replaycore.internal.legacy.LuckPermsMetaLookup;
import uk.co.pridenia.replaycore.internal.legacy.ParticleFlags;
import uk.co.pridenia.replaycore.internal.legacy.ParticleRecord;
import uk.co.pridenia.replaycore.internal.modern.PlayerExemptions;
import uk.co.pridenia.replaycore.internal.legacy.PositionTracker;
import uk.co.pridenia.replaycore.recorder.core.privacy.SubjectPrivacyRegistry;

/**
 * Builds per-tick {@link ParticleRecord} player subjects for online players
 * that are inside the arena or were seen there earlier in the session.
 */
final class PlayerSnapshotter {

    private final Arena area;
    /**
     * When true, vanished players are skipped. When false, the vanish flag is
     * still copied onto each {@link ParticleRecord}.
     */
    private final boolean excludeVanished;
    private final PlayerCooldowns tracker;
    private final PlayerExemptions exclusions;
    private final UuidTickCache statsSource;
    /** Per-player client-settings lookup. May be null. */
    private final ClientSettingsStore clientSettings;
    /** Optional matcher for the ids of entities hurt this tick. May be null. */
    private final IntMatcher hitEntities;
    private final ClientIdentityResolver.IdentityCache skinCache = new ClientIdentityResolver.IdentityCache();
    /** Cached per-player prefix lookups. */
    private final LuckPermsMetaLookup.MetaCache nameCache = new LuckPermsMetaLookup.MetaCache();
    /** Cached at construction so we don't call BukkitVersionParser per
     *  player per tick. */
    private final String serverVersion;
    /** Reused result list — cleared and refilled each call. */
    private final ArrayList<ParticleRecord> result = new ArrayList<>();
    /** Players seen inside the arena this session; they keep being
     *  captured after leaving it. */
    private final Set<UUID> seenIds = new HashSet<>();
    /** Per-player position tracking relative to the spawn anchor. */
    private final PositionTracker positionRecorder = new PositionTracker();
    /** Per-world spawn anchor lookup. */
    private final SpawnPointCache spawnPoints = new SpawnPointCache();
    /** Policy layer for recorded subjects — {@code HIDDEN} subjects are
     *  skipped, {@code REDACTED} subjects are flagged invisible and use the
     *  registry's display name when one is set. */
    private final SubjectPrivacyRegistry privacyRegistry;

    /** Constructs a snapshotter that skips vanished players. */
    PlayerSnapshotter(final RecordingSession session, final Arena arena) {
        // Defaults: no cooldown tracker, so onCooldown is false and ticksLeft is -1 on every
        // record, and there are no stats, hit-entity, client-settings or privacy sources.
        this(session, arena, true, null, new PlayerExemptions());
    }

    /**
     * Constructs a snapshotter with an explicit vanish-bypass policy and
     * no cooldown tracking.
     *
     * @param excludeVanished when true, vanished players are excluded
     *                          from the snapshot
     */
    PlayerSnapshotter(final RecordingSession session,
                      final Arena arena,
                      final boolean excludeVanished) {
        this(session, arena, excludeVanished, null, new PlayerExemptions());
    }

    /**
     * Constructs a snapshotter with a cooldown tracker.
     *
     * @param excludeVanished when true, vanished players are excluded
     *                          from the snapshot
     */
    PlayerSnapshotter(final RecordingSession session,
                      final Arena arena,
                      final boolean excludeVanished,
                      final PlayerCooldowns tracker) {
        this(session, arena, excludeVanished, tracker, new PlayerExemptions());
    }

    /**
     * Constructs a snapshotter with a cooldown tracker and exclusions.
     *
     * @param excludeVanished when true, vanished players are excluded
     *                          from the snapshot
     * @param exclusions players who must not be captured
     */
    PlayerSnapshotter(final RecordingSession session,
                      final Arena arena,
                      final boolean excludeVanished,
                      final PlayerCooldowns tracker,
                      final PlayerExemptions exclusions) {
        this(session, arena, excludeVanished, tracker, exclusions, null);
    }

    /**
     * Constructs a snapshotter with cooldown-tracking, exclusions, and the
     * stats source.
     *
     * @param statsSource per-player stats source. {@code null} disables
     *   stats sampling on every record.
     */
    PlayerSnapshotter(final RecordingSession session,
                      final Arena arena,
                      final boolean excludeVanished,
                      final PlayerCooldowns tracker,
                      final PlayerExemptions exclusions,
                      final UuidTickCache statsSource) {
        this(session, arena, excludeVanished, tracker, exclusions,
                statsSource, null);
    }

    /**
     * Constructs a snapshotter with optional hit-entity matching.
     *
     * @param hitEntities entity-id matcher, or {@code null} to disable
     *   hit matching.
     */
    PlayerSnapshotter(final RecordingSession session,
                      final Arena arena,
                      final boolean excludeVanished,
                      final PlayerCooldowns tracker,
                      final PlayerExemptions exclusions,
                      final UuidTickCache statsSource,
                      final IntMatcher hitEntities) {
        this(session, arena, excludeVanished, tracker, exclusions,
                statsSource, hitEntities, null);
    }

    /**
     * Constructs a snapshotter with optional hit-entity and client-settings tracking.
     * The client-settings store is consulted each frame for the leftHanded / viewDistance
     * fields stamped onto every player {@link ParticleRecord}.
     *
     * @param clientSettings per-player client settings, or {@code null} to leave
     *   those fields at the {@code -1} sentinel.
     */
    PlayerSnapshotter(final RecordingSession session,
                      final Arena arena,
                      final boolean excludeVanished,
                      final PlayerCooldowns tracker,
                      final PlayerExemptions exclusions,
                      final UuidTickCache statsSource,
                      final IntMatcher hitEntities,
                      final ClientSettingsStore clientSettings) {
        this(session, arena, excludeVanished, tracker, exclusions,
                statsSource, hitEntities, clientSettings, null);
    }

    /**
     * Constructs a snapshotter with a {@link SubjectPrivacyRegistry} used
     * to HIDE or REDACT opted-out subjects. Passing null uses an empty
     * registry.
     */
    PlayerSnapshotter(final RecordingSession session,
                      final Arena arena,
                      final boolean excludeVanished,
                      final PlayerCooldowns tracker,
                      final PlayerExemptions exclusions,
                      final UuidTickCache statsSource,
                      final IntMatcher hitEntities,
                      final ClientSettingsStore clientSettings,
                      final SubjectPrivacyRegistry privacyRegistry) {
        // Read once here, and every identity lookup this instance makes reuses it.
        this.serverVersion = BukkitVersionParser.getServerVersion();
        this.area = arena;
        this.excludeVanished = excludeVanished;
        this.tracker = tracker;
        // Null exclusions become an empty set, so isExempt can be called every tick without a null
        // check.
        this.exclusions = exclusions != null ? exclusions : new PlayerExemptions();
        this.statsSource = statsSource;
        this.hitEntities = hitEntities;
        this.clientSettings = clientSettings;
        // A null registry falls back to an empty one.
        this.privacyRegistry = privacyRegistry != null
                ? privacyRegistry
                : new SubjectPrivacyRegistry();
    }

    /** Returns the position tracker. */
    PositionTracker getPositionTracker() {
        // The live tracker is returned, so callers share its per-player state with this
        // snapshotter.
        return positionRecorder;
    }

    /** Cap on players captured per tick. */
    private static final int MAX_PLAYERS_PER_TICK = 1024;

    /** Returns every tracked, online player in the region this tick. */
    List<ParticleRecord> snapshotOnlinePlayers() {
        // An empty result is returned when the online roster can't be read.
        final java.util.Collection<? extends Player> online;
        try {
            online = Bukkit.getOnlinePlayers();
        } catch (final Exception ex) {
            // Clearing before returning keeps a failed roster read from handing back the previous
            // tick's records.
            result.clear();
            return result;
        }
        return snapshotPlayers(online);
    }

    /** Like {@link #snapshotOnlinePlayers()} but reads from a caller-supplied
     *  collection. */
    List<ParticleRecord> snapshotPlayers(final java.util.Collection<? extends Player> online) {
        // The same list instance is returned on every call, so a caller must finish with it or
        // copy it before the next snapshot.
        result.clear();
        for (final Player p : online) {
            // At most 1024 records per call. Players past the cap in iteration order are skipped
            // and are not added to seenIds this tick.
            if (result.size() >= MAX_PLAYERS_PER_TICK) break;
            // A caller-supplied collection may still hold players who have since gone offline.
            if (!p.isOnline()) continue;

            // Privacy visibility is checked before the vanish rule.
            boolean redacted = false;
            final CaptureVisibility visibility =
                    privacyRegistry.visibilityOf(p.getUniqueId());
            // HIDDEN is checked before the vanish, exemption and arena checks, so a hidden player
            // never enters seenIds.
            if (visibility == CaptureVisibility.HIDDEN) {
                continue;
            }
            if (visibility == CaptureVisibility.REDACTED) {
                redacted = true;
            }

            // Vanished or redacted players are flagged invisible.
            final boolean vanishBypass = RecordingRules.isVanished(p);
            // With skipping off, a vanished player is still captured but marked invisible.
            if (excludeVanished && vanishBypass) {
                continue;
            }
            final boolean invisible = vanishBypass || redacted;

            // Exempt players are skipped before the arena check, so they never join seenIds
            // either.
            if (exclusions.isExempt(p.getUniqueId())) continue;

            final Location loc = p.getLocation();
            // A location without a world can't be matched against the arena, and getName below
            // would fail.
            if (loc.getWorld() == null) continue;
            final String currentWorld = loc.getWorld().getName();
            // Multi-world arenas accept any included world. Otherwise the world name must equal
            // the arena's main world exactly.
            final boolean inCurrentScope = area.coversMultipleWorlds()
                    ? area.includesWorld(currentWorld)
                    : area.worldName().equals(currentWorld);
            final boolean inArena = inCurrentScope
                    && area.contains(loc.getX(), loc.getY(), loc.getZ());
            // Nothing in this class removes entries, so a player seen once stays captured for this
            // instance's lifetime, even outside the arena or in another world.
            if (inArena) seenIds.add(p.getUniqueId());

            // Keep players inside the arena or previously seen there.
            if (!inArena && !seenIds.contains(p.getUniqueId())) {
                continue;
            }

            final KeyframeSnapshot keyframe =
                    PlayerSnapshotFactory.create(p);
            final boolean onCooldown = tracker != null
                    && tracker.isOnCooldown(p.getUniqueId());
            final int ticksLeft = tracker != null
                    ? tracker.getElapsedTicks(p.getUniqueId())
                    : -1;
            final int poseFlags = poseFlags(p);
            final boolean onFire = fireTicks(p) > 0;
            // Glowing flag, read reflectively.
            final boolean glowing = isGlowing(p);
            final ClientIdentityResolver.ClientIdentity ident =
                    skinCache.getOrResolve(p.getUniqueId(), p, serverVersion);
            final String prefix = nameCache.lookup(p.getUniqueId());
            // World name only when it differs from the arena's main world.
            final String worldName = area.worldName().equals(currentWorld)
                    ? null
                    : currentWorld;
            // -1 when no stats source is set.
            final int recordedAge = statsSource != null
                    ? statsSource.getAge(p.getUniqueId())
                    : -1;
            // Limit and value are read only when age is non-negative. Otherwise limit is -1 and
            // value is 0.
            final int recordedLimit = (recordedAge >= 0 && statsSource != null)
                    ? statsSource.getLimit(p.getUniqueId())
                    : -1;
            final int recordedValue = (recordedAge >= 0 && statsSource != null)
                    ? statsSource.getValue(p.getUniqueId())
                    : 0;
            // Marks whether stats are present. For example, age 40 gives 0 and age -1 gives -1.
            final int statsFlag = recordedAge < 0 ? -1 : 0;
            final boolean wasHit = hitEntities != null
                    && hitEntities.test(p.getEntityId());
            final float attackCooldownValue =
                    AttackCooldownReader.attackCooldown(p);
            // Client settings, or null when unknown.
            final ClientSettingsStore.ClientSettings settings =
                    clientSettings == null ? null : clientSettings.find(p.getUniqueId());
            // The record's coordinates and angles come from the tracker's result, not straight
            // from loc.
            final PositionTracker.MoveResult mr = captureBounds(p.getUniqueId(), loc, currentWorld);
            // Redacted players use the registry's display name when one is set.
            String broadcastName = p.getName();
            if (redacted) {
                final String alias = privacyRegistry.displayNameOf(p.getUniqueId());
                // A redacted player without an alias keeps the real name. Non-redacted players
                // always use the real name.
                if (alias != null) broadcastName = alias;
            }
            // Arguments are positional, so keep their order in step with the ParticleRecord
            // constructor.
            result.add(new ParticleRecord(
                    p.getUniqueId(),
                    broadcastName,
                    worldName,
                    mr.getLastX(), mr.getLastY(), mr.getLastZ(),
                    mr.getLastYaw(), mr.getLastPitch(),
                    p.isSneaking(),
                    p.isSprinting(),
                    onCooldown,
                    p.isOnGround(),
                    Float.NaN,
                    poseFlags,
                    ticksLeft,
                    recordedAge, recordedLimit,
                    recordedValue, keyframe,
                    onFire,
                    ident.skinTextures,
                    ident.clientBrand,
                    ident.clientVersion,
                    invisible,
                    prefix,
                    glowing,
                    statsFlag,
                    wasHit,
                    // -1 when no client settings are known.
                    settings == null ? -1 : settings.leftHanded,
                    settings == null ? -1 : settings.viewDistance,
                    attackCooldownValue));
        }
        return result;
    }

    private PositionTracker.MoveResult captureBounds(final java.util.UUID uuid,
                                             final Location loc,
                                             final String currentWorld) {
        final double anchorX;
        final double anchorY;
        final double anchorZ;
        // When this world has no spawn position, the player's own position serves as the anchor.
        final int[] spawnXyz = spawnPoints.spawnPosition(loc.getWorld(), currentWorld);
        if (spawnXyz != null) {
            anchorX = spawnXyz[0];
            anchorY = spawnXyz[1];
            anchorZ = spawnXyz[2];
        } else {
            anchorX = loc.getX();
            anchorY = loc.getY();
            anchorZ = loc.getZ();
        }
        return positionRecorder.track(uuid, currentWorld,
                loc.getX(), loc.getY(), loc.getZ(),
                loc.getYaw(), loc.getPitch(),
                anchorX, anchorY, anchorZ);
    }

    /** Packs the sleeping/riding/sneaking pose and the blocking bit; -1 when
     *  the player is neither sleeping, riding nor blocking. A failing Bukkit
     *  call counts as false. */
    private static int poseFlags(final Player p) {
        // Each call is guarded on its own, so one failing getter doesn't discard the others.
        boolean sleeping = false;
        try { sleeping = p.isSleeping(); } catch (final Throwable t) { }
        boolean riding = false;
        try { riding = p.getVehicle() != null; } catch (final Throwable t) { }
        boolean sneaking = false;
        try { sneaking = p.isSneaking(); } catch (final Throwable t) { }
        boolean blocking = false;
        try { blocking = p.isBlocking(); } catch (final Throwable t) { }
        // Sneaking alone doesn't count here, so a player who is sneaking but not sleeping, riding
        // or blocking gets -1.
        boolean any = sleeping || riding || blocking;
        if (!any) return -1;
        int pose = 0;
        // Pose priority is sleeping (2), then riding (5), then sneaking (1). For example, sneaking
        // while blocking gives pose 1 with the blocking bit set.
        if (sleeping) pose = 2;
        else if (riding) pose = 5;
        else if (sneaking) pose = 1;
        // These bits are always packed as false.
        final boolean useItem = false;
        final boolean flying = false;
        final boolean onClimbable = false;
        return ParticleFlags.packFlags(pose, useItem, flying, onClimbable, blocking, false);
    }

    /**
     * A failing call reads as 0 ticks, so the record is stamped as not on fire.
     */
    private static int fireTicks(final Player p) {
        try {
            return p.getFireTicks();
        } catch (final Throwable t) {
            return 0;
        }
    }

    /** Cached {@code Entity#isGlowing()} reflection handle. Null where the
     *  method doesn't exist — calls short-circuit to false. */
    private static final Method isGlowingMethod = findIsGlowingMethod();
    private static final Object[] NO_ARGS = new Object[0];

    /**
     * Looked up once at class load. If the lookup fails, the handle stays null and glowing reads
     * false for every player.
     */
    private static Method findIsGlowingMethod() {
        try {
            return Entity.class.getMethod("isGlowing");
        } catch (final Throwable t) {
            return null;
        }
    }

    /** Reflective read of {@code Entity#isGlowing()}. Returns false when the
     *  method is unavailable or the call throws. */
    private static boolean isGlowing(final Player p) {
        final Method m = isGlowingMethod;
        if (m == null) return false;
        try {
            final Object out = m.invoke(p, NO_ARGS);
            // A null or non-Boolean result reads as false.
            return out instanceof Boolean && (Boolean) out;
        } catch (final Throwable t) {
            return false;
        }
    }

}
