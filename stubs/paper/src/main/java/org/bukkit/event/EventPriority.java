package org.bukkit.event;

/** Stand-in for Paper's EventPriority: listeners run from LOWEST to MONITOR. */
public enum EventPriority {
    LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR
}
