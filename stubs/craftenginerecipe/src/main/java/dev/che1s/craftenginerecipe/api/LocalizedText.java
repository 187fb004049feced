package dev.che1s.craftenginerecipe.api;

import java.util.Map;

/** Stand-in for CraftEngineRecipe's LocalizedText: a text for each locale such as en_US. */
public record LocalizedText(Map<String, String> values) {
    public String english() {
        return values.get("en_US");
    }
}
