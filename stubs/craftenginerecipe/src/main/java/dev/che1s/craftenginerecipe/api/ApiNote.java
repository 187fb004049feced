package dev.che1s.craftenginerecipe.api;

import java.util.List;

/** Stand-in for CraftEngineRecipe's ApiNote: a title and lines shown beside a recipe. */
public record ApiNote(LocalizedText name, List<LocalizedText> lore) {
}
