package dev.che1s.craftenginerecipe.api;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

/** Stand-in for the CraftEngineRecipe plugin: on enable it offers its API as a service. */
public final class CraftEngineRecipePlugin extends JavaPlugin {
    @Override
    public void onEnable() {
        Bukkit.getServicesManager().register(CerRecipeApi.class, new CerRecipeApi(getLogger()), this);
    }
}
