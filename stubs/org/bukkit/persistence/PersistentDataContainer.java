// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.persistence;

import java.util.Set;
import org.bukkit.NamespacedKey;

/** Custom data plug-ins store on an item (or entity, chunk...) under namespaced keys. */
public interface PersistentDataContainer {

    /** The keys data is stored under. */
    Set<NamespacedKey> getKeys();
}
