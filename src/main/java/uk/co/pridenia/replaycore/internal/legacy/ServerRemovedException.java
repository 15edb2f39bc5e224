package uk.co.pridenia.replaycore.internal.legacy;

/**
 * The cloud answered SERVER_REMOVED: this server was removed in the Dashboard and must be
 * reconnected there.
 */
public final class ServerRemovedException extends JsonException {
    private static final long serialVersionUID = 1L;

    public ServerRemovedException(String message) {
        super(message);
    }
}
