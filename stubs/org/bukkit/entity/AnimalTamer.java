// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.entity;

import java.util.UUID;

/** Something that can tame an animal (a player). */
public interface AnimalTamer {

    String getName();

    UUID getUniqueId();
}
