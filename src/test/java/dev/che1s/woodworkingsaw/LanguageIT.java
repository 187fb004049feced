/*
 * Starts the server in Japanese, then reloads with an unsupported language, then with a custom
 * file. After each step it checks the log and command output.
 */
package dev.che1s.woodworkingsaw;

import static dev.che1s.woodworkingsaw.TestServer.CONFIG;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LanguageIT {
    @TempDir
    Path root;

    @Test
    void bundledUnknownAndCustomLanguages() throws Exception {
        try (TestServer server = new TestServer(root, CONFIG.replace("en_us", "ja"))) {
            // The enable line is printed in the configured language.
            server.await("[WoodworkingSaw] WoodworkingSaw 1.0.17 を有効にしました（言語：ja）。");
            server.run("sawtable");
            server.await("[木工台] /sawtable give [プレイヤー] [数] - 木工台を渡す");

            server.writeFile("config.yml", CONFIG.replace("en_us", "klingon"));
            server.run("sawtable reload", "sawtable status");
            // An unknown name falls back to en_us, with a warning.
            server.await("[WoodworkingSaw] WARNING: Unsupported language 'klingon', falling back to en_us.yml.");
            server.await("[Saw Table] Saw table block: not loaded.");

            // A custom file wins over the bundled text; what it lacks comes from en_us.
            server.writeFile("lang/pirate.yml", "messages:\n  status-block-not-loaded: \"{prefix}&4Arr, no {ship}\"\n");
            // The config spells the name with different case than the file name, yet the output
            // below shows the custom file is used.
            server.writeFile("config.yml", CONFIG.replace("en_us", "Pirate"));
            server.run("sawtable reload", "sawtable status", "sawtable");
            // {prefix} and the colour code are filled in, while the unknown {ship} is printed as
            // written.
            server.await("[Saw Table] Arr, no {ship}");
            // This help line is absent from pirate.yml, so it comes from en_us.
            server.await("[Saw Table] /sawtable status - show the block and pack status");
        }
    }
}
