/*
 * Unit tests for the transform rules: amount parsing with a fallback, and building rules from raw
 * config entries. They cover skipping unknown items, keeping the first rule for each input, and
 * splitting output into stacks.
 */
package dev.che1s.woodworkingsaw;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;

class TransformRulesTest {
    @Test
    void amountsFallBackUnlessAPositiveNumber() {
        // Surrounding spaces are trimmed before parsing.
        assertEquals(3, TransformService.parseAmount(" 3 ", 1));
        // Blank, non-numeric, zero, negative and decimal values all give the fallback of 1.
        for (String value : new String[] {null, "", " ", "x", "0", "-2", "null", "1.5"}) {
            assertEquals(1, TransformService.parseAmount(value, 1), value);
        }
    }

    @Test
    void rulesSkipUnknownItemsAndKeepTheFirstRuleOfASource() {
        TransformService.RuleBuild build = TransformService.buildTransformRules(List.of(
                Map.of("input", "minecraft:oak_log", "output", "oak_planks", "output-amount", 4),
                Map.of("input", "minecraft:oak_log", "output", "minecraft:birch_planks"),
                Map.of("input", "minecraft:pale_oak_log", "output", "minecraft:pale_oak_planks"),
                Map.of("input", "minecraft:birch_log", "output", " "),
                Map.of("output", "minecraft:oak_planks"),
                Map.of("input", "minecraft:pale_oak_wood", "output", "minecraft:pale_oak_planks"),
                "not a rule",
                Map.of("input", "BIRCH_WOOD", "output", "birch_planks", "input-amount", "2", "output-amount", "x")));
        // The second oak_log rule is dropped in favour of the first. The uppercase name without a
        // namespace is accepted, and its bad output amount falls back to 1.
        assertEquals(Map.of(
                Material.OAK_LOG, new TransformService.Rule(Material.OAK_LOG, Material.OAK_PLANKS, 1, 4),
                Material.BIRCH_WOOD, new TransformService.Rule(Material.BIRCH_WOOD, Material.BIRCH_PLANKS, 2, 1)),
                build.rules());
        // Unknown names are listed in order, each only once, with "<missing>" for the rule lacking
        // an input. The blank-output rule and the non-map entry add nothing here.
        assertEquals(List.of("minecraft:pale_oak_log", "minecraft:pale_oak_planks", "<missing>", "minecraft:pale_oak_wood"),
                build.unavailableItems());
        // A null list yields no rules.
        assertEquals(Map.of(), TransformService.buildTransformRules(null).rules());
    }

    @Test
    void outputSplitsIntoStacks() {
        // 130 items at 64 per stack become 64, 64 and 2.
        assertEquals(List.of(64, 64, 2), TransformService.splitOutput(130, 64));
        // A stack size of 0 puts each item in its own stack.
        assertEquals(List.of(1, 1), TransformService.splitOutput(2, 0));
        assertEquals(List.of(), TransformService.splitOutput(0, 64));
    }
}
