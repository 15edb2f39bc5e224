/*
 * Records knockback other than direct melee hits on living entities inside the arena. For each
 * uncancelled EntityKnockbackEvent it filters by cause, arena world and bounds, and player
 * suppression, then derives the applied impulse. It builds a payload of victim, cause, force and
 * impulse components, adding source and projectile-shooter fields when the event names a source
 * entity, and passes it to the sink with type 84 and the victim's entity id. Failures in the
 * handler, in reading velocity and in appending the source are each caught separately and passed
 * to ac.a. Because of this, a failing source lookup still lets the victim record go out.
 */
package uk.co.pridenia.replaycore.recorder.modern.mcc;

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

import uk.co.pridenia.replaycore.internal.modern.mcc.ae;
import uk.co.pridenia.replaycore.internal.modern.mcc.by;
import uk.co.pridenia.replaycore.internal.modern.mcc.c;

public final class ModernKnockbackListener implements Listener {

    /**
     * Larger than the game-mode buffer because a record can carry victim, source and shooter
     * fields together.
     */
    private static final int PAYLOAD_BYTES = 512;

    private final ah sink;
    private final c arena;
    private final boolean excludeVanished;
    private final by exemptPlayers;
    private final ThreadLocal<ae> payloadBuffer =
        ThreadLocal.withInitial(() -> new ae(PAYLOAD_BYTES));

    public ModernKnockbackListener(ah sink,
                                   c arena) {
        this(sink, arena, false, new by());
    }

    public ModernKnockbackListener(ah sink,
                                   c arena,
                                   boolean excludeVanished,
                                   by exempt) {
        if (sink == null) {
            throw new IllegalArgumentException("sink must not be null");
        }
        if (arena == null) {
            throw new IllegalArgumentException("arena must not be null");
        }
        this.sink = sink;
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
    public void onEntityKnockback(EntityKnockbackEvent event) {
        try {
            // Only ENTITY_ATTACK is skipped; every other cause continues.
            if (isDirectMeleeCause(event.getCause())) {
                return;
            }
            LivingEntity victim = event.getEntity();
            if (victim == null) {
                return;
            }
            // The arena check runs before suppression, so bx.a is only consulted for victims
            // inside the arena.
            if (!isInArena(victim.getLocation())) {
                return;
            }
            if (victim instanceof Player
                && suppressed((Player) victim)) {
                return;
            }
            // Null arises only when the final vector or velocity gives no result and getKnockback
            // is also null; the case is reported and nothing is emitted.
            Vector kb = appliedImpulse(event, victim);
            if (kb == null) {
                ac.a(
                    "ModernKnockbackListener#nullKnockback",
                    new IllegalStateException(
                        "EntityKnockbackEvent knockback vectors were null"
                    )
                );
                return;
            }

            // Entity id and type are always written; the UUID is added only for players.
            ae payload = payload()
                .a("victim_id", victim.getEntityId())
                .a("victim_type", victim.getType().name());
            if (victim instanceof Player) {
                payload.a("victim", ((Player) victim).getUniqueId());
            }
            // Locale.ROOT keeps the lower-cased cause independent of the server's default locale.
            payload.a("cause",
                    event.getCause().name().toLowerCase(Locale.ROOT))
                .a("force", event.getForce())
                .a("kbx", kb.getX())
                .a("kby", kb.getY())
                .a("kbz", kb.getZ());

            // Only the by-entity subtype carries a source, so plain knockback records have no
            // source fields.
            if (event instanceof EntityKnockbackByEntityEvent) {
                Entity source =
                    ((EntityKnockbackByEntityEvent) event).getSourceEntity();
                appendSource(payload, source);
            }

            emit(84,
                 victim.getEntityId(),
                 payload);
        } catch (Throwable t) {
            ac.a("ModernKnockbackListener#onEntityKnockback", t);
        }
    }

    private static boolean isDirectMeleeCause(EntityKnockbackEvent.KnockbackCause cause) {
        return cause == EntityKnockbackEvent.KnockbackCause.ENTITY_ATTACK;
    }

    /**
     * Returns the final knockback minus the victim's current velocity, cloned so the event's
     * vector is left unchanged. Example: final (0.4, 0.36, 0) and velocity (0, -0.08, 0) give
     * (0.4, 0.44, 0). If the final vector or velocity is null, or reading velocity throws, it
     * falls back to getKnockback.
     */
    private static Vector appliedImpulse(EntityKnockbackEvent event,
                                         LivingEntity victim) {
        Vector finalKb = event.getFinalKnockback();
        if (finalKb != null) {
            try {
                Vector v = victim.getVelocity();
                if (v != null) {
                    return finalKb.clone().subtract(v);
                }
            } catch (Throwable vt) {
                ac.a("ModernKnockbackListener#victimVelocity", vt);
            }
        }
        return event.getKnockback();
    }

    /**
     * Keeps an error while enriching the source from dropping the whole record; the handler still
     * emits.
     */
    private void appendSource(ae payload, Entity source) {
        try {
            appendSourceInner(payload, source);
        } catch (Throwable t) {
            ac.a("ModernKnockbackListener#appendSource", t);
        }
    }

    private void appendSourceInner(ae payload, Entity source) {
        if (source == null) {
            return;
        }
        // A suppressed source player removes all source fields, and the early return means no
        // shooter fields are written either.
        if (source instanceof Player
            && suppressed((Player) source)) {
            return;
        }
        payload.a("source_id", source.getEntityId())
            .a("source_type", source.getType().name());
        if (source instanceof Player) {
            payload.a("source", ((Player) source).getUniqueId());
        }
        // Shooter fields are written only for projectiles whose shooter is an Entity; block-based
        // shooters are not Entity and are skipped.
        if (!(source instanceof Projectile)) {
            return;
        }
        ProjectileSource shooter = ((Projectile) source).getShooter();
        if (!(shooter instanceof Entity)) {
            return;
        }
        Entity shooterEntity = (Entity) shooter;
        // A suppressed shooter only drops the shooter fields; the source fields already written
        // remain.
        if (shooterEntity instanceof Player
            && suppressed((Player) shooterEntity)) {
            return;
        }
        payload.a("shooter_id", shooterEntity.getEntityId())
            .a("shooter_type", shooterEntity.getType().name());
        if (shooterEntity instanceof Player) {
            payload.a("shooter", ((Player) shooterEntity).getUniqueId());
        }
    }

    private ae payload() {
        return payloadBuffer.get().a();
    }

    private void emit(int type, int entityId, ae b) {
        sink.a(type, entityId, b.b(), b.c());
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
