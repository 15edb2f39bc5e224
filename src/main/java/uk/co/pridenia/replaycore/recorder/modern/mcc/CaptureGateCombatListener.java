/*
 * Listens for entity damage at MONITOR priority, skipping cancelled events, and on each one passes
 * the current tick to a() on whatever the gate supplier returns at that moment; any throwable is
 * handed to ac.a with a label, so nothing escapes into event dispatch.
 */
package uk.co.pridenia.replaycore.recorder.modern.mcc;

import java.util.function.LongSupplier;
import java.util.function.Supplier;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;

import uk.co.pridenia.replaycore.internal.modern.mcc.u;

public final class CaptureGateCombatListener implements Listener {

    private final Supplier<u> gate;
    private final LongSupplier currentTick;

    CaptureGateCombatListener(Supplier<u> gate, LongSupplier currentTick) {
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
            // The gate is looked up on every event, so a replaced gate is used from the next hit
            // onward; the event itself is never read.
            gate.get().a(currentTick.getAsLong());
        } catch (Throwable t) {
            ac.a("CaptureGateCombatListener#onEntityDamage", t);
        }
    }
}
