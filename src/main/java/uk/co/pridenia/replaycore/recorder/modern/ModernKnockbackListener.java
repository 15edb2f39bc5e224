package uk.co.pridenia.replaycore.recorder.modern;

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

import uk.co.pridenia.replaycore.internal.modern.Arena;
import uk.co.pridenia.replaycore.internal.modern.LegacyEventWriter;
import uk.co.pridenia.replaycore.internal.modern.PlayerExemptions;

/**
 * Records entity knockback, one frame per {@link EntityKnockbackEvent},
 * keyed on the victim. Direct melee knockback is skipped.
 *
 * <p>Payload structure (event type 84):
 *
 * <pre>
 * victim identity:
 *   int32 victim_id
 *   string victim_type
 *   optional uuid victim
 * cause:
 *   string cause
 *   double force
 *   double kbx, kby, kbz
 * optional source clause (only for {@link EntityKnockbackByEntityEvent}):
 *   int32 source_id
 *   string source_type
 *   optional uuid source
 *   optional int32 shooter_id
 *   optional string shooter_type
 *   optional uuid shooter
 * </pre>
 *
 * <p>Victims outside the {@link Arena} are dropped before the vanish /
 * exempt checks.
 */
public final class ModernKnockbackListener implements Listener {

    /**
     * Fixed capacity handed to each thread's writer.
     */
    private static final int PAYLOAD_BYTES = 512;

    private final RecordSink sink;
    private final Arena arena;
    private final boolean excludeVanished;
    private final PlayerExemptions exemptPlayers;

    /**
     * Each thread reuses one writer, reset by payload() before every frame.
     */
    private final ThreadLocal<LegacyEventWriter> payloadBuffer =
            ThreadLocal.withInitial(() -> new LegacyEventWriter(PAYLOAD_BYTES));

    public ModernKnockbackListener(RecordSink sink, Arena arena) {
        this(sink, arena, false, new PlayerExemptions());
    }

    /**
     * {@code excludeVanished}: when true, vanished players are dropped as
     * victim, source or shooter. Exempt players are always dropped. A null
     * {@code exemptions} means no player is exempt.
     */
    public ModernKnockbackListener(RecordSink sink, Arena arena,
                                   boolean excludeVanished, PlayerExemptions exemptions) {
        if (sink == null) throw new IllegalArgumentException("sink must not be null");
        if (arena == null) throw new IllegalArgumentException("arena must not be null");
        this.sink = sink;
        this.arena = arena;
        this.excludeVanished = excludeVanished;
        this.exemptPlayers = exemptions == null ? new PlayerExemptions() : exemptions;
    }

    private boolean suppressed(Player p) {
        if (p == null) return false;
        if (exemptPlayers.isExempt(p.getUniqueId())) return true;
        return excludeVanished && RecordingFilters.isVanished(p);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityKnockback(EntityKnockbackEvent event) {
        try {
            final EntityKnockbackEvent.KnockbackCause cause = event.getCause();
            // The cause is checked first, so direct melee knockback is dropped before the victim
            // is touched.
            if (isDirectMeleeCause(cause)) return;

            final LivingEntity victim = event.getEntity();
            if (victim == null) return;
            // The arena check runs before the exempt and vanish checks. A null location or world
            // counts as outside.
            if (!isInArena(victim.getLocation())) return;

            if (victim instanceof Player && suppressed((Player) victim)) return;
            final Vector impulse = appliedImpulse(event, victim);
            // If both the final knockback and the fallback vector are null, the failure is logged
            // and no frame is written.
            if (impulse == null) {
                CaptureErrorLog.logError("ModernKnockbackListener#nullKnockback",
                        new IllegalStateException("EntityKnockbackEvent knockback vectors were null"));
                return;
            }

            final LegacyEventWriter payload = payload()
                    .putInt   ("victim_id",   victim.getEntityId())
                    .putString("victim_type", victim.getType().name());
            if (victim instanceof Player) {
                payload.putUuid("victim", ((Player) victim).getUniqueId());
            }
            // Locale.ROOT keeps the lowercased cause independent of the server's default locale.
            payload
                    .putString("cause", cause.name().toLowerCase(Locale.ROOT))
                    .putDouble("force",     event.getForce())
                    .putDouble("kbx",       impulse.getX())
                    .putDouble("kby",       impulse.getY())
                    .putDouble("kbz",       impulse.getZ());

            if (event instanceof EntityKnockbackByEntityEvent) {
                // appendSource catches its own failures. The frame is still emitted, carrying
                // whatever source fields were written before the failure.
                appendSource(payload, ((EntityKnockbackByEntityEvent) (Object) event).getSourceEntity());
            }

            // The frame is keyed on the victim's entity id, never on the source.
            emit(84, victim.getEntityId(), payload);
        } catch (Throwable t) {
            CaptureErrorLog.logError("ModernKnockbackListener#onEntityKnockback", t);
        }
    }

    /** True for knockback from a direct melee attack, which this listener skips. */
    private static boolean isDirectMeleeCause(EntityKnockbackEvent.KnockbackCause cause) {
        return cause == EntityKnockbackEvent.KnockbackCause.ENTITY_ATTACK;
    }

    /**
     * Applied impulse: the final knockback minus the victim's current
     * velocity. Falls back to {@code event.getKnockback()} when the final
     * knockback or the velocity is unavailable.
     */
    private static Vector appliedImpulse(EntityKnockbackEvent event, LivingEntity victim) {
        final Vector finalPush = event.getFinalKnockback();
        // With no final knockback, the event's knockback vector is recorded as is.
        if (finalPush == null) return event.getKnockback();
        try {
            final Vector before = victim.getVelocity();
            if (before == null) return event.getKnockback();
            // Cloning keeps subtract from changing the event's own vector. For example, a final
            // push of (0.4, 0.36, 0) minus a velocity of (0.1, -0.08, 0) records (0.3, 0.44, 0).
            return finalPush.clone().subtract(before);
        } catch (Throwable t) {
            // Log and fall back to the event's knockback vector.
            CaptureErrorLog.logError("ModernKnockbackListener#victimVelocity", t);
            return event.getKnockback();
        }
    }

    /**
     * Source identity, plus the shooter's for projectile sources. Skips a
     * source or shooter that is an exempt / vanished {@link Player}.
     */
    private void appendSource(LegacyEventWriter payload, Entity source) {
        try {
            if (source == null) return;
            // A suppressed player source drops the whole source clause, including any shooter.
            if (source instanceof Player && suppressed((Player) source)) return;
            payload.putInt   ("source_id",   source.getEntityId())
                    .putString("source_type", source.getType().name());
            if (source instanceof Player) {
                payload.putUuid("source", ((Player) source).getUniqueId());
            }
            // Only projectiles carry shooter fields.
            if (!(source instanceof Projectile)) return;
            final ProjectileSource shooterRaw = ((Projectile) source).getShooter();
            // A shooter that is not an entity writes no shooter fields.
            if (!(shooterRaw instanceof Entity)) return;
            final Entity shooter = (Entity) shooterRaw;
            // A suppressed shooter keeps the projectile's source fields and omits only the shooter
            // fields.
            if (shooter instanceof Player && suppressed((Player) shooter)) return;
            payload.putInt   ("shooter_id",   shooter.getEntityId())
                    .putString("shooter_type", shooter.getType().name());
            if (shooter instanceof Player) {
                payload.putUuid("shooter", ((Player) shooter).getUniqueId());
            }
        } catch (Throwable t) {
            CaptureErrorLog.logError("ModernKnockbackListener#appendSource", t);
        }
    }

    private LegacyEventWriter payload() { return payloadBuffer.get().reset(); }

    private void emit(int eventType, int entityId, LegacyEventWriter payload) {
        sink.writeFrame(eventType, entityId, payload.getBuffer(), payload.getPosition());
    }

    private boolean isInArena(Location loc) {
        // The world name must match exactly before the bounds are tested.
        return loc != null && loc.getWorld() != null
                && arena.getWorldName().equals(loc.getWorld().getName())
                && arena.contains(loc.getX(), loc.getY(), loc.getZ());
    }
}
