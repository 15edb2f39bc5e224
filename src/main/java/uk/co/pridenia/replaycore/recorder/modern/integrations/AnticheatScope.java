package uk.co.pridenia.replaycore.recorder.modern.integrations;

import java.util.Collections;
import java.util.List;

/**
 * A world-scoped group of {@link AnticheatRule}s. {@link #matchesWorld} is tested first; within a
 * matching scope the engine walks {@link #rules()} in order and the first rule to fire decides the
 * flag's action.
 */
final class AnticheatScope {

    private final AnticheatGlob worldGlob;
    private final List<AnticheatRule> rules;

    AnticheatScope(AnticheatGlob worldGlob, List<AnticheatRule> rules) {
        this.worldGlob = worldGlob;
        // Read-only view of the given rules. Their configured order decides which matching rule
        // wins.
        this.rules = Collections.unmodifiableList(rules);
    }

    boolean matchesWorld(String worldName) {
        return worldGlob.matches(worldName);
    }

    List<AnticheatRule> rules() {
        return rules;
    }
}
