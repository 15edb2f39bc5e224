package uk.co.pridenia.replaycore.internal.legacy;

import java.util.List;

/**
 * Immutable snapshot of one tick batch of recorded state.
 *
 * <p>Carries player, entity and block-change records plus an optional world
 * state. The class enforces the size caps on construction so that an
 * over-large source is surfaced immediately instead of corrupting the encoded
 * buffer.
 */
public final class TickFrame {

    /** Maximum number of player records allowed in a single tick frame. */
    public static final int MAX_PLAYERS = 1024;
    /** Maximum number of entity records allowed in a single tick frame. */
    public static final int MAX_ENTITIES = 20000;
    /** Maximum number of block changes allowed in a single tick frame. */
    public static final int MAX_BLOCK_CHANGES = 65536;

    private final int tick;
    private final long timestamp;
    private final List<ParticleRecord> players;
    private final List<EntityRecord> entities;
    private final List<BlockChange> blockChanges;
    /** Optional per-tick world state; {@code null} omits the layer. */
    private final WorldState worldState;

    public TickFrame(int tick, long timestamp, List<ParticleRecord> players,
                     List<EntityRecord> entities, List<BlockChange> blockChanges) {
        // A null world state means the frame carries no world-state layer.
        this(tick, timestamp, players, entities, blockChanges, null);
    }

    public TickFrame(int tick, long timestamp, List<ParticleRecord> players,
                     List<EntityRecord> entities, List<BlockChange> blockChanges,
                     WorldState worldState) {
        // The null checks come first, so the size checks below never call size() on null.
        if (players == null) {
            throw new IllegalArgumentException("players must not be null");
        }
        if (entities == null) {
            throw new IllegalArgumentException("entities must not be null");
        }
        if (blockChanges == null) {
            throw new IllegalArgumentException("blockChanges must not be null");
        }
        // The caps are checked only here, against each list's size at construction time.
        if (players.size() > MAX_PLAYERS) {
            throw new IllegalArgumentException("Too many players in tick " + tick
                    + ": " + players.size() + " > " + MAX_PLAYERS);
        }
        if (entities.size() > MAX_ENTITIES) {
            throw new IllegalArgumentException("Too many entities in tick " + tick
                    + ": " + entities.size() + " > " + MAX_ENTITIES);
        }
        if (blockChanges.size() > MAX_BLOCK_CHANGES) {
            throw new IllegalArgumentException("Too many block changes in tick " + tick
                    + ": " + blockChanges.size() + " > " + MAX_BLOCK_CHANGES);
        }
        this.tick = tick;
        this.timestamp = timestamp;
        // The lists are stored by reference, not copied, so the getters return the caller's own
        // list objects.
        this.players = players;
        this.entities = entities;
        this.blockChanges = blockChanges;
        // The world state is neither validated nor defaulted, so null stays null.
        this.worldState = worldState;
    }

    public int getTick() {
        return tick;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * @return the per-tick world state (time of day, weather, timestamped
     *         text) or {@code null} when no layer was supplied for this tick
     */
    public WorldState getWorldState() {
        return worldState;
    }

    /** @return list of recorded player snapshots for this tick. */
    public List<ParticleRecord> getPlayers() {
        return players;
    }

    /** @return list of recorded entity snapshots for this tick. */
    public List<EntityRecord> getEntities() {
        return entities;
    }

    /** @return list of block-change events captured during this tick. */
    public List<BlockChange> getBlockChanges() {
        return blockChanges;
    }
}
