package uk.co.pridenia.replaycore.recorder.modern;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Art;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Rotation;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Ageable;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.Item;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Painting;
import org.bukkit.entity.Player;
import org.bukkit.entity.Pose;
import org.bukkit.entity.Zombie;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.EulerAngle;
import org.bukkit.util.Vector;

import uk.co.pridenia.replaycore.internal.modern.Arena;
import uk.co.pridenia.replaycore.internal.modern.EntityDefinition;
import uk.co.pridenia.replaycore.internal.modern.EntityTypeRegistry;
import uk.co.pridenia.replaycore.internal.modern.GenerationIntSet;
import uk.co.pridenia.replaycore.internal.modern.GenerationalLongCache;
import uk.co.pridenia.replaycore.internal.modern.ItemSnapshot;
import uk.co.pridenia.replaycore.internal.modern.TextCue;

/**
 * Collects live-entity snapshots from the primary recording world and every
 * world that currently has a player in it.
 *
 * <p>Unless the region asks for a player scan, entities are fetched with
 * {@link org.bukkit.World#getNearbyEntities(org.bukkit.util.BoundingBox)} over
 * the region's bounds; otherwise they are gathered around each player in the
 * world. Every entity is still checked against the region afterwards.
 */
final class EntityCollector {

    private static final Logger logger = Logger.getLogger(EntityCollector.class.getName());

    // Display entity classes are looked up by name because they are absent on
    // older servers; null when missing. LinkageError is caught as well.
    private static Class<?> loadClass(String name) {
        // Passing initialize=false loads the class without running its static initializers.
        try { return Class.forName(name, false, EntityCollector.class.getClassLoader()); }
        catch (ClassNotFoundException | LinkageError ignored) { return null; }
    }
    private static final Class<?> itemDisplayClass  = loadClass("org.bukkit.entity.ItemDisplay");
    private static final Class<?> blockDisplayClass = loadClass("org.bukkit.entity.BlockDisplay");
    private static final Class<?> textDisplayClass  = loadClass("org.bukkit.entity.TextDisplay");

    /** Per-entity type metadata cache value (key string + registry id). */
    private static final class EntityTypeInfo {
        final String key;
        final int id;
        EntityTypeInfo(String key, int id) { this.key = key; this.id = id; }
    }

    private final Arena region;
    private final GenerationIntSet filter;
    private final NearbyEntityCache nearbyEntities;
    // Reused tick result list — cleared at the start of every captureTick() call.
    // Caller MUST consume or copy the result before the next tick.
    private final ArrayList<EntityDefinition> results = new ArrayList<>();
    // Counts entities dropped because a tick already held 20000 entity records.
    private long droppedCount;
    /**
     * The ceiling warning is logged once per collector; later drops only raise droppedCount.
     */
    private boolean ceilingWarned;

    private final ArrayList<World> worlds = new ArrayList<>();
    private final LinkedHashMap<Integer, Entity> entitiesById = new LinkedHashMap<>();
    private final ArrayList<Entity> entityList = new ArrayList<>();
    /**
     * The per-collector caches are filled lazily; EnumMap keeps lookups to an ordinal index.
     */
    private final Map<EntityType, EntityTypeInfo> typeInfoCache = new EnumMap<>(EntityType.class);
    private final Map<Material, String> materialKeyCache = new EnumMap<>(Material.class);

    /**
     * Tracks which entities were seen and the last emitted (pose, flags, vehicle)
     * state of each, so POSITION data is only carried when it changed.
     */
    private final GenerationalLongCache visibilityTracker = new GenerationalLongCache();

    /** Half-size of the box scanned around each player. */
    private static final double searchRadius = 96.0;


    EntityCollector(Arena region) {
        this(region, null, null);
    }

    EntityCollector(Arena region, GenerationIntSet filter) {
        this(region, filter, null);
    }

    EntityCollector(Arena region, GenerationIntSet filter, NearbyEntityCache nearbyEntities) {
        this.region = region;
        this.filter = filter;
        this.nearbyEntities = nearbyEntities;
    }

    /**
     * Collects entities in the given world. Uses dedup via LinkedHashMap
     * when scanning around players, since several players may see the
     * same entities.
     */
    private List<Entity> collectEntities(World world) {
        if (!region.usesPlayerScan()) return collectEntitiesInRegion(world);

        // Player-proximity scan: gather unique entities near every player.
        entitiesById.clear();
        for (Player player : world.getPlayers()) {
            List<Entity> nearby;
            try {
                nearby = player.getNearbyEntities(
                        searchRadius, searchRadius, searchRadius);
            } catch (Throwable ignored) {
                // A player whose scan throws contributes nothing; the other players are still
                // scanned.
                continue;
            }
            for (Entity entity : nearby) {
                // Keying by entity id means an entity near several players is kept once. Insertion
                // order keeps the first-seen order.
                entitiesById.put(entity.getEntityId(), entity);
            }
        }
        // Hand the same map to the nearby-entity cache before copying into entityList.
        if (nearbyEntities != null) nearbyEntities.collectNearby(world, entitiesById,
                System.currentTimeMillis());
        entityList.clear(); // reuse across ticks
        entityList.addAll(entitiesById.values());
        // The returned list is shared and refilled on the next call, so it is only valid until the
        // next world is collected.
        return entityList;
    }

    private List<Entity> collectEntitiesInRegion(World world) {
        // Only ask Bukkit for entities inside the region's bounds.
        BoundingBox box;
        try {
            // The max corners get +1 so the whole last block is inside the box. For example, maxX
            // 9 gives a box edge at 10, so an entity at x=9.7 is still fetched. region.contains in
            // captureWorld still decides which entities are kept.
            box = new BoundingBox(
                    region.minX(), region.minY(), region.minZ(),
                    region.maxX() + 1, region.maxY() + 1, region.maxZ() + 1);
        } catch (Throwable t) {
            // This falls back to every entity in the world. That is acceptable because
            // captureWorld drops anything outside the region anyway.
            return world.getEntities();
        }
        Collection<Entity> near;
        try {
            near = world.getNearbyEntities(box);
        } catch (Throwable t) {
            return world.getEntities();
        }
        entityList.clear(); // reuse across ticks
        if (near != null) entityList.addAll(near);
        return entityList;
    }

    /**
     * Captures an entity snapshot for the current tick. Collects entities from
     * all worlds that have players in them plus the primary recording world.
     *
     * <p>Diff logic is owned here:
     * <ul>
     *   <li>If the tracker reports an entity as new or stale, the frame carries
     *       the entity's current velocity.</li>
     *   <li>Pose, vehicle and flags are only carried when (pose, flags, vehicle)
     *       changed since the last emit; otherwise they are sent as -1.</li>
     * </ul>
     */
    List<EntityDefinition> captureTick() {
        results.clear();
        // The generation advances once per tick, before any lookup, so every world captured in
        // this tick shares it.
        visibilityTracker.advanceGeneration();
        if (nearbyEntities != null) nearbyEntities.reset();

        collectWorlds();

        // Process each world, filtering entities by the region bounds.
        String primaryWorld = region.worldName();
        int worldCount = worlds.size();
        for (int wi = 0; wi < worldCount; wi++) {
            World world = worlds.get(wi);
            String worldName = world.getName();
            // Non-null for extra worlds (multi-dimension)
            String stampedWorld = worldName.equals(primaryWorld) ? null : worldName;

            captureWorld(world, stampedWorld);
        }

        // This runs only after every world has been captured, so an entity seen in any world this
        // tick has been looked up first.
        visibilityTracker.trim();

        return results;
    }

    /** Number of entities dropped at the per-tick ceiling so far; cumulative across ticks. */
    long getDroppedCount() { return droppedCount; }

    private void warnCeiling() {
        if (ceilingWarned) return;
        ceilingWarned = true;
        logger.warning("ReplayCore capture exceeded the per-tick entity ceiling (20000); recording the first 20000 entities and counting the rest (drop counts are reported at finalisation).");
    }

    private void collectWorlds() {
        worlds.clear();

        // Always include the primary recording world.
        World primary = Bukkit.getWorld(region.worldName());
        // If the primary world is not loaded it is skipped and only worlds with players are
        // captured.
        if (primary != null) worlds.add(primary);

        // Add any other worlds where players are currently located. Region
        // filtering happens in captureWorld.
        for (Player player : Bukkit.getOnlinePlayers()) {
            World playerWorld;
            try {
                playerWorld = player.getWorld();
            } catch (Throwable t) {
                continue;
            }
            // This is an identity check, so each world is captured at most once per tick even with
            // many players in it.
            if (playerWorld == null || containsWorld(playerWorld)) continue;
            worlds.add(playerWorld);
        }
        if (nearbyEntities != null) {
            nearbyEntities.collectWorlds(worlds, System.currentTimeMillis());
        }
    }

    private boolean containsWorld(World world) {
        for (int j = 0, n = worlds.size(); j < n; j++) {
            if (worlds.get(j) == world) return true;
        }
        return false;
    }

    private void captureWorld(World world, String stampedWorld) {
        // Collect entities in this world (reuses a single ArrayList across ticks).
        List<Entity> inputEntities = collectEntities(world);
        int inputCount = inputEntities.size();
        for (int ei = 0; ei < inputCount; ei++) {
            Entity bukkitEntity = inputEntities.get(ei);
            // Skip players
            if (bukkitEntity instanceof Player) continue;

            Location loc = bukkitEntity.getLocation();
            double x = loc.getX(), y = loc.getY(), z = loc.getZ();
            if (!region.contains(x, y, z)) continue;

            // Per-tick entity ceiling. If we already hit the cap, count the rest as dropped
            // and skip.
            if (results.size() >= 20000) {
                droppedCount++;
                warnCeiling();
                continue;
            }

            String name = getCustomName(bukkitEntity);

            int bukkitId = bukkitEntity.getEntityId();
            // This reads the tracker's state before putIfChanged below updates this id for the
            // current generation.
            boolean isNewOrStale = visibilityTracker.isStaleOrAbsent(bukkitId);

            // Velocity: carried only on first sighting / reappearance.
            boolean hasVelocity = false;
            float vx = 0f, vy = 0f, vz = 0f;
            // If getVelocity throws, hasVelocity stays false and the components stay 0.
            if (isNewOrStale) {
                try {
                    Vector v = bukkitEntity.getVelocity();
                    vx = (float) v.getX();
                    vy = (float) v.getY();
                    vz = (float) v.getZ();
                    hasVelocity = true;
                } catch (Throwable ignored) {
                }
            }

            // Living-only: read body yaw and emit only when it
            // differs from the head yaw by more than yawTolerance.
            float bodyYaw = Float.NaN;
            if (bukkitEntity instanceof LivingEntity livingEntity) {
                try {
                    float candidate = livingEntity.getBodyYaw();
                    float headYaw = loc.getYaw();
                    // Normalizing handles wrap-around. For example, head 179 and body -179 differ
                    // by 358, which normalizes to -2, giving |2| <= 5, so body yaw stays NaN (not
                    // emitted).
                    float deltaYaw = Math.abs(normalizeYaw(headYaw - candidate));
                    // NaN means no separate body yaw is recorded.
                    if (deltaYaw > yawTolerance) {
                        bodyYaw = candidate;
                    }
                } catch (Throwable ignored) {
                }
            }

            // Bit 1 (value 1) is the baby stage from getAgeStage; bit 2 is added below for
            // enchanted items.
            int baseFlags = getAgeStage(bukkitEntity);
            String itemKey = null;

            if (bukkitEntity instanceof Item dropped) {
                try {
                    ItemStack stack = dropped.getItemStack();
                    itemKey = getItemKey(stack);
                    // Bit 2 marks an enchanted item stack.
                    if (hasEnchantments(stack))
                        baseFlags |= 2;
                } catch (Throwable ignored) {
                    itemKey = null;
                }
            }

            // Pose detection; sitting living entities get pose 8.
            int pose = getPoseId(bukkitEntity);
            // This replaces whatever getPoseId returned.
            if (bukkitEntity instanceof LivingEntity && EntityStateReader.isSitting(bukkitEntity))
                pose = 8;

            // Vehicle detection.
            int vehicleId = 0;
            try {
                if (bukkitEntity.isInsideVehicle()) {
                    Entity vehicle = bukkitEntity.getVehicle();
                    if (vehicle != null) {
                        vehicleId = vehicle.getEntityId();
                        // Riding runs after the sitting check, so a seated entity that is in a
                        // vehicle reports 6, not 8. getPoseId also maps SITTING to 6.
                        pose = 6;
                    }
                }
            } catch (Throwable ignored) {
            }

            // Carry pose/vehicle/flags only when they changed.
            int statusFlags = getEntityFlags(bukkitEntity, bukkitId);
            // The key packs (pose, flags, vehicle). While it is unchanged all three go out as -1,
            // so -1 must never be a real value for any of them.
            boolean changed = visibilityTracker.putIfChanged(
                    bukkitId, GenerationalLongCache.packKey(pose, statusFlags, vehicleId));
            int changedPose = changed ? pose : -1;
            int changedVehicle = changed ? vehicleId : -1;
            int changedFlags = changed ? statusFlags : -1;

            boolean isLiving = bukkitEntity instanceof LivingEntity;

            // Living-only traits get their "absent" value (-1, null, NaN or false) for other
            // entities.
            int axolotlVariant = isLiving ? EntityStateReader.getVariantId(bukkitEntity)
                    : -1;
            int[] fishColors = isLiving ? EntityStateReader.tropicalFishColors(bukkitEntity)
                    : null;
            int fishPattern = fishColors != null ? fishColors[0] : -1;
            int fishBase = fishColors != null ? fishColors[1] : -1;
            int fishDye = fishColors != null ? fishColors[2] : -1;

            float scaleValue = isLiving ? EntityStateReader.scaleAttributeValue(bukkitEntity)
                    : Float.NaN;

            // Equipment — read only on living entities.
            ItemSnapshot[] equippedItems = isLiving
                    ? EntityStateReader.equipmentItems(bukkitEntity) : null;

            int slimeSize = isLiving
                    ? EntityStateReader.slimeSize(bukkitEntity) : -1;
            boolean hasSaddle = isLiving
                    && EntityStateReader.hasSaddle(bukkitEntity);
            ItemSnapshot horseArmor = isLiving
                    ? EntityStateReader.horseArmor(bukkitEntity) : null;
            ItemSnapshot llamaDecor = isLiving
                    ? EntityStateReader.llamaDecor(bukkitEntity) : null;
            // Unlike the traits above, this is read for every entity, living or not.
            String customMobType = EntityStateReader.customMobType(bukkitEntity);
            int experienceValue = getExperienceValue(bukkitEntity);

            EntityTypeInfo typeInfo = getTypeInfo(bukkitEntity.getType());
            TextCue entityState = readEntityState(bukkitEntity);
            // A record is added only for entities that passed the region and ceiling checks.
            results.add(new EntityDefinition(
                    bukkitId, typeInfo.key,
                    x, y, z, loc.getYaw(), loc.getPitch(),
                    EntityDefinition.sanitizeDisplayName(name), typeInfo.id, bodyYaw,
                    hasVelocity, vx, vy, vz, baseFlags,
                    itemKey,
                    changedPose, changedVehicle, changedFlags, entityState,
                    axolotlVariant,
                    fishPattern, fishBase, fishDye,
                    scaleValue, equippedItems, stampedWorld, customMobType,
                    slimeSize, hasSaddle, horseArmor, llamaDecor,
                    experienceValue));
        }
    }

    /** Experience amount of an orb, or -1 for other entities, negative amounts and errors. */
    private static int getExperienceValue(Entity entity) {
        if (!(entity instanceof ExperienceOrb)) {
            return -1;
        }
        try {
            int experience = ((ExperienceOrb) entity).getExperience();
            // A negative orb amount is reported the same way as a non-orb entity.
            return experience >= 0 ? experience : -1;
        } catch (Throwable ignored) {
            return -1;
        }
    }

    /**
     * Returns the entity-key + registry-id pair for {@code type}, computing
     * and caching it on first request.
     */
    private EntityTypeInfo getTypeInfo(EntityType type) {
        EntityTypeInfo info = typeInfoCache.get(type);
        if (info == null) {
            String key = getEntityKey(type);
            // Both the key and the registry id are resolved once per EntityType and then reused
            // from typeInfoCache.
            int id = EntityTypeRegistry.idForName(key);
            info = new EntityTypeInfo(key, id);
            typeInfoCache.put(type, info);
        }
        return info;
    }

    /**
     * Returns "minecraft:zombie" etc. Prefers {@code EntityType.key()}; falls
     * back to {@code getKey()}, then to a manually-qualified lowercased name
     * if both throw.
     */
    static String getEntityKey(EntityType type) {
        try {
            // Each fallback catches Throwable, so a method missing on the running server also
            // falls through to the next one.
            return type.key().asString();
        } catch (Throwable ignored) {
            // Fall through.
        }
        try {
            @SuppressWarnings("deprecation")
            String k = type.getKey().toString();
            return k;
        } catch (Throwable ignored) {
            // Fall through.
        }
        return toMinecraftKey(type.name());
    }

    /**
     * Qualifies {@code name} as a Minecraft namespaced key ({@code "minecraft:"}
     * prefix, lowercased).
     */
    static String toMinecraftKey(String name) {
        // Locale.ROOT keeps lowercasing independent of the server's default locale.
        return "minecraft:" + name.toLowerCase(Locale.ROOT);
    }

    private String getItemKey(ItemStack stack) {
        try {
            Material type = stack.getType();
            String cached = materialKeyCache.get(type);
            if (cached == null) {
                // A failure returns null without caching, so it is retried for the next stack of
                // that material.
                cached = type.getKey().toString();
                materialKeyCache.put(type, cached);
            }
            return cached;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * True when {@code stack} carries any enchantments (regular or stored-on-book).
     * Reads {@code hasItemMeta()} first; when meta exists, asks {@link ItemMeta}
     * for the enchant flag, then {@link EnchantmentStorageMeta} for stored
     * enchantments that {@code hasEnchants()} misses.
     */
    static boolean hasEnchantments(ItemStack stack) {
        if (stack == null) return false;
        try {
            if (!stack.hasItemMeta()) return false;
            ItemMeta meta = stack.getItemMeta();
            if (meta == null) return false;
            // Regular enchants are checked first; stored enchants are only consulted when there
            // are none.
            if (meta.hasEnchants()) return true;
            // Enchanted books keep their enchantments as stored enchants.
            if (meta instanceof EnchantmentStorageMeta esm) {
                return esm.hasStoredEnchants();
            }
            return false;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** 0 for adults, 1 for babies (ageable mobs and zombies). */
    static int getAgeStage(Entity entity) {
        try {
            if (entity instanceof Ageable ageable) {
                // The first matching check wins; any failure reports adult (0).
                return ageable.isAdult() ? 0 : 1;
            }
            if (entity instanceof Zombie zombie) {
                return zombie.isBaby() ? 1 : 0;
            }
        } catch (Throwable ignored) {
        }
        return 0;
    }

    /**
     * Status bitfield: the entity's own status flags plus bit 1 when the
     * filter contains the entity.
     */
    private int getEntityFlags(Entity entity, int entityId) {
        int flags = getStatusFlags(entity);
        if (filter != null && filter.contains(entityId)) {
            // Bit 1 marks entities the filter contains; getStatusFlags uses bits 2 and 4.
            flags |= 1;
        }
        return flags;
    }

    /** Bit 2 = on fire, bit 4 = invisible, plus the flags from {@link EntityStateReader#entityFlags}. */
    static int getStatusFlags(Entity entity) {
        int flags = 0;
        try {
            // Any positive fire tick count sets the on-fire bit.
            if (entity.getFireTicks() > 0) {
                flags |= 2;
            }
        } catch (Throwable ignored) {
        }

        try {
            if (entity instanceof LivingEntity livingEntity && livingEntity.isInvisible()) {
                flags |= 4;
            }
        } catch (Throwable ignored) {
        }
        flags |= EntityStateReader.entityFlags(entity);
        return flags;
    }

    static int getPoseId(Entity entity) {
        Pose pose;
        try {
            pose = entity.getPose();
        } catch (Throwable ignored) {
            return 0;
        }
        if (pose == null)
            return 0;
        return switch (pose) {
            case SNEAKING -> 1;
            case SWIMMING -> 2;
            case FALL_FLYING -> 3;
            case SLEEPING -> 4;
            case DYING -> 5;
            case SITTING -> 6;
            // Standing and any other pose map to 0. Pose 8 is only set by the sitting check in
            // captureWorld.
            default -> 0;
        };
    }

    /**
     * Returns the entity's custom name as a string. Uses the Adventure
     * {@code customName()} and falls back to the legacy {@code getCustomName()}.
     */
    static String getCustomName(Entity entity) {
        try {
            Component customName = entity.customName();
            return customName != null ? PlainTextComponentSerializer.plainText().serialize(customName)
                    : null;
        } catch (Throwable ignored) {
        }
        try {
            @SuppressWarnings("deprecation")
            String legacy = entity.getCustomName();
            return legacy;
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Normalizes a yaw angle to the range [-180, 180).
     */
    static float normalizeYaw(float yaw) {
        // Java's % keeps the sign of the dividend, so both bounds need adjusting. For example, 190
        // becomes -170, -190 becomes 170, and 180 becomes -180.
        yaw = yaw % 360f;
        if (yaw >= 180f)
            yaw -= 360f;
        if (yaw < -180f)
            yaw += 360f;
        return yaw;
    }

    // Body yaw is only emitted when |head - body| exceeds this threshold.
    private static final float yawTolerance = 5.0f;

    /**
     * Reads type-specific state (dropped items, armor stands, item frames,
     * falling blocks, paintings and display entities) and attaches the
     * result of {@link ModelEngineCapture#captureBones}.
     */
    static TextCue readEntityState(Entity entity) {
        // If a reader throws part-way, cue stays null and the entity is still recorded.
        TextCue cue = null;
        try {
            if (entity instanceof Item dropped) {
                ItemStack stack = dropped.getItemStack();
                cue = TextCue.createFromImage(ItemSnapshots.itemSnapshot(stack));
            } else if (entity instanceof ArmorStand stand) {
                cue = readArmorStand(stand);
            } else if (entity instanceof ItemFrame frame) {
                cue = readItemFrame(frame);
            } else if (entity instanceof FallingBlock fb) {
                cue = readFallingBlock(fb);
            } else if (entity instanceof Painting painting) {
                cue = readPainting(painting);
            } else if (itemDisplayClass != null && itemDisplayClass.isInstance(entity)) {
                cue = ItemDisplayCapturer.captureDisplay(entity);
            } else if (blockDisplayClass != null && blockDisplayClass.isInstance(entity)) {
                cue = BlockDisplayReader.snapshotDisplay(entity);
            } else if (textDisplayClass != null && textDisplayClass.isInstance(entity)) {
                cue = TextDisplayCapture.capture(entity);
            }
        } catch (Throwable ignored) {
            // Fall through with whatever was read.
        }
        // Attached independently of the type handling above.
        return TextCue.attachBox(cue, ModelEngineCapture.captureBones(entity));
    }

    /**
     * Captures an armor stand's head, main-hand and off-hand items, the flags
     * (1 small, 2 marker, 4 has arms, 8 no base plate), the head pose in
     * degrees and, when any limb angle is non-zero, the body-part poses
     * (body, left arm, right arm, left leg, right leg — 15 floats); otherwise
     * {@code null} is passed for the poses.
     */
    private static TextCue readArmorStand(ArmorStand stand) {
        EntityEquipment eq = null;
        ItemSnapshot head = null;
        ItemSnapshot mainHand = null;
        ItemSnapshot offHand = null;
        try {
            eq = stand.getEquipment();
            if (eq != null) {
                head = ItemSnapshots.itemSnapshot(eq.getHelmet());
                mainHand = ItemSnapshots.itemSnapshot(eq.getItemInMainHand());
                // The off-hand read has its own guard, so its failure keeps the head and main-hand
                // items.
                try { offHand = ItemSnapshots.itemSnapshot(eq.getItemInOffHand()); } catch (Throwable ignored) {}
            }
        } catch (Throwable ignored) {}
        int flags = 0;
        try { if (stand.isSmall())    flags |= 1; } catch (Throwable ignored) {}
        try { if (stand.isMarker())   flags |= 2; } catch (Throwable ignored) {}
        try { if (stand.hasArms())    flags |= 4; } catch (Throwable ignored) {}
        // Bit 8 is set when the base plate is absent, not present.
        try { if (!stand.hasBasePlate()) flags |= 8; } catch (Throwable ignored) {}
        boolean hasPose = false;
        float pitch = 0f, yaw = 0f, roll = 0f;
        try {
            EulerAngle headPose = stand.getHeadPose();
            if (headPose != null) {
                pitch = (float) Math.toDegrees(headPose.getX());
                yaw   = (float) Math.toDegrees(headPose.getY());
                roll  = (float) Math.toDegrees(headPose.getZ());
                // An all-zero head pose is reported as no pose.
                hasPose = pitch != 0f || yaw != 0f || roll != 0f;
            }
        } catch (Throwable ignored) {}
        // Body-part poses (15 floats, 5 × (x, y, z)); a single tilted limb is
        // enough to pass the whole array.
        float[] poses = new float[15];
        boolean anyPose = false;
        // `|=` evaluates its right side even once anyPose is true, so all five limbs are always
        // copied into the array. A limb whose getter throws keeps 0 in its three slots.
        try { anyPose |= readPose(poses, 0, stand.getBodyPose()); }     catch (Throwable ignored) {}
        try { anyPose |= readPose(poses, 3, stand.getLeftArmPose()); }  catch (Throwable ignored) {}
        try { anyPose |= readPose(poses, 6, stand.getRightArmPose()); } catch (Throwable ignored) {}
        try { anyPose |= readPose(poses, 9, stand.getLeftLegPose()); }  catch (Throwable ignored) {}
        try { anyPose |= readPose(poses, 12, stand.getRightLegPose()); }catch (Throwable ignored) {}
        return TextCue.createWithThreeImages(
                head, mainHand, offHand, flags, hasPose, pitch, yaw, roll, anyPose ? poses : null);
    }

    /**
     * Reads a single body-part pose (Euler-angle XYZ in radians) into
     * {@code poses[offset..offset+3)} as degrees. Returns {@code true} when
     * at least one axis is non-zero. {@code null} input is treated as the
     * default pose and returns false.
     */
    private static boolean readPose(float[] poses, int offset, EulerAngle p) {
        if (p == null) return false;
        float px = (float) Math.toDegrees(p.getX());
        float py = (float) Math.toDegrees(p.getY());
        float pr = (float) Math.toDegrees(p.getZ());
        poses[offset]     = px;
        poses[offset + 1] = py;
        poses[offset + 2] = pr;
        return px != 0f || py != 0f || pr != 0f;
    }

    private static TextCue readFallingBlock(FallingBlock fb) {
        String key = null;
        try {
            BlockData data = fb.getBlockData();
            // If block data is null or unreadable, the cue is built with a null key.
            if (data != null) key = data.getAsString();
        } catch (Throwable ignored) {}
        return TextCue.createText(key);
    }

    /**
     * Captures a painting's art key, falling back to the art's
     * {@code name()} when {@code getKey()} fails.
     */
    private static TextCue readPainting(Painting painting) {
        String name = null;
        try {
            Art art = painting.getArt();
            if (art != null) {
                try { name = art.getKey().toString(); }
                catch (Throwable ignored) { name = art.name(); }
            }
        } catch (Throwable ignored) {}
        return TextCue.createNamedText(name);
    }

    private static TextCue readItemFrame(ItemFrame frame) {
        // The framed item plus its rotation ordinal.
        ItemSnapshot item = null;
        try { item = ItemSnapshots.itemSnapshot(frame.getItem()); } catch (Throwable ignored) {}
        int rotationOrdinal = 0;
        try {
            Rotation rot = frame.getRotation();
            // When the rotation is null or unreadable, ordinal 0 is sent.
            if (rot != null) rotationOrdinal = rot.ordinal();
        } catch (Throwable ignored) {}
        return TextCue.createRotatedImage(
                item,
                rotationOrdinal);
    }
}
