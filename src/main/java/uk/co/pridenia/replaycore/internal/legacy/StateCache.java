package uk.co.pridenia.replaycore.internal.legacy;

import java.nio.file.Path;
import java.util.function.Consumer;

import uk.co.pridenia.replaycore.internal.modern.ConfigCache;

/**
 * Last-known copies of cloud responses (capture controls, chat-trigger categories) for one
 * connection scope, so they apply at startup while the cloud copy is refreshed. Storage is the
 * shared {@link ConfigCache}; failures go to the warning sink and are never thrown.
 */
public final class StateCache {
    private final ConfigCache cache;

    /**
     * @param scope the connection scope, e.g. the server UUID plus ":" and the server-id label
     */
    public StateCache(Path directory, String scope, Consumer<String> warningSink) {
        this.cache = new ConfigCache(directory, scope, warningSink);
    }

    /** @return the stored copy, or null when there is none or it cannot be read */
    public String get(String key) {
        return cache.readCache(key);
    }

    /** Replaces the stored copy; a null value is ignored. */
    public void put(String key, String value) {
        cache.writeCache(key, value);
    }
}
