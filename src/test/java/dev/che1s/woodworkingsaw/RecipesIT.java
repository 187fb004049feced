/*
 * Starts the plugin beside a test recipe plugin and follows what that plugin prints. Recipes are
 * registered at start, replaced on reload, registered again after the recipe plugin returns, and
 * withdrawn on stop.
 */
package dev.che1s.woodworkingsaw;

import static dev.che1s.woodworkingsaw.TestServer.CONFIG;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RecipesIT {
    /**
     * Prefix of the lines the recipe plugin prints for this plugin's provider.
     */
    private static final String PROVIDER = "[CraftEngineRecipe] WoodworkingSaw/woodworkingsaw ";

    @TempDir
    Path root;

    @Test
    void rulesArePublishedReplacedRepublishedAndWithdrawn() throws Exception {
        // Declared outside the try so the unregister line can still be awaited after close.
        TestServer server = new TestServer(root, CONFIG, "CraftEngineRecipe");
        try (server) {
            server.await(PROVIDER + "registered 42 recipes");
            server.await("[CraftEngineRecipe]   transform/minecraft/oak_log: [1 minecraft:oak_log] -> "
                    + "[4 minecraft:oak_planks] at woodworkingsaw:saw_table (Saw Table conversion)");
            server.await("[WoodworkingSaw] Published 42 saw table recipes to CraftEngineRecipe.");

            server.writeFile("transformations.yml", "rules:\n  - {input: oak_log, output: stick, output-amount: 8}\n"
                    + "  - {input: birch_log, output: birch_planks, input-amount: 2, output-amount: 9}\n");
            server.run("sawtable reload");
            // After the reload, the provider's recipes are replaced in place rather than
            // registered again.
            server.await(PROVIDER + "replaced 1 recipes");
            server.await("[CraftEngineRecipe]   transform/minecraft/birch_log: [2 minecraft:birch_log] -> [9 minecraft:birch_planks]");

            // With the recipe plugin disabled during the reload, enabling it again makes the
            // plugin publish anew.
            server.run("disable CraftEngineRecipe", "sawtable reload", "enable CraftEngineRecipe");
            server.await(PROVIDER + "registered 1 recipes");
            // Exactly two registrations: the one at start and the one after re-enable.
            assertEquals(2, server.output().split("registered").length - 1);
        }
        // Stopping the server withdraws the recipes.
        server.await(PROVIDER + "unregistered its recipes");
    }
}
