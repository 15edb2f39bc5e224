// Stand-in of the Paper server for this project's tests and runs: the services manager.
package standin;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;

/** Registered service providers; a disabled plug-in's providers are dropped. */
public final class StandInServices implements ServicesManager {

    private final List<RegisteredServiceProvider<?>> providers = new ArrayList<>();

    @Override
    public synchronized <T> void register(final Class<T> service, final T provider, final Plugin plugin,
                                          final ServicePriority priority) {
        // Unlike Bukkit's services manager, this stub fires no ServiceRegisterEvent here, and its
        // unregisterAll fires no ServiceUnregisterEvent.
        providers.add(new RegisteredServiceProvider<>(service, provider, plugin, priority));
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized <T> RegisteredServiceProvider<T> getRegistration(final Class<T> service) {
        RegisteredServiceProvider<T> best = null;
        for (final RegisteredServiceProvider<?> provider : providers) {
            if (provider.getService() == service
                    && (best == null || provider.getPriority().compareTo(best.getPriority()) > 0)) {
                best = (RegisteredServiceProvider<T>) provider;
            }
        }
        return best;
    }

    synchronized void unregisterAll(final Plugin plugin) {
        providers.removeIf(provider -> provider.getPlugin() == plugin);
    }
}
