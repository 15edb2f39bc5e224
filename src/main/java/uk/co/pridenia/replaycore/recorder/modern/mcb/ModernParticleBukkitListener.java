package uk.co.pridenia.replaycore.recorder.modern.mcb;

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

import uk.co.pridenia.replaycore.internal.modern.mcb.Arena;
import uk.co.pridenia.replaycore.internal.modern.mcb.PlayerExemptions;

/**
 * Records particle events derived from Bukkit events inside the arena:
 * <ul>
 *   <li>{@link EntityExplodeEvent} at the event location -> {@code explosion}.</li>
 *   <li>{@link FireworkExplodeEvent} at the firework's location -> {@code firework}.</li>
 *   <li>{@link EntityResurrectEvent} at the entity's location -> {@code totem_of_undying}.</li>
 * </ul>
 * Every call passes zero offsets, a count of 1 and {@link Integer#MIN_VALUE} as the data id.
 * Only the resurrect case has a player to check against the exemption / vanish gate.
 */
public final class ModernParticleBukkitListener implements Listener {

    /** Particle type names passed to the capture. */
    private static final String TYPE_EXPLOSION = "explosion";
    private static final String TYPE_FIREWORK = "firework";
    private static final String TYPE_TOTEM = "totem_of_undying";

    private final ParticleCapture capture;
    private final Arena arena;

    /** Optionally skip vanished players. */
    private final boolean excludeVanished;
    private final PlayerExemptions exemptPlayers;

    public ModernParticleBukkitListener(final ParticleCapture capture, final Arena arena) {
        this(capture, arena, false, new PlayerExemptions());
    }

    public ModernParticleBukkitListener(final ParticleCapture capture, final Arena arena,
                                        final boolean excludeVanished,
                                        final PlayerExemptions exempt) {
        if (capture == null) {
            throw new IllegalArgumentException("capture must not be null");
        }
        if (arena == null) {
            throw new IllegalArgumentException("arena must not be null");
        }
        this.capture = capture;
        this.arena = arena;
        this.excludeVanished = excludeVanished;
        this.exemptPlayers = (exempt != null) ? exempt : new PlayerExemptions();
    }

    /**
     * Suppression gate: drop hooks for exempt and (optionally) vanished players.
     */
    private boolean suppressed(final Player player) {
        if (player == null) {
            return false;
        }
        if (exemptPlayers.contains(player.getUniqueId())) {
            return true;
        }
        return excludeVanished && VanishChecker.isVanished(player);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityExplode(final EntityExplodeEvent event) {
        try {
            final Location at = event.getLocation();
            // Explosions have no player to gate, so every one inside the arena is recorded,
            // whatever caused it.
            if (!isInArena(at)) {
                return;
            }
            // Only the coordinates vary. The offsets, count and data id are fixed for all three
            // cases.
            capture.record(TYPE_EXPLOSION, at.getX(), at.getY(), at.getZ(),
                    0f, 0f, 0f, 1, Integer.MIN_VALUE);
        } catch (Throwable ignored) {
            ErrorLog.report("ModernParticleBukkitListener#onEntityExplode", ignored);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onFireworkExplode(final FireworkExplodeEvent event) {
        try {
            final Firework fw = event.getEntity();
            // A null firework yields a null location, which isInArena rejects, so no separate null
            // return is needed.
            final Location at = (fw == null) ? null : fw.getLocation();
            if (!isInArena(at)) {
                return;
            }
            capture.record(TYPE_FIREWORK, at.getX(), at.getY(), at.getZ(),
                    0f, 0f, 0f, 1, Integer.MIN_VALUE);
        } catch (Throwable ignored) {
            ErrorLog.report("ModernParticleBukkitListener#onFireworkExplode", ignored);
        }
    }

    /**
     * Cancelled resurrections are skipped, so only resurrections that go ahead are drawn.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityResurrect(final EntityResurrectEvent event) {
        try {
            final LivingEntity entity = event.getEntity();
            // A null entity yields a null location, which isInArena rejects before the entity is
            // used.
            final Location at = (entity == null) ? null : entity.getLocation();
            // The arena check comes first. Suppression then applies only when the resurrected
            // entity is a player.
            if (!isInArena(at)) {
                return;
            }
            if (entity instanceof Player && suppressed((Player) entity)) {
                return;
            }
            capture.record(TYPE_TOTEM, at.getX(), at.getY(), at.getZ(),
                    0f, 0f, 0f, 1, Integer.MIN_VALUE);
        } catch (Throwable ignored) {
            ErrorLog.report("ModernParticleBukkitListener#onEntityResurrect", ignored);
        }
    }

    /**
     * The position gate: {@code true} when {@code location} is non-null, has a world, that
     * world is the arena's world, and the coordinate is inside the arena box.
     */
    private boolean isInArena(final Location location) {
        // A location with no world, or in another world, is rejected before the coordinates are
        // read.
        return location != null
                && location.getWorld() != null
                && arena.worldName().equals(location.getWorld().getName())
                && arena.contains(location.getX(), location.getY(), location.getZ());
    }
}
