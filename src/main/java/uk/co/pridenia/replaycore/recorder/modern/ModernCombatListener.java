/*
 * Records combat-related server events into a replay sink, keeping only those inside the
 * configured arena and skipping exempt or, optionally, vanished players. Each handler fills a
 * per-thread LegacyEventWriter and hands its bytes to the RecordSink as a frame with a numeric
 * code and an entity id. Melee hits use two handlers: the LOWEST-priority one snapshots the
 * victim's velocity, and the MONITOR one subtracts that snapshot to get the knockback impulse,
 * then emits hit, knockback and flag frames. Sweep flags are held in CombatState until the next
 * unrelated damage event, so the sweep's secondary victims can be counted first. CombatState is
 * one shared instance, or one per thread when built for Folia.
 */
package uk.co.pridenia.replaycore.recorder.modern;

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

import uk.co.pridenia.replaycore.internal.modern.Arena;
import uk.co.pridenia.replaycore.internal.modern.LegacyEventWriter;
import uk.co.pridenia.replaycore.internal.modern.PlayerExemptions;

public final class ModernCombatListener implements Listener {
    
	private static final int PAYLOAD_BYTES = 1024;
	
    /**
     * The fall distance must be strictly greater than this for a mace hit to count as a smash, so
     * exactly 1.5 does not qualify.
     */
    private static final float MACE_SMASH_FALL_DISTANCE = 1.5F;
    
    /**
     * Sentinel in CombatState.preHitVictimId meaning no velocity baseline is held.
     */
    private static final int NO_PRE_HIT_VICTIM = Integer.MIN_VALUE;
    
    /**
     * Sentinel in CombatState.pendingAttackerId meaning no sweep's flags are waiting to be
     * written.
     */
    private static final int NO_PENDING_ATTACKER = Integer.MIN_VALUE;
    
    /**
     * Caps the distinct secondary victims counted per sweep and sizes CombatState.sweepVictimIds;
     * victims beyond the cap are ignored, so sweep_targets never exceeds 64.
     */
    private static final int MAX_SWEEP_TARGETS = 64;
    
	private final RecordSink sink;
	
	private final Arena arena;
	
	private final CaptureSettings privacy;
	
	/**
	 * When true, vanished players are treated like exempt players by suppressed().
	 */
	private final boolean excludeVanished;
	
	private final PlayerExemptions exemptPlayers;
	
	/**
	 * Each thread reuses one writer, and payload() resets it, so a frame must be emitted before
	 * the next payload() call on the same thread or its fields are lost.
	 */
	private final ThreadLocal<LegacyEventWriter> payloadBuffer = ThreadLocal.withInitial(() -> new LegacyEventWriter(1024));
	
	private final CombatState sharedState;
	
	/**
	 * Exactly one of sharedState and foliaState is non-null, chosen by the constructor's folia
	 * flag.
	 */
	private final ThreadLocal<CombatState> foliaState;
	
	private CombatState state() {
		return foliaState != null ? foliaState.get() : sharedState;
	}
	
	public ModernCombatListener(RecordSink sink, Arena arena, CaptureSettings privacy) {
		this(sink, arena, privacy, false, new PlayerExemptions(), false);
	}
	
	public ModernCombatListener(RecordSink sink, Arena arena, CaptureSettings privacy, boolean excludeVanished, PlayerExemptions exemptions) {
		this(sink, arena, privacy, excludeVanished, exemptions, false);
	}
	
	/**
	 * Sink, arena and privacy are required; a null exemptions argument becomes an empty
	 * PlayerExemptions, so exemptPlayers is never null.
	 */
	public ModernCombatListener(RecordSink sink, Arena arena, CaptureSettings privacy, boolean excludeVanished, PlayerExemptions exemptions, boolean folia) {
		if(sink == null) throw new IllegalArgumentException("sink must not be null");
		if(arena == null) throw new IllegalArgumentException("arena must not be null");
		if(privacy == null) throw new IllegalArgumentException("privacy must not be null");
		this.sink = sink;
		this.arena = arena;
		this.privacy = privacy;
		this.excludeVanished = excludeVanished;
		this.exemptPlayers = exemptions == null ? new PlayerExemptions() : exemptions;
		if(folia) {
			this.sharedState = null;
			this.foliaState = ThreadLocal.withInitial(CombatState::new);
		} else {
			this.sharedState = new CombatState();
			this.foliaState = null;
		}
	}
	
	/**
	 * A null player is never suppressed; exemption is by UUID, and the vanish check only applies
	 * when excludeVanished is set.
	 */
	private boolean suppressed(Player player) {
		if(player == null) return false;
		if(exemptPlayers.contains(player.getUniqueId())) return true;
		return excludeVanished && RecordingFilters.isVanished(player);
	}
	
	/**
	 * Returns -1 if the ping lookup throws; emitMeleeHit drops the ping field for any negative
	 * value.
	 */
	private static int resolvePing(Player player) {
		try {
			return player.getPing();
		} catch(Throwable t) {
			CaptureErrorLog.logError("ModernCombatListener#resolvePing", t);
			return -1;
		}
	}
	
	/**
	 * Runs at LOWEST so the victim's velocity is captured before the hit is applied, and skips
	 * cancelled events, so a cancelled hit neither flushes pending flags nor takes a baseline.
	 */
	@EventHandler(priority=EventPriority.LOWEST, ignoreCancelled=true)
	public void onEntityDamagePreHit(EntityDamageEvent event) {
		CombatState combat = null;
		try {
			combat = state();
			// A new event arrived: settle the previous melee hit's deferred flags unless this is
			// a secondary entity of the pending sweep, which is counted onto that open hit instead.
			if(!isPendingSweepSecondary(event)) flushPendingMeleeFlags();
			// The baseline is cleared for every event first, so a snapshot only survives if this
			// exact event sets it again.
			combat.preHitVictimId = NO_PRE_HIT_VICTIM;
			combat.preHitVelocity = null;
			// These checks mirror the melee conditions in onEntityDamage, so a baseline is only
			// taken for a hit that can produce a melee-hit frame.
			if(!(event instanceof EntityDamageByEntityEvent)) return;
			EntityDamageByEntityEvent byEntity = (EntityDamageByEntityEvent) event;
			Entity victim = event.getEntity();
			if(!(victim instanceof LivingEntity)) return;
			Entity rawDamager = byEntity.getDamager();
			if(!(rawDamager instanceof LivingEntity)) return;
			if(rawDamager instanceof Projectile) return;
			if(!isDirectMelee(byEntity)) return;
			if(!isInArena(victim)) return;
			// Snapshot the pre-hit velocity; the impulse is derived from it in the MONITOR handler.
			Vector velocity = victim.getVelocity();
			if(velocity == null) return;
			combat.preHitVictimId = victim.getEntityId();
			// Cloning keeps the baseline independent of the returned vector object, which
			// knockbackImpulse later compares against.
			combat.preHitVelocity = velocity.clone();
		} catch(Throwable t) {
			// Drop the in-flight baseline so a stale one can never leak into the next hit's kb.
			if(combat != null) {
				combat.preHitVictimId = NO_PRE_HIT_VICTIM;
				combat.preHitVelocity = null;
			}
			CaptureErrorLog.logError("ModernCombatListener#onEntityDamagePreHit", t);
		}
	}
	
	/**
	 * Runs at MONITOR to see final damage values, and emits the damage frame before any melee
	 * frames.
	 */
	@EventHandler(priority=EventPriority.MONITOR, ignoreCancelled=true)
	public void onEntityDamage(EntityDamageEvent event) {
		try {
			Entity victim = event.getEntity();
			if(!isInArena(victim)) return;
			// Count a sweep's secondary hit before the suppression check, so an exempt victim
			// still counts toward sweep_targets.
			countSweepSecondaryIfPending(event);
			// A suppressed victim produces no frames at all; any baseline it left is cleared by
			// the next LOWEST-priority call.
			if(victim instanceof Player && suppressed((Player) victim)) return;
			// Player victims use code 12, all other entities code 31.
			int code = victim instanceof Player ? 12 : 31;
			LegacyEventWriter writer = payload()
				.putString("cause", event.getCause().name())
				.putDouble("damage", event.getDamage())
				.putDouble("final_damage", event.getFinalDamage())
				.putString("entity_type", victim.getType().name());
			if(victim instanceof Player) writer.putUuid("player", ((Player) victim).getUniqueId());
			if(victim instanceof LivingEntity) writer.putDouble("health", ((LivingEntity) victim).getHealth());
			if(event instanceof EntityDamageByEntityEvent) {
				Entity rawDamager = ((EntityDamageByEntityEvent) event).getDamager();
				// If the damager player, or the player who shot the projectile, is suppressed, the
				// damage frame is still emitted but without any damager fields.
				boolean damagerPlayerSuppressed = rawDamager instanceof Player && suppressed((Player) rawDamager);
				Player projectilePlayer = rawDamager instanceof Projectile ? playerShooter((Projectile) rawDamager) : null;
				boolean shooterSuppressed = projectilePlayer != null && suppressed(projectilePlayer);
				if(!damagerPlayerSuppressed && !shooterSuppressed) {
					writer.putInt("damager_id", rawDamager.getEntityId()).putString("damager_type", rawDamager.getType().name());
					if(rawDamager instanceof Player) writer.putUuid("damager", ((Player) rawDamager).getUniqueId());
					// Projectile hits carry shooter details, while direct melee hits get the
					// attacker's eye position, look angles and reach instead.
					if(rawDamager instanceof Projectile) appendProjectileCause(writer, (Projectile) rawDamager);
					else if(isDirectMelee((EntityDamageByEntityEvent) event) && rawDamager instanceof LivingEntity && victim instanceof LivingEntity) appendCombatGeometry(writer, (LivingEntity) rawDamager, (LivingEntity) victim);
				}
			}
			// Must be emitted before emitMeleeHit, which calls payload() and would otherwise reset
			// this writer.
			emit(code, victim.getEntityId(), writer);
			if(event instanceof EntityDamageByEntityEvent) {
				EntityDamageByEntityEvent byEntity = (EntityDamageByEntityEvent) event;
				Entity rawDamager = byEntity.getDamager();
				boolean suppressed = rawDamager instanceof Player && suppressed((Player) rawDamager);
				// Only ENTITY_ATTACK hits from a non-suppressed living attacker reach the melee
				// path, so sweep secondaries produce damage frames but no melee-hit frames.
				if(!suppressed && isDirectMelee(byEntity) && rawDamager instanceof LivingEntity && !(rawDamager instanceof Projectile) && victim instanceof LivingEntity) {
					emitMeleeHit((LivingEntity) rawDamager, (LivingEntity) victim, byEntity);
					if(rawDamager instanceof Player) maybeEmitMaceSmash((Player) rawDamager, (LivingEntity) victim);
				}
			}
		} catch(Throwable t) {
			CaptureErrorLog.logError("ModernCombatListener#onEntityDamage", t);
		}
	}
	
	private static boolean isDirectMelee(EntityDamageByEntityEvent event) {
		return event.getCause() == EntityDamageEvent.DamageCause.ENTITY_ATTACK;
	}
	
	/**
	 * Reach is the distance from the attacker's eye to the nearest point of the victim's box. For
	 * example, with the eye at (0, 1.62, 0) and the box spanning x 2..2.6, y 0..1.8, z -0.3..0.3,
	 * the closest point is (2, 1.62, 0) and the reach is 2.0. Emits code 66, then the knockback
	 * frame 67, then the flags frame 68, which is deferred for a sweep.
	 */
	private void emitMeleeHit(LivingEntity attacker, LivingEntity victim, EntityDamageByEntityEvent event) {
		Location eye = attacker.getEyeLocation();
		BoundingBox box = victim.getBoundingBox();
		double closestX = clamp(eye.getX(), box.getMinX(), box.getMaxX());
		double closestY = clamp(eye.getY(), box.getMinY(), box.getMaxY());
		double closestZ = clamp(eye.getZ(), box.getMinZ(), box.getMaxZ());
		double dx = eye.getX() - closestX;
		double dy = eye.getY() - closestY;
		double dz = eye.getZ() - closestZ;
		// An eye inside the box clamps to itself, giving a reach of 0.
		double reach = Math.sqrt(dx * dx + dy * dy + dz * dz);
		boolean crit = event.isCritical();
		boolean sweep = isSweepAttack(attacker);
		// Consumes the baseline from the LOWEST-priority handler, so it must be called only once
		// per hit.
		Vector kb = knockbackImpulse(victim);
		// For example, an impulse of (0.3, 0.4, 0) gives a magnitude of sqrt(0.09 + 0.16) = 0.5.
		double kbMagnitude = kb == null ? 0D : Math.sqrt(kb.getX() * kb.getX() + kb.getY() * kb.getY() + kb.getZ() * kb.getZ());
		boolean isPlayer = attacker instanceof Player;
		// Non-player attackers have no cooldown; the 0 is never written because "cd" is only added
		// for players.
		float cooldown = isPlayer ? ((Player) attacker).getAttackCooldown() : 0F;
		LegacyEventWriter writer = payload()
			.putInt("attacker_id", attacker.getEntityId())
			.putInt("victim_id", victim.getEntityId())
			.putDouble("ax", eye.getX())
			.putDouble("ay", eye.getY())
			.putDouble("az", eye.getZ())
			.putDouble("vx", box.getCenterX())
			.putDouble("vy", box.getCenterY())
			.putDouble("vz", box.getCenterZ())
			.putDouble("vhw", box.getWidthX() / 2D)
			.putDouble("vh", box.getHeight())
			.putDouble("reach", reach);
		if(attacker instanceof Player) {
			int ping = resolvePing((Player) attacker);
			// For example, a ping of 70000 is written as 65534, and a failed lookup (-1) is left
			// out.
			if(ping >= 0) writer.putInt("ping", Math.min(ping, 65534));
		}
			
		writer.putBoolean("crit", crit)
				.putBoolean("sweep", sweep);
		// The "kb" field is absent when no matching baseline existed, which is different from an
		// impulse of 0.
		if(kb != null) writer.putDouble("kb", kbMagnitude);
		if(isPlayer) writer.putDouble("cd", cooldown);
		emit(66, attacker.getEntityId(), writer);
		emitMeleeKnockback(attacker, victim, kb);
		emitMeleeFlags(attacker, victim, crit, sweep, isPlayer, cooldown);
	}
	
	/**
	 * Reads and clears the baseline before any check, so a baseline is used at most once, even
	 * when the victim ids differ or the read fails. The impulse is the victim's current velocity
	 * minus the pre-hit one. For example, (0.5, 0.36, 0) minus (0.1, 0, 0) gives (0.4, 0.36, 0).
	 */
	private Vector knockbackImpulse(LivingEntity victim) {
		CombatState combat = state();
		int preHitId = combat.preHitVictimId;
		Vector baseline = combat.preHitVelocity;
		combat.preHitVictimId = NO_PRE_HIT_VICTIM;
		combat.preHitVelocity = null;
		// A baseline taken for a different victim is discarded rather than applied to this one.
		if(baseline == null || preHitId != victim.getEntityId()) return null;
	    try {
	    	Vector after = victim.getVelocity();
	    	if(after == null) return null;
	    	return after.subtract(baseline);
		} catch(Throwable t) {
			CaptureErrorLog.logError("ModernCombatListener#knockbackImpulse", t);
			return null;
		}
	}
	
	/**
	 * The source is chosen in this order: a stick with knockback first, then any knockback
	 * enchant, then sprinting, then vanilla. For example, a knockback II sword while sprinting
	 * gives "enchant", kb_level 2 and sprint_kb 1. An unenchanted stick while sprinting gives
	 * "sprint".
	 */
	private void emitMeleeKnockback(LivingEntity attacker, LivingEntity victim, Vector kb) {
		if(kb == null) return;
		int enchantLevel = heldKnockbackLevel(attacker);
		boolean stick = isStick(attacker) && enchantLevel > 0;
		boolean sprint = attacker instanceof Player && ((Player)attacker).isSprinting();
		String source = stick ? "stick" : enchantLevel > 0 ? "enchant" : sprint ? "sprint" : "vanilla";
		LegacyEventWriter writer = payload()
			.putInt("attacker_id", attacker.getEntityId())
			.putInt("victim_id", victim.getEntityId())
			.putDouble("kbx", kb.getX())
			.putDouble("kby", kb.getY())
			.putDouble("kbz", kb.getZ())
			.putInt("kb_level", enchantLevel)
			.putString("kb_source", source)
			.putInt("sprint_kb", sprint ? 1 : 0);
		emit(67, attacker.getEntityId(), writer);
	}
		
	/**
	 * A non-sweep hit writes its flags at once with sweep false and 0 targets. A sweep opens a
	 * pending record whose count starts at 0. For example, a sweep on A that also hits B and C
	 * opens pending for A. The sweep events for B and C are neither flushed nor lost; each is
	 * counted, and the next other damage event writes sweep_targets as 2.
	 */
	private void emitMeleeFlags(LivingEntity attacker, LivingEntity victim, boolean crit, boolean sweep, boolean hasCooldown, float cooldown) {
		if(!sweep) {
			writeMeleeFlags(attacker.getEntityId(), victim.getEntityId(), crit, false, 0, hasCooldown, cooldown);
			return;
		}
		// A sweep: defer the flags so the sweep's secondary hits can be counted first. They are
		// written when the next damage event that is not one of those secondaries arrives.
		flushPendingMeleeFlags();
		CombatState combat = state();
		combat.pendingAttackerId = attacker.getEntityId();
		combat.pendingVictimId = victim.getEntityId();
		combat.pendingCritical = crit;
		combat.pendingHasCooldown = hasCooldown;
		combat.pendingCooldown = cooldown;
		combat.pendingSweepCount = 0;
	}
	
	/**
	 * The cooldown field is written only when hasCooldown is true; the float cooldown is widened
	 * to double.
	 */
	private void writeMeleeFlags(int attackerId, int victimId, boolean crit, boolean sweep, int sweepTargets, boolean hasCooldown, double cooldown) {
		LegacyEventWriter writer = payload()
			.putInt("attacker_id", attackerId)
			.putInt("victim_id", victimId)
			.putBoolean("crit", crit)
			.putBoolean("sweep", sweep)
			.putInt("sweep_targets", sweepTargets);
		if(hasCooldown) writer.putDouble("cooldown", cooldown);
		emit(68, attackerId, writer);
	}
	
	/**
	 * True if {@code event} is a {@code ENTITY_SWEEP_ATTACK} damage event caused by the attacker whose
	 * sweep is currently pending — i.e. a secondary entity of that sweep that must accumulate onto
	 * the open hit rather than settle it.
	 */
	private boolean isPendingSweepSecondary(EntityDamageEvent event) {
		CombatState combat = state();
		// Returns early without touching the event when nothing is pending.
		if(combat.pendingAttackerId == NO_PENDING_ATTACKER) return false;
		try {
			if(event.getCause() != EntityDamageEvent.DamageCause.ENTITY_SWEEP_ATTACK) return false;
			if(!(event instanceof EntityDamageByEntityEvent)) return false;
			Entity damager = ((EntityDamageByEntityEvent) event).getDamager();
			// Matches by entity id only, so a sweep by another attacker settles the pending record
			// instead of joining it.
			return damager != null && damager.getEntityId() == combat.pendingAttackerId;
		} catch(Throwable t) {
			CaptureErrorLog.logError("ModernCombatListener#isPendingSweepSecondary", t);
			return false;
		}
	}
	
	/**
	 * Counts a sweep secondary entity hit (an entity other than the primary victim, deduped by
	 * entity id) onto the pending sweep's {@code sweep_targets}, up to {@link #MAX_SWEEP_TARGETS}.
	 * Returns silently for any other event.
	 */
	private void countSweepSecondaryIfPending(EntityDamageEvent event) {
		CombatState combat = state();
		if(combat.pendingAttackerId == NO_PENDING_ATTACKER) return;
		try {
			if(event.getCause() != EntityDamageEvent.DamageCause.ENTITY_SWEEP_ATTACK) return;
			if(!(event instanceof EntityDamageByEntityEvent)) return;
			Entity damager = ((EntityDamageByEntityEvent) event).getDamager();
			if(damager == null || damager.getEntityId() != combat.pendingAttackerId) return;
			Entity entity = event.getEntity();
			if(entity == null) return;
			int entityId = entity.getEntityId();
			if(entityId == combat.pendingVictimId) return;
			// A linear scan over at most 64 ids removes duplicates if the same entity is damaged
			// twice by one sweep.
			for(int i = 0; i < combat.pendingSweepCount; i++) if(combat.sweepVictimIds[i] == entityId) return;
			if(combat.pendingSweepCount < MAX_SWEEP_TARGETS) {
				combat.sweepVictimIds[combat.pendingSweepCount] = entityId;
				combat.pendingSweepCount++;
			}
		} catch(Throwable t) {
			CaptureErrorLog.logError("ModernCombatListener#countSweepSecondaryIfPending", t);
		}
	}
	
	/**
	 * Writes the pending sweep's flags, with sweep set to true, and clears the pending state. It
	 * does nothing when nothing is pending.
	 */
	void flushPendingMeleeFlags() {
		CombatState combat = state();
		if(combat.pendingAttackerId == NO_PENDING_ATTACKER) return;
		int attackerId = combat.pendingAttackerId;
		int victimId = combat.pendingVictimId;
		boolean crit = combat.pendingCritical;
		boolean hasCooldown = combat.pendingHasCooldown;
		float cooldown = combat.pendingCooldown;
		int sweepTargets = combat.pendingSweepCount;
		// The pending state is cleared before writing, so a failing write is logged once and never
		// repeated by a later flush.
		combat.pendingAttackerId = NO_PENDING_ATTACKER;
		combat.pendingSweepCount = 0;
		// isolate the emit: callers may not guard against exceptions, so a sink fault is logged
		// here instead of propagating.
		try {
			writeMeleeFlags(attackerId, victimId, crit, true, sweepTargets, hasCooldown, cooldown);
		} catch(Throwable t) {
			CaptureErrorLog.logError("ModernCombatListener#flushPendingMeleeFlags", t);
		}
	}
	
	/**
	 * Emits code 74 with the attacker's position and fall distance. It runs after the melee
	 * frames, so those frames are already emitted before this call reuses the writer.
	 */
	private void maybeEmitMaceSmash(Player attacker, LivingEntity victim) {
		if(!isMaceSmash(attacker)) return;
		Location loc = attacker.getLocation();
		if(loc == null) return;
		LegacyEventWriter writer = payload()
			.putInt("attacker_id", attacker.getEntityId())
			.putInt("victim_id", victim.getEntityId())
			.putDouble("x", loc.getX())
			.putDouble("y", loc.getY())
			.putDouble("z", loc.getZ())
			.putDouble("fd", attacker.getFallDistance());
		emit(74, attacker.getEntityId(), writer);
	}
	
	private static boolean isMaceSmash(Player attacker) {
		// Comparing the material's name as a string avoids referencing a Material constant for the
		// mace.
		if(attacker.getFallDistance() <= MACE_SMASH_FALL_DISTANCE) return false;
		ItemStack held = heldItem(attacker);
	    return held != null && "MACE".equals(held.getType().name());
	}
		
	/**
	 * Treats a hit as a sweep only for a player who is not sprinting, is on the ground, has a
	 * cooldown strictly above 0.9, and holds a sword or an item with the sweeping enchant. For
	 * example, a cooldown of exactly 0.9 does not count.
	 */
	private static boolean isSweepAttack(LivingEntity attacker) {
		if(!(attacker instanceof Player)) return false;
		Player player = (Player) attacker;
		if(player.isSprinting()) return false;
		if(!player.isOnGround()) return false;
		if(player.getAttackCooldown() <= 0.9F) return false;
		ItemStack held = player.getInventory().getItemInMainHand();
		if(held == null) return false;
		return isSword(held.getType()) || enchantLevel(held, "sweeping") > 0;
	}
	
	/**
	 * Only these six sword materials count; other weapons need the sweeping enchant to count as a
	 * sweep.
	 */
	private static boolean isSword(Material material) {
		switch(material) {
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
	
	private static int heldKnockbackLevel(LivingEntity attacker) {
		ItemStack held = heldItem(attacker);
		return held == null ? 0 : enchantLevel(held, "knockback");
	}
	
	/**
	 * Matches on the enchantment key's path only, ignoring the namespace, and returns the first
	 * match. A missing enchantment, a null level or any exception gives 0.
	 */
	private static int enchantLevel(ItemStack stack, String coreKey) {
		try {
			Map<Enchantment, Integer> enchants = stack.getEnchantments();
			if(enchants == null || enchants.isEmpty()) return 0;
			for(Map.Entry<Enchantment, Integer> entry : enchants.entrySet()) {
				Enchantment enchantment = entry.getKey();
				if(enchantment == null) continue;
				if(!coreKey.equals(enchantment.getKey().getKey())) continue;
				Integer level = entry.getValue();
				return level == null ? 0 : level;
			}
			return 0;
		} catch(Throwable t) {
			return 0;
		}
	}
	
	private static boolean isStick(LivingEntity attacker) {
		ItemStack held = heldItem(attacker);
		return held != null && held.getType() == Material.STICK;
	}
	
	/** Held main-hand item of a living attacker, or {@code null} when it has no equipment. */
	private static ItemStack heldItem(LivingEntity entity) {
		EntityEquipment equipment = entity.getEquipment();
		return equipment == null ? null : equipment.getItemInMainHand();
	}
	
	@EventHandler(priority=EventPriority.MONITOR)
	public void onPlayerDeath(PlayerDeathEvent event) {
		try {
			Player victim = event.getEntity();
			if(!isInArena(victim)) return;
			if(suppressed(victim)) return;
			LegacyEventWriter writer = payload()
				.putUuid("player", victim.getUniqueId())
				.putString("message", deathMessage(event))
				.putDouble("health", victim.getHealth());
			emit(13, victim.getEntityId(), writer);
			Player killer = victim.getKiller();
			// The kill frame (code 14) is written only when the killer is in the arena and not
			// suppressed. The victim's death frame is emitted either way.
			if(killer != null && isInArena(killer) && !suppressed(killer)) {
				LegacyEventWriter killWriter = payload()
					.putUuid("killer", killer.getUniqueId())
					.putUuid("victim", victim.getUniqueId());
				emit(14, killer.getEntityId(), killWriter);
			}
		} catch(Throwable t) {
			CaptureErrorLog.logError("ModernCombatListener#onPlayerDeath", t);
		}
	}
	
	@EventHandler(priority=EventPriority.MONITOR)
	public void onEntityDeath(EntityDeathEvent event) {
		try {
			Entity entity = event.getEntity();
			// player death is carried by onPlayerDeath (entity_death suppressed for players)
			if(entity instanceof Player) return;
			if(!isInArena(entity)) return;
			LegacyEventWriter writer = payload()
				.putString("entity_type", entity.getType().name());
			emit(32, entity.getEntityId(), writer);
		} catch(Throwable t) {
			CaptureErrorLog.logError("ModernCombatListener#onEntityDeath", t);
		}
	}
	
	/**
	 * Checks the respawn location, not the player's current position. Only the world is compared,
	 * even for a bounded arena, because containsPoint is never consulted here.
	 */
	@EventHandler(priority=EventPriority.MONITOR)
	public void onPlayerRespawn(PlayerRespawnEvent event) {
		try {
			Player player = event.getPlayer();
			if(suppressed(player)) return;
			Location respawn = event.getRespawnLocation();
			if(respawn == null || respawn.getWorld() == null) return;
			if(arena.anyWorld() ? !arena.matchesWorld(respawn.getWorld().getName()) : !arena.worldName().equals(respawn.getWorld().getName())) return;
			LegacyEventWriter writer = payload()
				.putUuid("player", player.getUniqueId())
				.putDouble("x", respawn.getX())
				.putDouble("y", respawn.getY())
				.putDouble("z", respawn.getZ());
			emit(9, player.getEntityId(), writer);
		} catch(Throwable t) {
			CaptureErrorLog.logError("ModernCombatListener#onPlayerRespawn", t);
		}
	}
	
	/**
	 * Launches by suppressed players are dropped entirely. Projectiles from non-player or
	 * non-entity shooters are still recorded.
	 */
	@EventHandler(priority=EventPriority.MONITOR, ignoreCancelled=true)
	public void onProjectileLaunch(ProjectileLaunchEvent event) {
		try {
			Entity projectile = event.getEntity();
			if(!isInArena(projectile)) return;
			Player shooter = projectile instanceof Projectile ? playerShooter((Projectile) projectile) : null;
			if(shooter != null && suppressed(shooter)) return;
			LegacyEventWriter writer = payload()
				.putString("entity_type", projectile.getType().name())
				.putInt("projectile_id", projectile.getEntityId());
			appendLocation(writer, projectile.getLocation());
			appendVelocity(writer, projectile.getVelocity());
			if(projectile instanceof Projectile) appendProjectileCause(writer, (Projectile) projectile);
			emit(36, projectile.getEntityId(), writer);
		} catch(Throwable t) {
			CaptureErrorLog.logError("ModernCombatListener#onProjectileLaunch", t);
		}
	}
	
	@EventHandler(priority=EventPriority.MONITOR)
	public void onProjectileHit(ProjectileHitEvent event) {
		try {
			Entity projectile = event.getEntity();
			if(!isInArena(projectile)) return;
			LegacyEventWriter writer = payload()
				.putString("entity_type", projectile.getType().name())
				.putInt("projectile_id", projectile.getEntityId());
			// the projectile's location at the moment of impact (its hit position)
			appendLocation(writer, projectile.getLocation());
			Entity hit = event.getHitEntity();
			if(hit != null && !(hit instanceof Player && suppressed((Player) hit))) writer.putInt("hit_entity_id", hit.getEntityId()).putString("hit_entity_type", hit.getType().name());
			if(projectile instanceof Projectile) appendProjectileCause(writer, (Projectile) projectile);
			emit(37, projectile.getEntityId(), writer);
		} catch(Throwable t) {
			CaptureErrorLog.logError("ModernCombatListener#onProjectileHit", t);
		}
	}
	
	@EventHandler(priority=EventPriority.MONITOR, ignoreCancelled=true)
	public void onPlayerCommandPreprocess(PlayerCommandPreprocessEvent event) {
		try {
			if(!privacy.getCaptureCommands()) return;
			Player player = event.getPlayer();
			if(!isInArena(player)) return;
			if(suppressed(player)) return;
			String message = event.getMessage();
			int cmdStart = commandStart(message);
			int cmdEnd = commandEnd(message, cmdStart);
			LegacyEventWriter writer = payload()
				.putUuid("player", player.getUniqueId())
				.putSanitized("command", message, cmdStart, cmdEnd);
			if(privacy.getRedactCommandArgs()) writer.putBoolean("arguments_redacted", true);
			else writer.putBoolean("arguments_redacted", false).putString("arguments", message.length() > cmdEnd ? message.substring(cmdEnd).trim() : "");
			emit(17, player.getEntityId(), writer);
		} catch(Throwable t) {
			CaptureErrorLog.logError("ModernCombatListener#onPlayerCommandPreprocess", t);
		}
	}
	
	/**
	 * Shooter fields are skipped when the source is not an entity, such as a block, or is a
	 * suppressed player. The projectile id is written in either case.
	 */
	private void appendProjectileCause(LegacyEventWriter writer, Projectile projectile) {
		writer.putInt("projectile_id", projectile.getEntityId());
		ProjectileSource source = projectile.getShooter();
		if(!(source instanceof Entity)) return;
		Entity shooter = (Entity) source;
		if(shooter instanceof Player && suppressed((Player) shooter)) return;
		writer.putInt("shooter_id", shooter.getEntityId()).putString("shooter_type", shooter.getType().name());
		if(shooter instanceof Player) writer.putUuid("shooter", ((Player) shooter).getUniqueId());
	}
	
	private static Player playerShooter(Projectile projectile) {
		ProjectileSource source = projectile.getShooter();
		return source instanceof Player ? (Player) source : null;
	}
	
	/**
	 * Uses the same nearest-point reach as emitMeleeHit, but also writes the attacker's yaw and
	 * pitch and the victim's full box width, where emitMeleeHit writes half the width.
	 */
	private void appendCombatGeometry(LegacyEventWriter writer, LivingEntity attacker, LivingEntity victim) {
		Location eye = attacker.getEyeLocation();
		BoundingBox box = victim.getBoundingBox();
		double centerX = box.getCenterX();
		double centerY = box.getCenterY();
		double centerZ = box.getCenterZ();
		double closestX = clamp(eye.getX(), box.getMinX(), box.getMaxX());
		double closestY = clamp(eye.getY(), box.getMinY(), box.getMaxY());
		double closestZ = clamp(eye.getZ(), box.getMinZ(), box.getMaxZ());
		double dx = eye.getX() - closestX;
		double dy = eye.getY() - closestY;
		double dz = eye.getZ() - closestZ;
		double reach = Math.sqrt(dx * dx + dy * dy + dz * dz);
		writer.putDouble("ax", eye.getX())
			.putDouble("ay", eye.getY())
			.putDouble("az", eye.getZ())
			.putDouble("ayaw", eye.getYaw())
			.putDouble("apitch", eye.getPitch())
			.putDouble("vx", centerX).putDouble("vy", centerY).putDouble("vz", centerZ)
			.putDouble("vbbw", box.getWidthX()).putDouble("vbbh", box.getHeight())
			.putDouble("reach", reach);
	}
	
	private void appendLocation(LegacyEventWriter writer, Location location) {
		if(location == null) return;
		writer.putDouble("x", location.getX())
			.putDouble("y", location.getY())
			.putDouble("z", location.getZ());
	}
	
	private void appendVelocity(LegacyEventWriter writer, Vector velocity) {
		if(velocity == null) return;
		writer.putDouble("velx", velocity.getX())
			.putDouble("vely", velocity.getY())
			.putDouble("velz", velocity.getZ());
	}
	
	/**
	 * For example, clamp(5, 0, 2) returns 2 and clamp(1, 0, 2) returns 1.
	 */
	private static double clamp(double value, double min, double max) {
		return value < min ? min : value > max ? max : value;
	}
	
	/**
	 * Resets and returns the thread's single writer, discarding anything written to it and not yet
	 * emitted.
	 */
	private LegacyEventWriter payload() {
		return payloadBuffer.get().reset();
	}
	
	private void emit(int code, int entityId, LegacyEventWriter writer) {
		// Passes the writer's backing buffer with its current position as the number of bytes to
		// write.
		sink.writeFrame(code, entityId, writer.getBuffer(), writer.getPosition());
	}
	
	/**
	 * An arena set to any world matches on world name alone; otherwise the entity's exact position
	 * must also lie inside the region. A location with no world is never in the arena.
	 */
	private boolean isInArena(Entity entity) {
		Location location = entity.getLocation();
		if(location == null || location.getWorld() == null) return false;
		if(arena.anyWorld()) return arena.matchesWorld(location.getWorld().getName());
		return arena.worldName().equals(location.getWorld().getName()) && arena.containsPoint(location.getX(), location.getY(), location.getZ());
	}
	
	private static String plainText(Component component) {
		if(component == null) return "";
		return PlainTextComponentSerializer.plainText().serialize(component);
	}
	
	/**
	 * Tries the Adventure component message first, then falls back to calling getDeathMessage by
	 * reflection. If both fail, or the message is null, it returns an empty string.
	 */
	private static String deathMessage(PlayerDeathEvent event) {
		try {
			return plainText(event.deathMessage());
		} catch(Throwable ignored) {
		}
		try {
			Object message = PlayerDeathEvent.class.getMethod("getDeathMessage").invoke(event);
			return message == null ? "" : message.toString();
		} catch(Throwable ignored) {
			return "";
		}
	}
	
	/**
	 * Skips a single leading slash, so "/tp" starts at index 1 and "tp" at index 0.
	 */
	private static int commandStart(String message) {
		if(message == null || message.isEmpty()) return 0;
		return message.charAt(0) == '/' ? 1 : 0;
	}
	
	/**
	 * Returns the index of the first space at or after start, or the full length when there is
	 * none. For example, "/spawn" gives 6.
	 */
	private static int commandEnd(String message, int start) {
		if(message == null) return 0;
		int space = message.indexOf(' ', start);
		return space < 0 ? message.length() : space;
	}
	
	/**
	 * Mutable combat-tracking state. Without Folia a single instance ({@link #sharedState}) is
	 * used; with Folia a {@code ThreadLocal<CombatState>} gives each thread its own instance.
	 */
	private static final class CombatState {
		// Pre-hit baseline: the victim's id and a clone of its velocity before the hit, used to
		// derive the knockback impulse.
		int preHitVictimId = NO_PRE_HIT_VICTIM;
		Vector preHitVelocity;
		
		// Pending sweep: melee flags deferred until the sweep's secondary hits have been counted.
		int pendingAttackerId = NO_PENDING_ATTACKER;
		/**
		 * The pending fields below are meaningful only while pendingAttackerId is not
		 * NO_PENDING_ATTACKER.
		 */
		int pendingVictimId;
		boolean pendingCritical;
		boolean pendingHasCooldown;
		float pendingCooldown;
		/**
		 * Number of valid entries at the front of sweepVictimIds. Entries past it are leftovers
		 * from earlier sweeps and are never read.
		 */
		int pendingSweepCount;
		final int[] sweepVictimIds = new int[MAX_SWEEP_TARGETS];
	}
}
