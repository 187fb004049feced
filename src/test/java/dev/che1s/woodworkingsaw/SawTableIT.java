/*
 * Runs the plugin with a test block plugin that reports clicks on custom blocks. It checks pack
 * upload and edit reports, right-click conversion of one unit or, while sneaking, every unit, and
 * clicks that are ignored. It also covers the give and status commands and running without the
 * block plugin.
 */
package dev.che1s.woodworkingsaw;

import static dev.che1s.woodworkingsaw.TestServer.CONFIG;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SawTableIT {
    /**
     * Pack folder path, relative to the plugins folder.
     */
    private static final String PACK = "CraftEngine/resources/WoodworkingSaw/";

    @TempDir
    Path root;

    @Test
    void packIsUploadedThenUpToDateAndHandEditsAreReported() throws Exception {
        try (TestServer server = new TestServer(root, CONFIG, "CraftEngine")) {
            server.await("[WoodworkingSaw] Connected to CraftEngine: saw table clicks are handled.");
            server.await("[WoodworkingSaw] Saw table pack uploaded to " + server.plugins.resolve("CraftEngine/resources/WoodworkingSaw"));
            // A version marker file is written next to the uploaded pack.
            assertEquals("1.0.17", Files.readString(server.plugins.resolve(PACK + ".woodworkingsaw-version")).trim());
        }
        // The same root is reused and the null config keeps the config.yml already there, so the
        // pack from the first start is found.
        try (TestServer server = new TestServer(root, null, "CraftEngine")) {
            server.await("[WoodworkingSaw] Saw table pack is up to date.");
            // This edit of an uploaded file is reported on reload to the op only, as the next two
            // checks show.
            Files.writeString(server.plugins.resolve(PACK + "pack.yml"), "enable: false\n");
            server.run("join Alex op", "join Bob", "sawtable reload");
            server.await("[Alex] [Saw Table] Edited saw table pack files: pack.yml");
            assertFalse(server.output().contains("[Bob] [Saw Table] Edited"));
        }
    }

    @Test
    void rightClickConvertsOneUnitOrEveryUnitWhileSneaking() throws Exception {
        try (TestServer server = new TestServer(root, CONFIG, "CraftEngine")) {
            // The default rule turns 1 log into 4 planks, so a plain right-click converts one
            // unit.
            server.run("join Alex", "hold Alex OAK_LOG 10", "ceclick Alex right woodworkingsaw:saw_table");
            Player alex = server.player("Alex");
            server.await("[Alex] sound minecraft:ui.stonecutter.take_result");
            server.await("[Alex] action bar: Sawn: 4 items");
            server.await("[CraftEngine] Alex right-clicked woodworkingsaw:saw_table: cancelled");
            // Ten logs minus one unit leave 9, with the 4 planks going to the next free slot.
            assertEquals("[slot 0: 9 OAK_LOG, slot 1: 4 OAK_PLANKS]", alex.getInventory().toString());

            // Sneaking, 5 blocks make two units of 2: 6 planks, and 1 block stays in the hand.
            server.writeFile("transformations.yml", "rules:\n"
                    + "  - {input: bamboo_block, output: bamboo_planks, input-amount: 2, output-amount: 3}\n"
                    + "  - {input: oak_log, output: oak_planks, output-amount: 4}\n");
            Thread.sleep(150);
            // The trailing "off" holds and clicks with the off hand.
            server.run("sawtable reload", "sneak Alex on", "hold Alex BAMBOO_BLOCK 5 off",
                    "ceclick Alex right woodworkingsaw:saw_table off");
            // Sneaking with 5 blocks at 2 per unit makes 2 units, 2 × 3 = 6 planks, and 5 − 4 = 1
            // block stays.
            assertEquals("[slot 0: 9 OAK_LOG, slot 1: 4 OAK_PLANKS, slot 2: 6 BAMBOO_PLANKS, off hand: 1 BAMBOO_BLOCK]",
                    alex.getInventory().toString());

            // 20 logs make 80 planks: a stack in the emptied hand, and 16 dropped from a full inventory.
            server.run("join Cid", "sneak Cid on");
            // 36 stacks of paper fill the 36 storage slots, so no free slot is left.
            server.player("Cid").getInventory().addItem(new ItemStack(Material.PAPER, 36 * 64));
            server.run("hold Cid OAK_LOG 20", "ceclick Cid right woodworkingsaw:saw_table");
            // 20 logs × 4 = 80 planks: 64 fill the emptied hand and the remaining 16 are dropped.
            server.await("[Cid] dropped 16 OAK_PLANKS");
            assertEquals("64 OAK_PLANKS", server.player("Cid").getInventory().getItemInMainHand().toString());

            // Beside 60 planks, 20 logs leave the hand empty and make 140 planks in all.
            server.run("join Dan", "sneak Dan on", "hold Dan OAK_LOG 20");
            // These 60 planks sit beside the 20 logs in the hand.
            server.player("Dan").getInventory().addItem(new ItemStack(Material.OAK_PLANKS, 60));
            server.run("ceclick Dan right woodworkingsaw:saw_table");
            // 80 new planks plus 60 make 140, split 64 + 64 + 12 once the logs are used up.
            assertEquals("[slot 0: 64 OAK_PLANKS, slot 1: 64 OAK_PLANKS, slot 2: 12 OAK_PLANKS]",
                    server.player("Dan").getInventory().toString());
        }
    }

    @Test
    void clicksWithoutPermissionOrRuleAreLeftAlone() throws Exception {
        try (TestServer server = new TestServer(root, CONFIG, "CraftEngine")) {
            // Paper has no rule, so the click is not cancelled.
            server.run("join Alex", "hold Alex PAPER 3", "ceclick Alex right woodworkingsaw:saw_table");
            // Denies the use permission from here on.
            server.player("Alex").addAttachment(null, "woodworkingsaw.use", false);
            server.run("hold Alex OAK_LOG 3", "ceclick Alex right woodworkingsaw:saw_table",
                    "ceclick Alex left woodworkingsaw:saw_table");
            assertEquals("[slot 0: 3 OAK_LOG]", server.player("Alex").getInventory().toString());
            // Three clicks pass through untouched: paper with no rule, and logs right- and
            // left-clicked without permission.
            assertEquals(3, server.output().split("woodworkingsaw:saw_table: not cancelled").length - 1);
            // A left click while holding an item does not open the stonecutter.
            assertFalse(server.output().contains("stonecutter opened"));

            // With an empty hand, a left click opens the stonecutter even though the use
            // permission is still denied.
            server.run("hold Alex AIR 0", "ceclick Alex left woodworkingsaw:saw_table");
            server.await("[Alex] stonecutter opened at world 0.0,64.0,0.0");
            server.await("[CraftEngine] Alex left-clicked woodworkingsaw:saw_table: cancelled");
        }
    }

    @Test
    void giveAndStatus() throws Exception {
        try (TestServer server = new TestServer(root, CONFIG, "CraftEngine")) {
            // Covers giving to oneself, to another player, and to an offline name, plus amounts 0
            // and 65, the console without a player, and a player without permission.
            server.run("join Alex op", "join Bob", "as Alex sawtable give", "sawtable give Bob 64", "sawtable give Nobody",
                    "sawtable give Bob 0", "sawtable give Bob 65", "sawtable give", "as Bob sawtable give", "sawtable status");
            // With no amount given, one table is handed over.
            assertEquals("[slot 0: 1 PAPER]", server.player("Alex").getInventory().toString());
            assertEquals("[slot 0: 64 PAPER]", server.player("Bob").getInventory().toString());
            server.await("[Saw Table] Gave 64 saw table(s) to Bob.");
            server.await("[Saw Table] Player Nobody is not online.");
            // Amounts 0 and 65 both fall outside 1 to 64.
            assertEquals(2, server.output().split("The amount must be a number from 1 to 64.").length - 1);
            server.await("[Saw Table] From the console, name a player: /sawtable give <player> [amount]");
            server.await("[Bob] [Saw Table] You may not give saw tables.");
            server.await("[Saw Table] Saw table block: loaded.");
            server.await("[Saw Table] Pack folder: " + server.plugins.resolve("CraftEngine/resources/WoodworkingSaw"));
        }
    }

    @Test
    void withoutCraftEngineThePluginRunsWithoutTheTable() throws Exception {
        // No block plugin is copied in, so the connection fails, yet commands still answer.
        try (TestServer server = new TestServer(root, CONFIG)) {
            server.await("[WoodworkingSaw] SEVERE: Could not connect to CraftEngine");
            // Giving fails because the table item is not loaded, and status reports the block as
            // missing.
            server.run("sawtable give Nobody", "join Alex op", "sawtable give Alex", "sawtable status");
            server.await("[Saw Table] The saw table item is not loaded in CraftEngine.");
            server.await("[Saw Table] Saw table block: not loaded.");
        }
    }
}
