/*
 * Holds one integration's id, outcome state and detail text, as collected by the integration
 * manager and the placeholder registration.
 */
package uk.co.pridenia.replaycore.recorder.legacy.integrations;

/** Immutable human-readable integration health entry. */
public final class IntegrationStatus {
    public enum State {
        ACTIVE,
        ABSENT,
        OLD_VERSION,
        NO_SUPPORTED_EVENTS,
        ERROR
    }

    private final String id;
    private final State state;
    private final String detail;

    public IntegrationStatus(String id, State state, String detail) {
        this.id = id;
        this.state = state;
        // A null detail becomes an empty string, so detail() never returns null.
        this.detail = detail == null ? "" : detail;
    }

    public String id() { return id; }
    public State state() { return state; }
    public String detail() { return detail; }
    public boolean active() { return state == State.ACTIVE; }
}
