package uk.co.pridenia.replaycore.recorder.modern.deathcam;

import java.util.Objects;
import java.util.UUID;

/**
 * Immutable death snapshot, built by the platform glue from a death event and handed to {@link DeathCamRecorder}.
 */
public final class DeathRecord {

    private final UUID victimId;
    private final String victimName;
    private final UUID killerId;
    private final String killerName;
    private final long timestampMillis;
    private final String originServer;
    private final UUID replayId;
    private final String tenantId;
    // Victim world X/Z at death (NaN = unavailable).
    private final double locX;
    private final double locZ;
    // True when both coordinates are finite; computed once at construction.
    private final boolean hasLocationFlag;

    /**
     * @param killerId   UUID of the killer, or {@code null} when there is none.
     * @param replayId   replay id this death belongs to.
     */
    public DeathRecord(
            final UUID victimId,
            final String victimName,
            final UUID killerId,
            final String killerName,
            final long timestampMillis,
            final String originServer,
            final UUID replayId,
            final String tenantId) {
        // Records built without coordinates always report no location.
        this(victimId, victimName, killerId, killerName, timestampMillis, originServer, replayId, tenantId, Double.NaN, Double.NaN, false);
    }

    /**
     * Coordinate-carrying death snapshot. Non-finite coordinates count as absent.
     */
    public DeathRecord(
            final UUID victimId,
            final String victimName,
            final UUID killerId,
            final String killerName,
            final long timestampMillis,
            final String originServer,
            final UUID replayId,
            final String tenantId,
            final double locX,
            final double locZ) {
        // The flag is derived once here. An infinite or NaN value on either axis marks the whole
        // location absent, e.g. (12.5, NaN).
        this(victimId, victimName, killerId, killerName, timestampMillis, originServer, replayId, tenantId, locX, locZ,
                isFiniteCoordinate(locX) && isFiniteCoordinate(locZ));
    }

    // Canonical constructor carrying the computed location-presence flag.
    private DeathRecord(
            final UUID victimId, final String victimName, final UUID killerId, final String killerName,
            final long timestampMillis, final String originServer, final UUID replayId, final String tenantId,
            final double locX, final double locZ, final boolean hasLocationFlag) {
        this.victimId = Objects.requireNonNull(victimId, "victimId");
        // Null names become empty strings, so the getters never return null.
        this.victimName = victimName == null ? "" : victimName;
        // May be null when there was no killer.
        this.killerId = killerId;
        this.killerName = killerName == null ? "" : killerName;
        this.timestampMillis = timestampMillis;
        // Blank or null origin and tenant are rejected with IllegalArgumentException; stored
        // values are trimmed.
        this.originServer = requireNonEmpty(originServer, "originServer");
        this.replayId = Objects.requireNonNull(replayId, "replayId");
        this.tenantId = requireNonEmpty(tenantId, "tenantId");
        this.locX = locX;
        this.locZ = locZ;
        this.hasLocationFlag = hasLocationFlag;
    }

    /** True when {@link #getLocX()}/{@link #getLocZ()} carry a usable (finite) coordinate. */
    public boolean hasLocation() {
        return hasLocationFlag;
    }

    public double getLocX() {
        return locX;
    }

    public double getLocZ() {
        return locZ;
    }

    private static boolean isFiniteCoordinate(final double value) {
        // Equivalent to Double.isFinite: rejects NaN and both infinities.
        return !Double.isNaN(value) && !Double.isInfinite(value);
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

    private static String requireNonEmpty(final String value, final String name) {
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalArgumentException(name + " must not be empty");
        }
        // Returns the trimmed value, so "  lobby " is stored as "lobby".
        return value.trim();
    }
}
