/*
 * Turns entity explosions, firework explosions and totem resurrections inside the arena into calls
 * to capture.a. Each call passes a fixed type name, the event location and the same trailing
 * arguments: three zero floats, 1 and Integer.MIN_VALUE. Every handler checks the arena first. Of
 * the three, only the resurrect handler tests suppression, since the other two events are not
 * checked for a player. Unlike the sibling listeners, this class builds no payload buffer, and
 * failures are handed to ac.a.
 */
package uk.co.pridenia.replaycore.recorder.modern.mcc;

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

import uk.co.pridenia.replaycore.internal.modern.mcc.by;
import uk.co.pridenia.replaycore.internal.modern.mcc.c;

public final class ModernParticleBukkitListener implements Listener {

    /**
     * These strings are passed to capture.a as the first argument, one per handler.
     */
    private static final String TYPE_EXPLOSION = "explosion";
    private static final String TYPE_FIREWORK = "firework";
    private static final String TYPE_TOTEM = "totem_of_undying";

    private final am capture;
    private final c arena;
    private final boolean excludeVanished;
    private final by exemptPlayers;

    public ModernParticleBukkitListener(am capture,
                                        c arena) {
        // Defaults: vanished players are not excluded, and a fresh by serves as the exempt set.
        this(capture, arena, false, new by());
    }

    public ModernParticleBukkitListener(am capture,
                                        c arena,
                                        boolean excludeVanished,
                                        by exempt) {
        if (capture == null) {
            throw new IllegalArgumentException("capture must not be null");
        }
        if (arena == null) {
            throw new IllegalArgumentException("arena must not be null");
        }
        this.capture = capture;
        this.arena = arena;
        this.excludeVanished = excludeVanished;
        this.exemptPlayers = exempt == null ? new by() : exempt;
    }

    /**
     * A null player is never suppressed; exemption is checked before vanish, and bx.a is used only
     * when excludeVanished is on.
     */
    private boolean suppressed(Player p) {
        if (p == null) {
            return false;
        }
        if (exemptPlayers.a(p.getUniqueId())) {
            return true;
        }
        if (excludeVanished && bx.a(p)) {
            return true;
        }
        return false;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityExplode(EntityExplodeEvent event) {
        try {
            // Uses the explosion's location, whatever entity caused it; no player suppression
            // applies here.
            Location loc = event.getLocation();
            if (!isInArena(loc)) {
                return;
            }
            capture.a(
                TYPE_EXPLOSION,
                loc.getX(), loc.getY(), loc.getZ(),
                0.0f, 0.0f, 0.0f,
                1,
                Integer.MIN_VALUE);
        } catch (Throwable t) {
            ac.a("ModernParticleBukkitListener#onEntityExplode", t);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onFireworkExplode(FireworkExplodeEvent event) {
        try {
            Firework fw = event.getEntity();
            // A null firework yields a null location, which isInArena rejects, so loc is never
            // dereferenced while null.
            Location loc = fw == null ? null : fw.getLocation();
            if (!isInArena(loc)) {
                return;
            }
            capture.a(
                TYPE_FIREWORK,
                loc.getX(), loc.getY(), loc.getZ(),
                0.0f, 0.0f, 0.0f,
                1,
                Integer.MIN_VALUE);
        } catch (Throwable t) {
            ac.a("ModernParticleBukkitListener#onFireworkExplode", t);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityResurrect(EntityResurrectEvent event) {
        try {
            LivingEntity entity = event.getEntity();
            // Same null guard as for fireworks: a null entity gives a null location and the event
            // is dropped.
            Location loc = entity == null ? null : entity.getLocation();
            if (!isInArena(loc)) {
                return;
            }
            // Suppression applies only to players; any non-player entity resurrecting inside the
            // arena is always recorded.
            if (entity instanceof Player
                && suppressed((Player) entity)) {
                return;
            }
            capture.a(
                TYPE_TOTEM,
                loc.getX(), loc.getY(), loc.getZ(),
                0.0f, 0.0f, 0.0f,
                1,
                Integer.MIN_VALUE);
        } catch (Throwable t) {
            ac.a("ModernParticleBukkitListener#onEntityResurrect", t);
        }
    }

    /**
     * Requires a non-null location and world, an exact match between the world name and arena.a(),
     * and then a true result from arena.a on the coordinates.
     */
    private boolean isInArena(Location loc) {
        if (loc == null) {
            return false;
        }
        org.bukkit.World w = loc.getWorld();
        if (w == null) {
            return false;
        }
        if (!arena.a().equals(w.getName())) {
            return false;
        }
        return arena.a(loc.getX(), loc.getY(), loc.getZ());
    }
}
