// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.plugin;

/** One provider of a service, as registered with the {@link ServicesManager}. */
public final class RegisteredServiceProvider<T> {

    private final Class<T> service;
    private final T provider;
    private final Plugin plugin;
    private final ServicePriority priority;

    public RegisteredServiceProvider(final Class<T> service, final T provider, final Plugin plugin,
                                     final ServicePriority priority) {
        this.service = service;
        this.provider = provider;
        this.plugin = plugin;
        this.priority = priority;
    }

    public Class<T> getService() {
        return service;
    }

    public T getProvider() {
        return provider;
    }

    public Plugin getPlugin() {
        return plugin;
    }

    public ServicePriority getPriority() {
        return priority;
    }
}
