package uk.co.pridenia.replaycore.recorder.modern;

import org.bukkit.Keyed;
import org.bukkit.Material;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Axolotl;
import org.bukkit.entity.Cat;
import org.bukkit.entity.Creeper;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Fox;
import org.bukkit.entity.Frog;
import org.bukkit.entity.Goat;
import org.bukkit.entity.Horse;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Llama;
import org.bukkit.entity.MushroomCow;
import org.bukkit.entity.Panda;
import org.bukkit.entity.Parrot;
import org.bukkit.entity.Rabbit;
import org.bukkit.entity.Salmon;
import org.bukkit.entity.Sheep;
import org.bukkit.entity.TropicalFish;
import org.bukkit.entity.Villager;
import org.bukkit.entity.Wolf;
import org.bukkit.entity.ZombieVillager;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;

import uk.co.pridenia.replaycore.internal.modern.ItemSnapshot;

/**
 * Reads per-entity state — variants, attributes, equipment, and entity flags — for the recorder.
 *
 * <p>Everything here is stateless: per-type variant reads, tropical-fish pattern triples, the
 * reflectively resolved SCALE attribute, slime size, the Steerable hasSaddle probe, horse-armour
 * and llama-decor items, equipment-array capture, and the entity-flags bitmask.
 *
 * <p>Version-dependent API is resolved reflectively: a missing method or attribute degrades to a
 * clean "no data", never an exception.
 */
final class EntityStateReader {

    private EntityStateReader() {
    }

    // Reflective accessors for Pig/Cow/Chicken.getVariant(); null when the getter is absent on
    // this server version.
    private static final java.lang.reflect.Method pigVariantMethod = findVariantGetter("org.bukkit.entity.Pig");
    private static final java.lang.reflect.Method cowVariantMethod = findVariantGetter("org.bukkit.entity.Cow");
    private static final java.lang.reflect.Method chickenVariantMethod = findVariantGetter("org.bukkit.entity.Chicken");

    private static java.lang.reflect.Method findVariantGetter(String interfaceName) {
        try {
            // initialize=false only tests that the interface exists; a missing class or method
            // leaves the field null.
            Class<?> iface = Class.forName(interfaceName, false,
                    EntityStateReader.class.getClassLoader());
            java.lang.reflect.Method m = iface.getMethod("getVariant");
            m.setAccessible(true);
            return m;
        } catch (Throwable ignored) {
            return null;
        }
    }

    // Attribute.SCALE is resolved reflectively; when the field is absent the scale read
    // reports no data (NaN).
    private static final org.bukkit.attribute.Attribute scaleAttribute = findScaleAttribute();

    private static org.bukkit.attribute.Attribute findScaleAttribute() {
        try {
            // getField finds SCALE whether Attribute is an enum or an interface with static
            // constants.
            return (org.bukkit.attribute.Attribute) org.bukkit.attribute.Attribute.class
                    .getField("SCALE").get(null);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * The first matching instanceof wins. MushroomCow is tested before the reflective Cow path, so
     * mooshrooms get their own type id rather than a cow variant.
     */
    static int getVariantId(Entity entity) {
        try {
            if (entity instanceof Wolf) {
                return validOrMinusOne(uk.co.pridenia.replaycore.internal.modern.VariantRegistry
                        .parseHorseColor(keyOf(((Wolf) entity).getVariant())));
            }
            if (entity instanceof Cat) {
                return validOrMinusOne(uk.co.pridenia.replaycore.internal.modern.VariantRegistry
                        .parseCatType(keyOf(((Cat) entity).getCatType())));
            }
            if (entity instanceof Frog) {
                return validOrMinusOne(uk.co.pridenia.replaycore.internal.modern.VariantRegistry
                        .parseClimate(keyOf(((Frog) entity).getVariant())));
            }
            if (entity instanceof Fox) {
                return validOrMinusOne(uk.co.pridenia.replaycore.internal.modern.VariantRegistry
                        .parseFoxType(enumName(((Fox) entity).getFoxType())));
            }
            if (entity instanceof Parrot) {
                return validOrMinusOne(uk.co.pridenia.replaycore.internal.modern.VariantRegistry
                        .parseParrotVariant(enumName(((Parrot) entity).getVariant())));
            }
            if (entity instanceof Axolotl) {
                return validOrMinusOne(uk.co.pridenia.replaycore.internal.modern.VariantRegistry
                        .parseAxolotlVariant(enumName(((Axolotl) entity).getVariant())));
            }
            if (entity instanceof MushroomCow) {
                return validOrMinusOne(uk.co.pridenia.replaycore.internal.modern.VariantRegistry
                        .parseMooshroomType(enumName(((MushroomCow) entity).getVariant())));
            }
            if (entity instanceof Rabbit) {
                return validOrMinusOne(uk.co.pridenia.replaycore.internal.modern.VariantRegistry
                        .parseRabbitVariant(enumName(((Rabbit) entity).getRabbitType())));
            }
            if (entity instanceof Llama) {
                return validOrMinusOne(uk.co.pridenia.replaycore.internal.modern.VariantRegistry
                        .parseLlamaColor(enumName(((Llama) entity).getColor())));
            }
            if (entity instanceof Salmon) {
                // A size id of 1 is reported as unset, like an unknown size.
                int sz = uk.co.pridenia.replaycore.internal.modern.VariantRegistry.parsePaintingSize(
                        enumName(((Salmon) entity).getVariant()));
                // This bypasses validOrMinusOne, so a size id of 0 is kept: 0 gives 0, 2 gives 2,
                // and 1 or -1 give -1.
                return (sz == 1 || sz == -1) ? -1 : sz;
            }
            if (entity instanceof Horse) {
                // Whatever the packed value, 0 or below is reported as unset.
                return validOrMinusOne(horseVariant((Horse) entity));
            }
            if (entity instanceof Panda) {
                return validOrMinusOne(pandaVariant((Panda) entity));
            }
            if (entity instanceof ZombieVillager) {
                // Villager and zombie villager ids are packed values returned as is, without the
                // unset check.
                return zombieVillagerVariant((ZombieVillager) entity);
            }
            if (entity instanceof Villager) {
                return villagerVariant((Villager) entity);
            }
            if (entity instanceof Sheep) {
                // This is the DyeColor ordinal, so the colour with ordinal 0 comes back as -1.
                return validOrMinusOne(colorIndex(((Sheep) entity).getColor()));
            }
            // Pig/Cow/Chicken are read reflectively; an absent getter falls back to -1.
            return validOrMinusOne(reflectedVariant(entity));
        } catch (Throwable ignored) {
            // Unknown entity types or version mismatches just return -1.
        }
        return -1;
    }

    /** Values of 0 or below count as unset. */
    private static int validOrMinusOne(int id) {
        return id <= 0 ? -1 : id;
    }

    private static int horseVariant(Horse horse) {
        int variant = uk.co.pridenia.replaycore.internal.modern.VariantRegistry
                .parseHorseVariant(enumName(horse.getColor()));
        int marking = uk.co.pridenia.replaycore.internal.modern.VariantRegistry
                .parseHorseMarking(enumName(horse.getStyle()));
        // An unknown colour or marking is packed as 0, so one unreadable half does not discard the
        // other.
        if (variant == -1) {
            variant = 0;
        }
        if (marking == -1) {
            marking = 0;
        }
        return uk.co.pridenia.replaycore.internal.modern.VariantRegistry.packNibbles(variant, marking);
    }

    private static int pandaVariant(Panda panda) {
        int main = uk.co.pridenia.replaycore.internal.modern.VariantRegistry
                .parsePandaGene(enumName(panda.getMainGene()));
        int hidden = uk.co.pridenia.replaycore.internal.modern.VariantRegistry
                .parsePandaGene(enumName(panda.getHiddenGene()));
        // An unknown gene is packed as 0, keeping the other gene intact.
        if (main == -1) {
            main = 0;
        }
        if (hidden == -1) {
            hidden = 0;
        }
        return uk.co.pridenia.replaycore.internal.modern.VariantRegistry.packNibbleBytes(main, hidden);
    }

    private static int villagerVariant(Villager villager) {
        // Packs biome, profession and villager level (clamped to 1..5).
        int biome = uk.co.pridenia.replaycore.internal.modern.VariantRegistry
                .parseVillagerBiome(keyOf(villager.getVillagerType()));
        int prof = uk.co.pridenia.replaycore.internal.modern.VariantRegistry
                .parseVillagerProfession(keyOf(villager.getProfession()));
        // An unknown biome defaults to 2 and an unknown profession to 11, so the packed value
        // always has all three fields.
        if (biome == -1) {
            biome = 2;
        }
        if (prof == -1) {
            prof = 11;
        }
        // The level is clamped, so 0 becomes 1 and 7 becomes 5.
        int level = Math.max(1, Math.min(5, villager.getVillagerLevel()));
        return uk.co.pridenia.replaycore.internal.modern.VariantRegistry.packThreeFields(biome, prof, level);
    }

    private static int zombieVillagerVariant(ZombieVillager zv) {
        int biome = uk.co.pridenia.replaycore.internal.modern.VariantRegistry
                .parseVillagerBiome(keyOf(zv.getVillagerType()));
        int prof = uk.co.pridenia.replaycore.internal.modern.VariantRegistry
                .parseVillagerProfession(keyOf(zv.getVillagerProfession()));
        if (biome == -1) {
            biome = 2;
        }
        if (prof == -1) {
            prof = 11;
        }
        // The level field is always 0 here, outside the 1..5 range used for villagers.
        return uk.co.pridenia.replaycore.internal.modern.VariantRegistry.packThreeFields(biome, prof, 0);
    }

    private static int reflectedVariant(Entity entity) {
        // Dispatch by the tracked method's declaring interface. A method field is null when its
        // getter is absent on this server version.
        java.lang.reflect.Method method = null;
        // The checks run in the order Pig, Cow, Chicken; the first declaring interface the entity
        // implements picks the getter.
        if (pigVariantMethod != null && pigVariantMethod.getDeclaringClass().isInstance(entity)) {
            method = pigVariantMethod;
        } else if (cowVariantMethod != null
                && cowVariantMethod.getDeclaringClass().isInstance(entity)) {
            method = cowVariantMethod;
        } else if (chickenVariantMethod != null
                && chickenVariantMethod.getDeclaringClass().isInstance(entity)) {
            method = chickenVariantMethod;
        }
        if (method == null) {
            return -1;
        }
        try {
            // A variant value that is not Keyed makes keyOf return null, which gives -1.
            Object v = method.invoke(entity);
            String key = keyOf(v);
            if (key == null) {
                return -1;
            }
            // The reference comparison picks the parser that matches the getter chosen above.
            if (method == pigVariantMethod) {
                return uk.co.pridenia.replaycore.internal.modern.VariantRegistry.parseBiomeClimate(key);
            }
            if (method == cowVariantMethod) {
                return uk.co.pridenia.replaycore.internal.modern.VariantRegistry.parseHabitatClimate(key);
            }
            return uk.co.pridenia.replaycore.internal.modern.VariantRegistry.parseRegionClimate(key);
        } catch (Throwable ignored) {
            return -1;
        }
    }

    /** Tropical fish triple (pattern id, body colour, pattern colour), unknown parts as 0; null if unreadable. */
    static int[] tropicalFishColors(Entity entity) {
        if (!(entity instanceof TropicalFish)) {
            return null;
        }
        try {
            TropicalFish fish = (TropicalFish) entity;
            int pattern = patternIndex(fish.getPattern());
            int body = colorIndex(fish.getBodyColor());
            int patCol = colorIndex(fish.getPatternColor());
            // Each unknown part becomes 0; for example a null pattern with known colours gives {0,
            // body, pattern colour}.
            return new int[] { pattern < 0 ? 0 : pattern, body < 0 ? 0 : body, patCol < 0 ? 0 : patCol };
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static int patternIndex(TropicalFish.Pattern pattern) {
        if (pattern == null) {
            return -1;
        }
        int id = uk.co.pridenia.replaycore.internal.modern.VariantRegistry.parseTropicalFishType(pattern.name());
        return id == -1 ? -1 : id;
    }

    /** SCALE attribute value, or {@code NaN} when the attribute is absent / unavailable. */
    static float scaleAttributeValue(Entity entity) {
        if (scaleAttribute == null || !(entity instanceof org.bukkit.attribute.Attributable)) {
            return Float.NaN;
        }
        try {
            org.bukkit.attribute.AttributeInstance instance =
                    ((org.bukkit.attribute.Attributable) entity).getAttribute(scaleAttribute);
            if (instance == null) {
                return Float.NaN;
            }
            return scaleOrNaN(instance.getValue());
        } catch (Throwable ignored) {
            return Float.NaN;
        }
    }

    /** Maps the default scale 1.0 and NaN to {@code NaN}; any other value is returned as a float. */
    static float scaleOrNaN(double value) {
        // The default 1.0 is dropped so only non-default scales are recorded. For example 2.0
        // gives 2.0f, while 1.0 gives NaN.
        return value == 1.0 || Double.isNaN(value) ? Float.NaN : (float) value;
    }

    /** Slime size (also MagmaCube, a Slime subtype) or phantom size; -1 for other entities. */
    static int slimeSize(Entity entity) {
        try {
            // MagmaCube passes this check as a Slime subtype.
            if (entity instanceof org.bukkit.entity.Slime) {
                return ((org.bukkit.entity.Slime) entity).getSize();
            }
            if (entity instanceof org.bukkit.entity.Phantom) {
                return ((org.bukkit.entity.Phantom) entity).getSize();
            }
        } catch (Throwable ignored) {
            // A failing accessor leaves the size as -1.
        }
        return -1;
    }

    /**
     * This must be declared before hasSaddleMethod, because static fields initialise in textual
     * order and findHasSaddle reads it.
     */
    private static final Class<?> steerableClass = loadClass("org.bukkit.entity.Steerable");
    private static final java.lang.reflect.Method hasSaddleMethod = findHasSaddle();

    private static java.lang.reflect.Method findHasSaddle() {
        if (steerableClass == null) {
            return null;
        }
        try {
            java.lang.reflect.Method m = steerableClass.getMethod("hasSaddle");
            m.setAccessible(true);
            return m;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Whether a rideable mob is currently saddled. Uses {@code Steerable.hasSaddle()} where
     * available and falls back to the horse-family inventory saddle slot.
     */
    static boolean hasSaddle(Entity entity) {
        // A non-null hasSaddleMethod implies steerableClass is non-null. Steerable entities never
        // reach the horse fallback.
        if (hasSaddleMethod != null && steerableClass.isInstance(entity)) {
            try {
                Object saddled = hasSaddleMethod.invoke(entity);
                // A non-Boolean result counts as not saddled.
                return saddled instanceof Boolean && (Boolean) saddled;
            } catch (Throwable ignored) {
                return false;
            }
        }
        if (entity instanceof org.bukkit.entity.AbstractHorse) {
            try {
                ItemStack saddle = ((org.bukkit.entity.AbstractHorse) entity).getInventory().getSaddle();
                // A saddle slot holding AIR counts as empty.
                return saddle != null && saddle.getType() != Material.AIR;
            } catch (Throwable ignored) {
                return false;
            }
        }
        return false;
    }

    /** Horse armour item snapshot, or null for non-horses or when unreadable. */
    static ItemSnapshot horseArmor(Entity entity) {
        if (!(entity instanceof org.bukkit.entity.Horse)) {
            return null;
        }
        try {
            return ItemSnapshots.itemSnapshot(((org.bukkit.entity.Horse) entity).getInventory().getArmor());
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** Llama carpet decor item snapshot, or null for non-llamas or when unreadable. */
    static ItemSnapshot llamaDecor(Entity entity) {
        if (!(entity instanceof Llama)) {
            return null;
        }
        try {
            return ItemSnapshots.itemSnapshot(((Llama) entity).getInventory().getDecor());
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Snapshots the full 6-slot equipment set (head, chest, legs, feet, main, off) for living
     * entities. Returns null when no slot yields an item. Armor stands are excluded.
     */
    static ItemSnapshot[] equipmentItems(Entity entity) {
        // Armor stands return null even though they are living entities.
        if (!(entity instanceof LivingEntity) || entity instanceof ArmorStand) {
            return null;
        }
        EntityEquipment equipment;
        try {
            equipment = ((LivingEntity) entity).getEquipment();
        } catch (Throwable ignored) {
            return null;
        }
        if (equipment == null) {
            return null;
        }
        // Slot indices are fixed at 0 head, 1 chest, 2 legs, 3 feet, 4 main hand and 5 off hand;
        // unreadable slots stay null.
        ItemSnapshot[] items = new ItemSnapshot[6];
        boolean any = false;
        // Non-short-circuit |= is required. With || the later storeItem calls would be skipped
        // once one slot was found.
        any |= storeItem(items, 0, helmetItem(equipment));
        any |= storeItem(items, 1, chestplateItem(equipment));
        any |= storeItem(items, 2, leggingsItem(equipment));
        any |= storeItem(items, 3, bootsItem(equipment));
        any |= storeItem(items, 4, mainHandItem(equipment));
        any |= storeItem(items, 5, offHandItem(equipment));
        return any ? items : null;
    }

    /** Stores the slot item, returning true when it is non-null. */
    private static boolean storeItem(ItemSnapshot[] items, int slot, ItemSnapshot item) {
        items[slot] = item;
        return item != null;
    }

    // Per-slot helpers: each wraps its own try/catch so a failing slot just leaves its entry null
    // and the rest are still captured.
    private static ItemSnapshot helmetItem(EntityEquipment equipment) {
        try { return ItemSnapshots.itemSnapshot(equipment.getHelmet()); } catch (Throwable ignored) { return null; }
    }

    private static ItemSnapshot chestplateItem(EntityEquipment equipment) {
        try { return ItemSnapshots.itemSnapshot(equipment.getChestplate()); } catch (Throwable ignored) { return null; }
    }

    private static ItemSnapshot leggingsItem(EntityEquipment equipment) {
        try { return ItemSnapshots.itemSnapshot(equipment.getLeggings()); } catch (Throwable ignored) { return null; }
    }

    private static ItemSnapshot bootsItem(EntityEquipment equipment) {
        try { return ItemSnapshots.itemSnapshot(equipment.getBoots()); } catch (Throwable ignored) { return null; }
    }

    private static ItemSnapshot mainHandItem(EntityEquipment equipment) {
        try { return ItemSnapshots.itemSnapshot(equipment.getItemInMainHand()); } catch (Throwable ignored) { return null; }
    }

    private static ItemSnapshot offHandItem(EntityEquipment equipment) {
        try { return ItemSnapshots.itemSnapshot(equipment.getItemInOffHand()); } catch (Throwable ignored) { return null; }
    }

    /**
     * Collapses per-entity booleans into one bitmask: glowing (8), sheared sheep (0x10),
     * screaming goat (0x20), charged creeper (0x40). Each field is read in its own try/catch so a
     * single faulty getter can't drop the others.
     */
    static int entityFlags(Entity entity) {
        // The bits are independent; for example a glowing charged creeper gives 0x08 | 0x40 =
        // 0x48.
        int flags = 0;
        try {
            if (entity.isGlowing()) flags |= 8;
        } catch (Throwable ignored) {}
        if (entity instanceof Sheep) {
            try {
                if (((Sheep) entity).isSheared()) flags |= 0x10;
            } catch (Throwable ignored) {}
        }
        if (entity instanceof Goat) {
            try {
                if (((Goat) entity).isScreaming()) flags |= 0x20;
            } catch (Throwable ignored) {}
        }
        if (entity instanceof Creeper) {
            try {
                if (((Creeper) entity).isPowered()) flags |= 0x40;
            } catch (Throwable ignored) {}
        }
        return flags;
    }

    // Sittable/isSitting resolved reflectively, like the other version-dependent reads.
    private static final Class<?> sittableClass = loadClass("org.bukkit.entity.Sittable");
    /**
     * This is declared after sittableClass because findIsSitting reads that field during static
     * initialisation.
     */
    private static final java.lang.reflect.Method isSittingMethod = findIsSitting();

    private static Class<?> loadClass(String name) {
        try {
            return Class.forName(name, false, EntityStateReader.class.getClassLoader());
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** Sittable#isSitting when Sittable exists, else Wolf.isSitting. */
    private static java.lang.reflect.Method findIsSitting() {
        if (sittableClass != null) {
            try {
                java.lang.reflect.Method m = sittableClass.getMethod("isSitting");
                m.setAccessible(true);
                return m;
            } catch (Throwable ignored) {
                // fall through to the Wolf fallback.
            }
        }
        try {
            // If Sittable exists but has no isSitting, this Wolf method is used and invoking it on
            // other sittables fails, which returns false.
            java.lang.reflect.Method m = Wolf.class.getMethod("isSitting");
            m.setAccessible(true);
            return m;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** True when a sittable entity (or a wolf) is currently sitting. */
    static boolean isSitting(Entity entity) {
        if (isSittingMethod == null) {
            return false;
        }
        // Wolves are accepted even without Sittable, which matches the Wolf fallback in
        // findIsSitting.
        boolean sittable = (sittableClass != null && sittableClass.isInstance(entity))
                || entity instanceof Wolf;
        if (!sittable) {
            return false;
        }
        try {
            Object result = isSittingMethod.invoke(entity);
            return result instanceof Boolean && (Boolean) result;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * The default custom-content resolver's mob type for the entity, or null when none is
     * recognised or the lookup fails.
     */
    static String customMobType(Entity entity) {
        try {
            // An empty Optional is turned into null.
            return uk.co.pridenia.replaycore.recorder.modern.integrations.CustomContentResolvers
                    .defaultResolver().customMobType(entity).orElse(null);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static String keyOf(Object keyed) {
        if (keyed == null) {
            return null;
        }
        try {
            // Only the key part is returned, without the namespace; a non-Keyed value throws
            // ClassCastException, which gives null.
            return ((Keyed) keyed).getKey().getKey();
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static String enumName(Enum<?> e) {
        return e != null ? e.name() : null;
    }

    /** DyeColor ordinal; -1 when null. */
    private static int colorIndex(org.bukkit.DyeColor color) {
        // The index follows DyeColor declaration order.
        return color != null ? color.ordinal() : -1;
    }
}
