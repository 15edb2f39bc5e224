package uk.co.pridenia.replaycore.api.plugin;

/**
 * Lease state. A released or revoked lease stays distinct from a held one.
 */
public enum ReleaseState {
    /**
     * Check for HELD explicitly; RELEASED and REVOKED are separate end states.
     */
    HELD,
    RELEASED,
    REVOKED
}
