package uk.co.pridenia.replaycore.recorder.modern.mcb;

import java.util.Locale;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityKnockbackByEntityEvent;
import org.bukkit.event.entity.EntityKnockbackEvent;
import org.bukkit.projectiles.ProjectileSource;
import org.bukkit.util.Vector;

import uk.co.pridenia.replaycore.internal.modern.mcb.Arena;
import uk.co.pridenia.replaycore.internal.modern.mcb.PayloadWriter;
import uk.co.pridenia.replaycore.internal.modern.mcb.PlayerExemptions;

/**
 * Records the knockback impulse applied to an entity inside the arena, based on
 * {@link EntityKnockbackEvent} / {@link EntityKnockbackByEntityEvent}.
 *
 * <p>The payload carries:
 * <pre>
 *   "victim_id"   -> integer
 *   "victim_type" -> string
 *   "victim"      -> uuid      (only when the victim is a player)
 *   "cause"       -> string    (lower-case knockback cause)
 *   "force"       -> event.getForce()
 *   "kbx"/"kby"/"kbz" -> the applied impulse
 *   "source_id"/"source_type"/"source"    -> by-entity events only
 *   "shooter_id"/"shooter_type"/"shooter" -> when the source is a projectile whose shooter resolved
 * </pre>
 *
 * <p>Direct melee knockback is skipped. Exempt players, and vanished players when
 * enabled, are left out.
 */
public final class ModernKnockbackListener implements Listener {

    private static final int PAYLOAD_BYTES = 512;

    private final EventSink sink;
    private final Arena arena;

    /** Optionally skip vanished players. */
    private final boolean excludeVanished;
    private final PlayerExemptions exemptPlayers;

    /**
     * Per-thread writer, reset before each event. The buffer handed to the sink is reused by the
     * next event on the same thread.
     */
    private final ThreadLocal<PayloadWriter> payloadBuffer =
            ThreadLocal.withInitial(() -> new PayloadWriter(PAYLOAD_BYTES));

    public ModernKnockbackListener(final EventSink sink, final Arena arena) {
        this(sink, arena, false, new PlayerExemptions());
    }

    public ModernKnockbackListener(final EventSink sink, final Arena arena,
                                   final boolean excludeVanished,
                                   final PlayerExemptions exempt) {
        if (sink == null) {
            throw new IllegalArgumentException("sink must not be null");
        }
        if (arena == null) {
            throw new IllegalArgumentException("arena must not be null");
        }
        this.sink = sink;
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
    public void onEntityKnockback(final EntityKnockbackEvent event) {
        try {
            // Melee knockback returns before any other check, so it is dropped even inside the
            // arena.
            if (isDirectMeleeCause(event.getCause())) {
                return;
            }
            final LivingEntity victim = event.getEntity();
            if (victim == null) {
                return;
            }
            // Only the victim's position counts, not the source's. This gate runs before
            // suppression and before any payload is built.
            if (!isInArena(victim.getLocation())) {
                return;
            }
            // Only a player victim is gated. Other living entities are always recorded once inside
            // the arena.
            if (victim instanceof Player && suppressed((Player) victim)) {
                return;
            }
            final Vector kb = appliedImpulse(event, victim);
            // Both the final-knockback path and the getKnockback() fallback came back null, so the
            // event is reported and not recorded.
            if (kb == null) {
                ErrorLog.report("ModernKnockbackListener#nullKnockback",
                        new IllegalStateException("EntityKnockbackEvent knockback vectors were null"));
                return;
            }

            final PayloadWriter w = payload()
                    .put("victim_id", victim.getEntityId())
                    .put("victim_type", victim.getType().name());
            if (victim instanceof Player) {
                w.put("victim", ((Player) victim).getUniqueId());
            }
            w.put("cause", event.getCause().name().toLowerCase(Locale.ROOT))
                    .put("force", event.getForce())
                    .put("kbx", kb.getX())
                    .put("kby", kb.getY())
                    .put("kbz", kb.getZ());

            // A plain EntityKnockbackEvent record carries no source or shooter keys.
            if (event instanceof EntityKnockbackByEntityEvent) {
                // A suppressed source drops only its own keys; the victim's record is still sent.
                appendSource(w, ((EntityKnockbackByEntityEvent) event).getSourceEntity());
            }
            // Keyed by the victim's entity id, not the source's.
            emit(84, victim.getEntityId(), w);
        } catch (Throwable ignored) {
            // a recording failure must not propagate into the event pipeline
            ErrorLog.report("ModernKnockbackListener#onEntityKnockback", ignored);
        }
    }

    /** {@code true} for the direct-melee cause, which is not recorded. */
    private static boolean isDirectMeleeCause(final EntityKnockbackEvent.KnockbackCause cause) {
        return cause == EntityKnockbackEvent.KnockbackCause.ENTITY_ATTACK;
    }

    /**
     * The impulse to record: the final knockback minus the victim's current velocity when
     * both are available, otherwise {@code event.getKnockback()}.
     */
    private static Vector appliedImpulse(final EntityKnockbackEvent event, final LivingEntity victim) {
        final Vector finalKb = event.getFinalKnockback();
        if (finalKb != null) {
            try {
                final Vector preVelocity = victim.getVelocity();
                if (preVelocity != null) {
                    // clone() keeps subtract() from changing the event's own vector, since
                    // Bukkit's Vector.subtract works in place. Example: final (0.4, 0.5, 0.0)
                    // minus velocity (0.1, -0.08, 0.0) records (0.3, 0.58, 0.0).
                    return finalKb.clone().subtract(preVelocity);
                }
            } catch (Throwable fallThrough) {
                // fall through to getKnockback() below
                ErrorLog.report("ModernKnockbackListener#victimVelocity", fallThrough);
            }
        }
        // Reached when the final knockback is null, the velocity is null, or reading it threw. The
        // result may itself be null.
        return event.getKnockback();
    }

    /**
     * Adds the {@code source_*} keys for the knocking entity and, when it is a projectile
     * with an entity shooter, the {@code shooter_*} keys. Suppressed players are left out.
     */
    private void appendSource(final PayloadWriter w, final Entity source) {
        // Keys written before a throw remain, so a record can be partial, for example source keys
        // without shooter keys.
        try {
            if (source == null) {
                return;
            }
            if (source instanceof Player && suppressed((Player) source)) {
                return;
            }
            w.put("source_id", source.getEntityId()).put("source_type", source.getType().name());
            if (source instanceof Player) {
                w.put("source", ((Player) source).getUniqueId());
            }
            if (source instanceof Projectile) {
                final ProjectileSource shooter = ((Projectile) source).getShooter();
                // A shooter that is not an entity, such as a block projectile source, adds no
                // shooter keys.
                if (shooter instanceof Entity) {
                    final Entity shooterEntity = (Entity) shooter;
                    // A suppressed shooter loses only the shooter keys; the projectile's source
                    // keys stay.
                    if (!(shooterEntity instanceof Player)
                            || !suppressed((Player) shooterEntity)) {
                        w.put("shooter_id", shooterEntity.getEntityId())
                                .put("shooter_type", shooterEntity.getType().name());
                        if (shooterEntity instanceof Player) {
                            w.put("shooter", ((Player) shooterEntity).getUniqueId());
                        }
                    }
                }
            }
        } catch (Throwable ignored) {
            // the payload still lands, without the source keys that failed
            ErrorLog.report("ModernKnockbackListener#appendSource", ignored);
        }
    }

    /** Reset the reused scratch and hand it out. */
    private PayloadWriter payload() {
        return payloadBuffer.get().reset();
    }

    /** Hands the payload to the sink. */
    private void emit(final int type, final int entityId, final PayloadWriter w) {
        sink.send(type, entityId, w.bytes(), w.length());
    }

    /**
     * The position gate: {@code true} when {@code location} is inside the arena's world
     * and box.
     */
    private boolean isInArena(final Location location) {
        // The world is matched by name before the box test. A location with no world never counts
        // as inside.
        return location != null
                && location.getWorld() != null
                && arena.worldName().equals(location.getWorld().getName())
                && arena.contains(location.getX(), location.getY(), location.getZ());
    }
}
