package dev.che1s.craftenginerecipe.api;

import java.util.List;

/** Stand-in for CraftEngineRecipe's ApiRecipe: what a station turns into what. */
public record ApiRecipe(String id, ApiItem station, List<ApiItem> ingredients, List<ApiItem> results, ApiNote note) {
    @Override
    public String toString() {
        return id + ": " + ingredients + " -> " + results + " at " + station.id() + " (" + note.name().english() + ")";
    }
}
