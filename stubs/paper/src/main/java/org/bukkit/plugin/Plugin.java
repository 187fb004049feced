package org.bukkit.plugin;

/** Stand-in for Paper's Plugin. */
public interface Plugin {
    String getName();

    boolean isEnabled();
}
