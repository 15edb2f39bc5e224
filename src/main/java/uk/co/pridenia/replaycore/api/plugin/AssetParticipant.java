/*
 * Pairs one player's UUID with an AssetRelationship and rejects null for either at construction,
 * so both accessors always return non-null values.
 */
package uk.co.pridenia.replaycore.api.plugin;

import java.util.Objects;
import java.util.UUID;

/**
 * A player involved in a catalogue entry and how.
 */
public final class AssetParticipant {
    private final UUID playerUuid;
    private final AssetRelationship relation;

    public AssetParticipant(final UUID playerUuid, final AssetRelationship relation) {
        // requireNonNull throws NullPointerException with the given message, so a participant with
        // a missing part is never created.
        this.playerUuid = Objects.requireNonNull(playerUuid, "playerUuid must not be null");
        this.relation = Objects.requireNonNull(relation, "relation must not be null");
    }

    public UUID playerUuid() {
        return playerUuid;
    }

    public AssetRelationship relation() {
        return relation;
    }
}
