// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.attribute;

/** Attributes of a living entity. */
public enum Attribute {
    MAX_HEALTH,
    SCALE
}
