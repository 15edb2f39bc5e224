/*
 * Maps a living entity to a collision box given as {half-width, height}. A static table holds full
 * width and height for adult mobs, keyed by the lower-cased entity type name, and is filled once
 * at class load by two bulk helpers and single puts. dimensionsOf reads the table and halves the
 * width. Players, baby mobs and types missing from the table get a 0.3 half-width and a height
 * derived from eye height instead.
 */
package uk.co.pridenia.replaycore.recorder.legacy;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.bukkit.entity.Ageable;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;

final class EntityHitboxes {

    /**
     * This is a half-width, not a full width: dimensionsOf returns widths already halved, so 0.3
     * matches a table width of 0.6.
     */
    private static final double DEFAULT_WIDTH = 0.3;
    private static final double DEFAULT_HEIGHT = 1.8;

    /**
     * Values are {full width, height}, and keys are EntityType names lower-cased with Locale.ROOT,
     * as built by entityTypeKey. dimensionsOf never hands out these arrays; it always returns new
     * ones.
     */
    private static final Map<String, double[]> sizes;

    static {
        Map<String, double[]> map = new HashMap<String, double[]>();
        putSized(map, 1.95, "zombie", "husk", "drowned", "zombie_villager", "pig_zombie",
                 "villager", "witch", "vindicator", "evoker", "illusioner");
        putSized(map, 1.99, "skeleton", "stray");
        map.put("wither_skeleton", new double[] { 0.7, 2.4 });

        map.put("creeper", new double[] { 0.6, 1.7 });
        map.put("spider", new double[] { 1.4, 0.9 });
        map.put("cave_spider", new double[] { 0.7, 0.5 });
        map.put("enderman", new double[] { 0.6, 2.9 });
        map.put("endermite", new double[] { 0.4, 0.3 });
        map.put("silverfish", new double[] { 0.4, 0.3 });
        map.put("blaze", new double[] { 0.6, 1.8 });
        map.put("ghast", new double[] { 4.0, 4.0 });
        map.put("guardian", new double[] { 0.85, 0.85 });
        map.put("elder_guardian", new double[] { 1.9975, 1.9975 });
        map.put("shulker", new double[] { 1.0, 1.0 });
        map.put("vex", new double[] { 0.4, 0.8 });
        map.put("wither", new double[] { 0.9, 3.5 });
        map.put("giant", new double[] { 3.6, 10.8 });

        map.put("pig", new double[] { 0.9, 0.9 });
        map.put("sheep", new double[] { 0.9, 1.3 });
        putSized(map, 1.4, "cow", "mushroom_cow");
        map.put("chicken", new double[] { 0.4, 0.7 });
        map.put("wolf", new double[] { 0.6, 0.85 });
        map.put("ocelot", new double[] { 0.6, 0.7 });
        map.put("rabbit", new double[] { 0.4, 0.5 });
        map.put("bat", new double[] { 0.5, 0.9 });
        map.put("squid", new double[] { 0.8, 0.8 });
        map.put("polar_bear", new double[] { 1.4, 1.4 });
        map.put("llama", new double[] { 0.9, 1.87 });
        map.put("parrot", new double[] { 0.5, 0.9 });
        map.put("iron_golem", new double[] { 1.4, 2.7 });
        map.put("snowman", new double[] { 0.7, 1.9 });

        putSizedPair(map, 1.3964, 1.6,
                "horse", "donkey", "mule", "skeleton_horse", "zombie_horse", "llama_spit");

        sizes = map;
    }

    /**
     * Gives each listed type the shared full width 0.6 and the given height; a later put for the
     * same key replaces the entry.
     */
    private static void putSized(Map<String, double[]> map, double height, String... types) {
        for (String type : types) {
            map.put(type, new double[] { 0.6, height });
        }
    }

    /**
     * Works like putSized but takes a width from the caller; here 1.3964 becomes a half-width of
     * 0.6982 in dimensionsOf.
     */
    private static void putSizedPair(Map<String, double[]> map, double width, double height,
                                     String... types) {
        for (String type : types) {
            map.put(type, new double[] { width, height });
        }
    }

    private EntityHitboxes() {
    }

    /**
     * Returns {half-width, height}, always as a new array. An adult zombie's entry {0.6, 1.95}
     * gives {0.3, 1.95}, and a spider's {1.4, 0.9} gives {0.7, 0.9}.
     */
    static double[] dimensionsOf(LivingEntity entity) {
        if (entity instanceof Player) {
            return new double[] { DEFAULT_WIDTH, DEFAULT_HEIGHT };
        }
        // Entities for which isBaby is true skip the table and always take the eye-height
        // fallback.
        if (!isBaby(entity)) {
            double[] size = sizes.get(entityTypeKey(entity));
            if (size != null) {
                return new double[] { size[0] / 2.0, size[1] };
            }
        }
        // Babies and unlisted types fall through to here; an eye height of 1.62, for example,
        // gives {0.3, 1.782}.
        return new double[] { DEFAULT_WIDTH, eyeHeightOf(entity) };
    }

    /**
     * Any throwable from the type lookup is swallowed rather than passed on to the caller.
     */
    private static String entityTypeKey(LivingEntity entity) {
        try {
            return entity.getType().name().toLowerCase(Locale.ROOT);
        } catch (Throwable t) {
            return "";
        }
    }

    /**
     * Ageable is checked before Zombie, so a Zombie that is also Ageable is judged by isAdult. A
     * failure counts as adult, which sends the entity on to the table lookup.
     */
    private static boolean isBaby(LivingEntity entity) {
        try {
            if (entity instanceof Ageable) {
                return !((Ageable) entity).isAdult();
            }
            if (entity instanceof Zombie) {
                return ((Zombie) entity).isBaby();
            }
            return false;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Scales eye height by 1.1 and raises anything below 0.5 to 0.5: an eye height of 0.3 gives
     * 0.33, which becomes 0.5. If getEyeHeight throws, the 1.8 default height is used.
     */
    private static double eyeHeightOf(LivingEntity entity) {
        double eye;
        try {
            eye = entity.getEyeHeight();
        } catch (Throwable t) {
            return DEFAULT_HEIGHT;
        }
        return Math.max(0.5, eye * 1.1);
    }
}
