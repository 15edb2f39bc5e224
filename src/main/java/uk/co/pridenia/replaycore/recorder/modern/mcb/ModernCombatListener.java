/*
 * Turns Bukkit combat, death, respawn, projectile and command events into typed records for a
 * RecordSink, but only for events inside the configured arena. Each handler drops events outside
 * the arena and skips suppressed players, meaning exempt players and, optionally, vanished ones.
 * It then builds a key/value payload in a per-thread reusable PayloadBuilder and emits it with a
 * numeric record type and a subject entity id. Damage is handled twice: a LOWEST-priority handler
 * snapshots the victim's velocity and flushes any held sweep record, and the MONITOR handler
 * writes the damage record plus, for direct melee, hit, knockback, flag and mace-smash records.
 * Sweep flag records wait in CombatState, held either once for all threads or once per thread,
 * until later sweep damage is counted. Each handler reports any Throwable to ErrorLog instead of
 * letting it escape.
 */
package uk.co.pridenia.replaycore.recorder.modern.mcb;

import java.util.Map;
import java.util.function.Supplier;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.projectiles.ProjectileSource;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

import uk.co.pridenia.replaycore.internal.modern.mcb.ArenaRegion;
import uk.co.pridenia.replaycore.internal.modern.mcb.PayloadBuilder;
import uk.co.pridenia.replaycore.internal.modern.mcb.PlayerSet;

/**
 * Modern-only listener that captures combat and status events: damage, melee hit geometry,
 * knockback, crit / sweep flags, mace smashes, deaths, kills, respawns, projectiles and
 * commands.
 */
public final class ModernCombatListener implements Listener {

    /**
     * Capacity passed to each thread's PayloadBuilder when that thread first asks for one.
     */
    private static final int PAYLOAD_BYTES = 1024;

    /**
     * A mace holder's fall distance must be strictly greater than this for a hit to count as a
     * smash, so exactly 1.5 blocks is not enough.
     */
    private static final float MACE_SMASH_FALL_DISTANCE = 1.5F;

    /**
     * Sentinel in preHitEntityId meaning no velocity snapshot is held; knockbackImpulse pairs a
     * snapshot only when its stored id equals the victim's id.
     */
    private static final int NO_PRE_HIT_VICTIM = Integer.MIN_VALUE;

    /**
     * Sentinel in pendingAttackerId meaning no sweep flag record is held; every pending-sweep
     * check tests against it before reading any other pending field.
     */
    private static final int NO_PENDING_ATTACKER = Integer.MIN_VALUE;

    /**
     * Capacity of the sweep target array; distinct secondary targets past 64 are not counted, so
     * sweep_targets never exceeds 64.
     */
    private static final int MAX_SWEEP_TARGETS = 64;

    private final RecordSink sink;

    private final ArenaRegion arena;

    private final PrivacySettings privacy;

    /**
     * When true, players that VanishChecker reports as vanished are suppressed just like players
     * in exemptPlayers.
     */
    private final boolean excludeVanished;

    /**
     * UUIDs checked by suppressed(): a suppressed player's own records are skipped, and their
     * damager, killer or shooter fields are left out of other records.
     */
    private final PlayerSet exemptPlayers;

    /**
     * Reset by payload() before each record; because one builder is reused per thread, each record
     * is emitted before the next payload() call on the same thread.
     */
    private final ThreadLocal<PayloadBuilder> payloadBuffer =
            ThreadLocal.withInitial(() -> new PayloadBuilder(PAYLOAD_BYTES));

    /**
     * The single CombatState used by every handler thread when perThreadState is false; null
     * otherwise.
     */
    private final CombatState sharedState;

    /**
     * Gives each thread its own CombatState when perThreadState is true; null otherwise, which
     * makes state() fall back to sharedState.
     */
    private final ThreadLocal<CombatState> foliaState;

    /**
     * Carries data between the two handlers of one damage event and across later events: the
     * velocity snapshot from the LOWEST handler, and a sweep flag record held until its secondary
     * hits are counted.
     */
    private static final class CombatState {
        int preHitEntityId = NO_PRE_HIT_VICTIM;
        Vector preHitVelocity;
        int pendingAttackerId = NO_PENDING_ATTACKER;
        int pendingVictimId;
        boolean pendingCritical;
        boolean pendingHasCooldown;
        float pendingCooldown;
        int pendingSweepCount;
        /**
         * Only the first pendingSweepCount slots are meaningful; resetting the count discards old
         * ids, so the array itself is never cleared.
         */
        final int[] pendingSweepTargets = new int[MAX_SWEEP_TARGETS];
    }

    /**
     * Every handler and helper reaches CombatState through this method, so the choice between
     * per-thread and shared state is made in one place.
     */
    private CombatState state() {
        return foliaState != null ? foliaState.get() : sharedState;
    }

    /**
     * Defaults to no vanish filtering, an empty exemption set and one shared CombatState.
     */
    public ModernCombatListener(RecordSink sink,
                                ArenaRegion arena,
                                PrivacySettings privacy) {
        this(sink, arena, privacy, false, new PlayerSet(), false);
    }

    /**
     * Same as the full constructor with perThreadState false, so all threads share one
     * CombatState.
     */
    public ModernCombatListener(RecordSink sink,
                                ArenaRegion arena,
                                PrivacySettings privacy,
                                boolean excludeVanished,
                                PlayerSet exemptPlayers) {
        this(sink, arena, privacy, excludeVanished, exemptPlayers, false);
    }

    public ModernCombatListener(RecordSink sink,
                                ArenaRegion arena,
                                PrivacySettings privacy,
                                boolean excludeVanished,
                                PlayerSet exemptPlayers,
                                boolean perThreadState) {
        // A null sink, arena or privacy fails fast with IllegalArgumentException; a null
        // exemptPlayers is replaced by an empty set further down.
        if (sink == null) {
            throw new IllegalArgumentException("sink must not be null");
        }
        if (arena == null) {
            throw new IllegalArgumentException("arena must not be null");
        }
        if (privacy == null) {
            throw new IllegalArgumentException("privacy must not be null");
        }
        this.sink = sink;
        this.arena = arena;
        this.privacy = privacy;
        this.excludeVanished = excludeVanished;
        this.exemptPlayers = exemptPlayers == null ? new PlayerSet() : exemptPlayers;
        // Exactly one of the two state holders is set and the other stays null; state() relies on
        // that to choose.
        if (perThreadState) {
            this.sharedState = null;
            this.foliaState = ThreadLocal.withInitial(new Supplier<CombatState>() {
                @Override
                public CombatState get() {
                    return new CombatState();
                }
            });
        } else {
            this.sharedState = new CombatState();
            this.foliaState = null;
        }
    }

    // Suppression decides whether to emit and must happen before payload construction;
    // otherwise auxiliary lookups such as ping, equipment, or projectile metadata can run
    // for players we never record.
    private boolean suppressed(Player player) {
        // A null player counts as not suppressed.
        if (player == null) {
            return false;
        }
        if (exemptPlayers.contains(player.getUniqueId())) {
            return true;
        }
        // The vanish lookup runs only when excludeVanished is set and the player is not already
        // exempt.
        return excludeVanished && VanishChecker.isVanished(player);
    }

    /**
     * Reads {@link Player#getPing()}; returns {@code -1} when the ping cannot be read.
     */
    private static int resolvePing(Player player) {
        try {
            return player.getPing();
        } catch (Throwable t) {
            // Any failure is reported and turned into -1, so the hit record is still written
            // without a ping.
            ErrorLog.report("ModernCombatListener#resolvePing", t);
            return -1;
        }
    }

    /**
     * Runs first in the damage dispatch and prepares state for onEntityDamage at MONITOR. It
     * closes out any held sweep record unless this event is that sweep's own secondary hit, then
     * stores the victim's current velocity for knockbackImpulse. Only direct melee hits by a
     * living, non-projectile damager on a living victim inside the arena get a snapshot. Cancelled
     * events neither flush nor snapshot.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onEntityDamagePreHit(EntityDamageEvent event) {
        // Declared outside the try so the catch block can clear a half-written snapshot.
        CombatState state = null;
        try {
            state = state();
            // Any other damage event means the held sweep can gain no more targets, so its record
            // is written now; a matching secondary is left held for onEntityDamage to count.
            if (!isPendingSweepSecondary(event)) {
                flushPendingMeleeFlags();
            }
            // Cleared on every event, so a snapshot from an event that never reached MONITOR, for
            // instance one cancelled after this handler, cannot pair with a later hit.
            state.preHitEntityId = NO_PRE_HIT_VICTIM;
            state.preHitVelocity = null;

            if (!(event instanceof EntityDamageByEntityEvent)) {
                return;
            }
            EntityDamageByEntityEvent byEntity = (EntityDamageByEntityEvent) event;
            Entity victim = event.getEntity();
            if (!(victim instanceof LivingEntity)) {
                return;
            }
            Entity damager = byEntity.getDamager();
            if (!(damager instanceof LivingEntity) || damager instanceof Projectile) {
                return;
            }
            if (!isDirectMelee(byEntity)) {
                return;
            }
            if (!isInArena(victim)) {
                return;
            }
            Vector velocity = victim.getVelocity();
            if (velocity == null) {
                return;
            }
            state.preHitEntityId = victim.getEntityId();
            // Cloned so the stored vector keeps its pre-hit value even if the returned Vector is
            // modified later.
            state.preHitVelocity = velocity.clone();
        } catch (Throwable t) {
            // A failure part-way leaves no snapshot rather than a partial one.
            if (state != null) {
                state.preHitEntityId = NO_PRE_HIT_VICTIM;
                state.preHitVelocity = null;
            }
            ErrorLog.report("ModernCombatListener#onEntityDamagePreHit", t);
        }
    }

    /**
     * Writes the damage record for any in-arena entity that is not a suppressed player. It adds
     * damager fields only when neither the damager nor a player shooter is suppressed. For
     * unsuppressed direct melee it then writes the hit, knockback, flag and mace-smash records,
     * consuming the snapshot taken by onEntityDamagePreHit.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityDamage(EntityDamageEvent event) {
        try {
            Entity entity = event.getEntity();
            if (!isInArena(entity)) {
                return;
            }
            // Counted before the suppression check, so a suppressed victim still adds to a held
            // sweep's target count; only victims inside the arena are counted.
            countSweepSecondaryIfPending(event);
            if (entity instanceof Player && suppressed((Player) entity)) {
                return;
            }
            int type = (entity instanceof Player) ? 12 : 31;
            PayloadBuilder payload = payload()
                    .put("cause", event.getCause().name())
                    .put("damage", event.getDamage())
                    .put("final_damage", event.getFinalDamage())
                    .put("entity_type", entity.getType().name());
            if (entity instanceof Player) {
                payload.put("player", ((Player) entity).getUniqueId());
            }
            if (entity instanceof LivingEntity) {
                payload.put("health", ((LivingEntity) entity).getHealth());
            }
            if (event instanceof EntityDamageByEntityEvent) {
                Entity damager = ((EntityDamageByEntityEvent) event).getDamager();
                // A suppressed damager, or a suppressed player shooting the projectile, leaves
                // out all damager fields.
                boolean damagerSuppressed = damager instanceof Player
                        && suppressed((Player) damager);
                Player projectileShooter = damager instanceof Projectile
                        ? playerShooter((Projectile) damager) : null;
                boolean shooterSuppressed = projectileShooter != null
                        && suppressed(projectileShooter);
                if (!damagerSuppressed && !shooterSuppressed) {
                    payload.put("damager_id", damager.getEntityId())
                            .put("damager_type", damager.getType().name());
                    if (damager instanceof Player) {
                        payload.put("damager", ((Player) damager).getUniqueId());
                    }
                    // Projectile damage carries shooter details instead of geometry; geometry is
                    // added only for ENTITY_ATTACK hits between two living entities.
                    if (damager instanceof Projectile) {
                        appendProjectileCause(payload, (Projectile) damager);
                    } else if (isDirectMelee((EntityDamageByEntityEvent) event)
                            && damager instanceof LivingEntity
                            && entity instanceof LivingEntity) {
                        appendCombatGeometry(payload, (LivingEntity) damager, (LivingEntity) entity);
                    }
                }
            }
            // Emitted before emitMeleeHit calls payload(), which would otherwise reset the builder
            // holding this record.
            emit(type, entity.getEntityId(), payload);
            if (event instanceof EntityDamageByEntityEvent) {
                EntityDamageByEntityEvent byEntity = (EntityDamageByEntityEvent) event;
                Entity damager = byEntity.getDamager();
                // Only the damager's own suppression is checked here; projectile damagers are
                // excluded by the conditions below.
                boolean damagerSuppressed = damager instanceof Player
                        && suppressed((Player) damager);
                // Per-hit records are only written for unsuppressed, direct, non-projectile
                // living attackers.
                if (!damagerSuppressed
                        && isDirectMelee(byEntity)
                        && damager instanceof LivingEntity
                        && !(damager instanceof Projectile)
                        && entity instanceof LivingEntity) {
                    emitMeleeHit((LivingEntity) damager, (LivingEntity) entity, byEntity);
                    if (damager instanceof Player) {
                        maybeEmitMaceSmash((Player) damager, (LivingEntity) entity);
                    }
                }
            }
        } catch (Throwable t) {
            ErrorLog.report("ModernCombatListener#onEntityDamage", t);
        }
    }

    /**
     * @return {@code true} for a direct melee hit, i.e. when the damage cause is
     *         {@code ENTITY_ATTACK}.
     */
    private static boolean isDirectMelee(EntityDamageByEntityEvent event) {
        // Sweep secondaries carry ENTITY_SWEEP_ATTACK and fail this test, so they get neither a
        // snapshot nor a hit record of their own.
        return event.getCause() == EntityDamageEvent.DamageCause.ENTITY_ATTACK;
    }

    /**
     * Records the melee hit snapshot: attacker eye position, victim bounding-box center and
     * size, reach, ping, crit / sweep flags, knockback magnitude and attack cooldown, followed
     * by the knockback and combat-flag records.
     */
    private void emitMeleeHit(LivingEntity attacker, LivingEntity victim, EntityDamageByEntityEvent event) {
        Location ae = attacker.getEyeLocation();
        BoundingBox box = victim.getBoundingBox();
        // Reach is the shortest distance from the attacker eye to the victim's axis-aligned box.
        double px = clamp(ae.getX(), box.getMinX(), box.getMaxX());
        double py = clamp(ae.getY(), box.getMinY(), box.getMaxY());
        double pz = clamp(ae.getZ(), box.getMinZ(), box.getMaxZ());
        double dx = ae.getX() - px;
        double dy = ae.getY() - py;
        double dz = ae.getZ() - pz;
        double reach = Math.sqrt(dx * dx + dy * dy + dz * dz);
        boolean crit = event.isCritical();
        // Sweep is inferred from the attacker's state and held item, not read from the event.
        boolean sweep = isSweepAttack(attacker);

        // Knockback is derived from the victim's velocity change across this event dispatch.
        Vector kb = knockbackImpulse(victim);
        // Example: a snapshot of (0, -0.08, 0) and a current velocity of (0.4, 0.3, 0) give kb
        // (0.4, 0.38, 0) with a magnitude of about 0.552.
        double kbMagnitude = kb == null ? 0.0
                : Math.sqrt(kb.getX() * kb.getX() + kb.getY() * kb.getY() + kb.getZ() * kb.getZ());
        boolean playerAttacker = attacker instanceof Player;
        // Read after earlier handlers have seen the event; non-player attackers get no cd key.
        float attackCooldown = playerAttacker ? ((Player) attacker).getAttackCooldown() : 0.0F;

        PayloadBuilder hit = payload()
                .put("attacker_id", attacker.getEntityId())
                .put("victim_id", victim.getEntityId())
                .put("ax", ae.getX()).put("ay", ae.getY()).put("az", ae.getZ())
                .put("vx", box.getCenterX()).put("vy", box.getCenterY()).put("vz", box.getCenterZ())
                .put("vhw", box.getWidthX() / 2.0).put("vh", box.getHeight())
                .put("reach", reach);
        if (attacker instanceof Player) {
            int ping = resolvePing((Player) attacker);
            if (ping >= 0) {
                // Large values are clamped; an unreadable ping omits the key.
                hit.put("ping", Math.min(ping, 0xFFFE));
            }
        }
        hit.put("crit", crit).put("sweep", sweep);
        if (kb != null) {
            hit.put("kb", kbMagnitude);
        }
        if (playerAttacker) {
            hit.put("cd", attackCooldown);
        }
        // The subject of the hit record is the attacker, not the victim.
        emit(66, attacker.getEntityId(), hit);

        // Both follow the hit record and reuse its kb, crit, sweep and cooldown values, so all
        // three records describe the same hit.
        emitMeleeKnockback(attacker, victim, kb);
        emitMeleeFlags(attacker, victim, crit, sweep, playerAttacker, attackCooldown);
    }

    /**
     * Takes the pre-hit velocity snapshot left by the LOWEST-priority handler and returns the
     * victim's velocity change since then. Returns null when there is no valid same-victim pair.
     */
    private Vector knockbackImpulse(LivingEntity victim) {
        CombatState state = state();
        int id = state.preHitEntityId;
        Vector before = state.preHitVelocity;
        // The snapshot is consumed on read, so at most one hit per event can pair with it.
        state.preHitEntityId = NO_PRE_HIT_VICTIM;
        state.preHitVelocity = null;
        // No snapshot, or one taken for a different entity, yields null; callers then omit kb and
        // skip the knockback record.
        if (before == null || id != victim.getEntityId()) {
            return null;
        }
        try {
            Vector after = victim.getVelocity();
            if (after == null) {
                return null;
            }
            // subtract changes only the Vector returned by getVelocity; the stored snapshot was
            // already dropped from state.
            return after.subtract(before);
        } catch (Throwable t) {
            ErrorLog.report("ModernCombatListener#knockbackImpulse", t);
            return null;
        }
    }

    /**
     * Records the knockback vector together with the held item's knockback level and a
     * heuristic source: stick, enchant, sprint or vanilla.
     */
    private void emitMeleeKnockback(LivingEntity attacker, LivingEntity victim, Vector kb) {
        if (kb == null) {
            return; // no pre-hit snapshot for this victim
        }
        int level = heldKnockbackLevel(attacker);
        boolean knockbackStick = isStick(attacker) && level > 0;
        boolean sprinting = attacker instanceof Player && ((Player) attacker).isSprinting();
        // Precedence: a stick with any knockback level gives stick, any other knockback level
        // gives enchant, then sprinting, then vanilla; a sprinting player with a Knockback II
        // sword is recorded as enchant with sprint_kb 1.
        String source = knockbackStick ? "stick" : level > 0 ? "enchant" : sprinting ? "sprint" : "vanilla";
        PayloadBuilder out = payload()
                .put("attacker_id", attacker.getEntityId())
                .put("victim_id", victim.getEntityId())
                .put("kbx", kb.getX()).put("kby", kb.getY()).put("kbz", kb.getZ())
                .put("kb_level", level)
                .put("kb_source", source)
                .put("sprint_kb", sprinting ? 1 : 0);
        emit(67, attacker.getEntityId(), out);
    }

    /**
     * Records a non-sweep hit immediately, while an actual sweep is held briefly so same-tick
     * secondary damage can be counted before the record is written.
     */
    private void emitMeleeFlags(LivingEntity attacker, LivingEntity victim, boolean crit, boolean sweep,
                                boolean playerAttacker, float attackCooldown) {
        if (!sweep) {
            writeMeleeFlags(attacker.getEntityId(), victim.getEntityId(),
                    crit, false, 0, playerAttacker, attackCooldown);
            return;
        }
        // An older held sweep is written first so this one does not overwrite it.
        flushPendingMeleeFlags();
        CombatState state = state();
        state.pendingAttackerId = attacker.getEntityId();
        state.pendingVictimId = victim.getEntityId();
        state.pendingCritical = crit;
        state.pendingHasCooldown = playerAttacker;
        state.pendingCooldown = attackCooldown;
        // Starts at zero; countSweepSecondaryIfPending adds each distinct secondary target until
        // the next non-secondary damage event flushes the record.
        state.pendingSweepCount = 0;
    }

    /**
     * Shared writer for immediate and flushed flag records; sweepTargets is 0 for non-sweep hits
     * and the count of distinct secondary victims for a flushed sweep.
     */
    private void writeMeleeFlags(int attackerId,
                                 int victimId,
                                 boolean crit,
                                 boolean sweep,
                                 int sweepTargets,
                                 boolean playerAttacker,
                                 double attackCooldown) {
        PayloadBuilder flags = payload()
                .put("attacker_id", attackerId)
                .put("victim_id", victimId)
                .put("crit", crit)
                .put("sweep", sweep)
                .put("sweep_targets", sweepTargets);
        if (playerAttacker) {
            // Cooldown is only meaningful for Player attackers.
            flags.put("cooldown", attackCooldown);
        }
        emit(68, attackerId, flags);
    }

    /**
     * Decides at LOWEST priority whether an event belongs to the held sweep: cause
     * ENTITY_SWEEP_ATTACK and the held attacker's entity id. It only reads state.
     */
    private boolean isPendingSweepSecondary(EntityDamageEvent event) {
        CombatState state = state();
        if (state.pendingAttackerId == NO_PENDING_ATTACKER) {
            return false;
        }
        try {
            if (event.getCause() != EntityDamageEvent.DamageCause.ENTITY_SWEEP_ATTACK) {
                return false;
            }
            if (!(event instanceof EntityDamageByEntityEvent)) {
                return false;
            }
            Entity damager = ((EntityDamageByEntityEvent) event).getDamager();
            return damager != null && damager.getEntityId() == state.pendingAttackerId;
        } catch (Throwable t) {
            // A failure answers false, so the caller flushes the held sweep early instead of
            // keeping it.
            ErrorLog.report("ModernCombatListener#isPendingSweepSecondary", t);
            return false;
        }
    }

    /**
     * Adds the event's target to the held sweep when the event is a sweep secondary from the held
     * attacker. The primary victim and already-listed targets are skipped, so each entity counts
     * once per sweep.
     */
    private void countSweepSecondaryIfPending(EntityDamageEvent event) {
        CombatState state = state();
        if (state.pendingAttackerId == NO_PENDING_ATTACKER) {
            return;
        }
        try {
            if (event.getCause() != EntityDamageEvent.DamageCause.ENTITY_SWEEP_ATTACK) {
                return;
            }
            if (!(event instanceof EntityDamageByEntityEvent)) {
                return;
            }
            Entity damager = ((EntityDamageByEntityEvent) event).getDamager();
            if (damager == null || damager.getEntityId() != state.pendingAttackerId) {
                return;
            }
            Entity target = event.getEntity();
            if (target == null) {
                return;
            }
            int targetId = target.getEntityId();
            if (targetId == state.pendingVictimId) {
                return;
            }
            for (int i = 0; i < state.pendingSweepCount; i++) {
                if (state.pendingSweepTargets[i] == targetId) {
                    return;
                }
            }
            // Once 64 targets are listed, further ones are dropped from the count without error.
            if (state.pendingSweepCount < MAX_SWEEP_TARGETS) {
                state.pendingSweepTargets[state.pendingSweepCount] = targetId;
                state.pendingSweepCount++;
            }
        } catch (Throwable t) {
            ErrorLog.report("ModernCombatListener#countSweepSecondaryIfPending", t);
        }
    }

    /**
     * Writes the held sweep record with sweep true and its target count, then clears the pending
     * state. It is package-private, so code in the same package can also close out a held sweep.
     */
    void flushPendingMeleeFlags() {
        CombatState state = state();
        if (state.pendingAttackerId == NO_PENDING_ATTACKER) {
            return;
        }
        int attackerId = state.pendingAttackerId;
        int victimId = state.pendingVictimId;
        boolean crit = state.pendingCritical;
        boolean playerAttacker = state.pendingHasCooldown;
        float attackCooldown = state.pendingCooldown;
        int sweepTargets = state.pendingSweepCount;
        // Pending state is cleared before the write, so a failing write drops the record instead
        // of leaving it held to be written a second time.
        state.pendingAttackerId = NO_PENDING_ATTACKER;
        state.pendingSweepCount = 0;
        try {
            writeMeleeFlags(attackerId, victimId, crit, true, sweepTargets, playerAttacker, attackCooldown);
        } catch (Throwable t) {
            ErrorLog.report("ModernCombatListener#flushPendingMeleeFlags", t);
        }
    }

    /**
     * Emits a mace smash record when the attacker held a {@code MACE} and its fall distance
     * exceeded {@value #MACE_SMASH_FALL_DISTANCE} blocks.
     */
    private void maybeEmitMaceSmash(Player attacker, LivingEntity victim) {
        if (!isMaceSmash(attacker)) {
            return;
        }
        Location location = attacker.getLocation();
        if (location == null) {
            return;
        }
        PayloadBuilder smash = payload()
                .put("attacker_id", attacker.getEntityId())
                .put("victim_id", victim.getEntityId())
                .put("x", location.getX()).put("y", location.getY()).put("z", location.getZ())
                .put("fd", attacker.getFallDistance());
        emit(74, attacker.getEntityId(), smash);
    }

    /**
     * @return {@code true} when {@code attacker} holds a mace and has fallen more than
     *         {@value #MACE_SMASH_FALL_DISTANCE} blocks.
     */
    private static boolean isMaceSmash(Player attacker) {
        if (attacker.getFallDistance() <= MACE_SMASH_FALL_DISTANCE) {
            return false;
        }
        ItemStack held = heldItem(attacker);
        // Comparing the type's name as a string means no MACE constant of Material is referenced.
        return held != null && "MACE".equals(held.getType().name());
    }

    private static boolean isSweepAttack(LivingEntity attacker) {
        if (!(attacker instanceof Player)) {
            return false;
        }
        Player player = (Player) attacker;
        // A sweep needs a non-sprinting player on the ground with a nearly full attack
        // cooldown, holding a sword or a sweeping-enchanted item.
        if (player.isSprinting() || !player.isOnGround()) {
            return false;
        }
        // 0.9 itself fails; the cooldown must be strictly above it.
        if (player.getAttackCooldown() <= 0.9F) {
            return false;
        }
        // Reads the main hand through the player inventory, whereas heldItem goes through
        // getEquipment.
        ItemStack held = player.getInventory().getItemInMainHand();
        if (held == null) {
            return false;
        }
        // A non-sword item qualifies only when an enchantment keyed sweeping is present at level 1
        // or more.
        return isSword(held.getType()) || enchantLevel(held, "sweeping") > 0;
    }

    /**
     * Only these six sword materials count; any other material returns false.
     */
    private static boolean isSword(Material material) {
        switch (material) {
            case WOODEN_SWORD:
            case STONE_SWORD:
            case IRON_SWORD:
            case GOLDEN_SWORD:
            case DIAMOND_SWORD:
            case NETHERITE_SWORD:
                return true;
            default:
                return false;
        }
    }

    /**
     * @return the level of the {@code knockback} enchantment on the attacker's held
     *         main-hand item, or 0 when absent or unreadable.
     */
    private static int heldKnockbackLevel(LivingEntity attacker) {
        ItemStack held = heldItem(attacker);
        if (held == null) {
            return 0;
        }
        return enchantLevel(held, "knockback");
    }

    /**
     * @return the level of the enchantment whose key is {@code keyName} on the stack, or 0
     *         when absent or unreadable.
     */
    private static int enchantLevel(ItemStack held, String keyName) {
        try {
            Map<Enchantment, Integer> enchants = held.getEnchantments();
            if (enchants == null || enchants.isEmpty()) {
                return 0;
            }
            for (Map.Entry<Enchantment, Integer> entry : enchants.entrySet()) {
                Enchantment enchant = entry.getKey();
                // Only the key part of the namespaced key is compared, so the namespace is
                // ignored, and the first matching entry wins.
                if (enchant == null || !keyName.equals(enchant.getKey().getKey())) {
                    continue;
                }
                Integer level = entry.getValue();
                return level == null ? 0 : level;
            }
        } catch (Throwable ignored) {
            return 0;
        }
        return 0;
    }

    private static boolean isStick(LivingEntity attacker) {
        ItemStack held = heldItem(attacker);
        return held != null && held.getType() == Material.STICK;
    }

    /**
     * Returns null when the entity has no equipment; callers treat that as an empty hand.
     */
    private static ItemStack heldItem(LivingEntity attacker) {
        EntityEquipment eq = attacker.getEquipment();
        return eq == null ? null : eq.getItemInMainHand();
    }

    /**
     * Writes a death record for an in-arena, unsuppressed player with the plain-text death message
     * and health. It then writes a kill record, keyed to the killer, when the killer is also in
     * the arena and unsuppressed.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerDeath(PlayerDeathEvent event) {
        try {
            Player victim = event.getEntity();
            if (!isInArena(victim)) {
                return;
            }
            if (suppressed(victim)) {
                return;
            }
            PayloadBuilder death = payload()
                    .put("player", victim.getUniqueId())
                    .put("message", deathMessage(event))
                    .put("health", victim.getHealth());
            emit(13, victim.getEntityId(), death);

            // getKiller yields only a player, so deaths caused by mobs or the environment produce
            // no kill record.
            Player killer = victim.getKiller();
            if (killer != null && isInArena(killer) && !suppressed(killer)) {
                PayloadBuilder kill = payload()
                        .put("killer", killer.getUniqueId())
                        .put("victim", victim.getUniqueId());
                emit(14, killer.getEntityId(), kill);
            }
        } catch (Throwable t) {
            ErrorLog.report("ModernCombatListener#onPlayerDeath", t);
        }
    }

    /**
     * Entity-death record for non-player entities, carrying the entity type.
     *
     * <p>Player deaths are excluded: they are recorded by {@link #onPlayerDeath}.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onEntityDeath(EntityDeathEvent event) {
        try {
            Entity entity = event.getEntity();
            if (entity instanceof Player) {
                return;
            }
            if (!isInArena(entity)) {
                return;
            }
            PayloadBuilder snap = payload()
                    .put("entity_type", entity.getType().name());
            // Only the entity type is kept; no suppression check applies because players returned
            // earlier.
            emit(32, entity.getEntityId(), snap);
        } catch (Throwable t) {
            ErrorLog.report("ModernCombatListener#onEntityDeath", t);
        }
    }

    /**
     * Unlike the other handlers, this one does not call isInArena: it tests only the respawn
     * location's world through arena.matchesWorld, with no region containment check, and
     * suppression is checked before that.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerRespawn(PlayerRespawnEvent event) {
        try {
            Player player = event.getPlayer();
            // Privacy check first, before any payload is built.
            if (suppressed(player)) {
                return;
            }
            Location location = event.getRespawnLocation();
            if (location == null) {
                return;
            }
            if (location.getWorld() == null) {
                return;
            }
            if (!arena.matchesWorld(location.getWorld().getName())) {
                return;
            }
            PayloadBuilder payload = payload()
                    .put("player", player.getUniqueId())
                    .put("x", location.getX())
                    .put("y", location.getY())
                    .put("z", location.getZ());
            emit(9, player.getEntityId(), payload);
        } catch (Throwable t) {
            ErrorLog.report("ModernCombatListener#onPlayerRespawn", t);
        }
    }

    /**
     * Captures a projectile launch with its position, velocity and shooter.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onProjectileLaunch(ProjectileLaunchEvent event) {
        try {
            Entity projectile = event.getEntity();
            if (!isInArena(projectile)) {
                return;
            }
            // A projectile shot by a suppressed player emits nothing.
            Player shooter = projectile instanceof Projectile
                    ? playerShooter((Projectile) projectile) : null;
            if (shooter != null && suppressed(shooter)) {
                return;
            }
            PayloadBuilder payload = payload()
                    .put("entity_type", projectile.getType().name())
                    .put("projectile_id", projectile.getEntityId());
            appendLocation(payload, projectile.getLocation());
            appendVelocity(payload, projectile.getVelocity());
            if (projectile instanceof Projectile) {
                appendProjectileCause(payload, (Projectile) projectile);
            }
            emit(36, projectile.getEntityId(), payload);
        } catch (Throwable t) {
            ErrorLog.report("ModernCombatListener#onProjectileLaunch", t);
        }
    }

    /**
     * Captures a projectile impact with the landing position. {@link ProjectileHitEvent#getHitEntity()}
     * is {@code null} when the projectile struck a block, populated otherwise.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onProjectileHit(ProjectileHitEvent event) {
        try {
            Entity projectile = event.getEntity();
            if (!isInArena(projectile)) {
                return;
            }
            // No early return for a suppressed shooter here: the impact is still recorded, and
            // appendProjectileCause leaves out only the shooter fields.
            PayloadBuilder payload = payload()
                    .put("entity_type", projectile.getType().name())
                    .put("projectile_id", projectile.getEntityId());
            appendLocation(payload, projectile.getLocation());
            Entity hitEntity = event.getHitEntity();
            if (hitEntity != null) {
                payload.put("hit_entity_id", hitEntity.getEntityId())
                        .put("hit_entity_type", hitEntity.getType().name());
            }
            if (projectile instanceof Projectile) {
                appendProjectileCause(payload, (Projectile) projectile);
            }
            emit(37, projectile.getEntityId(), payload);
        } catch (Throwable t) {
            ErrorLog.report("ModernCombatListener#onProjectileHit", t);
        }
    }

    /**
     * Captures a player-typed command after applying privacy policy: the first word (label) is
     * always kept, the argument tail is omitted when {@link PrivacySettings#redactArguments()}
     * is {@code true}, and the entire record is dropped when {@link PrivacySettings#isEnabled()}
     * is {@code false}.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerCommandPreprocess(PlayerCommandPreprocessEvent event) {
        try {
            if (!privacy.isEnabled()) {
                return;
            }
            Player player = event.getPlayer();
            if (!isInArena(player)) {
                return;
            }
            if (suppressed(player)) {
                return;
            }
            String commandString = event.getMessage();
            // Example: '/give @p stone 5' gives labelStart 1 and labelEnd 5, so the label is give
            // and, unless arguments are redacted, arguments is '@p stone 5'.
            int labelStart = commandStart(commandString);
            int labelEnd = commandEnd(commandString, labelStart);
            PayloadBuilder payload = payload()
                    .put("player", player.getUniqueId())
                    .put("command", commandString, labelStart, labelEnd);
            if (privacy.redactArguments()) {
                payload.put("arguments_redacted", true);
            } else {
                payload.put("arguments_redacted", false)
                        .put("arguments", commandString.length() > labelEnd
                                ? commandString.substring(labelEnd).trim() : "");
            }
            emit(17, player.getEntityId(), payload);
        } catch (Throwable t) {
            ErrorLog.report("ModernCombatListener#onPlayerCommandPreprocess", t);
        }
    }

    /**
     * Adds the projectile id and, for an entity shooter, its id and type, plus its UUID when it is
     * a player. A suppressed player shooter, or a shooter that is not an entity such as a block
     * source, leaves out all shooter fields while projectile_id stays.
     */
    private void appendProjectileCause(PayloadBuilder payload, Projectile projectile) {
        payload.put("projectile_id", projectile.getEntityId());
        ProjectileSource shooter = projectile.getShooter();
        if (shooter instanceof Entity) {
            Entity shooterEntity = (Entity) shooter;
            if (shooterEntity instanceof Player && suppressed((Player) shooterEntity)) {
                return;
            }
            payload.put("shooter_id", shooterEntity.getEntityId())
                    .put("shooter_type", shooterEntity.getType().name());
            if (shooterEntity instanceof Player) {
                payload.put("shooter", ((Player) shooterEntity).getUniqueId());
            }
        }
    }

    /**
     * Returns the shooter only when it is a Player; a mob, a block source or no shooter gives
     * null, which callers read as nothing to suppress.
     */
    private static Player playerShooter(Projectile projectile) {
        ProjectileSource shooter = projectile.getShooter();
        return shooter instanceof Player ? (Player) shooter : null;
    }

    /**
     * Appends combat geometry to a damage record:
     *
     * <ul>
     *   <li>{@code ax}/{@code ay}/{@code az} -- attacker eye position.</li>
     *   <li>{@code ayaw}/{@code apitch} -- attacker eye yaw/pitch.</li>
     *   <li>{@code vx}/{@code vy}/{@code vz} -- victim bounding-box center.</li>
     *   <li>{@code vbbw}/{@code vbbh} -- victim bounding-box X width and height.</li>
     *   <li>{@code reach} -- shortest distance from the attacker eye to the victim bounding box.</li>
     * </ul>
     */
    private void appendCombatGeometry(PayloadBuilder payload, LivingEntity attacker, LivingEntity victim) {
        Location eye = attacker.getEyeLocation();
        BoundingBox box = victim.getBoundingBox();
        double vx = box.getCenterX();
        double vy = box.getCenterY();
        double vz = box.getCenterZ();
        // Closest point on the axis-aligned box to the attacker eye.
        double px = clamp(eye.getX(), box.getMinX(), box.getMaxX());
        double py = clamp(eye.getY(), box.getMinY(), box.getMaxY());
        double pz = clamp(eye.getZ(), box.getMinZ(), box.getMaxZ());
        double dx = eye.getX() - px;
        double dy = eye.getY() - py;
        double dz = eye.getZ() - pz;
        double reach = Math.sqrt(dx * dx + dy * dy + dz * dz);
        payload
                .put("ax", eye.getX()).put("ay", eye.getY()).put("az", eye.getZ())
                .put("ayaw", eye.getYaw()).put("apitch", eye.getPitch())
                .put("vx", vx).put("vy", vy).put("vz", vz)
                .put("vbbw", box.getWidthX()).put("vbbh", box.getHeight())
                .put("reach", reach);
    }

    /**
     * A null location adds no coordinate keys instead of failing the whole record.
     */
    private void appendLocation(PayloadBuilder payload, Location location) {
        if (location == null) {
            return;
        }
        payload.put("x", location.getX())
                .put("y", location.getY())
                .put("z", location.getZ());
    }

    /**
     * Follows the same null rule as appendLocation, writing velx, vely and velz.
     */
    private void appendVelocity(PayloadBuilder payload, Vector velocity) {
        if (velocity == null) {
            return;
        }
        payload.put("velx", velocity.getX())
                .put("vely", velocity.getY())
                .put("velz", velocity.getZ());
    }

    /**
     * Expects min <= max; for example clamp(3, 0, 2) is 2 and clamp(1, 0, 2) is 1.
     */
    private static double clamp(double value, double min, double max) {
        if (value < min) {
            return min;
        }
        if (value > max) {
            return max;
        }
        return value;
    }

    /**
     * Builders are per thread, so handlers running on different threads never reset each other's
     * payloads.
     */
    private PayloadBuilder payload() {
        return payloadBuffer.get().reset();
    }

    /**
     * Passes the builder's buffer and its used length to the sink together with the record type
     * and the subject entity id.
     */
    private void emit(int type, int subjectId, PayloadBuilder payload) {
        sink.record(type, subjectId, payload.buffer(), payload.length());
    }

    /**
     * Uses the entity's current location; a missing location or world counts as outside the arena.
     */
    private boolean isInArena(Entity entity) {
        Location location = entity.getLocation();
        if (location == null || location.getWorld() == null) {
            return false;
        }
        // In any-world mode only the world name is checked; otherwise the world must match
        // the arena's world and the position must lie inside the region.
        if (arena.isAnyWorld()) {
            return arena.matchesWorld(location.getWorld().getName());
        }
        // Region mode compares the world name exactly with worldName() before testing the
        // coordinates.
        if (!arena.worldName().equals(location.getWorld().getName())) {
            return false;
        }
        return arena.contains(location.getX(), location.getY(), location.getZ());
    }

    /**
     * A null component becomes the empty string.
     */
    private static String plainText(Component component) {
        if (component == null) {
            return "";
        }
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    private static String deathMessage(PlayerDeathEvent event) {
        // Try the Adventure call first, fall back to the legacy String getter through
        // reflection, then settle for the empty string.
        try {
            Component component = event.deathMessage();
            return plainText(component);
        } catch (Throwable ignore) {
            // fall through to reflective path
        }
        try {
            // Looking up getDeathMessage by name means this class holds no direct reference to the
            // String getter.
            Object legacy = PlayerDeathEvent.class.getMethod("getDeathMessage").invoke(event);
            return legacy == null ? "" : legacy.toString();
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Skips a single leading slash; a null or empty string starts at 0.
     */
    private static int commandStart(String commandString) {
        if (commandString == null || commandString.isEmpty()) {
            return 0;
        }
        return commandString.charAt(0) == '/' ? 1 : 0;
    }

    /**
     * Ends the label at the first space at or after labelStart, or at the string's end; a lone '/'
     * gives start 1 and end 1, an empty label.
     */
    private static int commandEnd(String commandString, int labelStart) {
        if (commandString == null) {
            return 0;
        }
        int space = commandString.indexOf(' ', labelStart);
        return space < 0 ? commandString.length() : space;
    }
}
