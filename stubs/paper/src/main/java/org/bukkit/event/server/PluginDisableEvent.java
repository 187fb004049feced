/*
 * Unlike Paper's, this event declares no handler list.
 */
package org.bukkit.event.server;

import org.bukkit.plugin.Plugin;

/** Stand-in for Paper's PluginDisableEvent. */
public final class PluginDisableEvent extends PluginEvent {
    public PluginDisableEvent(Plugin plugin) {
        super(plugin);
    }
}
