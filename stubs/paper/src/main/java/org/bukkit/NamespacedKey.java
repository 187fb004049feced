/*
 * Unlike Paper's keys, these are not checked and compare by identity.
 */
package org.bukkit;

/** Stand-in for Paper's NamespacedKey, such as minecraft:oak_log. */
public final class NamespacedKey {
    private final String namespace;
    private final String key;

    public NamespacedKey(String namespace, String key) {
        this.namespace = namespace;
        this.key = key;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getKey() {
        return key;
    }

    @Override
    public String toString() {
        return namespace + ":" + key;
    }
}
