package uk.co.pridenia.replaycore.recorder.modern;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;

/**
 * Notifies the capture gate of every non-cancelled entity damage event,
 * stamped with the current tick.
 *
 * <p>The gate is looked up through a supplier on each event rather than
 * held directly.</p>
 */
public final class CaptureGateCombatListener implements Listener {

    private final java.util.function.Supplier<uk.co.pridenia.replaycore.internal.modern.TickGate> gate;
    private final java.util.function.LongSupplier currentTick;

    CaptureGateCombatListener(
            java.util.function.Supplier<uk.co.pridenia.replaycore.internal.modern.TickGate> gate,
            java.util.function.LongSupplier currentTick) {
        if (gate == null) {
            throw new IllegalArgumentException("gate must not be null");
        }
        if (currentTick == null) {
            throw new IllegalArgumentException("currentTick must not be null");
        }
        this.gate = gate;
        this.currentTick = currentTick;
    }

    /**
     * MONITOR with ignoreCancelled, so only damage that survives all other handlers reaches the
     * gate.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityDamage(EntityDamageEvent event) {
        try {
            // Any failure, including the supplier returning null, is logged instead of propagating
            // into the event.
            gate.get().trigger(currentTick.getAsLong());
        } catch (Throwable capture) {
            CaptureErrorLog.logError("CaptureGateCombatListener#onEntityDamage", capture);
        }
    }
}
