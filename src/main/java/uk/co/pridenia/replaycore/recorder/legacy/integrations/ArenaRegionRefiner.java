package uk.co.pridenia.replaycore.recorder.legacy.integrations;

import uk.co.pridenia.replaycore.internal.legacy.Arena;

/**
 * Strategy for refining the region of an arena. Implementations may mutate
 * the supplied arena in place.
 */
public interface ArenaRegionRefiner {
    /**
     * No-op default for callers without a refiner; it leaves the arena unchanged.
     */
    ArenaRegionRefiner NONE = new ArenaRegionRefiner() {
        @Override public void refine(Arena arena) {}
    };

    void refine(Arena arena);
}
