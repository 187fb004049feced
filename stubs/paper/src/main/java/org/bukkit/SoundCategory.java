package org.bukkit;

/** Stand-in for Paper's SoundCategory. */
public enum SoundCategory {
    BLOCKS
}
