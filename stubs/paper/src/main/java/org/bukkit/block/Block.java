package org.bukkit.block;

import org.bukkit.Location;

/** Stand-in for Paper's Block: only where it stands. */
public final class Block {
    private final Location location;

    public Block(Location location) {
        this.location = location;
    }

    public Location getLocation() {
        return location;
    }
}
