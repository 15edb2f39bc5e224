package uk.co.pridenia.replaycore.internal.legacy;

/**
 * Enumeration of supported protocol versions.
 *
 * <p>Each enum constant carries the protocol ID integer and a display name.</p>
 */
public enum ProtocolVersion {
    /**
     * Java Edition protocol ID for Minecraft 1.8.8.
     */
    LEGACY_188(47, "1.8.8"),
    /**
     * Java Edition protocol ID for the 1.21+ series.
     */
    MODERN(767, "1.21+");

    /**
     * Factories are registered by the enum constant, so the numeric protocolId and the display
     * name are for reporting and do not affect lookup.
     */
    private final int protocolId;
    private final String displayName;

    ProtocolVersion(int protocolId, String displayName) {
        this.protocolId = protocolId;
        this.displayName = displayName;
    }

    /**
     * @return the protocol ID integer
     */
    public int getProtocolId() {
        return protocolId;
    }

    /**
     * @return a human‑readable name for diagnostics
     */
    public String getDisplayName() {
        return displayName;
    }
}
