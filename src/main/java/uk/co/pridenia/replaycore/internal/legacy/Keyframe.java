package uk.co.pridenia.replaycore.internal.legacy;

import java.util.List;

/**
 * Full state snapshot at a reference tick.
 */
public final class Keyframe {

    /** Maximum players per keyframe. */
    public static final int MAX_PLAYERS = 1024;

    /** Maximum entities per keyframe. */
    public static final int MAX_ENTITIES = 20000;

    private final int tick;
    private final long timestamp;
    /**
     * Both lists are stored by reference, not copied. The size limits are checked only at
     * construction.
     */
    private final List<ParticleRecord> players;
    private final List<EntityRecord> entities;
    // May be null.
    private final WorldState worldState;

    /**
     * Validates the snapshot limits of this keyframe.
     *
     * @param tick reference tick
     * @param timestamp timestamp
     * @param players player records
     * @param entities entity records
     * @throws IllegalArgumentException when either list is null or exceeds its limit
     */
    public Keyframe(final int tick, final long timestamp, final List<ParticleRecord> players,
                    final List<EntityRecord> entities) {
        // Delegates with a null world state.
        this(tick, timestamp, players, entities, null);
    }

    /**
     * Validates the snapshot limits of this keyframe.
     *
     * @param tick reference tick
     * @param timestamp timestamp
     * @param players player records
     * @param entities entity records
     * @param worldState world state, or null
     * @throws IllegalArgumentException when either list is null or exceeds its limit
     */
    public Keyframe(final int tick, final long timestamp, final List<ParticleRecord> players,
                    final List<EntityRecord> entities, final WorldState worldState) {
        // Null checks come before the size checks, so size() is never called on null.
        if (players == null) {
            throw new IllegalArgumentException("players must not be null");
        }
        if (entities == null) {
            throw new IllegalArgumentException("entities must not be null");
        }
        // Limits are inclusive: exactly 1024 players or 20000 entities pass, and one more throws.
        if (players.size() > MAX_PLAYERS) {
            throw new IllegalArgumentException("Too many players in keyframe at tick "
                    + tick + ": " + players.size() + " > " + MAX_PLAYERS);
        }
        if (entities.size() > MAX_ENTITIES) {
            throw new IllegalArgumentException("Too many entities in keyframe at tick "
                    + tick + ": " + entities.size() + " > " + MAX_ENTITIES);
        }
        // tick and timestamp are not validated, so any value, including negative, is stored.
        this.tick = tick;
        this.timestamp = timestamp;
        this.players = players;
        this.entities = entities;
        this.worldState = worldState;
    }

    /** @return reference tick */
    public int getTick() {
        return tick;
    }

    /** @return timestamp */
    public long getTimestamp() {
        return timestamp;
    }

    /**
     * The world state, or null.
     *
     * @return the world state
     */
    public WorldState getWorldState() {
        return worldState;
    }

    /** @return player records */
    public List<ParticleRecord> getPlayers() {
        // Returns the same list that was passed to the constructor.
        return players;
    }

    /** @return entity records */
    public List<EntityRecord> getEntities() {
        return entities;
    }
}
