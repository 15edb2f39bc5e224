package uk.co.pridenia.replaycore.internal.legacy;

import java.util.HashMap;
import java.util.Map;

/**
 * Simple registry that maps each {@link ProtocolVersion} to its
 * {@link RecorderFactory}.
 *
 * <p>The backing map is a plain {@link HashMap} and is not synchronized.</p>
 */
public final class RecorderFactoryRegistry {
    /**
     * One static map shared by all callers of this class. It is a HashMap without locking, so
     * concurrent register and lookup need outside synchronization.
     */
    private static final Map<ProtocolVersion, RecorderFactory> FACTORIES = new HashMap<>();

    private RecorderFactoryRegistry() {
        // static utility – no instantiation
    }

    /**
     * Register a factory for its version, replacing any previous one.
     *
     * @param factory must not be {@code null}
     */
    public static void register(RecorderFactory factory) {
        if (factory == null) {
            throw new IllegalArgumentException("factory must not be null");
        }
        // Registering a second factory for the same version silently replaces the first.
        FACTORIES.put(factory.getVersion(), factory);
    }

    /**
     * Retrieve the factory for a given protocol version.
     *
     * @param version protocol version (must not be null)
     * @return the registered {@link RecorderFactory}
     * @throws IllegalStateException if no factory is present for the version
     */
    public static RecorderFactory lookup(ProtocolVersion version) {
        if (version == null) {
            throw new IllegalArgumentException("version must not be null");
        }
        RecorderFactory factory = FACTORIES.get(version);
        // Throws rather than returning null; call isRegistered first to test without an exception.
        if (factory == null) {
            throw new IllegalStateException("No RecorderFactory registered for " + version);
        }
        return factory;
    }

    /**
     * @return {@code true} if a factory is registered for the given version.
     */
    public static boolean isRegistered(ProtocolVersion version) {
        if (version == null) {
            throw new IllegalArgumentException("version must not be null");
        }
        return FACTORIES.containsKey(version);
    }

    /**
     * Clears all registrations.
     */
    public static void clear() {
        // Removes registrations for every caller, because the map is static.
        FACTORIES.clear();
    }
}
