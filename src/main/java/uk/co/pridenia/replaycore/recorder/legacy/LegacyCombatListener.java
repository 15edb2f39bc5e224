/*
 * Records combat, death, respawn, projectile, fishing, chat and command activity inside an arena
 * as binary payloads handed to a ChunkSink, tagged with a numeric category and the entity id the
 * record belongs to. Each handler filters by arena and by player suppression, builds its fields in
 * a per-thread EventPayloadWriter, and emits it. Melee knockback needs two handlers on the same
 * damage event: the LOWEST-priority pre-hit handler stores the victim's id and velocity in
 * instance fields. The MONITOR-priority damage handler later consumes them to compute the velocity
 * change. Every handler catches all throwables and logs each site once.
 */
package uk.co.pridenia.replaycore.recorder.legacy;

import java.util.Locale;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Fish;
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
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerFishEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.projectiles.ProjectileSource;
import org.bukkit.util.Vector;

import uk.co.pridenia.replaycore.internal.legacy.Arena;
import uk.co.pridenia.replaycore.internal.legacy.EventPayloadWriter;
import uk.co.pridenia.replaycore.internal.modern.PlayerExemptions;

final class LegacyCombatListener implements Listener {
    /**
     * Capacity passed to each thread's EventPayloadWriter when it is first created.
     */
    private static final int PAYLOAD_BYTES = 1024;
    /**
     * Sentinel meaning no pre-hit velocity is stored; knockbackImpulse only pairs a capture whose
     * stored id equals the victim's entity id.
     */
    private static final int NO_PRE_HIT_VICTIM = Integer.MIN_VALUE;
    private final ChunkSink sink;
    private final Arena arena;
    private final boolean excludeVanished;
    private final PlayerExemptions exemptPlayers;
    private final boolean redactChatContent;
    /**
     * Set by onEntityDamagePreHit and cleared by knockbackImpulse, so one stored capture is used
     * for at most one melee hit.
     */
    private int preHitVictimId = NO_PRE_HIT_VICTIM;
    private Vector preHitVictimVelocity;
    /**
     * Each thread gets its own writer, so records built on the async chat thread never share a
     * buffer with main-thread handlers; payload() resets and reuses that one writer for every
     * record on its thread.
     */
    private final ThreadLocal<EventPayloadWriter> payloadBuffer = new ThreadLocal<EventPayloadWriter>() {
        @Override
        protected EventPayloadWriter initialValue() {
            return new EventPayloadWriter(PAYLOAD_BYTES);
        }
    };

    /**
     * Upper bound on recorded chat length when content is not redacted; longer messages are cut to
     * their first 256 chars.
     */
    private static final int MAX_CHAT_MESSAGE_CHARS = 256;

    /**
     * Defaults to no vanish exclusion, an empty exemption set and redacted chat.
     */
    LegacyCombatListener(ChunkSink sink, Arena arena) {
        this(sink, arena, false, new PlayerExemptions(), true);
    }

    LegacyCombatListener(ChunkSink sink, Arena arena, boolean redactChatContent) {
        this(sink, arena, false, new PlayerExemptions(), redactChatContent);
    }

    LegacyCombatListener(ChunkSink sink, Arena arena, boolean excludeVanished, PlayerExemptions exemptPlayers) {
        this(sink, arena, excludeVanished, exemptPlayers, true);
    }

    /**
     * A null sink or arena is rejected with IllegalArgumentException; null exemptions become an
     * empty set, so exemptPlayers is never null afterwards.
     */
    LegacyCombatListener(ChunkSink sink, Arena arena, boolean excludeVanished, PlayerExemptions exemptPlayers, boolean redactChatContent) {
        if (sink == null) {
            throw new IllegalArgumentException("sink must not be null");
        }
        if (arena == null) {
            throw new IllegalArgumentException("arena must not be null");
        }
        this.sink = sink;
        this.arena = arena;
        this.excludeVanished = excludeVanished;
        this.exemptPlayers = exemptPlayers == null ? new PlayerExemptions() : exemptPlayers;
        this.redactChatContent = redactChatContent;
    }

    /**
     * A player is suppressed when their UUID is in the exemption set, or when vanish exclusion is
     * on and RecordingRules reports them vanished; null counts as not suppressed.
     */
    private boolean suppressed(Player player) {
        if (player == null) {
            return false;
        }
        if (this.exemptPlayers.contains(player.getUniqueId())) {
            return true;
        }
        return this.excludeVanished && RecordingRules.isVanished(player);
    }

    /**
     * Runs at LOWEST priority so the victim's velocity is read before the damage is handled;
     * onEntityDamage at MONITOR reads it again to get the knockback difference.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onEntityDamagePreHit(EntityDamageEvent event) {
        // Clearing first means a capture left by an earlier event, or by this event returning
        // early below, can never be paired with this hit.
        this.preHitVictimId = NO_PRE_HIT_VICTIM;
        this.preHitVictimVelocity = null;
        try {
            if (!(event instanceof EntityDamageByEntityEvent)) {
                return;
            }
            final EntityDamageByEntityEvent damageEvent = (EntityDamageByEntityEvent)event;
            final Entity victim = event.getEntity();
            if (!(victim instanceof LivingEntity)) {
                return;
            }
            final Entity damager = damageEvent.getDamager();
            // Only living, non-projectile damagers count, matching the melee condition
            // onEntityDamage uses before calling emitMeleeHit.
            if (!(damager instanceof LivingEntity) || damager instanceof Projectile) {
                return;
            }
            if (!isDirectMelee(event)) {
                return;
            }
            if (!isInArena(victim)) {
                return;
            }
            // A velocity read that throws yields null, and the hit is then recorded without
            // knockback data.
            final Vector velocity = guardedVelocity(victim);
            if (velocity == null) {
                return;
            }
            this.preHitVictimId = victim.getEntityId();
            // The clone keeps the stored snapshot independent of the vector the server returned.
            this.preHitVictimVelocity = velocity.clone();
        } catch (Throwable error) {
            // A failure part-way leaves no half-written capture behind.
            this.preHitVictimId = NO_PRE_HIT_VICTIM;
            this.preHitVictimVelocity = null;
            ReplayLog.logErrorOnce("LegacyCombatListener#onEntityDamagePreHit", error);
        }
    }

    /**
     * Cancelled damage is ignored, so only damage that stands after all other listeners is
     * recorded.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityDamage(EntityDamageEvent event) {
        try {
            Entity entity = event.getEntity();
            if (!isInArena(entity)) {
                return;
            }
            // A suppressed victim drops the whole record, not just the player fields.
            if (entity instanceof Player && suppressed((Player)entity)) {
                return;
            }
            // Players and other entities are recorded under different category codes, 12 and 31.
            int category = entity instanceof Player ? 12 : 31;
            EventPayloadWriter payload = this.payload()
                .putString("cause", event.getCause().name())
                .putDouble("damage", event.getDamage())
                .putDouble("final_damage", event.getFinalDamage())
                .putString("entity_type", entity.getType().name());
            if (entity instanceof Player) {
                payload.putUuid("player", ((Player)entity).getUniqueId());
            }
            if (entity instanceof LivingEntity) {
                payload.putDouble("health", ((LivingEntity)entity).getHealth());
            }
            if (event instanceof EntityDamageByEntityEvent) {
                Entity damager = ((EntityDamageByEntityEvent)event).getDamager();
                // A suppressed damager, or a projectile fired by a suppressed player, only strips
                // the damager fields; the damage record itself is still emitted.
                boolean damagerExempt = damager instanceof Player && suppressed((Player)damager);
                Player projectileShooter = damager instanceof Projectile ? playerShooter((Projectile)damager) : null;
                boolean shooterExempt = projectileShooter != null && suppressed(projectileShooter);
                if (!damagerExempt && !shooterExempt) {
                    payload.putInt("damager_id", damager.getEntityId())
                        .putString("damager_type", damager.getType().name());
                    if (damager instanceof Player) {
                        payload.putUuid("damager", ((Player)damager).getUniqueId());
                    }
                    if (damager instanceof Projectile) {
                        this.appendProjectileCause(payload, (Projectile)damager);
                    } else if (damager instanceof LivingEntity && entity instanceof LivingEntity && isDirectMelee(event)) {
                        this.appendCombatGeometry(payload, (LivingEntity)damager, (LivingEntity)entity);
                    }
                }
            }
            // The damage record must be emitted before emitMeleeHit, because that method calls
            // payload() and resets the same per-thread writer.
            this.emit(category, entity.getEntityId(), payload);
            if (event instanceof EntityDamageByEntityEvent) {
                Entity damager = ((EntityDamageByEntityEvent)event).getDamager();
                boolean damagerExempt = damager instanceof Player && suppressed((Player)damager);
                // Same melee test as the geometry branch, re-read from the event, so a melee hit
                // adds records 66, 68 and, when knockback is known, 67 after the damage record.
                if (!damagerExempt && damager instanceof LivingEntity && !(damager instanceof Projectile) && entity instanceof LivingEntity && isDirectMelee(event)) {
                    emitMeleeHit((LivingEntity)damager, (LivingEntity)entity);
                }
            }
        } catch (Throwable error) {
            ReplayLog.logErrorOnce("LegacyCombatListener#onEntityDamage", error);
        }
    }

    /**
     * Treats a hit as critical when the attacker is airborne, has fallen some distance, is not
     * riding, and is not a sprinting player. Any exception reading this state gives false.
     */
    private static boolean isCriticalHit(LivingEntity attacker) {
        try {
            if (attacker.isOnGround()) {
                return false;
            }
            if (attacker.getFallDistance() <= 0.0f) {
                return false;
            }
            if (attacker.isInsideVehicle()) {
                return false;
            }
            if (attacker instanceof Player && ((Player)attacker).isSprinting()) {
                return false;
            }
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    private static boolean isDirectMelee(EntityDamageEvent event) {
        return event.getCause() == EntityDamageEvent.DamageCause.ENTITY_ATTACK;
    }

    /**
     * Builds the hit record from eye position, victim box centre and reach. It then emits the
     * knockback and flag records, in that order, reusing the same crit and cooldown values.
     */
    private void emitMeleeHit(LivingEntity attacker, LivingEntity victim) {
        Location attackerEyes = attacker.getEyeLocation();
        Location victimFeet = victim.getLocation();
        if (attackerEyes == null || victimFeet == null) {
            return;
        }
        // The array is read as half-width in slot 0 and height in slot 1.
        double[] box = EntityHitboxes.dimensionsOf(victim);
        double halfWidth = box[0];
        double height = box[1];
        double probeY = victimFeet.getY();
        // reach is the distance from the attacker's eyes to the nearest point of the victim's box,
        // not to its feet.
        double reach = reachTo(attackerEyes, victimFeet, halfWidth, height);
        boolean crit = isCriticalHit(attacker);
        // Consumes the pre-hit capture; null when there was none for this victim or the velocity
        // could not be read, in which case kb and the knockback record are left out.
        Vector kb = knockbackImpulse(victim);
        double dx = kb == null ? 0.0 : kb.getX();
        double dy = kb == null ? 0.0 : kb.getY();
        double dz = kb == null ? 0.0 : kb.getZ();
        // Example: a change of (0.4, 0.36, 0) gives a magnitude of sqrt(0.16 + 0.1296), about
        // 0.538.
        double magnitude = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Non-players get -1, so hasCooldown is true only when the reader returns zero or more.
        float cooldown = attacker instanceof Player ? AttackCooldownReader.attackCooldown((Player)attacker) : -1.0f;
        boolean hasCooldown = cooldown >= 0.0f;
        EventPayloadWriter hit = this.payload()
            .putInt("attacker_id", attacker.getEntityId())
            .putInt("victim_id", victim.getEntityId())
            .putDouble("ax", attackerEyes.getX())
            .putDouble("ay", attackerEyes.getY())
            .putDouble("az", attackerEyes.getZ())
            .putDouble("vx", victimFeet.getX())
            .putDouble("vy", probeY + height / 2.0)
            .putDouble("vz", victimFeet.getZ())
            .putDouble("vhw", halfWidth)
            .putDouble("vh", height)
            .putDouble("reach", reach);
        if (attacker instanceof Player) {
            int ping = PingReader.pingOf((Player)attacker);
            // Negative ping is left out; larger values are capped, so 70000 is written as 65534.
            if (ping >= 0) {
                hit.putInt("ping", Math.min(ping, 65534));
            }
        }
        hit.putBoolean("crit", crit)
            .putBoolean("sweep", false);
        if (kb != null) {
            hit.putDouble("kb", magnitude);
        }
        if (hasCooldown) {
            hit.putDouble("cd", cooldown);
        }
        this.emit(66, attacker.getEntityId(), hit);
        this.emitMeleeKnockback(attacker, victim, kb);
        this.emitMeleeFlags(attacker, victim, crit, hasCooldown, cooldown);
    }

    /**
     * Reads and clears the stored capture before checking it, so a mismatched or stale capture is
     * discarded rather than kept for a later hit. The result is the post-hit velocity minus the
     * stored one, e.g. (0.5, 0.36, 0) minus (0.1, 0, 0) is (0.4, 0.36, 0).
     */
    private Vector knockbackImpulse(LivingEntity victim) {
        int cachedId = this.preHitVictimId;
        Vector preVelocity = this.preHitVictimVelocity;
        this.preHitVictimId = NO_PRE_HIT_VICTIM;
        this.preHitVictimVelocity = null;
        if (preVelocity == null || cachedId != victim.getEntityId()) {
            return null;
        }
        Vector postVelocity = guardedVelocity(victim);
        if (postVelocity == null) {
            return null;
        }
        // subtract changes postVelocity in place and returns it.
        return postVelocity.subtract(preVelocity);
    }

    private void emitMeleeKnockback(LivingEntity attacker, LivingEntity victim, Vector kb) {
        if (kb == null) {
            return;
        }
        int level = heldKnockbackLevel(attacker);
        boolean stick = isStick(attacker) && level > 0;
        boolean sprint = attacker instanceof Player && ((Player)attacker).isSprinting();
        String source = stick ? "stick" : (level > 0 ? "enchant" : (sprint ? "sprint" : "vanilla"));
        EventPayloadWriter knockback = this.payload()
            .putInt("attacker_id", attacker.getEntityId())
            .putInt("victim_id", victim.getEntityId())
            .putDouble("kbx", kb.getX())
            .putDouble("kby", kb.getY())
            .putDouble("kbz", kb.getZ())
            .putInt("kb_level", level)
            .putString("kb_source", source)
            .putInt("sprint_kb", sprint ? 1 : 0);
        this.emit(67, attacker.getEntityId(), knockback);
    }

    /**
     * Sweep is always written as false with zero targets; cooldown appears only when it was
     * readable.
     */
    private void emitMeleeFlags(LivingEntity attacker, LivingEntity victim, boolean crit, boolean hasCooldown, float cooldown) {
        EventPayloadWriter flags = this.payload()
            .putInt("attacker_id", attacker.getEntityId())
            .putInt("victim_id", victim.getEntityId())
            .putBoolean("crit", crit)
            .putBoolean("sweep", false)
            .putInt("sweep_targets", 0);
        if (hasCooldown) {
            flags.putDouble("cooldown", cooldown);
        }
        this.emit(68, attacker.getEntityId(), flags);
    }

    /**
     * Non-players and unreadable hands give level 0.
     */
    private static int heldKnockbackLevel(LivingEntity attacker) {
        ItemStack held = heldItem(attacker);
        return held == null ? 0 : held.getEnchantmentLevel(Enchantment.KNOCKBACK);
    }

    private static boolean isStick(LivingEntity attacker) {
        ItemStack held = heldItem(attacker);
        return held != null && held.getType() == Material.STICK;
    }

    /**
     * Only players have a held item here; any exception from the call yields null, which both
     * callers treat as nothing held.
     */
    private static ItemStack heldItem(LivingEntity attacker) {
        if (!(attacker instanceof Player)) {
            return null;
        }
        try {
            return ((Player)attacker).getItemInHand();
        } catch (Throwable throwable) {
            return null;
        }
    }

    /**
     * Emits a death record for the victim and, when a killer exists, is in the arena and is not
     * suppressed, a separate kill record keyed by the killer's id.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerDeath(PlayerDeathEvent event) {
        try {
            Player player = event.getEntity();
            if (!isInArena(player)) {
                return;
            }
            if (suppressed(player)) {
                return;
            }
            EventPayloadWriter death = this.payload()
                .putUuid("player", player.getUniqueId())
                .putString("message", event.getDeathMessage() == null ? "" : event.getDeathMessage())
                .putDouble("health", player.getHealth());
            this.emit(13, player.getEntityId(), death);
            Player killer = player.getKiller();
            if (killer != null && isInArena(killer) && !suppressed(killer)) {
                // The death record is already emitted, so reusing the writer here is fine.
                EventPayloadWriter kill = this.payload()
                    .putUuid("killer", killer.getUniqueId())
                    .putUuid("victim", player.getUniqueId());
                this.emit(14, killer.getEntityId(), kill);
            }
        } catch (Throwable error) {
            ReplayLog.logErrorOnce("LegacyCombatListener#onPlayerDeath", error);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onEntityDeath(EntityDeathEvent event) {
        try {
            Entity entity = event.getEntity();
            // Players are skipped; their deaths are recorded by onPlayerDeath under category 13.
            if (entity instanceof Player) {
                return;
            }
            if (!isInArena(entity)) {
                return;
            }
            EventPayloadWriter death = this.payload()
                .putString("entity_type", entity.getType().name());
            this.emit(32, entity.getEntityId(), death);
        } catch (Throwable error) {
            ReplayLog.logErrorOnce("LegacyCombatListener#onEntityDeath", error);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerRespawn(PlayerRespawnEvent event) {
        try {
            Player player = event.getPlayer();
            // Suppression is checked before the location, since the respawn location is what
            // decides arena membership here.
            if (suppressed(player)) {
                return;
            }
            Location respawn = event.getRespawnLocation();
            // No respawn location or world means nothing to match against, so no record.
            if (respawn == null || respawn.getWorld() == null) {
                return;
            }
            // Respawns are matched on the world alone, not on the arena's bounds.
            if (arena.isMultiWorld() ? !arena.includesWorld(respawn.getWorld().getName()) : !arena.worldName().equals(respawn.getWorld().getName())) {
                return;
            }
            EventPayloadWriter payload = this.payload()
                .putUuid("player", player.getUniqueId())
                .putDouble("x", respawn.getX())
                .putDouble("y", respawn.getY())
                .putDouble("z", respawn.getZ());
            this.emit(9, player.getEntityId(), payload);
        } catch (Throwable error) {
            ReplayLog.logErrorOnce("LegacyCombatListener#onPlayerRespawn", error);
        }
    }

    /**
     * A launch by a suppressed player is dropped entirely, unlike damage where only the shooter
     * fields are removed.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onProjectileLaunch(ProjectileLaunchEvent event) {
        try {
            Entity projectile = event.getEntity();
            if (!isInArena(projectile)) {
                return;
            }
            Player shooter = projectile instanceof Projectile ? playerShooter((Projectile)projectile) : null;
            if (shooter != null && suppressed(shooter)) {
                return;
            }
            EventPayloadWriter launch = this.payload()
                .putString("entity_type", projectile.getType().name())
                .putInt("projectile_id", projectile.getEntityId());
            this.appendLocation(launch, projectile.getLocation());
            // Velocity fields are written only when the read succeeds.
            Vector launchVelocity = guardedVelocity(projectile);
            this.appendVelocity(launch, launchVelocity);
            if (projectile instanceof Projectile) {
                this.appendProjectileCause(launch, (Projectile)projectile);
            }
            this.emit(36, projectile.getEntityId(), launch);
        } catch (Throwable error) {
            ReplayLog.logErrorOnce("LegacyCombatListener#onProjectileLaunch", error);
        }
    }

    /**
     * Shooter suppression is handled inside appendProjectileCause, which omits only the shooter
     * fields; the hit record is still emitted.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onProjectileHit(ProjectileHitEvent event) {
        try {
            Entity projectile = event.getEntity();
            if (!isInArena(projectile)) {
                return;
            }
            EventPayloadWriter hit = this.payload()
                .putString("entity_type", projectile.getType().name())
                .putInt("projectile_id", projectile.getEntityId());
            this.appendLocation(hit, projectile.getLocation());
            Entity hitEntity = ProjectileHitEntities.hitEntityOf(event);
            // A suppressed player who is hit is left out as the target, but the hit itself is
            // still recorded.
            if (hitEntity != null && !(hitEntity instanceof Player && suppressed((Player)hitEntity))) {
                hit.putInt("hit_entity_id", hitEntity.getEntityId())
                    .putString("hit_entity_type", hitEntity.getType().name());
            }
            if (projectile instanceof Projectile) {
                this.appendProjectileCause(hit, (Projectile)projectile);
            }
            this.emit(37, projectile.getEntityId(), hit);
        } catch (Throwable error) {
            ReplayLog.logErrorOnce("LegacyCombatListener#onProjectileHit", error);
        }
    }

    /**
     * Emits a fishing record when either the hook or the angler is in the arena. When an entity is
     * caught and the hook is in the arena, it also emits a projectile-hit record shaped like
     * onProjectileHit's.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerFish(PlayerFishEvent event) {
        try {
            org.bukkit.entity.Player angler = event.getPlayer();
            if (angler == null) {
                return;
            }
            if (suppressed(angler)) {
                return;
            }
            Fish hook = event.getHook();
            Entity caught = event.getCaught();
            boolean caughtSuppressed = caught instanceof Player && suppressed((Player)caught);
            // Without a hook the bobber position falls back to the angler's location and bobber_id
            // becomes -1.
            Location bobber = hook != null ? hook.getLocation() : angler.getLocation();
            boolean hookInArena = hook != null && isInArena(hook);
            if (hookInArena || isInArena(angler)) {
                EventPayloadWriter fishing = this.payload()
                    .putUuid("player", angler.getUniqueId())
                    .putInt("bobber_id", hook != null ? hook.getEntityId() : -1)
                    .putString("state", legacyFishingState(event.getState()));
                if (caught != null && !caughtSuppressed) {
                    fishing.putInt("hit_entity_id", caught.getEntityId())
                        .putString("hit_entity_type", caught.getType().name());
                }
                this.appendLocation(fishing, bobber);
                this.emit(71, angler.getEntityId(), fishing);
            }

            if (event.getState() != PlayerFishEvent.State.CAUGHT_ENTITY) {
                return;
            }
            // The catch record needs a hook in the arena and a caught entity; otherwise only the
            // fishing record above is kept.
            if (caught == null || hook == null || !hookInArena) {
                return;
            }
            EventPayloadWriter catchEvent = this.payload()
                .putString("entity_type", hook.getType().name())
                .putInt("projectile_id", hook.getEntityId());
            this.appendLocation(catchEvent, hook.getLocation());
            if (!caughtSuppressed) {
                catchEvent.putInt("hit_entity_id", caught.getEntityId())
                    .putString("hit_entity_type", caught.getType().name());
            }
            this.appendProjectileCause(catchEvent, hook);
            this.emit(37, hook.getEntityId(), catchEvent);
        } catch (Throwable error) {
            ReplayLog.logErrorOnce("LegacyCombatListener#onPlayerFish", error);
        }
    }

    /**
     * Known states map to fixed labels and null maps to cast. Any other state falls back to its
     * lower-cased enum name; Locale.ROOT keeps that lower-casing the same on every server locale.
     */
    static String legacyFishingState(PlayerFishEvent.State state) {
        if (state == null) {
            return "cast";
        }
        switch (state) {
            case FISHING:
                return "cast";
            case IN_GROUND:
                return "in_ground";
            case CAUGHT_FISH:
                return "caught_fish";
            case CAUGHT_ENTITY:
                return "caught_entity";
            case FAILED_ATTEMPT:
                return "failed";
            default:
                return state.name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * This event can arrive off the main thread, which is why the payload writer is held per
     * thread.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onAsyncPlayerChat(AsyncPlayerChatEvent event) {
        try {
            Player player = event.getPlayer();
            if (!isInArena(player)) {
                return;
            }
            if (suppressed(player)) {
                return;
            }
            EventPayloadWriter chat = this.payload()
                .putUuid("player", player.getUniqueId())
                .putInt("recipients", event.getRecipients().size());
            if (this.redactChatContent) {
                // Privacy default: prove that chat occurred, never what it said.
                chat.putBoolean("redacted", true);
            } else {
                String message = event.getMessage();
                if (message == null) {
                    message = "";
                }
                // Example: a 300-character message is stored as its first 256 characters.
                if (message.length() > MAX_CHAT_MESSAGE_CHARS) {
                    message = message.substring(0, MAX_CHAT_MESSAGE_CHARS);
                }
                chat.putBoolean("redacted", false).putString("message", message);
            }
            this.emit(16, player.getEntityId(), chat);
        } catch (Throwable error) {
            ReplayLog.logErrorOnce("LegacyCombatListener#onAsyncPlayerChat", error);
        }
    }

    /**
     * Only the command word is kept, lower-cased, and arguments are never written. Example:
     * "/Spawn home" gives start 1 and end 6, so "spawn" is stored.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerCommandPreprocess(PlayerCommandPreprocessEvent event) {
        try {
            Player player = event.getPlayer();
            if (!isInArena(player)) {
                return;
            }
            if (suppressed(player)) {
                return;
            }
            String message = event.getMessage();
            int start = commandStart(message);
            int end = commandEnd(message, start);
            EventPayloadWriter command = this.payload()
                .putUuid("player", player.getUniqueId())
                .putLowerAsciiRange("command", message, start, end)
                .putBoolean("arguments_redacted", true);
            this.emit(17, player.getEntityId(), command);
        } catch (Throwable error) {
            ReplayLog.logErrorOnce("LegacyCombatListener#onPlayerCommandPreprocess", error);
        }
    }

    /**
     * projectile_id is always written. Shooter fields follow only when the shooter is an entity,
     * so non-entity sources add nothing, and not when the shooter is a suppressed player.
     */
    private void appendProjectileCause(EventPayloadWriter payload, Projectile projectile) {
        payload.putInt("projectile_id", projectile.getEntityId());
        ProjectileSource shooterSource = projectile.getShooter();
        if (shooterSource instanceof Entity) {
            Entity shooter = (Entity)shooterSource;
            if (shooter instanceof Player && suppressed((Player)shooter)) {
                return;
            }
            payload.putInt("shooter_id", shooter.getEntityId())
                .putString("shooter_type", shooter.getType().name());
            if (shooter instanceof Player) {
                payload.putUuid("shooter", ((Player)shooter).getUniqueId());
            }
        }
    }

    /**
     * Returns the shooter only when it is a player; other shooters give null, which callers treat
     * as nothing to suppress.
     */
    private static Player playerShooter(Projectile projectile) {
        ProjectileSource shooterSource = projectile.getShooter();
        return shooterSource instanceof Player ? (Player)shooterSource : null;
    }

    /**
     * Adds attacker eye position and view angles, victim box centre and full box size, and reach
     * to a damage record. The hit record in emitMeleeHit stores the half-width instead.
     */
    private void appendCombatGeometry(EventPayloadWriter payload, LivingEntity attacker, LivingEntity victim) {
        Location attackerEyes = attacker.getEyeLocation();
        Location victimFeet = victim.getLocation();
        if (attackerEyes == null || victimFeet == null) {
            return;
        }
        double[] box = EntityHitboxes.dimensionsOf(victim);
        double halfWidth = box[0];
        double height = box[1];
        double reach = reachTo(attackerEyes, victimFeet, halfWidth, height);
        payload.putDouble("ax", attackerEyes.getX())
            .putDouble("ay", attackerEyes.getY())
            .putDouble("az", attackerEyes.getZ())
            .putDouble("ayaw", attackerEyes.getYaw())
            .putDouble("apitch", attackerEyes.getPitch())
            .putDouble("vx", victimFeet.getX())
            .putDouble("vy", victimFeet.getY() + height / 2.0)
            .putDouble("vz", victimFeet.getZ())
            .putDouble("vbbw", halfWidth * 2.0)
            .putDouble("vbbh", height)
            .putDouble("reach", reach);
    }

    /**
     * Clamps the eye position into the victim's box and measures from the eye to that point. Eyes
     * at (2, 65.62, 0) against feet at (0, 64, 0) with half-width 0.3 and height 1.8 clamp to
     * (0.3, 65.62, 0), giving reach 1.7. Eyes inside the box give 0.
     */
    private static double reachTo(Location attackerEyes, Location victimFeet, double halfWidth, double height) {
        double probeY = victimFeet.getY();
        double wx = clamp(attackerEyes.getX(), victimFeet.getX() - halfWidth, victimFeet.getX() + halfWidth);
        double wy = clamp(attackerEyes.getY(), probeY, probeY + height);
        double wz = clamp(attackerEyes.getZ(), victimFeet.getZ() - halfWidth, victimFeet.getZ() + halfWidth);
        double ox = attackerEyes.getX() - wx;
        double oy = attackerEyes.getY() - wy;
        double oz = attackerEyes.getZ() - wz;
        return Math.sqrt(ox * ox + oy * oy + oz * oz);
    }

    private void appendLocation(EventPayloadWriter payload, Location location) {
        if (location == null) {
            return;
        }
        payload.putDouble("x", location.getX())
            .putDouble("y", location.getY())
            .putDouble("z", location.getZ());
    }

    private void appendVelocity(EventPayloadWriter payload, Vector velocity) {
        if (velocity == null) {
            return;
        }
        payload.putDouble("velx", velocity.getX())
            .putDouble("vely", velocity.getY())
            .putDouble("velz", velocity.getZ());
    }

    /**
     * Any throwable while reading velocity becomes null, which callers treat as unknown and skip.
     */
    private static Vector guardedVelocity(Entity entity) {
        try {
            return entity.getVelocity();
        } catch (Throwable throwable) {
            return null;
        }
    }

    /**
     * Example: clamp(2, -0.3, 0.3) is 0.3, and a value already inside the range is returned
     * unchanged.
     */
    private static double clamp(double value, double low, double high) {
        if (value < low) {
            return low;
        }
        if (value > high) {
            return high;
        }
        return value;
    }

    /**
     * Returns this thread's shared writer after reset, so any record built earlier on the thread
     * must already be emitted.
     */
    private EventPayloadWriter payload() {
        return this.payloadBuffer.get().reset();
    }

    private void emit(int category, int entityId, EventPayloadWriter payload) {
        // Passes the writer's backing buffer with its valid length. The same buffer is overwritten
        // by the next payload() call on this thread.
        this.sink.accept(category, entityId, payload.getBuffer(), payload.getLength());
    }

    private boolean isInArena(Entity entity) {
        Location location = entity.getLocation();
        // No location or no world is treated as outside the arena.
        if (location == null || location.getWorld() == null) {
            return false;
        }
        // Multi-world arenas match on the world alone; otherwise both the world
        // name and the position must match.
        if (arena.isMultiWorld()) {
            return arena.includesWorld(location.getWorld().getName());
        }
        return arena.worldName().equals(location.getWorld().getName()) && arena.contains(location.getX(), location.getY(), location.getZ());
    }

    /**
     * Skips one leading slash; null or empty input gives 0.
     */
    private static int commandStart(String value) {
        if (value == null || value.length() == 0) {
            return 0;
        }
        return value.charAt(0) == '/' ? 1 : 0;
    }

    private static int commandEnd(String value, int start) {
        if (value == null) {
            return 0;
        }
        // Ends the command at the first space after start (32 is the space character), or at the
        // end of the string. A lone "/" gives start 1 and end 1, an empty range.
        int index = value.indexOf(32, start);
        return index < 0 ? value.length() : index;
    }
}
