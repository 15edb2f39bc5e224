package uk.co.pridenia.replaycore.recorder.modern;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

/**
 * Probe for a far-away entity: runs {@code onEnteredGate} whenever the entity
 * is found inside the arena gate. Players and invalid entities are ignored.
 *
 * <p>Keeps a reusable scratch location, so one probe serves one entity.</p>
 */
final class EntityGateProbe implements Runnable {

    private final Entity entity;
    private final ArenaGate gate;
    private final Runnable onEntered;
    /** Reused scratch location for position reads. */
    private final Location scratchLocation = new Location(null, 0, 0, 0);

    EntityGateProbe(Entity entity, ArenaGate gate, Runnable onEnteredGate) {
        if (entity == null) {
            throw new IllegalArgumentException("entity must not be null");
        }
        if (gate == null) {
            throw new IllegalArgumentException("gate must not be null");
        }
        if (onEnteredGate == null) {
            throw new IllegalArgumentException("onEnteredGate must not be null");
        }
        this.entity = entity;
        this.gate = gate;
        this.onEntered = onEnteredGate;
    }

    @Override
    public void run() {
        try {
            // Players and invalid entities only skip this run; the probe does not stop itself.
            if (entity instanceof Player || !entity.isValid()) {
                return;
            }
            // Bukkit fills the passed location and returns it, which avoids allocating on each
            // probe.
            Location location = entity.getLocation(scratchLocation);
            if (location == null) {
                return;
            }
            if (gate.contains(location.getX(), location.getY(), location.getZ())) {
                // Runs on every probe that finds the entity inside, so the callback must tolerate
                // repeated calls.
                onEntered.run();
            }
        } catch (Throwable throwable) {
            // Every failure is logged and swallowed, so nothing propagates to the scheduler.
            CaptureErrorLog.logError("FoliaEntityGateProbe#run", throwable);
        }
    }
}
