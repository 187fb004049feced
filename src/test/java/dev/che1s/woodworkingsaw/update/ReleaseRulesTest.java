/*
 * Unit tests for release rules: which tags count as stable, comparing versions part by part, and
 * parsing the releases API answer. Parsing keeps only a stable, non-draft, non-prerelease tag with
 * an allowed page link, and throws IOException on malformed bodies.
 */
package dev.che1s.woodworkingsaw.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

import org.junit.jupiter.api.Test;

class ReleaseRulesTest {
    @Test
    void stableVersionsAreDottedNumbersWithAnOptionalV() {
        assertTrue(ReleaseVersion.isStable("1.0.18"));
        assertTrue(ReleaseVersion.isStable("v2"));
        // A trailing dot leaves an empty part, so "1.0." is not stable.
        for (String tag : new String[] {"1.0.18-beta", "1..0", "V1", "", "1.0."}) {
            assertFalse(ReleaseVersion.isStable(tag), tag);
        }
    }

    @Test
    void versionsCompareNumberByNumber() {
        assertTrue(ReleaseVersion.compare("1.0.18", "1.0.9") > 0);
        assertTrue(ReleaseVersion.compare("1.0.17", "1.1") < 0);
        assertEquals(0, ReleaseVersion.compare("v1.0", "1.0.0"));
        // A part too big for a long still compares, because parts are read as BigInteger.
        assertTrue(ReleaseVersion.compare("1.0.99999999999999999999", "1.0.17") > 0);
    }

    @Test
    void parseReleaseTakesAStableReleaseWithASafePage() throws IOException {
        // The leading v is kept in the version, and unknown fields such as assets are skipped.
        assertEquals(Optional.of(new GitHubReleaseClient.Release("v1.0.18",
                        "https://github.com/example-dev/WoodworkingSaw/releases/tag/v1.0.18")),
                parse("{\"tag_name\":\"v1.0.18\",\"draft\":false,\"prerelease\":false,\"assets\":[{\"a\":[1]}],"
                        + "\"html_url\":\"https://github.com/example-dev/WoodworkingSaw/releases/tag/v1.0.18\"}"));
        // A page link on another host is replaced by the fixed release page.
        assertEquals(GitHubReleaseClient.RELEASE_PAGE, parse("{\"tag_name\":\"1.0.18\",\"draft\":false,"
                + "\"prerelease\":false,\"html_url\":\"https://evil.example/x\"}").orElseThrow().url());
        // A draft gives no release rather than an error, and so does a prerelease.
        assertEquals(Optional.empty(), parse("{\"tag_name\":\"1.0.18\",\"draft\":true,\"prerelease\":false}"));
        assertEquals(Optional.empty(), parse("{\"tag_name\":\"1.0.18\",\"draft\":false,\"prerelease\":true}"));
    }

    @Test
    void parseReleaseRefusesMalformedAnswers() {
        // 40 nested arrays, nesting the parser is expected to refuse.
        String deep = "[".repeat(40) + "]".repeat(40);
        // Each of these is refused: a top-level array, a missing flag, a non-stable tag, a
        // non-string tag, a duplicate key, trailing content, excess depth and a cut-off body.
        for (String json : new String[] {
                "[]",
                "{\"tag_name\":\"1.0.18\",\"draft\":false}",
                "{\"tag_name\":\"1.0.18-rc1\",\"draft\":false,\"prerelease\":false}",
                "{\"tag_name\":1,\"draft\":false,\"prerelease\":false}",
                "{\"tag_name\":\"1\",\"tag_name\":\"2\",\"draft\":false,\"prerelease\":false}",
                "{\"tag_name\":\"1.0.18\",\"draft\":false,\"prerelease\":false} {}",
                "{\"x\":" + deep + ",\"tag_name\":\"1.0.18\",\"draft\":false,\"prerelease\":false}",
                "{\"tag_name\":\"1.0.18\",\"draft\":false,\"prerelease\":false"}) {
            assertThrows(IOException.class, () -> parse(json), json);
        }
        // 0xff can never appear in UTF-8, so decoding fails.
        assertThrows(IOException.class, () -> GitHubReleaseClient.parseRelease(new byte[] {'{', '"', (byte) 0xff, '"'}));
        // A body one byte over 512 KiB is refused whatever it holds.
        assertThrows(IOException.class, () -> GitHubReleaseClient.parseRelease(new byte[512 * 1024 + 1]));
    }

    private static Optional<GitHubReleaseClient.Release> parse(String json) throws IOException {
        return GitHubReleaseClient.parseRelease(json.getBytes(StandardCharsets.UTF_8));
    }
}
