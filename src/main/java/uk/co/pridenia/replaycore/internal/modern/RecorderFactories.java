/*
 * Static registry that maps each ProtocolVersion to one ReplaySessionInfo. register fills it and
 * get and isRegistered read it. Entries are keyed by the version the factory itself reports, so
 * registration must come before lookup. clear empties the map for every caller.
 */
package uk.co.pridenia.replaycore.internal.modern;

import java.util.HashMap;
import java.util.Map;

public final class RecorderFactories {

    private static final Map<ProtocolVersion, ReplaySessionInfo> FACTORIES = new HashMap<>();

    private RecorderFactories() {}

    public static void register(ReplaySessionInfo factory) {
        if (factory == null) {
            throw new IllegalArgumentException("factory must not be null");
        }
        // A second factory reporting the same version replaces the first without any warning.
        FACTORIES.put(factory.getProtocolVersion(), factory);
    }

    public static ReplaySessionInfo get(ProtocolVersion version) {
        if (version == null) {
            throw new IllegalArgumentException("version must not be null");
        }
        ReplaySessionInfo factory = FACTORIES.get(version);
        if (factory == null) {
            // A missing version is an IllegalStateException, while null arguments are
            // IllegalArgumentException; isRegistered lets callers test first.
            throw new IllegalStateException("No RecorderFactory registered for " + version);
        }
        return factory;
    }

    public static boolean isRegistered(ProtocolVersion version) {
        if (version == null) {
            throw new IllegalArgumentException("version must not be null");
        }
        return FACTORIES.containsKey(version);
    }

    public static void clear() {
        FACTORIES.clear();
    }
}
