package dev.che1s.craftenginerecipe.api;

import java.util.List;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;

/**
 * Stand-in for CraftEngineRecipe's recipe API service. It logs every register, replace and
 * unregister with the recipes it was given.
 */
public final class CerRecipeApi {
    public static final int API_VERSION = 1;

    private final Logger logger;

    public CerRecipeApi(Logger logger) {
        this.logger = logger;
    }

    public Registration register(Plugin plugin, String providerId, List<ApiRecipe> given) {
        Registration registration = new Registration(plugin.getName() + "/" + providerId);
        registration.log("registered", given);
        return registration;
    }

    /** The recipes of one provider. */
    public final class Registration {
        private final String provider;

        private Registration(String provider) {
            this.provider = provider;
        }

        public void replace(List<ApiRecipe> given) {
            log("replaced", given);
        }

        public void unregister() {
            logger.info(provider + " unregistered its recipes");
        }

        private void log(String what, List<ApiRecipe> given) {
            logger.info(provider + " " + what + " " + given.size() + " recipes");
            given.forEach(recipe -> logger.info("  " + recipe));
        }
    }
}
