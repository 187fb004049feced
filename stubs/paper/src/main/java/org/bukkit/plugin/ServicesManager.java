package org.bukkit.plugin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for Paper's ServicesManager: one provider per service class. */
public final class ServicesManager {
    private record Provider(Plugin plugin, Object service) {
    }

    private final Map<Class<?>, Provider> providers = new ConcurrentHashMap<>();

    public <T> void register(Class<T> service, T provider, Plugin plugin) {
        providers.put(service, new Provider(plugin, provider));
    }

    public <T> T load(Class<T> service) {
        Provider provider = providers.get(service);
        return provider == null ? null : service.cast(provider.service());
    }

    /** A disabled plugin's services go with it. */
    public void unregisterAll(Plugin plugin) {
        providers.values().removeIf(provider -> provider.plugin() == plugin);
    }
}
