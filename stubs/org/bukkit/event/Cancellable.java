// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.event;

/** An event whose effect a listener can cancel. */
public interface Cancellable {

    boolean isCancelled();

    void setCancelled(boolean cancel);
}
