/*
 * Turns Bukkit combat, death, respawn, projectile and command events that fall inside the
 * configured arena into numbered records for the sink. Each record is built in a reusable
 * per-thread payload, and every handler catches any Throwable and reports it through ErrorLog
 * instead of letting it escape. Melee damage is handled in two passes: a LOWEST-priority handler
 * samples the victim's velocity before a direct hit, and the MONITOR handler reads it again to get
 * the knockback impulse. A sweep swing is held in MeleeState while later sweep damage from the
 * same attacker is counted. Its flag record is written when an unrelated damage event arrives,
 * when another sweep swing replaces it, or when flushPendingMeleeFlags is called. Exempt players,
 * and vanished players while exclusion is on, either lose their fields from records or stop the
 * record from being written.
 */
package uk.co.pridenia.replaycore.recorder.modern.mcc;

import java.util.Map;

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
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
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

import uk.co.pridenia.replaycore.internal.modern.mcc.Arena;
import uk.co.pridenia.replaycore.internal.modern.mcc.Payload;
import uk.co.pridenia.replaycore.internal.modern.mcc.PlayerExemptions;

/**
 * Modern, minimal Bukkit event producer for the Modern Combat trace.
 */
public final class ModernCombatListener implements Listener {
    /**
     * Capacity passed to the Payload constructor for each thread's buffer.
     */
    private static final int PAYLOAD_BYTES = 1024;
    /**
     * A mace hit counts as a smash only when the fall distance is strictly above this, so a fall
     * of exactly 1.5 does not qualify.
     */
    private static final float MACE_SMASH_FALL_DISTANCE = 1.5f;
    // Sentinel for "no pre-hit sample captured".
    private static final int NO_PRE_HIT_VICTIM = Integer.MIN_VALUE;
    // Same sentinel for the pending-melee-flag pair: no attack is buffered.
    private static final int NO_PENDING_ATTACKER = Integer.MIN_VALUE;
    // Bounds the number of distinct sweep secondaries tracked per buffered swing.
    private static final int MAX_SWEEP_TARGETS = 64;

    private final EventSink sink;
    private final Arena arena;
    private final Privacy privacy;
    private final boolean excludeVanished;
    /**
     * Never null after construction, because a null argument is replaced with a fresh
     * PlayerExemptions.
     */
    private final PlayerExemptions exemptPlayers;
    /**
     * One reusable Payload per thread. payload() resets and returns it, so a record must be
     * emitted before the next payload() call on the same thread, or its fields are lost.
     */
    private final ThreadLocal<Payload> payloadBuffer = ThreadLocal.withInitial(() -> new Payload(PAYLOAD_BYTES));

    // Melee state: a single shared instance, or one per thread when per-thread
    // state is requested.
    private final MeleeState sharedState;
    /**
     * Exactly one of sharedState and foliaState is non-null, as chosen by the constructor's
     * perThreadState flag.
     */
    private final ThreadLocal<MeleeState> foliaState;

    /** Mutable pre-hit velocity sample plus the buffered melee summary. */
    private static final class MeleeState {
        /**
         * Entity id of the victim sampled by the LOWEST handler. It is reset on each damage event
         * and consumed by knockbackImpulse.
         */
        int preHitVictimId = NO_PRE_HIT_VICTIM;
        /**
         * Copy of the victim's velocity taken before the hit, so later changes to the live vector
         * cannot alter the sample.
         */
        Vector preHitVelocity;
        // The last sweep swing buffered while its sweep secondaries are counted.
        // NO_PENDING_ATTACKER when nothing is buffered.
        int pendingAttackerId = NO_PENDING_ATTACKER;
        /**
         * Primary victim of the buffered swing, which is excluded from its own sweep target count.
         */
        int pendingVictimId;
        boolean pendingCrit;
        /**
         * Whether the buffered swing came from a player, which decides whether its flag record
         * carries a cooldown field.
         */
        boolean pendingHasCooldown;
        float pendingCooldown;
        /**
         * Number of valid entries at the front of sweepTargets. Entries past this count are left
         * over from earlier swings and are ignored.
         */
        int sweepTargetCount;
        /**
         * Distinct secondary entity ids seen for the buffered swing. The array is reused from
         * swing to swing, not reallocated.
         */
        final int[] sweepTargets = new int[MAX_SWEEP_TARGETS];
    }

    /**
     * Returns the calling thread's own state in per-thread mode, otherwise the single shared
     * instance.
     */
    private MeleeState state() {
        return foliaState != null ? foliaState.get() : sharedState;
    }

    /**
     * Defaults: vanished players are recorded, a fresh PlayerExemptions is used, and melee state
     * is shared.
     */
    public ModernCombatListener(EventSink sink, Arena arena, Privacy privacy) {
        this(sink, arena, privacy, false, new PlayerExemptions());
    }

    public ModernCombatListener(
            EventSink sink,
            Arena arena,
            Privacy privacy,
            boolean excludeVanished,
            PlayerExemptions exemptPlayers
    ) {
        // Delegates with one shared MeleeState rather than per-thread state.
        this(sink, arena, privacy, excludeVanished, exemptPlayers, false);
    }

    public ModernCombatListener(
            EventSink sink,
            Arena arena,
            Privacy privacy,
            boolean excludeVanished,
            PlayerExemptions exemptPlayers,
            boolean perThreadState
    ) {
        // sink, arena and privacy are required; exemptPlayers is the only argument that may be
        // null.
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
        this.exemptPlayers = exemptPlayers == null ? new PlayerExemptions() : exemptPlayers;
        // With perThreadState, each thread lazily gets its own MeleeState, so pre-hit samples and
        // buffered swings on different threads cannot overwrite each other.
        if (perThreadState) {
            this.sharedState = null;
            this.foliaState = ThreadLocal.withInitial(MeleeState::new);
        } else {
            this.sharedState = new MeleeState();
            this.foliaState = null;
        }
    }

    /**
     * True when this player is excluded from recording: an exempt player is
     * never recorded, and a vanished player is muted only while exclusion of
     * vanished players is enabled.
     */
    private boolean suppressed(Player player) {
        // A null player is never suppressed.
        if (player == null) {
            return false;
        }
        if (exemptPlayers.isExempt(player.getUniqueId())) {
            return true;
        }
        // Exemption is checked first, so an exempt player is suppressed whatever the vanish
        // setting; VanishCheck is consulted only while excludeVanished is true.
        return excludeVanished && VanishCheck.isVanished(player);
    }

    /**
     * The player's current ping, or -1 when it cannot be read; the failure is
     * reported and the caller omits the field rather than dropping the event.
     */
    private static int resolvePing(Player player) {
        try {
            return player.getPing();
        } catch (Throwable t) {
            // Any Throwable, including an error from a missing method, maps to -1, which
            // emitMeleeHit treats as an unknown ping.
            ErrorLog.report("ModernCombatListener#resolvePing", t);
            return -1;
        }
    }

    // LOWEST runs before later damage handling, so it captures the victim's
    // pre-knockback velocity for the melee record.
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onEntityDamagePreHit(EntityDamageEvent event) {
        // Declared outside the try so the catch block can clear a sample that was only partly
        // written.
        MeleeState state = null;
        try {
            state = state();
            // A sweep secondary of the buffered swing must not retire that swing.
            if (!isPendingSweepSecondary(event)) {
                // Any damage event other than a sweep hit from the buffered attacker retires the
                // buffered swing, writing its flag record with the secondaries counted so far.
                // This is the usual point at which a sweep's count becomes final.
                flushPendingMeleeFlags();
            }
            // The sample is cleared on every non-cancelled damage event, so a sample never carries
            // over to a later hit. The MONITOR pass uses it only when the victim id matches.
            state.preHitVictimId = NO_PRE_HIT_VICTIM;
            state.preHitVelocity = null;
            if (!(event instanceof EntityDamageByEntityEvent damageByEntity)) {
                return;
            }
            Entity victim = event.getEntity();
            if (!(victim instanceof LivingEntity)) {
                return;
            }
            Entity attacker = damageByEntity.getDamager();
            // A projectile is rejected even when it is also living, which leaves only living
            // attackers hitting directly.
            if (!(attacker instanceof LivingEntity) || attacker instanceof Projectile) {
                return;
            }
            // Only direct melee attacks get a pre-hit velocity sample.
            if (!isDirectMelee(damageByEntity)) {
                return;
            }
            if (!isInArena(victim)) {
                return;
            }
            Vector before = victim.getVelocity();
            if (before == null) {
                return;
            }
            // Both the id and the velocity copy are stored only after every check has passed, so a
            // partial sample is never left behind on the normal path.
            state.preHitVictimId = victim.getEntityId();
            state.preHitVelocity = before.clone();
        } catch (Throwable t) {
            // state stays null if state() itself threw, so there is nothing to clear.
            if (state != null) {
                state.preHitVictimId = NO_PRE_HIT_VICTIM;
                state.preHitVelocity = null;
            }
            ErrorLog.report("ModernCombatListener#onEntityDamagePreHit", t);
        }
    }

    /**
     * MONITOR with ignoreCancelled sees only damage that survived every other handler, with the
     * final damage values already set.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityDamage(EntityDamageEvent event) {
        try {
            Entity victim = event.getEntity();
            // The arena check comes first, so sweep secondaries outside the arena are not counted
            // toward the buffered swing.
            if (!isInArena(victim)) {
                return;
            }
            // Counted ahead of the victim suppression below, so a suppressed
            // sweep target still counts toward the buffered swing.
            countSweepSecondaryIfPending(event);
            // Damage to a suppressed player is not recorded.
            if (victim instanceof Player victimPlayer && suppressed(victimPlayer)) {
                return;
            }
            // A player victim produces record 12 and every other victim produces record 31. The
            // two share one field layout, apart from the player and health fields.
            int eventId = victim instanceof Player ? 12 : 31;
            Payload payload = payload();
            // getDamage is the raw amount and getFinalDamage the amount after reductions, so both
            // go into every damage record.
            payload.put("cause", event.getCause().name())
                    .put("damage", event.getDamage())
                    .put("final_damage", event.getFinalDamage())
                    .put("entity_type", victim.getType().name());
            if (victim instanceof Player victimPlayer) {
                payload.put("player", victimPlayer.getUniqueId());
            }
            if (victim instanceof LivingEntity living) {
                payload.put("health", living.getHealth());
            }
            if (event instanceof EntityDamageByEntityEvent byEntity) {
                Entity damager = byEntity.getDamager();
                // Damager details are left out when the damager or the
                // projectile's shooter is suppressed.
                boolean exemptDamager = damager instanceof Player damagerPlayer && suppressed(damagerPlayer);
                // Only a player shooter is looked up, so a projectile from a non-player source
                // leaves this null and never suppresses the damager fields.
                Player projectileShooter = damager instanceof Projectile projectile
                        ? playerShooter(projectile)
                        : null;
                boolean exemptShooter = projectileShooter != null && suppressed(projectileShooter);
                // If either the damaging player or the player behind a projectile is suppressed,
                // all damager fields are dropped together, but the damage record is still emitted.
                if (!exemptDamager && !exemptShooter) {
                    payload.put("damager_id", damager.getEntityId())
                            .put("damager_type", damager.getType().name());
                    if (damager instanceof Player damagerPlayer) {
                        payload.put("damager", damagerPlayer.getUniqueId());
                    }
                    if (damager instanceof Projectile projectile) {
                        appendProjectileCause(payload, projectile);
                    } else if (isDirectMelee(byEntity)
                            && damager instanceof LivingEntity attacker
                            && victim instanceof LivingEntity living) {
                        // Geometry is added only for ENTITY_ATTACK damage. Sweep and other entity
                        // causes carry just the damager id and type.
                        appendCombatGeometry(payload, attacker, living);
                    }
                }
            }
            // Emitted before the melee records, because those reuse and reset the same per-thread
            // payload.
            emit(eventId, victim.getEntityId(), payload);
            // Direct melee by a non-suppressed living attacker also gets the
            // melee records.
            if (event instanceof EntityDamageByEntityEvent meleeEvent) {
                Entity meleeDamager = meleeEvent.getDamager();
                // Only the direct damager's suppression matters here. A shooter cannot be
                // involved, because projectiles are excluded by the checks below.
                boolean exemptMeleeDamager = meleeDamager instanceof Player meleeDamagerPlayer
                        && suppressed(meleeDamagerPlayer);
                if (!exemptMeleeDamager && isDirectMelee(meleeEvent)
                        && meleeDamager instanceof LivingEntity attacker
                        && !(meleeDamager instanceof Projectile)
                        && victim instanceof LivingEntity living) {
                    // Emits records 66, 67 and 68 in that order. 67 is skipped when no matching
                    // pre-hit sample exists, and 68 is deferred for a sweep swing.
                    emitMeleeHit(attacker, living, meleeEvent);
                    if (meleeDamager instanceof Player meleePlayer) {
                        // Only player attackers are checked for a mace smash, because the test
                        // reads a Player's fall distance and held item.
                        maybeEmitMaceSmash(meleePlayer, living);
                    }
                }
            }
        } catch (Throwable t) {
            ErrorLog.report("ModernCombatListener#onEntityDamage", t);
        }
    }

    private static boolean isDirectMelee(EntityDamageByEntityEvent event) {
        // Sweep damage (ENTITY_SWEEP_ATTACK), projectile damage and every other cause return
        // false.
        return event.getCause() == DamageCause.ENTITY_ATTACK;
    }

    /**
     * Emits the melee hit record: attacker eye position, victim box geometry,
     * eye-to-box nearest-point reach, ping, crit and sweep flags, knockback
     * impulse magnitude where captured and attack cooldown; then the
     * knockback (67) and flag (68) records.
     */
    private void emitMeleeHit(LivingEntity attacker, LivingEntity victim, EntityDamageByEntityEvent event) {
        Location eye = attacker.getEyeLocation();
        BoundingBox bb = victim.getBoundingBox();
        // Distance from the eye to the nearest point of the victim's box.
        double cx = clamp(eye.getX(), bb.getMinX(), bb.getMaxX());
        double cy = clamp(eye.getY(), bb.getMinY(), bb.getMaxY());
        double cz = clamp(eye.getZ(), bb.getMinZ(), bb.getMaxZ());
        double dx = eye.getX() - cx;
        double dy = eye.getY() - cy;
        double dz = eye.getZ() - cz;
        // Example: an eye at (0, 1.62, 3) and a box from (-0.3, 0, -0.3) to (0.3, 1.8, 0.3) clamp
        // to the point (0, 1.62, 0.3), giving a reach of 2.7. An eye inside the box gives 0.
        double reach = Math.sqrt(dx * dx + dy * dy + dz * dz);

        boolean crit = event.isCritical();
        // Sweep is inferred from the attacker's state at hit time, not from the damage cause.
        boolean sweep = isSweepAttack(attacker);
        // Consumes the pre-hit sample, so it must run only once per hit; a second call would
        // return null.
        Vector impulse = knockbackImpulse(victim);
        // kb is the impulse's Euclidean length, so (0.3, 0.4, 0) gives 0.5. Without an impulse it
        // is 0.0, and the field is left out below.
        double kb = impulse == null ? 0.0 : Math.sqrt(
                impulse.getX() * impulse.getX()
                        + impulse.getY() * impulse.getY()
                        + impulse.getZ() * impulse.getZ());
        boolean playerAttacker = attacker instanceof Player;
        // A non-player attacker gets a cooldown of 0.0. This value is never written, because
        // playerAttacker being false also suppresses the cooldown field.
        float cooldown = playerAttacker ? ((Player) attacker).getAttackCooldown() : 0.0f;
        Payload payload = payload()
                .put("attacker_id", attacker.getEntityId())
                .put("victim_id", victim.getEntityId())
                .put("ax", eye.getX())
                .put("ay", eye.getY())
                .put("az", eye.getZ())
                .put("vx", bb.getCenterX())
                .put("vy", bb.getCenterY())
                .put("vz", bb.getCenterZ())
                // BoundingBox#getWidthX is the full extent; the record carries
                // the half width.
                .put("vhw", bb.getWidthX() / 2.0)
                .put("vh", bb.getHeight())
                .put("reach", reach);
        // Ping is attached only for player attackers; an unknown reading is
        // omitted.
        if (attacker instanceof Player attackerPlayer) {
            int ping = resolvePing(attackerPlayer);
            if (ping >= 0) {
                // Capped so that any larger reading is stored as 65534; for example, 70000 becomes
                // 65534.
                payload.put("ping", Math.min(ping, 65534));
            }
        }
        payload.put("crit", crit)
                .put("sweep", sweep);
        if (impulse != null) {
            payload.put("kb", kb);
        }
        if (playerAttacker) {
            payload.put("cd", cooldown);
        }
        emit(66, attacker.getEntityId(), payload);
        // The knockback and flag records reuse this thread's payload, so they can only be built
        // after emit(66) has sent the hit record.
        emitMeleeKnockback(attacker, victim, impulse);
        emitMeleeFlags(attacker, victim, crit, sweep, playerAttacker, cooldown);
    }

    /**
     * Victim velocity delta from the pre-hit sample, or null when no sample
     * exists for this victim or the live read fails. The sample is always
     * cleared before the live read.
     */
    private Vector knockbackImpulse(LivingEntity victim) {
        MeleeState state = state();
        int expectedId = state.preHitVictimId;
        Vector preHit = state.preHitVelocity;
        state.preHitVictimId = NO_PRE_HIT_VICTIM;
        state.preHitVelocity = null;
        // A sample taken for a different entity id yields null rather than a delta between two
        // unrelated entities.
        if (preHit == null || expectedId != victim.getEntityId()) {
            return null;
        }
        try {
            Vector after = victim.getVelocity();
            if (after == null) {
                return null;
            }
            // Vector.subtract works in place on after. For example, before (0.1, 0, 0) and after
            // (0.5, 0.36, 0.2) give (0.4, 0.36, 0.2).
            return after.subtract(preHit);
        } catch (Throwable t) {
            ErrorLog.report("ModernCombatListener#knockbackImpulse", t);
            return null;
        }
    }

    /** Emits the companion knockback-only impulse record when it was observed. */
    private void emitMeleeKnockback(LivingEntity attacker, LivingEntity victim, Vector impulse) {
        if (impulse == null) {
            return;
        }
        int level = heldKnockbackLevel(attacker);
        // A stick counts as a knockback stick only when it also carries a knockback enchantment.
        boolean knockbackStick = isStick(attacker) && level > 0;
        boolean sprinting = attacker instanceof Player player && player.isSprinting();
        // Precedence is stick, then any other item with knockback, then sprinting, else vanilla.
        // For example, a sprinting player with a knockback level 2 sword gets "enchant" with
        // sprint_kb 1.
        String source = knockbackStick ? "stick" : level > 0 ? "enchant" : sprinting ? "sprint" : "vanilla";
        Payload payload = payload()
                .put("attacker_id", attacker.getEntityId())
                .put("victim_id", victim.getEntityId())
                .put("kbx", impulse.getX())
                .put("kby", impulse.getY())
                .put("kbz", impulse.getZ())
                .put("kb_level", level)
                .put("kb_source", source)
                .put("sprint_kb", sprinting ? 1 : 0);
        emit(67, attacker.getEntityId(), payload);
    }

    /**
     * Emits the crit/sweep record directly for a non-sweep swing, or buffers a
     * sweep swing so its sweep secondaries can be counted before it is written
     * by {@link #flushPendingMeleeFlags()}.
     */
    private void emitMeleeFlags(LivingEntity attacker, LivingEntity victim,
                                boolean crit, boolean sweep,
                                boolean playerAttacker, float cooldown) {
        // A non-sweep swing writes record 68 at once, with zero sweep targets.
        if (!sweep) {
            writeMeleeFlags(attacker.getEntityId(), victim.getEntityId(), crit, false, 0,
                    playerAttacker, cooldown);
            return;
        }
        // Retire any previously buffered sweep swing before overwriting the buffer.
        flushPendingMeleeFlags();
        // From here the swing waits for sweep damage from the same attacker; its count starts at
        // zero and grows in countSweepSecondaryIfPending.
        MeleeState state = state();
        state.pendingAttackerId = attacker.getEntityId();
        state.pendingVictimId = victim.getEntityId();
        state.pendingCrit = crit;
        state.pendingHasCooldown = playerAttacker;
        state.pendingCooldown = cooldown;
        state.sweepTargetCount = 0;
    }

    /**
     * A float cooldown is widened to double here. The cooldown field is written only for player
     * attackers.
     */
    private void writeMeleeFlags(int attackerId, int victimId, boolean crit, boolean sweep,
                                 int sweepTargets, boolean playerAttacker, double cooldown) {
        Payload payload = payload()
                .put("attacker_id", attackerId)
                .put("victim_id", victimId)
                .put("crit", crit)
                .put("sweep", sweep)
                .put("sweep_targets", sweepTargets);
        if (playerAttacker) {
            payload.put("cooldown", cooldown);
        }
        emit(68, attackerId, payload);
    }

    /**
     * True for a sweep-attack damage event whose attacker is the attacker of
     * the currently buffered sweep swing.
     */
    private boolean isPendingSweepSecondary(EntityDamageEvent event) {
        MeleeState state = state();
        // Returns early without inspecting the event when nothing is buffered.
        if (state.pendingAttackerId == NO_PENDING_ATTACKER) {
            return false;
        }
        try {
            if (event.getCause() != DamageCause.ENTITY_SWEEP_ATTACK
                    || !(event instanceof EntityDamageByEntityEvent byEntity)) {
                return false;
            }
            Entity attacker = byEntity.getDamager();
            // Matching uses only the attacker's entity id. The target is not checked, so sweep
            // damage to the primary victim also keeps the swing buffered.
            return attacker != null && attacker.getEntityId() == state.pendingAttackerId;
        } catch (Throwable t) {
            ErrorLog.report("ModernCombatListener#isPendingSweepSecondary", t);
            return false;
        }
    }

    /**
     * Counts each observed sweep secondary onto the buffered attack, keyed by
     * the sweep target's entity id so one target damaged twice in a single sweep
     * counts once. A secondary whose attacker does not match the buffered swing
     * is ignored.
     */
    private void countSweepSecondaryIfPending(EntityDamageEvent event) {
        MeleeState state = state();
        if (state.pendingAttackerId == NO_PENDING_ATTACKER) {
            return;
        }
        try {
            if (event.getCause() != DamageCause.ENTITY_SWEEP_ATTACK
                    || !(event instanceof EntityDamageByEntityEvent byEntity)) {
                return;
            }
            Entity attacker = byEntity.getDamager();
            if (attacker == null || attacker.getEntityId() != state.pendingAttackerId) {
                return;
            }
            Entity target = event.getEntity();
            if (target == null) {
                return;
            }
            int targetId = target.getEntityId();
            // The primary victim is not counted as its own secondary.
            if (targetId == state.pendingVictimId) {
                return;
            }
            // Example: for a swing buffered on victim 5, sweep damage to 7, 8, 7 and then 5 leaves
            // a count of 2.
            for (int i = 0; i < state.sweepTargetCount; i++) {
                if (state.sweepTargets[i] == targetId) {
                    return; // same target already counted this sweep
                }
            }
            // Once 64 distinct targets are stored, further targets are dropped, so the recorded
            // count saturates at MAX_SWEEP_TARGETS.
            if (state.sweepTargetCount < MAX_SWEEP_TARGETS) {
                state.sweepTargets[state.sweepTargetCount] = targetId;
                state.sweepTargetCount++;
            }
        } catch (Throwable t) {
            ErrorLog.report("ModernCombatListener#countSweepSecondaryIfPending", t);
        }
    }

    /**
     * Writes the buffered sweep swing's flag record and clears the buffer.
     * No-op when nothing is buffered. The buffer is cleared even if the write
     * throws.
     */
    void flushPendingMeleeFlags() {
        MeleeState state = state();
        if (state.pendingAttackerId == NO_PENDING_ATTACKER) {
            return;
        }
        // The state is copied to locals and cleared before writing, so a failing sink cannot leave
        // the same swing buffered to be written again later.
        int attackerId = state.pendingAttackerId;
        int victimId = state.pendingVictimId;
        boolean crit = state.pendingCrit;
        boolean hasCooldown = state.pendingHasCooldown;
        float cooldown = state.pendingCooldown;
        int sweepTargets = state.sweepTargetCount;
        state.pendingAttackerId = NO_PENDING_ATTACKER;
        state.sweepTargetCount = 0;
        try {
            writeMeleeFlags(attackerId, victimId, crit, true, sweepTargets,
                    hasCooldown, cooldown);
        } catch (Throwable t) {
            // The failure is reported here rather than propagated, so the pre-hit handler and
            // emitMeleeFlags carry on after a failed write.
            ErrorLog.report("ModernCombatListener#flushPendingMeleeFlags", t);
        }
    }

    private void maybeEmitMaceSmash(Player player, LivingEntity victim) {
        if (!isMaceSmash(player)) {
            return;
        }
        Location location = player.getLocation();
        if (location == null) {
            return;
        }
        // Records the attacker's own location and fall distance at the moment of the hit, not the
        // victim's.
        Payload payload = payload()
                .put("attacker_id", player.getEntityId())
                .put("victim_id", victim.getEntityId())
                .put("x", location.getX())
                .put("y", location.getY())
                .put("z", location.getZ())
                .put("fd", player.getFallDistance());
        emit(74, player.getEntityId(), payload);
    }

    private static boolean isMaceSmash(Player player) {
        if (player.getFallDistance() <= MACE_SMASH_FALL_DISTANCE) {
            return false;
        }
        ItemStack item = heldItem(player);
        // The held main-hand item must have the material name MACE; an empty hand or any other
        // item fails.
        return item != null && "MACE".equals(item.getType().name());
    }

    private static boolean isSweepAttack(LivingEntity attacker) {
        // Only a player who is on the ground and not sprinting can qualify.
        if (!(attacker instanceof Player player) || player.isSprinting() || !player.isOnGround()) {
            return false;
        }
        // The swing must be more than 90% charged; a cooldown of exactly 0.9 fails.
        if (player.getAttackCooldown() <= 0.9f) {
            return false;
        }
        ItemStack item = player.getInventory().getItemInMainHand();
        if (item == null) {
            return false;
        }
        // Any of the six swords qualifies. Any other item qualifies only with an enchantment whose
        // key is "sweeping".
        return isSword(item.getType()) || enchantLevel(item, "sweeping") > 0;
    }

    private static boolean isSword(Material material) {
        return switch (material) {
            case WOODEN_SWORD, STONE_SWORD, IRON_SWORD, GOLDEN_SWORD, DIAMOND_SWORD, NETHERITE_SWORD -> true;
            default -> false;
        };
    }

    private static int heldKnockbackLevel(LivingEntity attacker) {
        ItemStack item = heldItem(attacker);
        return item == null ? 0 : enchantLevel(item, "knockback");
    }

    /**
     * Compares only the key's path part, ignoring the namespace, and returns the first match. A
     * null map, a null level or any exception gives 0.
     */
    private static int enchantLevel(ItemStack item, String enchantKey) {
        try {
            Map<Enchantment, Integer> enchantments = item.getEnchantments();
            if (enchantments == null || enchantments.isEmpty()) {
                return 0;
            }
            for (Map.Entry<Enchantment, Integer> entry : enchantments.entrySet()) {
                Enchantment enchant = entry.getKey();
                if (enchant == null || !enchantKey.equals(enchant.getKey().getKey())) {
                    continue;
                }
                Integer level = entry.getValue();
                return level == null ? 0 : level;
            }
            return 0;
        } catch (Throwable ignored) {
            return 0;
        }
    }

    private static boolean isStick(LivingEntity attacker) {
        ItemStack item = heldItem(attacker);
        return item != null && item.getType() == Material.STICK;
    }

    private static ItemStack heldItem(LivingEntity attacker) {
        EntityEquipment equipment = attacker.getEquipment();
        // An entity with no equipment counts as holding nothing, so the item checks return false
        // or 0 for it.
        return equipment == null ? null : equipment.getItemInMainHand();
    }

    /**
     * Runs without ignoreCancelled, unlike the damage and launch handlers.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerDeath(PlayerDeathEvent event) {
        try {
            Player victim = event.getEntity();
            if (!isInArena(victim)) {
                return;
            }
            // A suppressed player's death is dropped, and with it any kill
            // record for it.
            if (suppressed(victim)) {
                return;
            }
            Payload deathPayload = payload();
            deathPayload.put("player", victim.getUniqueId())
                    .put("message", deathMessage(event))
                    .put("health", victim.getHealth());
            emit(13, victim.getEntityId(), deathPayload);

            // The kill record needs a killer who is in the arena and not suppressed. A killer who
            // fails these checks still leaves the victim's death record in place.
            Player killer = victim.getKiller();
            if (killer != null && isInArena(killer) && !suppressed(killer)) {
                Payload killPayload = payload();
                killPayload.put("killer", killer.getUniqueId())
                        .put("victim", victim.getUniqueId());
                emit(14, killer.getEntityId(), killPayload);
            }
        } catch (Throwable t) {
            ErrorLog.report("ModernCombatListener#onPlayerDeath", t);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onEntityDeath(EntityDeathEvent event) {
        try {
            Entity entity = event.getEntity();
            if (entity instanceof Player || !isInArena(entity)) {
                return;
            }
            Payload payload = payload();
            payload.put("entity_type", entity.getType().name());
            // Death record for non-player entities; player deaths use id 13.
            emit(32, entity.getEntityId(), payload);
        } catch (Throwable t) {
            ErrorLog.report("ModernCombatListener#onEntityDeath", t);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerRespawn(PlayerRespawnEvent event) {
        // Suppression is checked before anything about the respawn point is read.
        try {
            Player player = event.getPlayer();
            if (suppressed(player)) {
                return;
            }
            Location location = event.getRespawnLocation();
            if (location == null || location.getWorld() == null) {
                return;
            }
            // Only the respawn world is matched, so arena bounds do not apply to respawns.
            if (!arena.matchesWorld(location.getWorld().getName())) {
                return;
            }
            Payload payload = payload();
            payload.put("player", player.getUniqueId())
                    .put("x", location.getX())
                    .put("y", location.getY())
                    .put("z", location.getZ());
            emit(9, player.getEntityId(), payload);
        } catch (Throwable t) {
            ErrorLog.report("ModernCombatListener#onPlayerRespawn", t);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onProjectileLaunch(ProjectileLaunchEvent event) {
        try {
            Entity projectile = event.getEntity();
            // Arena membership is judged by the projectile's location at launch.
            if (!isInArena(projectile)) {
                return;
            }
            // A non-Projectile entity still produces a record, just without shooter fields.
            Player shooter = projectile instanceof Projectile p ? playerShooter(p) : null;
            // A suppressed shooter's projectile is not recorded.
            if (shooter != null && suppressed(shooter)) {
                return;
            }
            Payload payload = payload();
            payload.put("entity_type", projectile.getType().name())
                    .put("projectile_id", projectile.getEntityId());
            appendLocation(payload, projectile.getLocation());
            appendVelocity(payload, projectile.getVelocity());
            if (projectile instanceof Projectile launched) {
                appendProjectileCause(payload, launched);
            }
            emit(36, projectile.getEntityId(), payload);
        } catch (Throwable t) {
            ErrorLog.report("ModernCombatListener#onProjectileLaunch", t);
        }
    }

    /**
     * Unlike launch, there is no suppression check here. A suppressed shooter's projectile is
     * still recorded, and only its shooter fields are dropped in appendProjectileCause.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onProjectileHit(ProjectileHitEvent event) {
        try {
            Entity projectile = event.getEntity();
            if (!isInArena(projectile)) {
                return;
            }
            Payload payload = payload();
            payload.put("entity_type", projectile.getType().name())
                    .put("projectile_id", projectile.getEntityId());
            appendLocation(payload, projectile.getLocation());
            Entity hit = event.getHitEntity();
            if (hit != null) {
                payload.put("hit_entity_id", hit.getEntityId())
                        .put("hit_entity_type", hit.getType().name());
            }
            if (projectile instanceof Projectile launched) {
                appendProjectileCause(payload, launched);
            }
            emit(37, projectile.getEntityId(), payload);
        } catch (Throwable t) {
            ErrorLog.report("ModernCombatListener#onProjectileHit", t);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerCommandPreprocess(PlayerCommandPreprocessEvent event) {
        try {
            // Privacy is consulted first, so nothing about the command is read while capture is
            // off.
            if (!privacy.capturesCommands()) {
                return;
            }
            Player player = event.getPlayer();
            if (!isInArena(player)) {
                return;
            }
            // A suppressed player's commands are never recorded.
            if (suppressed(player)) {
                return;
            }
            String message = event.getMessage();
            // For "/tp 10 64 20", start is 1 and the end index is 3, and the arguments become "10
            // 64 20". For "/spawn", the end is 6 and the arguments are empty.
            int start = commandStart(message);
            int length = commandEnd(message, start);
            Payload payload = payload();
            payload.put("player", player.getUniqueId())
                    .put("command", message, start, length);
            if (privacy.redactsArguments()) {
                // Redaction keeps the command field but leaves out the arguments field entirely.
                payload.put("arguments_redacted", true);
            } else {
                payload.put("arguments_redacted", false)
                        .put("arguments", message.length() > length ? message.substring(length).trim() : "");
            }
            emit(17, player.getEntityId(), payload);
        } catch (Throwable t) {
            ErrorLog.report("ModernCombatListener#onPlayerCommandPreprocess", t);
        }
    }

    /**
     * Always records the projectile id. Shooter fields follow only for an entity shooter that is
     * not a suppressed player, so non-entity sources add nothing more.
     */
    private void appendProjectileCause(Payload payload, Projectile projectile) {
        payload.put("projectile_id", projectile.getEntityId());
        ProjectileSource shooter = projectile.getShooter();
        if (shooter instanceof Entity shooterEntity) {
            // A projectile fired by a suppressed player carries no shooter
            // attribution.
            if (shooterEntity instanceof Player shooterPlayer && suppressed(shooterPlayer)) {
                return;
            }
            payload.put("shooter_id", shooterEntity.getEntityId())
                    .put("shooter_type", shooterEntity.getType().name());
            if (shooterEntity instanceof Player shooterPlayer) {
                payload.put("shooter", shooterPlayer.getUniqueId());
            }
        }
    }

    /** The shooting player, or null when the projectile is not player-fired. */
    private static Player playerShooter(Projectile projectile) {
        ProjectileSource shooter = projectile.getShooter();
        return (shooter instanceof Player player) ? player : null;
    }

    /**
     * Unlike emitMeleeHit, this adds the eye's yaw and pitch and writes the full box width as vbbw
     * rather than the half width. It uses the same nearest-point reach.
     */
    private void appendCombatGeometry(Payload payload, LivingEntity attacker, LivingEntity victim) {
        Location eye = attacker.getEyeLocation();
        BoundingBox box = victim.getBoundingBox();
        double targetX = box.getCenterX();
        double targetY = box.getCenterY();
        double targetZ = box.getCenterZ();
        double nearestX = clamp(eye.getX(), box.getMinX(), box.getMaxX());
        double nearestY = clamp(eye.getY(), box.getMinY(), box.getMaxY());
        double nearestZ = clamp(eye.getZ(), box.getMinZ(), box.getMaxZ());
        double diffX = eye.getX() - nearestX;
        double diffY = eye.getY() - nearestY;
        double diffZ = eye.getZ() - nearestZ;
        payload.put("ax", eye.getX())
                .put("ay", eye.getY())
                .put("az", eye.getZ())
                .put("ayaw", eye.getYaw())
                .put("apitch", eye.getPitch())
                .put("vx", targetX)
                .put("vy", targetY)
                .put("vz", targetZ)
                .put("vbbw", box.getWidthX())
                .put("vbbh", box.getHeight())
                .put("reach", Math.sqrt(diffX * diffX + diffY * diffY + diffZ * diffZ));
    }

    private void appendLocation(Payload payload, Location location) {
        if (location == null) {
            return;
        }
        payload.put("x", location.getX())
                .put("y", location.getY())
                .put("z", location.getZ());
    }

    private void appendVelocity(Payload payload, Vector velocity) {
        if (velocity == null) {
            return;
        }
        payload.put("velx", velocity.getX())
                .put("vely", velocity.getY())
                .put("velz", velocity.getZ());
    }

    /**
     * Returns min when the value is below, max when above, and the value otherwise; for example,
     * clamp(2.0, -0.3, 0.3) is 0.3.
     */
    private static double clamp(double value, double min, double max) {
        if (value < min) {
            return min;
        }
        return value > max ? max : value;
    }

    private Payload payload() {
        // Resets the calling thread's buffer, discarding whatever an earlier record put into it.
        return payloadBuffer.get().reset();
    }

    private void emit(int eventId, int entityId, Payload payload) {
        // Every record goes through here, keyed by the entity it concerns: victim, attacker,
        // killer, player or projectile.
        sink.record(eventId, entityId, payload.fieldNames(), payload.fieldValues());
    }

    private boolean isInArena(Entity entity) {
        // A null location or world means the entity is not in the arena.
        Location location = entity.getLocation();
        if (location == null || location.getWorld() == null) {
            return false;
        }
        // For an arena that matches any world, only the world name decides. Otherwise the world
        // must equal worldName() and the point must lie inside the arena's bounds.
        if (arena.matchesAnyWorld()) {
            return arena.matchesWorld(location.getWorld().getName());
        }
        return arena.worldName().equals(location.getWorld().getName())
                && arena.contains(location.getX(), location.getY(), location.getZ());
    }

    private static String plainText(Component component) {
        if (component == null) {
            return "";
        }
        // A null component gives an empty string instead of serializer output.
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    private static String deathMessage(PlayerDeathEvent event) {
        try {
            return plainText(event.deathMessage());
        } catch (Throwable ignored) {
            // Fall back to the legacy getter when deathMessage() is unavailable.
        }
        try {
            // The getter is looked up by name, and any failure or a null message gives an empty
            // string.
            java.lang.reflect.Method getter = PlayerDeathEvent.class.getMethod("getDeathMessage");
            Object value = getter.invoke(event);
            return value == null ? "" : value.toString();
        } catch (Throwable ignored) {
            return "";
        }
    }

    private static int commandStart(String message) {
        // Skips one leading slash. A null or empty message starts at 0.
        return message == null || message.isEmpty() ? 0 : (message.charAt(0) == '/' ? 1 : 0);
    }

    private static int commandEnd(String message, int start) {
        if (message == null) {
            return 0;
        }
        int space = message.indexOf(' ', start);
        // Gives the index of the first space at or after start, or the full length when there are
        // no arguments. A null message gives 0.
        return space < 0 ? message.length() : space;
    }
}
