package uk.co.pridenia.replaycore.recorder.legacy;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;

import uk.co.pridenia.replaycore.internal.legacy.TriggerWindow;

/**
 * Fires {@link TriggerWindow#recordTrigger(long)} on entity-damage events
 * (MONITOR, ignoreCancelled) so combat timing contributes to the capture
 * gate.
 */
public final class LegacyCaptureGateCombatListener implements Listener {
    /** Supplies the trigger gate the listener feeds. */
    public interface GateSupplier {
        /** Returns the live {@link TriggerWindow}. */
        TriggerWindow getGate();
    }

    /** Current server tick, read once per damage event. */
    public interface TickSupplier {
        /** Returns the tick recorded as the trigger time. */
        long getTick();
    }

    private final GateSupplier gate;
    private final TickSupplier currentTick;

    /**
     * @param gate source of the live {@link TriggerWindow}.
     * @param currentTick supplier of the current server tick for each event.
     */
    public LegacyCaptureGateCombatListener(GateSupplier gate,
            TickSupplier currentTick) {
        // Fails at construction so the event handler never sees a null supplier.
        if (gate == null) {
            throw new IllegalArgumentException("gate must not be null");
        }
        if (currentTick == null) {
            throw new IllegalArgumentException("currentTick must not be null");
        }
        this.gate = gate;
        this.currentTick = currentTick;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityDamage(EntityDamageEvent event) {
        try {
            // The gate is fetched on each event, so a replaced TriggerWindow is used from the next
            // damage onward.
            TriggerWindow current = gate.getGate();
            // The tick is read once and recorded as the trigger time, whatever the damage type or
            // cause.
            current.recordTrigger(currentTick.getTick());
        } catch (Throwable t) {
            ReplayLog.logErrorOnce(
                    "LegacyCaptureGateCombatListener#onEntityDamage", t);
        }
    }
}
