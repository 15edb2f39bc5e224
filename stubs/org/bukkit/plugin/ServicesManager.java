// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.plugin;

/** Services plug-ins offer each other; {@code standin.StandInServices} is the implementation. */
public interface ServicesManager {

    <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority);

    /** The highest-priority provider of {@code service}, or {@code null}. */
    <T> RegisteredServiceProvider<T> getRegistration(Class<T> service);
}
