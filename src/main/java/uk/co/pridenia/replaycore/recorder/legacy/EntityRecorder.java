/*
 * Builds one list of entity records per capture() call for the non-player entities inside the
 * arena's bounds. Entities come either from the whole arena world or from a deduplicated union of
 * each player's surroundings plus an optional extra tracker. Per-type names, type codes and
 * material names are cached for the recorder's lifetime. A generational tracker keeps each
 * entity's last pose, vehicle and flags so they are written only when changed. The returned list
 * and the working collections are reused between calls, so callers must consume or copy results
 * before the next capture.
 */
package uk.co.pridenia.replaycore.recorder.legacy;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Rotation;
import org.bukkit.World;
import org.bukkit.entity.Ageable;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.Item;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Wolf;
import org.bukkit.entity.Zombie;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.util.EulerAngle;
import org.bukkit.util.Vector;

import uk.co.pridenia.replaycore.internal.legacy.Arena;
import uk.co.pridenia.replaycore.internal.legacy.EntityRecord;
import uk.co.pridenia.replaycore.internal.legacy.EntityTypeIds;
import uk.co.pridenia.replaycore.internal.legacy.GenerationalIntCache;
import uk.co.pridenia.replaycore.internal.legacy.IntGenerationSet;
import uk.co.pridenia.replaycore.internal.legacy.ItemPose;
import uk.co.pridenia.replaycore.internal.legacy.ReplayEntry;

/** Captures arena-local entity records from the legacy backend for the current tick frame. */
final class EntityRecorder {
    /**
     * Caps the records, not the scanned entities: players and entities outside the arena are
     * skipped without counting toward it.
     */
    private static final int MAX_RECORDS = 20000;

    private final Arena arena;
    private final NearbyEntityTracker extraSource;
    private final IntGenerationSet categorizer;
    /**
     * Cleared and refilled by every capture() and returned directly, so a held reference changes
     * on the next call.
     */
    private final ArrayList<EntityRecord> records = new ArrayList<EntityRecord>();
    // Type naming/id resolution is paid once per EntityType. The tick loop needs these for
    // every captured entity, but their answers never change during a session.
    private final Map<EntityType, TypeInfo> typeCache = new EnumMap<EntityType, TypeInfo>(EntityType.class);
    /**
     * Caches the name from PlayerSnapshotFactory.materialId per Material, shared by dropped-item
     * names and equipment fallbacks.
     */
    private final Map<Material, String> materialNames = new EnumMap<Material, String>(Material.class);
    /**
     * Holds each entity's packed pose, flags and vehicle from earlier captures; it is advanced
     * before and compacted after each capture() pass.
     */
    private final GenerationalIntCache tracker = new GenerationalIntCache();
    /**
     * Insertion-ordered and keyed by entity id, so an entity near two players is kept once, at its
     * first position.
     */
    private final LinkedHashMap<Integer, Entity> entitiesById = new LinkedHashMap<Integer, Entity>();
    private final ArrayList<Entity> nearbyEntities = new ArrayList<Entity>();
    /**
     * Half-extent in blocks on each axis of the box searched around every player.
     */
    private static final double SEARCH_RANGE = 96.0;

    private static final class TypeInfo {
        final String name;
        final int typeCode;
        TypeInfo(String name, int typeCode) {
            this.name = name;
            this.typeCode = typeCode;
        }
    }

    /**
     * Returns the world's full entity list unless the arena asks for nearby search; otherwise it
     * returns the reused nearbyEntities list rebuilt from the id map.
     */
    private List<Entity> collectEntities(World world) {
        if (!arena.usesNearbySearch()) {
            return world.getEntities();
        }
        entitiesById.clear();
        for (Player p : world.getPlayers()) {
            List<Entity> near;
            // A failing nearby lookup skips only that player; the others still contribute.
            try {
                near = p.getNearbyEntities(SEARCH_RANGE, SEARCH_RANGE, SEARCH_RANGE);
            } catch (Throwable ignored) {
                continue;
            }
            int size = near.size();
            for (int i = 0; i < size; i++) {
                Entity e = near.get(i);
                entitiesById.put(e.getEntityId(), e);
            }
        }
        // The extra tracker adds into the same id map, so its entities are deduplicated against
        // the players' results and it receives the current wall-clock time.
        if (extraSource != null) {
            extraSource.collectNearbyEntities(world, entitiesById, System.currentTimeMillis());
        }
        nearbyEntities.clear();
        nearbyEntities.addAll(entitiesById.values());
        return nearbyEntities;
    }

    EntityRecorder(RecordingSession session, Arena arena) {
        this(session, arena, null, null);
    }

    EntityRecorder(RecordingSession session, Arena arena, IntGenerationSet categorizer) {
        this(session, arena, categorizer, null);
    }

    EntityRecorder(RecordingSession session, Arena arena, IntGenerationSet categorizer,
                          NearbyEntityTracker extraSource) {
        this.arena = arena;
        this.categorizer = categorizer;
        this.extraSource = extraSource;
    }

    /**
     * An unresolvable or missing arena world returns the list empty, without advancing or
     * compacting the tracker.
     */
    List<EntityRecord> capture() {
        records.clear();
        if (extraSource != null) {
            extraSource.resetScanBudget();
        }
        World world;
        try {
            world = Bukkit.getWorld(arena.getWorldName());
        } catch (Exception ignored) {
            return records;
        }
        if (world == null) {
            return records;
        }
        // Must run before any tracker lookup below, so contains and putIfChanged in this pass see
        // the new generation.
        tracker.advanceGeneration();
        List<Entity> entities = collectEntities(world);
        int entityCount = entities.size();
        for (int ei = 0; ei < entityCount; ei++) {
            Entity entity = entities.get(ei);
            if (records.size() >= MAX_RECORDS) {
                break;
            }
            // Players are excluded from this list even when they stand inside the arena.
            if (entity instanceof Player) {
                continue;
            }
            Location location = entity.getLocation();
            if (!arena.contains(location.getX(), location.getY(), location.getZ())) {
                continue;
            }
            String customName = entity.getCustomName();
            TypeInfo info = typeInfo(entity.getType());
            int entityId = entity.getEntityId();
            // Velocity is read only when the tracker already holds this id before this pass's
            // putIfChanged; otherwise all three components stay 0 with velocityAvailable false.
            boolean velocityAvailable = tracker.contains(entityId);
            float vx = 0.0f;
            float vy = 0.0f;
            float vz = 0.0f;
            if (velocityAvailable) {
                try {
                    Vector velocity = entity.getVelocity();
                    vx = (float) velocity.getX();
                    vy = (float) velocity.getY();
                    vz = (float) velocity.getZ();
                } catch (Throwable ignored) {
                    velocityAvailable = false;
                }
            }

            // State bit 1 marks a young entity, and bit 2 below marks a dropped item that carries
            // enchantments.
            int state = ageFlag(entity);
            String itemName = null;
            if (entity instanceof Item) {
                Item itemEntity = (Item) entity;
                itemName = itemName(itemEntity);
                if (hasEnchantments(itemEntity)) {
                    state |= 2;
                }
            }

            // Pose 8 marks a sitting wolf, but riding a vehicle overrides it with pose 6 and
            // records the vehicle's id.
            int currentPose = isSitting(entity) ? 8 : 0;
            int currentVehicleId = 0;
            try {
                Entity vehicle = entity.getVehicle();
                if (vehicle != null) {
                    currentVehicleId = vehicle.getEntityId();
                    currentPose = 6;
                }
            } catch (Throwable ignored) {
                // getVehicle unsupported
            }

            int currentFlags = 0;
            // Flags pack bit 1 for ids the categorizer accepts, bit 2 for burning entities and bit
            // 4 for invisible armor stands.
            if (categorizer != null && categorizer.test(entityId)) {
                currentFlags |= 1;
            }

            try {
                if (entity.getFireTicks() > 0) {
                    currentFlags |= 2;
                }
            } catch (Throwable ignored) {
                // unsupported on this server version
            }

            try {
                if (entity instanceof ArmorStand && !((ArmorStand) entity).isVisible()) {
                    currentFlags |= 4;
                }
            } catch (Throwable ignored) {
                // unsupported on this server version
            }

            // Pose, vehicle and flags are only written when they changed since the last capture.
            boolean changed = tracker.putIfChanged(entityId,
                    GenerationalIntCache.packKey(currentPose, currentFlags, currentVehicleId));

            int variant = MobVariants.getVariant(entity);
            String mythicId = MythicMobsBridge.mythicMobsId(entity);
            int experience = experienceOf(entity);
            int slimeSize = MobProperties.getSlimeSize(entity);
            boolean hasSaddle = MobProperties.hasSaddle(entity);
            ReplayEntry horseArmor = MobProperties.mapHorseArmor(entity, this::stackOf);

            // Pose, vehicle and flags become -1 when unchanged; for example, a sitting wolf with
            // no vehicle and no flags is written as 8, 0, 0 once, then -1, -1, -1 while it stays
            // so.
            records.add(new EntityRecord(entityId,
                    info.name,
                    location.getX(),
                    location.getY(),
                    location.getZ(),
                    location.getYaw(),
                    location.getPitch(),
                    EntityRecord.stripFormatting(customName),
                    info.typeCode,
                    Float.NaN,
                    velocityAvailable,
                    vx,
                    vy,
                    vz,
                    state,
                    itemName,
                    changed ? currentPose : -1,
                    changed ? currentVehicleId : -1,
                    changed ? currentFlags : -1,
                    poseOf(entity),
                    variant,
                    -1,
                    -1,
                    -1,
                    Float.NaN,
                    equipmentOf(entity),
                    null,
                    mythicId,
                    slimeSize,
                    hasSaddle,
                    horseArmor,
                    null,
                    experience));
        }
        // Runs only after a full pass, including one cut short by MAX_RECORDS.
        tracker.compact();
        return records;
    }

    /** XP an ExperienceOrb carries, or -1 for anything else or when unreadable. */
    private static int experienceOf(Entity entity) {
        // Negative readings and any thrown error also map to -1, so -1 always means no usable
        // value.
        if (!(entity instanceof ExperienceOrb)) {
            return -1;
        }
        try {
            int xp = ((ExperienceOrb) entity).getExperience();
            return xp >= 0 ? xp : -1;
        } catch (Throwable ignored) {
            return -1;
        }
    }

    /**
     * The first lookup for a type fills both name and code; later lookups for that type return the
     * cached pair.
     */
    private TypeInfo typeInfo(EntityType type) {
        TypeInfo info = typeCache.get(type);
        if (info == null) {
            String name = minecraftId(type.name());
            info = new TypeInfo(name, EntityTypeIds.idForName(type.name()));
            typeCache.put(type, info);
        }
        return info;
    }

    String typeName(EntityType type) {
        return typeInfo(type).name;
    }

    int typeCode(EntityType type) {
        return typeInfo(type).typeCode;
    }

    /**
     * For example, "ARMOR_STAND" becomes "minecraft:armor_stand"; Locale.ROOT keeps the
     * lowercasing independent of the server's default locale.
     */
    static String minecraftId(String enumName) {
        return "minecraft:" + enumName.toLowerCase(Locale.ROOT);
    }

    /**
     * Returns the bare item id if only the durability read fails, and null if reading the stack or
     * material fails.
     */
    String itemName(Item entity) {
        try {
            ItemStack item = entity.getItemStack();
            Material material = item.getType();
            String itemId = materialName(material);
            short durability;
            try {
                durability = item.getDurability();
            } catch (Throwable ignored) {
                return itemId;
            }
            return PlayerSnapshotFactory.withDurability(itemId, material, durability);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Checks direct enchantments first; when they are empty or unreadable it falls back to stored
     * enchantments on an EnchantmentStorageMeta.
     */
    boolean hasEnchantments(Item entity) {
        try {
            ItemStack item = entity.getItemStack();
            if (item == null) {
                return false;
            }
            try {
                Map<?, ?> enchants = item.getEnchantments();
                if (enchants != null && !enchants.isEmpty()) {
                    return true;
                }
            } catch (Throwable ignored) {
                // fall back to item meta
            }
            // An item without meta and without direct enchantments counts as unenchanted.
            if (!item.hasItemMeta()) {
                return false;
            }
            ItemMeta meta = item.getItemMeta();
            return meta instanceof EnchantmentStorageMeta
                    && ((EnchantmentStorageMeta) meta).hasStoredEnchants();
        } catch (Throwable ignored) {
            return false;
        }
    }

    private String materialName(Material material) {
        String key = materialNames.get(material);
        if (key == null) {
            key = PlayerSnapshotFactory.materialId(material);
            materialNames.put(material, key);
        }
        return key;
    }

    /**
     * Only wolves can report sitting; any other entity, or a failing read, gives false.
     */
    static boolean isSitting(Entity entity) {
        if (!(entity instanceof Wolf)) {
            return false;
        }
        try {
            return ((Wolf) entity).isSitting();
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Returns 1 for a young entity: a non-adult Ageable or a baby Zombie, with Ageable tested
     * first.
     */
    static int ageFlag(Entity entity) {
        try {
            if (entity instanceof Ageable) {
                return ((Ageable) entity).isAdult() ? 0 : 1;
            }
            if (entity instanceof Zombie) {
                return ((Zombie) entity).isBaby() ? 1 : 0;
            }
        } catch (Throwable ignored) {
            // unsupported on this Bukkit version
        }
        return 0;
    }

    /**
     * Pose data for ArmorStands and ItemFrames. Returns null for any other entity type or when
     * a getter throws on this version.
     */
    ItemPose poseOf(Entity entity) {
        // Other entity types, and errors thrown outside the per-getter handling, yield null.
        try {
            if (entity instanceof ArmorStand) {
                return standPose((ArmorStand) entity);
            }
            if (entity instanceof ItemFrame) {
                return framePose((ItemFrame) entity);
            }
        } catch (Throwable ignored) {
            // unsupported getter on this version
        }
        return null;
    }

    /** Item + rotation pose for an ItemFrame. */
    ItemPose framePose(ItemFrame frame) {
        ReplayEntry frameItem = null;
        try {
            frameItem = stackOf(frame.getItem());
        } catch (Throwable ignored) {
            // unsupported on this version
        }
        int rotation = 0;
        try {
            Rotation rot = frame.getRotation();
            if (rot != null) {
                // The rotation enum's ordinal is stored, with 0 kept when rotation is null or
                // unreadable.
                rotation = rot.ordinal();
            }
        } catch (Throwable ignored) {
            // unsupported on this version
        }
        return ItemPose.ofItemRotation(frameItem, rotation);
    }

    /** Items + pose bits + head pose (radians converted to degrees) for an ArmorStand. */
    ItemPose standPose(ArmorStand stand) {
        // Helmet and hand share one try block, so if reading the helmet throws, the hand also
        // stays null.
        ReplayEntry helmet = null;
        ReplayEntry hand = null;
        try {
            helmet = stackOf(stand.getHelmet());
            hand = stackOf(stand.getItemInHand());
        } catch (Throwable ignored) {
            // unsupported on this version
        }
        int bits = 0;
        try {
            // Bits pack small as 1, marker as 2 and arms as 4, each read separately so one failing
            // getter does not drop the others.
            if (stand.isSmall()) {
                bits |= 1;
            }
        } catch (Throwable ignored) {
            // unsupported on this version
        }
        try {
            if (stand.isMarker()) {
                bits |= 2;
            }
        } catch (Throwable ignored) {
            // unsupported on this version
        }
        try {
            if (stand.hasArms()) {
                bits |= 4;
            }
        } catch (Throwable ignored) {
            // unsupported on this version
        }
        boolean poseSet = false;
        float headX = 0.0f;
        float headY = 0.0f;
        float headZ = 0.0f;
        try {
            EulerAngle pose = stand.getHeadPose();
            if (pose != null) {
                // Bukkit reports the head pose in radians; for example, 0.5 rad becomes about
                // 28.65 degrees.
                headX = (float) Math.toDegrees(pose.getX());
                headY = (float) Math.toDegrees(pose.getY());
                headZ = (float) Math.toDegrees(pose.getZ());
                // A head pose of exactly zero on all three axes is recorded as not set.
                poseSet = headX != 0.0f || headY != 0.0f || headZ != 0.0f;
            }
        } catch (Throwable ignored) {
            // unsupported on this version
        }
        return ItemPose.ofItems(helmet, hand, bits, poseSet, headX, headY, headZ);
    }

    /** Detailed stack projection via the shared PlayerSnapshotFactory.snapshotItem. */
    private ReplayEntry stackOf(ItemStack stack) {
        // Looks up the material name first as a fallback label, then lets PlayerSnapshotFactory
        // build the entry; a failure anywhere returns null.
        if (stack == null) {
            return null;
        }
        try {
            String fallbackName = null;
            try {
                Material type = stack.getType();
                if (type != null) {
                    fallbackName = materialName(type);
                }
            } catch (Throwable ignored) {
                // getType unsupported on this version
            }
            return PlayerSnapshotFactory.snapshotItem(stack, fallbackName);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** Equipment slot array (helmet, chest, legs, boots, mainHand, null); null when all are empty. */
    ReplayEntry[] equipmentOf(Entity entity) {
        // Armor stands are excluded here because their helmet and hand go into the pose from
        // standPose.
        if (!(entity instanceof LivingEntity) || entity instanceof ArmorStand) {
            return null;
        }
        try {
            EntityEquipment equipment = ((LivingEntity) entity).getEquipment();
            if (equipment == null) {
                return null;
            }
            ReplayEntry helmet = stackOf(equipment.getHelmet());
            ReplayEntry chest = stackOf(equipment.getChestplate());
            ReplayEntry legs = stackOf(equipment.getLeggings());
            ReplayEntry boots = stackOf(equipment.getBoots());
            // Main hand rides in the fifth position.
            ReplayEntry hand = stackOf(equipment.getItemInHand());
            // Returns null instead of an array of nulls when no slot holds an item.
            if (helmet == null && chest == null && legs == null && boots == null && hand == null) {
                return null;
            }
            // The sixth slot is always null in these records.
            return new ReplayEntry[]{helmet, chest, legs, boots, hand, null};
        } catch (Throwable ignored) {
            return null;
        }
    }
}
