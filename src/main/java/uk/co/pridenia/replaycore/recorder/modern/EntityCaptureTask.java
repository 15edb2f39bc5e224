package uk.co.pridenia.replaycore.recorder.modern;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;

import uk.co.pridenia.replaycore.internal.modern.Arena;
import uk.co.pridenia.replaycore.internal.modern.EntityDefinition;
import uk.co.pridenia.replaycore.internal.modern.GenerationalLongCache;
import uk.co.pridenia.replaycore.internal.modern.ItemSnapshot;

/**
 * Task that re-records a single {@link Entity} as an {@link EntityDefinition}
 * snapshot. Owns one entity's capture, so its change-detection state lives in
 * fields.
 *
 * <p>After {@link ArenaGate#getLeaveThreshold()} consecutive runs outside the
 * arena gate the task runs {@code onLeftGate}.</p>
 *
 * <p>Assumes a single driving thread at a time; its fields are not synchronised.</p>
 */
final class EntityCaptureTask implements Runnable {

    /** Degrees of body/head yaw difference above which the body yaw is sent. */
    private static final float YAW_TOLERANCE = 5.0f;

    /** Sentinel for {@link #lastStateKey}: no state captured yet. */
    private static final long UNSET_KEY = Long.MIN_VALUE;

    private final Entity entity;
    private final Arena arena;
    private final HurtMemory hurtTracker;
    private final CaptureBuffers buffers;
    private final TypeCache typeCache;
    private final ArenaGate gate;
    private final Runnable onLeftGate;

    /** True while the entity was captured on the previous run; drives the one-off velocity sample. */
    private boolean wasInside;

    /** Last packed pose/flags/ride state. */
    private long lastStateKey = UNSET_KEY;

    /** Plain consecutive-outside count; only the entity's driving thread touches it. */
    private int outsideTicks;

    EntityCaptureTask(Entity entity, Arena arena, HurtMemory hurtTracker, CaptureBuffers buffers,
            TypeCache typeCache, ArenaGate gate, Runnable onLeftGate) {
        if (entity == null) {
            throw new IllegalArgumentException("entity must not be null");
        }
        if (arena == null) {
            throw new IllegalArgumentException("arena must not be null");
        }
        if (hurtTracker == null) {
            throw new IllegalArgumentException("hurt must not be null");
        }
        if (buffers == null) {
            throw new IllegalArgumentException("buffers must not be null");
        }
        if (typeCache == null) {
            throw new IllegalArgumentException("typeCache must not be null");
        }
        if (gate == null) {
            throw new IllegalArgumentException("gate must not be null");
        }
        if (onLeftGate == null) {
            throw new IllegalArgumentException("onLeftGate must not be null");
        }
        this.entity = entity;
        this.arena = arena;
        this.hurtTracker = hurtTracker;
        this.buffers = buffers;
        this.typeCache = typeCache;
        this.gate = gate;
        this.onLeftGate = onLeftGate;
    }

    @Override
    public void run() {
        try {
            int entityId = entity.getEntityId();

            // Players are not captured here.
            if (entity instanceof Player || !entity.isValid()) {
                // Untracking keeps a stale snapshot out of later entity batches.
                buffers.untrackEntity(entityId);
                return;
            }

            Location location = entity.getLocation();
            double x = location.getX();
            double y = location.getY();
            double z = location.getZ();

            if (!gate.contains(x, y, z)) {
                buffers.untrackEntity(entityId);
                wasInside = false;
                // Resetting the key and wasInside makes re-entry resend pose, flags and ride, and
                // resample velocity.
                lastStateKey = UNSET_KEY;
                // The counter is not reset after the callback. With a threshold of 3, onLeftGate
                // runs on the 3rd, 4th and later consecutive outside runs.
                if (++outsideTicks >= gate.getLeaveThreshold()) {
                    onLeftGate.run();
                }
                return;
            }
            // Any run inside the gate resets the count, even if the entity is then rejected below.
            outsideTicks = 0;

            World world = location.getWorld();
            // The arena world is matched by exact world name.
            boolean arenaWorld = world != null && arena.getWorldName().equals(world.getName());
            // Entities in the arena world qualify; other worlds only while they have players.
            if (arenaWorld || arenaReplay(world)) {
                if (world == null || !arena.contains(x, y, z)) {
                    buffers.untrackEntity(entityId);
                    wasInside = false;
                    lastStateKey = UNSET_KEY;
                    return;
                }
            } else {
                buffers.untrackEntity(entityId);
                wasInside = false;
                lastStateKey = UNSET_KEY;
                return;
            }
            // Null marks the arena world; other worlds send their name.
            String dimensionName = arenaWorld ? null : world.getName();

            // True on the first run and after every reset of wasInside.
            boolean justEntered = !wasInside;
            wasInside = true;
            String customName = EntityCollector.getCustomName(entity);

            boolean carryVelocity = false;
            float velocityX = 0.0f;
            float velocityY = 0.0f;
            float velocityZ = 0.0f;
            // Velocity is sampled only on the first captured run after entering.
            if (justEntered) {
                try {
                    Vector velocity = entity.getVelocity();
                    velocityX = (float) velocity.getX();
                    velocityY = (float) velocity.getY();
                    velocityZ = (float) velocity.getZ();
                    carryVelocity = true;
                } catch (Throwable exception) {
                    // Velocity capture is best-effort.
                }
            }

            // Body yaw is only sent when it differs noticeably from the head yaw.
            float bodyYawOverride = Float.NaN;
            // NaN means no body yaw override is sent.
            if (entity instanceof LivingEntity) {
                try {
                    float bodyYaw = ((LivingEntity) entity).getBodyYaw();
                    if (Math.abs(EntityCollector.normalizeYaw(location.getYaw() - bodyYaw)) > YAW_TOLERANCE) {
                        bodyYawOverride = bodyYaw;
                    }
                } catch (Throwable exception) {
                    // Body yaw capture is best-effort.
                }
            }

            int baseFlags = EntityCollector.getAgeStage(entity);
            String itemName = null;
            if (entity instanceof Item) {
                try {
                    ItemStack stack = ((Item) entity).getItemStack();
                    itemName = typeCache.keyOf(stack.getType());
                    if (EntityCollector.hasEnchantments(stack)) {
                        // Enchanted item flag.
                        baseFlags |= 2;
                    }
                } catch (Throwable exception) {
                    // A failure after the key was read also clears itemName, but an enchantment
                    // flag already set is kept.
                    itemName = null;
                }
            }

            int poseId = EntityCollector.getPoseId(entity);
            // Sitting mobs get the sitting pose id.
            if (EntityStateReader.isSitting(entity)) {
                poseId = 8;
            }
            // The riding pose is applied after the sitting pose, so a seated rider reports 6.
            int ridingEntityId = 0;
            try {
                if (entity.isInsideVehicle()) {
                    Entity vehicle = entity.getVehicle();
                    if (vehicle != null) {
                        ridingEntityId = vehicle.getEntityId();
                        // Riders get the riding pose id.
                        poseId = 6;
                    }
                }
            } catch (Throwable exception) {
                // Ride state is best-effort.
            }

            // Pose, flags and ride id are only sent on runs where their packed key changes.
            int flags = buildFlags(entityId);
            long stateKey = GenerationalLongCache.packKey(poseId, flags, ridingEntityId);
            // True when the packed key differs from the previous run, including the first run
            // after a reset. Otherwise pose, ride and flags are sent as -1.
            boolean stateChanged = stateKey != lastStateKey;
            lastStateKey = stateKey;

            // Appearance state is read on every run.
            int variantId = EntityStateReader.getVariantId(entity);
            // When non-null, indexes 0 to 2 are read below.
            int[] tropicalColors = EntityStateReader.tropicalFishColors(entity);
            float scaleAttribute = EntityStateReader.scaleAttributeValue(entity);
            ItemSnapshot[] stateItems = EntityStateReader.equipmentItems(entity);
            int slimeSize = EntityStateReader.slimeSize(entity);
            boolean hasSaddle = EntityStateReader.hasSaddle(entity);
            ItemSnapshot horseArmor = EntityStateReader.horseArmor(entity);
            ItemSnapshot llamaDecor = EntityStateReader.llamaDecor(entity);
            String mobType = EntityStateReader.customMobType(entity);
            int experienceValue = experienceOf(entity);
            TypeCache.TypeInfo typeInfo = typeCache.getInfo(entity.getType());

            // Replaces any earlier snapshot for this entity id.
            buffers.trackEntity(entityId, new EntityDefinition(
                    entityId,
                    typeInfo.name,
                    location.getX(),
                    location.getY(),
                    location.getZ(),
                    location.getYaw(),
                    location.getPitch(),
                    EntityDefinition.sanitizeDisplayName(customName),
                    typeInfo.typeId,
                    bodyYawOverride,
                    carryVelocity,
                    velocityX,
                    velocityY,
                    velocityZ,
                    baseFlags,
                    itemName,
                    stateChanged ? poseId : -1,
                    stateChanged ? ridingEntityId : -1,
                    stateChanged ? flags : -1,
                    EntityCollector.readEntityState(entity),
                    variantId,
                    tropicalColors != null ? tropicalColors[0] : -1,
                    tropicalColors != null ? tropicalColors[1] : -1,
                    tropicalColors != null ? tropicalColors[2] : -1,
                    scaleAttribute,
                    stateItems,
                    dimensionName,
                    mobType,
                    slimeSize,
                    hasSaddle,
                    horseArmor,
                    llamaDecor,
                    experienceValue
            ));
        } catch (Throwable throwable) {
            // All failures are logged and swallowed, leaving the last tracked snapshot in place.
            CaptureErrorLog.logError("FoliaEntityTask#run", throwable);
        }
    }

    /** Experience held by an orb, or -1 for non-orbs, negative values and failures. */
    private static int experienceOf(Entity entity) {
        if (!(entity instanceof ExperienceOrb)) {
            return -1;
        }
        try {
            int value = ((ExperienceOrb) entity).getExperience();
            // An orb holding 0 experience reports 0, not -1.
            return value >= 0 ? value : -1;
        } catch (Throwable throwable) {
            return -1;
        }
    }

    /** Whether the world currently has any players. */
    private static boolean arenaReplay(World world) {
        if (world == null) {
            return false;
        }
        try {
            // Any failure while reading the player list counts as no players.
            return !world.getPlayers().isEmpty();
        } catch (Throwable throwable) {
            return false;
        }
    }

    private int buildFlags(int entityId) {
        int flags = EntityCollector.getStatusFlags(entity);
        // The hurt bit is set only during the tick in which the hurt was recorded.
        if (hurtTracker.contains(entityId)) {
            // Hurt flag.
            flags |= 1;
        }
        return flags;
    }
}
