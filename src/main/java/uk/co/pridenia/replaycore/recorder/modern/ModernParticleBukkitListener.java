/*
 * Forwards three kinds of Bukkit event to a ParticleCapture as single particle entries at the
 * event's location: entity explosions, firework bursts and totem resurrections. Each handler
 * resolves a location, returns early unless isInArena accepts it, and then enqueues with the same
 * fixed offsets, count and final argument. Only the resurrect handler involves a player, so it
 * alone consults the exemption and vanish filters. Exceptions are logged through CaptureErrorLog
 * and dropped.
 */
package uk.co.pridenia.replaycore.recorder.modern;

import org.bukkit.Location;
import org.bukkit.entity.Firework;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.EntityResurrectEvent;
import org.bukkit.event.entity.FireworkExplodeEvent;

import uk.co.pridenia.replaycore.internal.modern.Arena;
import uk.co.pridenia.replaycore.internal.modern.PlayerExemptions;

/**
 * Bukkit-event to {@link ParticleCapture} bridge.
 *
 * <p>Captures only these events:
 * <ul>
 *   <li>{@link EntityExplodeEvent} - {@link #TYPE_EXPLOSION}</li>
 *   <li>{@link FireworkExplodeEvent} - {@link #TYPE_FIREWORK}</li>
 *   <li>{@link EntityResurrectEvent} (totem pop) -
 *       {@link #TYPE_TOTEM}</li>
 * </ul>
 *
 * <p>Each event inside the {@link Arena} is enqueued at its location with
 * zero offsets and a count of 1.
 */
public final class ModernParticleBukkitListener implements Listener {

    /**
     * These strings are what ParticleCapture receives as the particle type, in place of any Bukkit
     * enum name.
     */
    private static final String TYPE_EXPLOSION = "explosion";
    private static final String TYPE_FIREWORK  = "firework";
    private static final String TYPE_TOTEM     = "totem_of_undying";

    private final ParticleCapture capture;
    private final Arena arena;
    private final boolean excludeVanished;
    private final PlayerExemptions exemptPlayers;

    /**
     * Convenience constructor with vanish filtering off and an empty exemption set.
     */
    public ModernParticleBukkitListener(ParticleCapture capture, Arena arena) {
        this(capture, arena, false, new PlayerExemptions());
    }

    /**
     * {@code excludeVanished}: when true,
     * {@link EntityResurrectEvent} for a vanished player is dropped; the
     * explosion / firework branches aren't tied to a player so the vanish
     * flag doesn't gate them. A null {@code exemptions} means no player is
     * exempt.
     */
    public ModernParticleBukkitListener(ParticleCapture capture, Arena arena, boolean excludeVanished, PlayerExemptions exemptions) {
        // A null capture or arena fails at construction instead of inside every handler's catch
        // block.
        if (capture == null) throw new IllegalArgumentException("capture must not be null");
        if (arena == null) throw new IllegalArgumentException("arena must not be null");
        this.capture = capture;
        this.arena = arena;
        this.excludeVanished = excludeVanished;
        this.exemptPlayers = exemptions == null ? new PlayerExemptions() : exemptions;
    }

    /**
     * Exempt players are suppressed even when excludeVanished is false. A null player is never
     * suppressed.
     */
    private boolean suppressed(Player p) {
        if (p == null) return false;
        if (exemptPlayers.isExempt(p.getUniqueId())) return true;
        return excludeVanished && RecordingFilters.isVanished(p);
    }

    /**
     * ignoreCancelled means an explosion cancelled by another handler leaves no entry, and MONITOR
     * makes this handler run after those handlers.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityExplode(EntityExplodeEvent event) {
        try {
            // Uses the event's explosion location. No exemption or vanish check runs in this
            // handler, whatever entity exploded.
            final Location loc = event.getLocation();
            if (!isInArena(loc)) return;
            // Each event yields exactly one entry: zero offsets, a count of 1, and the same final
            // argument that all three handlers pass.
            capture.enqueue(TYPE_EXPLOSION,
                    loc.getX(), loc.getY(), loc.getZ(),
                    0.0F, 0.0F, 0.0F,
                    1, Integer.MIN_VALUE);
        } catch (Throwable t) {
            CaptureErrorLog.logError("ModernParticleBukkitListener#onEntityExplode", t);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onFireworkExplode(FireworkExplodeEvent event) {
        try {
            final Firework fw = event.getEntity();
            // A null firework gives a null location, which isInArena rejects before the enqueue
            // below would use it.
            final Location loc = fw == null ? null : fw.getLocation();
            if (!isInArena(loc)) return;
            capture.enqueue(TYPE_FIREWORK,
                    loc.getX(), loc.getY(), loc.getZ(),
                    0.0F, 0.0F, 0.0F,
                    1, Integer.MIN_VALUE);
        } catch (Throwable t) {
            CaptureErrorLog.logError("ModernParticleBukkitListener#onFireworkExplode", t);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityResurrect(EntityResurrectEvent event) {
        try {
            final LivingEntity living = event.getEntity();
            // The same guard applies here: a null entity becomes a null location, which the arena
            // test rejects.
            final Location loc = living == null ? null : living.getLocation();
            if (!isInArena(loc)) return;
            // The arena test runs before the player filter, so exemption lookups happen only for
            // in-arena resurrections. Non-player entities are never filtered.
            if (living instanceof Player && suppressed((Player) living)) return;
            capture.enqueue(TYPE_TOTEM,
                    loc.getX(), loc.getY(), loc.getZ(),
                    0.0F, 0.0F, 0.0F,
                    1, Integer.MIN_VALUE);
        } catch (Throwable t) {
            CaptureErrorLog.logError("ModernParticleBukkitListener#onEntityResurrect", t);
        }
    }

    /**
     * The world is matched by name, then the coordinates are checked against the arena bounds. A
     * null location or a null world returns false.
     */
    private boolean isInArena(Location loc) {
        return loc != null && loc.getWorld() != null
                && arena.getWorldName().equals(loc.getWorld().getName())
                && arena.contains(loc.getX(), loc.getY(), loc.getZ());
    }
}
