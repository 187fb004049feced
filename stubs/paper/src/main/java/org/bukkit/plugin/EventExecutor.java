package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

/** Stand-in for Paper's EventExecutor. */
@FunctionalInterface
public interface EventExecutor {
    /**
     * Paper declares EventException here, not any Exception.
     */
    void execute(Listener listener, Event event) throws Exception;
}
