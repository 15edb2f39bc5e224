package uk.co.pridenia.replaycore.api.plugin;

/**
 * An open match scope: the part of the recording that belongs to one external match.
 */
public final class ReplayScope {
    private final String scopeId;
    private final String collectionId;
    private final String externalMatchId;
    private final long startTick;
    private final ProcessingState state;

    /**
     * @param scopeId ReplayCore's scope id, used to address the scope
     * @param collectionId local collection the scope's replay is assembled in
     * @param externalMatchId the integrator's match id
     * @param startTick replay tick at which the scope began
     * @param state processing state of the scope's replay
     */
    public ReplayScope(final String scopeId, final String collectionId, final String externalMatchId,
            final long startTick, final ProcessingState state) {
        this.scopeId = scopeId;
        this.collectionId = collectionId;
        this.externalMatchId = externalMatchId;
        this.startTick = startTick;
        this.state = state;
    }

    public String scopeId() {
        return scopeId;
    }

    public String collectionId() {
        return collectionId;
    }

    public String externalMatchId() {
        return externalMatchId;
    }

    public long startTick() {
        return startTick;
    }

    public ProcessingState state() {
        return state;
    }
}
