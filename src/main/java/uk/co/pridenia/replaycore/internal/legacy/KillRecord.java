/*
 * Immutable record of one kill. It ties a victim and an optional killer to a timestamp, an origin
 * server, a replay and a tenant, with an optional horizontal X/Z position. Both public
 * constructors pass through one private constructor that validates and normalises the input.
 * Victim and replay ids are required, names default to empty, and origin server and tenant must be
 * non-blank and are stored trimmed. Whether a position is present is held in a separate located
 * flag rather than worked out from the coordinates when read.
 */
package uk.co.pridenia.replaycore.internal.legacy;

import java.util.UUID;

public final class KillRecord {

    private final UUID victimId;

    private final String victimName;

    private final UUID killerId;

    private final String killerName;

    private final long timestampMillis;

    private final String originServer;

    private final UUID replayId;

    private final String tenantId;

    /**
     * Horizontal coordinates only. When located is false they may hold NaN or an infinite value
     * exactly as passed in, so check isLocated before reading them.
     */
    private final double locationX;
    private final double locationZ;
    private final boolean located;

    /**
     * Creates a record with no position: both coordinates become NaN and located is false.
     */
    public KillRecord(final UUID victimId,
                      final String victimName,
                      final UUID killerId,
                      final String killerName,
                      final long timestampMillis,
                      final String originServer,
                      final UUID replayId,
                      final String tenantId) {
        this(victimId, victimName, killerId, killerName, timestampMillis, originServer, replayId, tenantId,
            Double.NaN, Double.NaN, false);
    }

    /**
     * Creates a record with a position; located is true only when both coordinates are finite, so
     * (12.5, Infinity) keeps both values but reports isLocated() as false.
     */
    public KillRecord(final UUID victimId,
                      final String victimName,
                      final UUID killerId,
                      final String killerName,
                      final long timestampMillis,
                      final String originServer,
                      final UUID replayId,
                      final String tenantId,
                      final double locationX,
                      final double locationZ) {
        this(victimId, victimName, killerId, killerName, timestampMillis, originServer, replayId, tenantId,
            locationX, locationZ, isFiniteCoordinate(locationX) && isFiniteCoordinate(locationZ));
    }

    /**
     * Shared validation path; throws IllegalArgumentException for a null victim or replay id, or
     * for a null or whitespace-only origin server or tenant.
     */
    private KillRecord(final UUID victimId,
                       final String victimName,
                       final UUID killerId,
                       final String killerName,
                       final long timestampMillis,
                       final String originServer,
                       final UUID replayId,
                       final String tenantId,
                       final double locationX,
                       final double locationZ,
                       final boolean located) {
        if (victimId == null) {
            throw new IllegalArgumentException("victimId must not be null");
        }
        if (replayId == null) {
            throw new IllegalArgumentException("replayId must not be null");
        }
        this.victimId = victimId;
        // A null name becomes empty, so the name getters never return null; killerId itself may
        // stay null.
        this.victimName = victimName == null ? "" : victimName;
        this.killerId = killerId;
        this.killerName = killerName == null ? "" : killerName;
        this.timestampMillis = timestampMillis;
        // Stored trimmed, so "  lobby-1 " is kept as "lobby-1".
        this.originServer = requireNonEmpty(originServer, "originServer");
        this.replayId = replayId;
        this.tenantId = requireNonEmpty(tenantId, "tenantId");
        this.locationX = locationX;
        this.locationZ = locationZ;
        this.located = located;
    }

    public UUID getVictimId() {
        return victimId;
    }

    public String getVictimName() {
        return victimName;
    }

    public UUID getKillerId() {
        return killerId;
    }

    public String getKillerName() {
        return killerName;
    }

    public long getTimestampMillis() {
        return timestampMillis;
    }

    public String getOriginServer() {
        return originServer;
    }

    public UUID getReplayId() {
        return replayId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public boolean isLocated() {
        return located;
    }

    public double getLocationX() {
        return locationX;
    }

    public double getLocationZ() {
        return locationZ;
    }

    private static boolean isFiniteCoordinate(final double value) {
        return !Double.isNaN(value) && !Double.isInfinite(value);
    }

    /**
     * Rejects null or whitespace-only input with a message naming the field, and otherwise returns
     * the trimmed value.
     */
    private static String requireNonEmpty(final String value, final String field) {
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalArgumentException(field + " must not be empty");
        }
        return value.trim();
    }
}
