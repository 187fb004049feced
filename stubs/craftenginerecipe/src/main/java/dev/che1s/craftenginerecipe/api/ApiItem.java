package dev.che1s.craftenginerecipe.api;

import java.util.List;

/** Stand-in for CraftEngineRecipe's ApiItem: an item id, optional name and lore, and an amount. */
public record ApiItem(String id, LocalizedText name, List<LocalizedText> lore, int amount) {
    @Override
    public String toString() {
        return amount + " " + id;
    }
}
