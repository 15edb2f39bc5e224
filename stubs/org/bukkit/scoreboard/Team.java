// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.scoreboard;

import java.util.Set;

/** A scoreboard team. */
public interface Team {

    String getName();

    String getPrefix();

    String getSuffix();

    Set<String> getEntries();

    String getDisplayName();

    boolean allowFriendlyFire();

    boolean canSeeFriendlyInvisibles();

    /** Who sees the members' name tags (the pre-1.9 accessor). */
    NameTagVisibility getNameTagVisibility();
}
