// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.boss;

/** A boss bar created under a key (by a plug-in or /bossbar). */
public interface KeyedBossBar extends BossBar, org.bukkit.Keyed {
}
