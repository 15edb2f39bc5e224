// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.attribute;

/** Something with attributes (a living entity). */
public interface Attributable {

    /** The entity's instance of {@code attribute}, or {@code null} when it has none. */
    AttributeInstance getAttribute(Attribute attribute);
}
