package uk.co.pridenia.replaycore.recorder.legacy;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import uk.co.pridenia.replaycore.internal.legacy.Arena;
import uk.co.pridenia.replaycore.recorder.legacy.integrations.ArenaRegionRefiner;

/**
 * The single, swappable owner of the recorder's {@link Arena} region. It is constructed
 * from an initial region and implements {@link ArenaRegionRefiner}, so the region can be
 * replaced in place; readers go through {@link #currentArena()} and observe the refined
 * arena on their next call with no rewiring.
 *
 * <p>The {@link AtomicReference} publishes the current {@link Arena}, so
 * {@link #currentArena()} is safe to call from any thread.
 */
final class ArenaHolder implements ArenaRegionRefiner {

    /** The current region. */
    private final AtomicReference<Arena> arenaRef;

    /**
     * Notified with every refined {@link Arena}; {@code null} when nobody listens.
     */
    private final Consumer<Arena> onRefine;

    /**
     * Seeds the holder with the initial region. {@code onRefine} may be null.
     */
    ArenaHolder(Arena initial, Consumer<Arena> onRefine) {
        if ((initial == null))
            throw new IllegalArgumentException("initial arena must not be null");
        this.arenaRef = new AtomicReference<>(initial);
        this.onRefine = onRefine;
    }

    /** Replaces the region and notifies the listener; a null region is ignored. */
    @Override
    public void refine(Arena refinedArena) {
        // Ignoring null keeps currentArena from ever returning null.
        if ((refinedArena == null))
            return;
        // Set before notifying, so a listener that calls currentArena sees the new region. The
        // listener runs on the refining thread.
        arenaRef.set(refinedArena);
        if ((onRefine != null))
            onRefine.accept(refinedArena);
    }

    /**
     * The current region. Safe from any thread; the {@link AtomicReference} read is the
     * whole cost.
     */
    Arena currentArena() {
        return arenaRef.get();
    }

}
