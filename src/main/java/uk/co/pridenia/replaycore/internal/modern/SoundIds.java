package uk.co.pridenia.replaycore.internal.modern;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Maps sound names onto the numeric sound ids the recorder's own sound events use (the ids the
 * Bukkit sound listener emits for hurt, attack, bow, throw, hit and priming sounds), so a sound
 * heard through a packet is recorded under the same id as the same sound raised by an event.
 * Names without such an id map to 0, and callers then record the name itself.
 */
public final class SoundIds {

    /** No numeric id: the caller records the sound by name. */
    private static final int UNKNOWN = 0;

    private static final Map<String, Integer> IDS = buildTable();

    private SoundIds() {
    }

    /**
     * The id for {@code soundName}, with or without a namespace and in any case; 0
     * for null or unlisted names.
     */
    public static int idOf(String soundName) {
        Integer id = IDS.get(SoundClassifier.normalize(soundName));
        return id == null ? UNKNOWN : id;
    }

    private static Map<String, Integer> buildTable() {
        Map<String, Integer> ids = new HashMap<String, Integer>();
        ids.put("entity.player.hurt", 1);
        ids.put("entity.player.attack.strong", 2);
        ids.put("entity.player.attack.crit", 3);
        ids.put("entity.generic.hurt", 5);
        ids.put("item.shield.block", 6);
        ids.put("entity.arrow.shoot", 20);
        ids.put("entity.arrow.hit", 21);
        ids.put("entity.arrow.hit_player", 22);
        ids.put("item.crossbow.shoot", 23);
        ids.put("entity.snowball.throw", 24);
        ids.put("entity.egg.throw", 25);
        ids.put("entity.ender_pearl.throw", 26);
        ids.put("entity.fishing_bobber.throw", 27);
        ids.put("item.mace.smash_ground", 29);
        ids.put("entity.splash_potion.throw", 30);
        ids.put("entity.splash_potion.break", 31);
        ids.put("entity.tnt.primed", 41);
        ids.put("entity.creeper.primed", 42);
        ids.put("entity.player.hurt_on_fire", 61);
        return Collections.unmodifiableMap(ids);
    }
}
