// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.boss;

/** A boss bar shown to players. */
public interface BossBar {

    String getTitle();

    BarColor getColor();

    BarStyle getStyle();

    /** 0..1. */
    double getProgress();

    boolean isVisible();

    boolean hasFlag(BarFlag flag);
}
