/*
 * Immutable record of one kill: the victim, an optional killer, a timestamp, the origin server,
 * the replay and the tenant, plus an optional horizontal X/Z position. Both public constructors
 * pass into a private one, which checks the required fields and normalizes the names. The position
 * flag comes from the coordinates rather than from callers.
 */
package uk.co.pridenia.replaycore.internal.modern;

import java.util.UUID;

public final class KillEvent {
    private final UUID victimId;
    private final String victimName;
    private final UUID killerId;
    private final String killerName;
    private final long timestampMillis;
    private final String originServer;
    private final UUID replayId;
    private final String tenantId;
    private final double x;
    private final double z;
    private final boolean hasPosition;

    public KillEvent(UUID victimId, String victimName, UUID killerId, String killerName,
                     long timestampMillis, String originServer, UUID replayId, String tenantId) {
        // Without coordinates, both axes are NaN and hasPosition is false, so callers must check
        // hasPosition before reading getX or getZ.
        this(victimId, victimName, killerId, killerName, timestampMillis, originServer, replayId, tenantId,
                Double.NaN, Double.NaN, false);
    }

    public KillEvent(UUID victimId, String victimName, UUID killerId, String killerName,
                     long timestampMillis, String originServer, UUID replayId, String tenantId,
                     double x, double z) {
        // hasPosition is true only when both axes are finite; for example x=12.5, z=NaN stores
        // both values but reports no position.
        this(victimId, victimName, killerId, killerName, timestampMillis, originServer, replayId, tenantId,
                x, z, isFiniteCoordinate(x) && isFiniteCoordinate(z));
    }

    private KillEvent(UUID victimId, String victimName, UUID killerId, String killerName,
                      long timestampMillis, String originServer, UUID replayId, String tenantId,
                      double x, double z, boolean hasPosition) {
        // victimId and replayId are mandatory, while killerId may be null; a null victim or killer
        // name is stored as an empty string.
        if (victimId == null) {
            throw new IllegalArgumentException("victimId must not be null");
        }
        if (replayId == null) {
            throw new IllegalArgumentException("replayId must not be null");
        }
        this.victimId = victimId;
        this.victimName = victimName == null ? "" : victimName;
        this.killerId = killerId;
        this.killerName = killerName == null ? "" : killerName;
        this.timestampMillis = timestampMillis;
        // originServer and tenantId must contain non-whitespace text and are stored trimmed, so "
        // lobby " is kept as "lobby".
        this.originServer = requireText(originServer, "originServer");
        this.replayId = replayId;
        this.tenantId = requireText(tenantId, "tenantId");
        this.x = x;
        this.z = z;
        this.hasPosition = hasPosition;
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

    public boolean hasPosition() {
        return hasPosition;
    }

    public double getX() {
        return x;
    }

    public double getZ() {
        return z;
    }

    private static boolean isFiniteCoordinate(double value) {
        // Rejects NaN and both infinities; any other double, including zero or a negative value,
        // counts as finite.
        return !Double.isNaN(value) && !Double.isInfinite(value);
    }

    private static String requireText(String value, String fieldName) {
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalArgumentException(fieldName + " must not be empty");
        }
        return value.trim();
    }
}
