package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

/** Stand-in for Paper's PlayerEvent. */
public abstract class PlayerEvent extends Event {
    protected final Player player;

    /**
     * Paper also has a constructor that takes an async flag; this stub has only this one.
     */
    protected PlayerEvent(Player player) {
        this.player = player;
    }

    public final Player getPlayer() {
        return player;
    }
}
