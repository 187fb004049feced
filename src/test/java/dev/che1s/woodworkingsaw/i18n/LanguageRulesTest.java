/*
 * Unit tests for language selection: mapping names and aliases to bundled locales, choosing a
 * language from the JVM locale or environment variables, and filling messages with arguments, the
 * prefix and colours.
 */
package dev.che1s.woodworkingsaw.i18n;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LanguageRulesTest {
    @Test
    void namesAndAliasesResolveToBundledLocales() {
        assertEquals("zh_cn", LocaleResolver.knownLocale("zh_CN"));
        // Spaces, the .yml ending and the dash are tolerated, and the British variant maps to
        // en_us.
        assertEquals("en_us", LocaleResolver.knownLocale(" en-GB.yml "));
        // The Hant script outweighs the CN region.
        assertEquals("zh_tw", LocaleResolver.knownLocale("zh-Hant-CN"));
        assertEquals("zh_cn", LocaleResolver.knownLocale("zh_SG"));
        assertEquals("de", LocaleResolver.knownLocale("de_AT"));
        // Brazilian Portuguese is not bundled, so there is no match.
        assertNull(LocaleResolver.knownLocale("pt_BR"));
        assertTrue(LocaleResolver.isAuto(null));
        // Blank input and the word auto in any case and padding both mean auto.
        assertTrue(LocaleResolver.isAuto(" AUTO "));
        assertTrue(LocaleResolver.isSafeCustomName("My-Lang.yml"));
        // Path separators are refused, and auto is reserved.
        assertFalse(LocaleResolver.isSafeCustomName("../server"));
        assertFalse(LocaleResolver.isSafeCustomName("auto"));
    }

    @Test
    void autoTakesTheJvmLocaleThenTheEnvironment() {
        assertEquals("zh_tw", LocaleResolver.fromLocale(Locale.forLanguageTag("zh-Hant")));
        assertEquals("zh_tw", LocaleResolver.fromLocale(Locale.forLanguageTag("zh-HK")));
        assertEquals("zh_cn", LocaleResolver.fromLocale(Locale.CHINA));
        // A bundled JVM locale wins over LANG.
        assertEquals("ko", LocaleResolver.detectServerLocale(Locale.KOREA, Map.of("LANG", "de_DE.UTF-8")));
        // pt-BR is not bundled, so the environment is used; C and POSIX are skipped, and LANG's
        // encoding and @euro suffix are dropped.
        assertEquals("de", LocaleResolver.detectServerLocale(Locale.forLanguageTag("pt-BR"),
                Map.of("LC_ALL", "C.UTF-8", "LC_MESSAGES", "POSIX", "LANG", "de_DE.UTF-8@euro")));
        assertEquals("zh_tw", LocaleResolver.fromEnvironment("Chinese_Taiwan.950"));
        // With no usable locale anywhere, en_us is chosen.
        assertEquals("en_us", LocaleResolver.detectServerLocale(Locale.ROOT, Map.of("LANG", "C")));
    }

    @Test
    void messagesFillArgumentsPrefixAndColours(@TempDir Path dataFolder) {
        // A bare plugin with no loader and a temporary data folder is enough to load the bundled
        // language.
        JavaPlugin plugin = new JavaPlugin() { };
        plugin.init(null, dataFolder.toFile(), Logger.getAnonymousLogger());
        LanguageManager language = new LanguageManager(plugin);
        language.load("en_us");
        // The real prefix replaces one that a caller passes.
        assertEquals("§x§c§8§8§9§4§a[Saw Table] §r§cPlayer $1 is not online.",
                language.message("messages.player-not-found", "player", "$1", "prefix", "x"));
        // text returns the raw template, unfilled; the message above inserted "$1" literally and
        // used the real prefix.
        assertEquals("{prefix}&cPlayer {player} is not online.", language.text("messages.player-not-found"));
        // A missing key comes back as the key itself.
        assertEquals("logs.none", language.text("logs.none"));
        assertEquals("§aSawn: 4 items", language.actionBar("messages.action-bar", "count", "4"));
        // &#rrggbb becomes a hex colour and &L is accepted in upper case, while the unknown &z and
        // the too-short &#12 stay as written.
        assertEquals("§x§f§f§8§8§0§0a§lb&z&#12", LanguageManager.translateColors("&#ff8800a&Lb&z&#12"));
    }
}
