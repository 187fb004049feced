/*
 * Unlike Paper's, this event declares no handler list.
 */
package org.bukkit.event.server;

import org.bukkit.plugin.Plugin;

/** Stand-in for Paper's PluginEnableEvent. */
public final class PluginEnableEvent extends PluginEvent {
    public PluginEnableEvent(Plugin plugin) {
        super(plugin);
    }
}
