/*
 * Lists the record protocol versions a recording can target; each constant fixes a numeric
 * protocol identifier and a display label at declaration, and the two getters return them
 * unchanged.
 */
package uk.co.pridenia.replaycore.internal.modern;

/** Supported record protocol versions. */
public enum ProtocolVersion {
    /** Protocol 47 - Minecraft 1.8.8. */
    LEGACY_188(47, "1.8.8"),
    /** Protocol 767 - Minecraft 1.21+. */
    MODERN(767, "1.21+");

    private final int protocolNumber;
    private final String displayName;

    ProtocolVersion(int protocolNumber, String displayName) {
        this.protocolNumber = protocolNumber;
        this.displayName = displayName;
    }

    public int getProtocolNumber() {
        return protocolNumber;
    }

    public String getDisplayName() {
        return displayName;
    }
}
