/*
 * Decides on each run whether one player should be captured. If so, it builds a ReplayMetadata
 * snapshot from position, swing, hurt and privacy state and stores it in the shared buffers,
 * replacing the previous one. Every rejection untracks the player, so flushes stop delivering a
 * stale snapshot. Checks run in order: online, exempt, hidden, vanished with skipSpecialPlayers,
 * world present, then match world or earlier arena entry. Movement state and the arena flag live
 * in fields, so one task instance must stay with one player across runs.
 */
package uk.co.pridenia.replaycore.recorder.modern;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.Player;

import uk.co.pridenia.replaycore.internal.modern.Arena;
import uk.co.pridenia.replaycore.internal.modern.IntSet;
import uk.co.pridenia.replaycore.internal.modern.PlayerExemptions;
import uk.co.pridenia.replaycore.internal.modern.PositionTracker;
import uk.co.pridenia.replaycore.internal.modern.ReplayMetadata;
import uk.co.pridenia.replaycore.recorder.core.privacy.SubjectPrivacyRegistry;

/**
 * Capture of a single {@link Player} as a {@link ReplayMetadata} snapshot.
 *
 * <p>Assumes a single driving thread at a time; per-instance fields are
 * accessed without a lock.</p>
 *
 * <p>{@link #wasInArena} records whether the player has been seen inside the
 * arena; outside the match world a player who never entered is dropped.</p>
 */
final class PlayerCaptureTask implements Runnable {

    private final Player player;
    private final Arena arena;
    /**
     * Supplies both the swing flag and the tick value passed into the snapshot.
     */
    private final PresenceTracker swingTracker;
    private final boolean skipSpecialPlayers;
    /**
     * May be null; the snapshot's hurt flag is then always false.
     */
    private final IntSet hurtTracker;
    private final CaptureBuffers buffers;
    private final PlayerExemptions exemptPlayers;
    private final SubjectPrivacyRegistry privacyRegistry;

    /**
     * Set once the player has been seen inside the arena in the match world;
     * keeps them captured after they leave the match world.
     */
    private boolean wasInArena;

    /** Movement state passed to {@link PlayerSnapshotBuilder#trackMovement}. */
    private final PositionTracker moveSampler = new PositionTracker();

    /** Per-player sample state passed to {@link PlayerSnapshotBuilder#trackMovement}. */
    private final SpawnLocationCache sampleState = new SpawnLocationCache();

    /**
     * Builds with no hurt memory and no privacy registry.
     */
    PlayerCaptureTask(
            Player player,
            Arena arena,
            PresenceTracker swingTracker,
            boolean skipSpecialPlayers,
            CaptureBuffers buffers,
            PlayerExemptions exemptPlayers
    ) {
        this(player, arena, swingTracker, skipSpecialPlayers, null, buffers, exemptPlayers);
    }

    /**
     * @param hurtTracker entity-hurt memory, or {@code null} for no hurt signal.
     */
    PlayerCaptureTask(
            Player player,
            Arena arena,
            PresenceTracker swingTracker,
            boolean skipSpecialPlayers,
            IntSet hurtTracker,
            CaptureBuffers buffers,
            PlayerExemptions exemptPlayers
    ) {
        // Delegates with no privacy registry; the main constructor substitutes one.
        this(player, arena, swingTracker, skipSpecialPlayers, hurtTracker, buffers, exemptPlayers, null);
    }

    PlayerCaptureTask(
            Player player,
            Arena arena,
            PresenceTracker swingTracker,
            boolean skipSpecialPlayers,
            IntSet hurtTracker,
            CaptureBuffers buffers,
            PlayerExemptions exemptPlayers,
            SubjectPrivacyRegistry privacyRegistry
    ) {
        // hurtTracker and privacyRegistry are not checked here, because run and the assignment
        // below both handle null.
        if (player == null) {
            throw new IllegalArgumentException("player must not be null");
        }
        if (arena == null) {
            throw new IllegalArgumentException("arena must not be null");
        }
        if (swingTracker == null) {
            throw new IllegalArgumentException("swings must not be null");
        }
        if (buffers == null) {
            throw new IllegalArgumentException("buffers must not be null");
        }
        if (exemptPlayers == null) {
            throw new IllegalArgumentException("exemptPlayers must not be null");
        }
        this.player = player;
        this.arena = arena;
        this.swingTracker = swingTracker;
        this.skipSpecialPlayers = skipSpecialPlayers;
        this.hurtTracker = hurtTracker;
        this.buffers = buffers;
        this.exemptPlayers = exemptPlayers;
        // A missing registry becomes a new SubjectPrivacyRegistry, so the hidden and redacted
        // checks always have one to query.
        this.privacyRegistry = privacyRegistry == null ? new SubjectPrivacyRegistry() : privacyRegistry;
    }

    @Override
    public void run() {
        try {
            // The UUID is read before the online check so that an offline player can still be
            // untracked.
            UUID playerId = player.getUniqueId();
            if (!player.isOnline()) {
                buffers.untrackPlayer(playerId);
                return;
            }
            if (exemptPlayers.isExempt(playerId)) {
                buffers.untrackPlayer(playerId);
                return;
            }
            // Hidden players are removed entirely; redacted players are still captured further
            // down, with concealment and display-name handling.
            if (PlayerSnapshotBuilder.isHidden(playerId, privacyRegistry)) {
                buffers.untrackPlayer(playerId);
                return;
            }
            // Vanished players are skipped only with skipSpecialPlayers; otherwise they are captured as concealed.
            boolean vanished = RecordingFilters.isVanished(player);
            if (skipSpecialPlayers && vanished) {
                buffers.untrackPlayer(playerId);
                return;
            }
            // fullyRedacted is used twice: in the concealed flag and again in withDisplayName.
            boolean fullyRedacted = PlayerSnapshotBuilder.isRedacted(playerId, privacyRegistry);
            boolean concealedEntry = vanished || fullyRedacted;

            Location location = player.getLocation();
            // Without a world there is no name for the match-world test, so the player is
            // untracked.
            if (location.getWorld() == null) {
                buffers.untrackPlayer(playerId);
                return;
            }
            String worldName = location.getWorld().getName();
            // With a matches-all arena the world is tested through matchesWorld; otherwise only
            // the arena's own world name counts.
            boolean inMatchWorld = arena.isMatchesAll()
                    ? arena.matchesWorld(worldName)
                    : arena.getWorldName().equals(worldName);
            // wasInArena is only set here and never cleared, so one run inside the arena keeps the
            // player captured in any world afterwards.
            if (inMatchWorld && arena.contains(location.getX(), location.getY(), location.getZ())) {
                wasInArena = true;
            }
            // Outside the match world, players who never entered the arena are not captured.
            if (!inMatchWorld && !wasInArena) {
                buffers.untrackPlayer(playerId);
                return;
            }

            boolean swinging = swingTracker.isPresent(playerId);
            int currentTick = swingTracker.elapsedTicks(playerId);
            boolean hurt = hurtTracker != null && hurtTracker.contains(player.getEntityId());

            // Uses the per-instance movement and sample state, so the result depends on this
            // task's earlier runs.
            PositionTracker.MoveResult moveResult = PlayerSnapshotBuilder.resolvePosition(moveSampler, sampleState, playerId, location, worldName);

            ReplayMetadata snapshot = PlayerSnapshotBuilder.buildSnapshot(
                    player,
                    moveResult.getFromX(), moveResult.getFromY(), moveResult.getFromZ(),
                    moveResult.getYaw(), moveResult.getPitch(),
                    worldName,
                    swinging,
                    currentTick,
                    concealedEntry,
                    hurt
            );
            // The display name is applied after the build, based on fullyRedacted only, not on the
            // vanish flag.
            snapshot = PlayerSnapshotBuilder.withDisplayName(snapshot, playerId, fullyRedacted, privacyRegistry);
            // Overwrites this player's previous snapshot in the buffers.
            buffers.trackPlayer(snapshot);
        } catch (Throwable throwable) {
            // A failure is logged, and the player is neither tracked nor untracked, so the
            // previous snapshot remains in the buffers.
            CaptureErrorLog.logError("FoliaPlayerTask#run", throwable);
        }
    }
}
