/*
 * Carries the captured state of one tick: its index, its timestamp, its player, entity and
 * block-change lists, and an optional WorldState. The constructor rejects null lists and lists
 * above fixed per-tick limits, so surplus must be trimmed before a snapshot is built. The lists
 * are stored as passed and the getters return them without copying.
 */
package uk.co.pridenia.replaycore.internal.modern;

import java.util.List;

public final class TickSnapshot {

    public static final int MAX_PLAYERS = 1024;
    public static final int MAX_ENTITIES = 20000;
    /**
     * CaptureStats counts the block updates removed to stay within this per-tick limit.
     */
    public static final int MAX_BLOCK_CHANGES = 65536;

    private final int tickIndex;
    private final long timestamp;
    private final List<ReplayMetadata> players;
    private final List<EntityDefinition> entities;
    private final List<BinaryRecord> blockChanges;

    private final WorldState environment;

    public TickSnapshot(int tickIndex, long timestamp, List<ReplayMetadata> players,
                        List<EntityDefinition> entities, List<BinaryRecord> blockChanges) {
        // The shorter form leaves environment null, and getEnvironment then returns null.
        this(tickIndex, timestamp, players, entities, blockChanges, null);
    }

    public TickSnapshot(int tickIndex, long timestamp, List<ReplayMetadata> players,
                        List<EntityDefinition> entities, List<BinaryRecord> blockChanges,
                        WorldState environment) {
        if (players == null) {
            throw new IllegalArgumentException("players must not be null");
        }
        if (entities == null) {
            throw new IllegalArgumentException("entities must not be null");
        }
        if (blockChanges == null) {
            throw new IllegalArgumentException("blockChanges must not be null");
        }
        // The limits are inclusive: exactly 1024 players, 20,000 entities or 65,536 block changes
        // pass, and one more throws IllegalArgumentException naming the tick.
        if (players.size() > MAX_PLAYERS) {
            throw new IllegalArgumentException("Too many players in tick " + tickIndex
                    + ": " + players.size() + " > " + MAX_PLAYERS);
        }
        if (entities.size() > MAX_ENTITIES) {
            throw new IllegalArgumentException("Too many entities in tick " + tickIndex
                    + ": " + entities.size() + " > " + MAX_ENTITIES);
        }
        if (blockChanges.size() > MAX_BLOCK_CHANGES) {
            throw new IllegalArgumentException("Too many block changes in tick " + tickIndex
                    + ": " + blockChanges.size() + " > " + MAX_BLOCK_CHANGES);
        }

        this.tickIndex = tickIndex;
        this.timestamp = timestamp;
        // Stored by reference, so later changes the caller makes to a list are visible here and
        // are not checked against the limits again.
        this.players = players;
        this.entities = entities;
        this.blockChanges = blockChanges;
        this.environment = environment;
    }

    public int getTickIndex() {
        return tickIndex;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public WorldState getEnvironment() {
        return environment;
    }

    public List<ReplayMetadata> getPlayers() {
        return players;
    }

    public List<EntityDefinition> getEntities() {
        return entities;
    }

    public List<BinaryRecord> getBlockChanges() {
        return blockChanges;
    }
}
