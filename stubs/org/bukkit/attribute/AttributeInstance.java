// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.attribute;

/** One attribute of an entity: its base and current value. */
public interface AttributeInstance {

    /** The value with all modifiers applied. */
    double getValue();
}
