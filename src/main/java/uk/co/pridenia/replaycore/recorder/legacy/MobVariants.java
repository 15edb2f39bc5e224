/*
 * Turns an entity's cosmetic variant into a positive integer id, or -1 when the type isn't
 * handled, the variant can't be mapped or a call throws. getVariant dispatches on type: sheep use
 * the dye color ordinal, rabbits and cats use a name lookup in VariantIdTables, horses pack color
 * and marking into nibbles, and villagers pack a profession id into three fields. Every result
 * except the villager's goes through normalizeId, which turns zero and negative ids into -1.
 */
package uk.co.pridenia.replaycore.recorder.legacy;

import org.bukkit.DyeColor;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Horse;
import org.bukkit.entity.Ocelot;
import org.bukkit.entity.Rabbit;
import org.bukkit.entity.Sheep;
import org.bukkit.entity.Villager;

import uk.co.pridenia.replaycore.internal.legacy.VariantIdTables;

/**
 * Mob cosmetic variant extraction (sheep color, villager profession, horse type).
 */
final class MobVariants {
    private MobVariants() {
    }

    static int getVariant(Entity e) {
        try {
            // The first DyeColor constant has ordinal 0, which normalizeId turns into -1, so that
            // color records as no variant.
            if (e instanceof Sheep) return normalizeId(encodeColor(((Sheep) e).getColor()));
            // The villager result skips normalizeId, so whatever packThreeFields returns is used
            // as is.
            if (e instanceof Villager) return encodeVillager((Villager) e);
            if (e instanceof Horse) return normalizeId(encodeHorse((Horse) e));
            if (e instanceof Rabbit) return normalizeId(VariantIdTables.lookupRabbitVariant(enumName(((Rabbit) e).getRabbitType())));
            if (e instanceof Ocelot) return normalizeId(encodeOcelot((Ocelot) e));
        } catch (Throwable ignored) {
        }
        return -1;
    }

    private static int normalizeId(int id) {
        return id <= 0 ? -1 : id;
    }

    private static int encodeVillager(Villager villager) {
        final Villager.Profession profession;
        try {
            profession = villager.getProfession();
        } catch (Throwable ignored) {
            return -1;
        }

        int encodedProfession = encodeProfession(profession);
        // A null or unmapped profession falls back to 11 rather than failing the whole variant.
        if (encodedProfession == -1) encodedProfession = 11;
        return VariantIdTables.packThreeFields(2, encodedProfession, 1);
    }

    private static int encodeProfession(Villager.Profession profession) {
        if (profession == null) return -1;
        final String name = profession.name();
        // PRIEST and BLACKSMITH are looked up as cleric and armorer; any other profession is
        // passed as its enum constant name.
        if ("PRIEST".equals(name)) return VariantIdTables.lookupVillagerProfession("cleric");
        if ("BLACKSMITH".equals(name)) return VariantIdTables.lookupVillagerProfession("armorer");
        return VariantIdTables.lookupVillagerProfession(name);
    }

    private static int encodeHorse(Horse horse) {
        try {
            final Horse.Variant variant = horse.getVariant();
            // Any variant other than HORSE, such as a donkey or mule, gives -1. A null variant or
            // a throwing getVariant still falls through to color and style.
            if (variant != null && variant != Horse.Variant.HORSE) {
                return -1;
            }
        } catch (Throwable ignored) {
        }

        final int color = VariantIdTables.lookupHorseColor(enumName(horse.getColor()));
        final int style = VariantIdTables.lookupHorseMarking(enumName(horse.getStyle()));
        // A color or marking the tables can't map is packed as 0 instead of -1.
        return VariantIdTables.packNibbles(
                color == -1 ? 0 : color,
                style == -1 ? 0 : style
        );
    }

    private static int encodeOcelot(Ocelot ocelot) {
        final Ocelot.Type type;
        try {
            type = ocelot.getCatType();
        } catch (Throwable ignored) {
            return -1;
        }
        if (type == null) return -1;
        // Only these three cat types are mapped; any other type gives -1.
        switch (type.name()) {
            case "BLACK_CAT":
                return VariantIdTables.lookupCatVariant("black");
            case "RED_CAT":
                return VariantIdTables.lookupCatVariant("red");
            case "SIAMESE_CAT":
                return VariantIdTables.lookupCatVariant("siamese");
            default:
                return -1;
        }
    }

    /**
     * Passes a null enum through as null instead of throwing, leaving it to the table lookup.
     */
    private static String enumName(Enum<?> value) {
        return value != null ? value.name() : null;
    }

    private static int encodeColor(DyeColor color) {
        return color != null ? color.ordinal() : -1;
    }
}
