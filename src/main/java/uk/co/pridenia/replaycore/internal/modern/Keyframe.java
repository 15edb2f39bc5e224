/*
 * Holds one tick's snapshot: a list of player metadata, a list of entity definitions and optional
 * world extras. The constructor rejects null lists and lists over the size caps. It then keeps the
 * list references as given, so later changes the caller makes to those lists show through the
 * getters.
 */
package uk.co.pridenia.replaycore.internal.modern;

import java.util.List;

/**
 * Keyframe holding player and entity states for a tick.
 */
public final class Keyframe {
    public static final int MAX_PLAYERS = 1024;
    public static final int MAX_ENTITIES = 20000;

    private final int tick;
    private final long time;
    private final List<ReplayMetadata> players;
    private final List<EntityDefinition> entities;
    private final WorldState extras;

    /**
     * This form leaves extras null, so getExtras can return null for keyframes built with it.
     */
    public Keyframe(int tick, long time, List<ReplayMetadata> players, List<EntityDefinition> entities) {
        this(tick, time, players, entities, null);
    }

    public Keyframe(int tick, long time, List<ReplayMetadata> players, List<EntityDefinition> entities, WorldState extras) {
        if (players == null) {
            throw new IllegalArgumentException("players must not be null");
        }
        if (entities == null) {
            throw new IllegalArgumentException("entities must not be null");
        }
        // Both limits are inclusive. Exactly 1024 players or 20000 entities is accepted, while
        // 1025 players throws with the tick and the count in the message.
        if (players.size() > MAX_PLAYERS) {
            throw new IllegalArgumentException("Too many players in keyframe at tick " + tick + ": " + players.size() + " > " + MAX_PLAYERS);
        }
        if (entities.size() > MAX_ENTITIES) {
            throw new IllegalArgumentException("Too many entities in keyframe at tick " + tick + ": " + entities.size() + " > " + MAX_ENTITIES);
        }

        this.tick = tick;
        this.time = time;
        this.players = players;
        this.entities = entities;
        this.extras = extras;
    }

    public int getTick() {
        return tick;
    }

    public long getTime() {
        return time;
    }

    public WorldState getExtras() {
        return extras;
    }

    public List<ReplayMetadata> getPlayers() {
        return players;
    }

    public List<EntityDefinition> getEntities() {
        return entities;
    }
}
