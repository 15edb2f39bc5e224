// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.entity;

import org.bukkit.DyeColor;

/** A tropical fish. */
public interface TropicalFish extends LivingEntity {

    /** The pattern on a tropical fish. */
    enum Pattern {
        KOB,
        SUNSTREAK,
        SNOOPER,
        DASHER,
        BRINELY,
        SPOTTY,
        FLOPPER,
        STRIPEY,
        GLITTER,
        BLOCKFISH,
        BETTY,
        CLAYFISH
    }

    Pattern getPattern();

    DyeColor getBodyColor();

    DyeColor getPatternColor();
}
