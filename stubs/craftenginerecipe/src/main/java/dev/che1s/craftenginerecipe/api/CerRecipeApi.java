package dev.che1s.craftenginerecipe.api;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;

/**
 * Stand-in for CraftEngineRecipe's recipe API service. It keeps each provider's recipes and logs
 * every register, replace and unregister with the recipes it was given.
 */
public final class CerRecipeApi {
    public static final int API_VERSION = 1;

    private final Logger logger;
    private final Map<String, List<ApiRecipe>> recipes = new ConcurrentHashMap<>();

    public CerRecipeApi(Logger logger) {
        this.logger = logger;
    }

    public Registration register(Plugin plugin, String providerId, List<ApiRecipe> given) {
        Registration registration = new Registration(plugin.getName() + "/" + providerId);
        registration.store("registered", given);
        return registration;
    }

    /** The recipes of one provider; replace and unregister act on them alone. */
    public final class Registration {
        private final String provider;

        private Registration(String provider) {
            this.provider = provider;
        }

        public void replace(List<ApiRecipe> given) {
            store("replaced", given);
        }

        public void unregister() {
            recipes.remove(provider);
            logger.info(provider + " unregistered its recipes");
        }

        private void store(String what, List<ApiRecipe> given) {
            recipes.put(provider, List.copyOf(given));
            logger.info(provider + " " + what + " " + given.size() + " recipes");
            given.forEach(recipe -> logger.info("  " + recipe));
        }
    }
}
