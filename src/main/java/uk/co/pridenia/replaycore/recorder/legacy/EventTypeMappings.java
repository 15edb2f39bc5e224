/*
 * Stateless lookups that turn Bukkit enum names into the numeric codes and booleans stored by the
 * recorder, plus a helper that writes one sound record into a payload writer. Each name is
 * compared by calling equals on a literal, so a null or unknown name gives 0 or false and never
 * throws.
 */
package uk.co.pridenia.replaycore.recorder.legacy;

import uk.co.pridenia.replaycore.internal.legacy.EventPayloadWriter;

final class EventTypeMappings {
    private EventTypeMappings() {
    }

    /**
     * Maps true to 3 and false to 2. alternateVariantForFlag uses its own pair, giving 1 for true
     * and 5 for false.
     */
    static int variantForFlag(boolean flag) {
        return flag ? 3 : 2;
    }

    static int alternateVariantForFlag(boolean flag) {
        return flag ? 1 : 5;
    }

    static boolean isFireDamage(String damageType) {
        return "FIRE".equals(damageType) || "FIRE_TICK".equals(damageType) || "LAVA".equals(damageType);
    }

    /**
     * Only the five listed names give a nonzero id, and any other name gives 0. ENDER_PEARL gives
     * 26 here but 32 from getShotEntityTypeId, so the two lookups cannot be swapped.
     */
    static int getThrownEntityTypeId(String eggTypeName) {
        if ("SNOWBALL".equals(eggTypeName)) return 24;
        if ("EGG".equals(eggTypeName)) return 25;
        if ("ENDER_PEARL".equals(eggTypeName)) return 26;
        if ("SPLASH_POTION".equals(eggTypeName)) return 30;
        if ("FISHING_HOOK".equals(eggTypeName)) return 27;
        return 0;
    }

    static int getShotEntityTypeId(String requestedTypeName) {
        if ("ARROW".equals(requestedTypeName)) return 21;
        if ("ENDER_PEARL".equals(requestedTypeName)) return 32;
        return 0;
    }

    static boolean isFishingEvent(String fishingState) {
        return "CAUGHT_FISH".equals(fishingState) || "CAUGHT_ENTITY".equals(fishingState)
                || "IN_GROUND".equals(fishingState) || "FAILED_ATTEMPT".equals(fishingState)
                || "REEL_IN".equals(fishingState);
    }

    static boolean isConsumableUse(String consumableTypeName) {
        return "POTION".equals(consumableTypeName) || "MILK_BUCKET".equals(consumableTypeName);
    }

    /**
     * Calls reset on the buffer first, so the record holds only these seven keyed fields, written
     * in a fixed order. The writer returned by the chain is handed back to the caller.
     */
    static EventPayloadWriter putSound(
            EventPayloadWriter buffer,
            int soundId,
            int soundTypeId,
            double volume,
            double pitch,
            double x,
            double y,
            double z
    ) {
        return buffer.reset()
                .putInt("sound", soundId)
                .putInt("cat", soundTypeId)
                .putDouble("vol", volume)
                .putDouble("pitch", pitch)
                .putDouble("x", x)
                .putDouble("y", y)
                .putDouble("z", z);
    }
}
