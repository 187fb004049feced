package org.bukkit.event;

/** Stand-in for Paper's Cancellable. */
public interface Cancellable {
    boolean isCancelled();

    void setCancelled(boolean cancel);
}
