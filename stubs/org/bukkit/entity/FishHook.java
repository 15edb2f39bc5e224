// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.entity;

/** A fishing bobber; before 1.13 the API called it {@link Fish}, which it still is here for the legacy lane. */
public interface FishHook extends Fish {
}
