package uk.co.pridenia.replaycore.api.plugin;

import java.util.Objects;
import java.util.Optional;

/**
 * Static access to the running ReplayCore API, for plug-ins that do not use the services manager.
 */
public final class ReplayCoreProvider {
    private static volatile ReplayCoreApi api;

    private ReplayCoreProvider() {
    }

    /** @return the published API, empty while ReplayCore is not running */
    public static Optional<ReplayCoreApi> get() {
        return Optional.ofNullable(api);
    }

    /** Publishes the API; called by the runtime once its services are registered. */
    public static void set(final ReplayCoreApi value) {
        api = Objects.requireNonNull(value, "api must not be null");
    }

    /** Withdraws the API; called by the runtime when it stops. */
    public static void clear() {
        api = null;
    }
}
