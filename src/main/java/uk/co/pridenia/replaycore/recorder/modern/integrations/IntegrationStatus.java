/*
 * Immutable status for one integration adapter, made up of its id, state and detail text.
 */
package uk.co.pridenia.replaycore.recorder.modern.integrations;

/** Status for one integration adapter. */
public final class IntegrationStatus {

    public enum State { ACTIVE, ABSENT, OLD_VERSION, NO_SUPPORTED_EVENTS, ERROR }

    private final String id;
    private final State state;
    private final String detail;

    public IntegrationStatus(String id, State state, String detail) {
        this.id = id;
        this.state = state;
        // A null detail is stored as an empty string, so detail() never returns null.
        this.detail = detail == null ? "" : detail;
    }

    public String id() { return id; }
    public State state() { return state; }
    public String detail() { return detail; }
    /**
     * Only ACTIVE counts as active; every other state returns false.
     */
    public boolean active() { return state == State.ACTIVE; }
}
