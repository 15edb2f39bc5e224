// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.metadata;

/** A value a plug-in attached to an entity or block. */
public interface MetadataValue {

    /** The value as a boolean ({@code false} when it is not one). */
    boolean asBoolean();
}
