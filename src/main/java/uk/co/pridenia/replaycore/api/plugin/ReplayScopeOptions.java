package uk.co.pridenia.replaycore.api.plugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Options of a scope opened for an external recording.
 */
public final class ReplayScopeOptions {
    private final String category;
    private final String mode;
    private final String policyId;
    private final List<String> worlds;
    private final Map<String, String> metadata;

    /**
     * @param category replay category
     * @param mode game mode
     * @param policyId capture policy id
     * @param worlds worlds the scope covers; null is treated as empty
     * @param metadata scope metadata; null is treated as empty
     */
    public ReplayScopeOptions(final String category, final String mode, final String policyId,
            final List<String> worlds, final Map<String, String> metadata) {
        this.category = category;
        this.mode = mode;
        this.policyId = policyId;
        this.worlds = worlds == null
                ? Collections.<String>emptyList()
                : Collections.unmodifiableList(new ArrayList<>(worlds));
        this.metadata = metadata == null
                ? Collections.<String, String>emptyMap()
                : Collections.unmodifiableMap(new LinkedHashMap<>(metadata));
    }

    public String category() {
        return category;
    }

    public String mode() {
        return mode;
    }

    public String policyId() {
        return policyId;
    }

    public List<String> worlds() {
        return worlds;
    }

    public Map<String, String> metadata() {
        return metadata;
    }
}
