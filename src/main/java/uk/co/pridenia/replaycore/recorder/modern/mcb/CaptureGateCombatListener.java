package uk.co.pridenia.replaycore.recorder.modern.mcb;

import java.util.function.LongSupplier;
import java.util.function.Supplier;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;

/**
 * Feeds combat into the capture gate
 * ({@link uk.co.pridenia.replaycore.internal.modern.mcb.u}) on every
 * non-cancelled entity damage event, stamped with the current tick.
 *
 * <p>Each callback is wrapped in {@code Throwable} so the gate feed never
 * breaks the listener dispatch chain.
 */
public final class CaptureGateCombatListener implements Listener {

    private final Supplier<uk.co.pridenia.replaycore.internal.modern.mcb.u> gate;
    private final LongSupplier currentTick;

    /**
     * @param gate        supplies the live capture gate; must not be null
     * @param currentTick supplies the tick passed to the gate; must not be null
     */
    CaptureGateCombatListener(Supplier<uk.co.pridenia.replaycore.internal.modern.mcb.u> gate,
            LongSupplier currentTick) {
        // Both suppliers are checked here so the handler can call them without null checks.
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
     * MONITOR with ignoreCancelled means only damage that survived every other listener is fed in.
     * The gate and the tick are read per event, so a replaced gate is picked up.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityDamage(EntityDamageEvent event) {
        try {
            // Any damage taken counts as combat for the gate.
            gate.get().a(currentTick.getAsLong());
        } catch (Throwable t) {
            ac.a("CaptureGateCombatListener#onEntityDamage", t);
        }
    }
}
