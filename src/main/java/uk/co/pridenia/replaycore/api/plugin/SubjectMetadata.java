package uk.co.pridenia.replaycore.api.plugin;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * String key/value metadata of an external subject.
 */
public final class SubjectMetadata {
    private final Map<String, String> values;

    /**
     * @param values metadata entries; null is treated as empty. The map is copied, keeping its order.
     */
    public SubjectMetadata(final Map<String, String> values) {
        this.values = values == null
                ? Collections.<String, String>emptyMap()
                : Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }

    /** @return immutable metadata entries in insertion order */
    public Map<String, String> values() {
        return values;
    }
}
