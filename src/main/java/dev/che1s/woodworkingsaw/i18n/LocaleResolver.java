/*
 * Maps a configured language string, or the server's JVM locale and locale environment variables,
 * onto one of the bundled locale ids that LanguageManager uses as file names. Input passes through
 * normalize first, so "zh-TW.yml", "ZH_tw" and "zh_tw" all compare equal. knownLocale then maps
 * exact ids, bare language codes and Chinese script or region variants onto the bundled set,
 * returning null when nothing fits.
 */
package dev.che1s.woodworkingsaw.i18n;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/** Resolves configured language tags and common JVM/OS locale tags to bundled locale files. */
final class LocaleResolver {
    static final String AUTO = "auto";
    static final String DEFAULT_LOCALE = "en_us";
    /**
     * The ids double as lowercase file names under lang/; BUNDLED is the lookup set built from
     * this list.
     */
    static final List<String> BUNDLED_LOCALES = List.of(
            "en_us", "zh_cn", "ja", "ko",
            "zh_tw", "de", "fr", "es", "ru");

    private static final Set<String> BUNDLED = Set.copyOf(BUNDLED_LOCALES);
    /**
     * Slashes and backslashes never match, so a custom name stays a single file name inside lang/.
     */
    private static final Pattern SAFE_NAME = Pattern.compile("[a-z0-9_.-]+");
    private static final List<String> LOCALE_ENVIRONMENT = List.of(
            "LC_ALL", "LC_MESSAGES", "LANG");

    private LocaleResolver() { }

    static String normalize(String configured) {
        if (configured == null) return AUTO;
        String normalized = configured.trim().toLowerCase(Locale.ROOT)
                .replace('-', '_');
        // Only one trailing .yml is removed.
        if (normalized.endsWith(".yml")) {
            normalized = normalized.substring(0, normalized.length() - 4);
        }
        return normalized;
    }

    static boolean isAuto(String configured) {
        return AUTO.equals(normalize(configured));
    }

    static boolean isSafeCustomName(String configured) {
        String normalized = normalize(configured);
        // auto is excluded because load treats it as a detection request.
        return !normalized.isBlank()
                && !AUTO.equals(normalized)
                && SAFE_NAME.matcher(normalized).matches();
    }

    static String knownLocale(String configured) {
        String normalized = normalize(configured);
        if (BUNDLED.contains(normalized)) return normalized;
        // Exact short forms are checked before the generic language rule.
        if (normalized.equals("en")) return "en_us";
        if (normalized.equals("zh") || normalized.equals("zh_hans")) return "zh_cn";
        if (normalized.equals("zh_hant") || normalized.equals("zh_hk") || normalized.equals("zh_mo")) {
            return "zh_tw";
        }
        // Traditional is chosen when hant, tw, hk or mo appears anywhere: zh_hant_sg gives zh_tw,
        // zh_sg gives zh_cn.
        if (languagePart(normalized).equals("zh")) {
            return normalized.contains("hant")
                    || normalized.contains("tw")
                    || normalized.contains("hk")
                    || normalized.contains("mo")
                    ? "zh_tw" : "zh_cn";
        }
        // Only the text before the first underscore counts, so fr_ca gives fr and en_gb gives
        // en_us; unlisted languages give null.
        return switch (languagePart(normalized)) {
            case "en" -> "en_us";
            case "ja" -> "ja";
            case "ko" -> "ko";
            case "de" -> "de";
            case "fr" -> "fr";
            case "es" -> "es";
            case "ru" -> "ru";
            default -> null;
        };
    }

    /** Priority: JVM language, JVM Chinese script/region, then OS locale tags. */
    static String detectServerLocale(Locale locale, Map<String, String> environment) {
        String detected = fromLocale(locale);
        if (detected != null) return detected;
        // Variables are tried in order only when the JVM language is unmapped; the first mapped
        // value wins, and en_us is the final fallback.
        for (String variable : LOCALE_ENVIRONMENT) {
            detected = fromEnvironment(environment.get(variable));
            if (detected != null) return detected;
        }
        return DEFAULT_LOCALE;
    }

    static String fromLocale(Locale locale) {
        if (locale == null) return null;
        String language = locale.getLanguage();
        if (language == null || language.isBlank()) return null;
        // Chinese is decided from script and country, since getLanguage alone is just "zh".
        if (language.equalsIgnoreCase("zh")) {
            String script = locale.getScript();
            String country = locale.getCountry();
            return ("Hant".equalsIgnoreCase(script)
                    || country.equalsIgnoreCase("TW")
                    || country.equalsIgnoreCase("HK")
                    || country.equalsIgnoreCase("MO"))
                    ? "zh_tw" : "zh_cn";
        }
        // Outside Chinese only the language code matters; the country is ignored.
        return knownLocale(language);
    }

    static String fromEnvironment(String value) {
        if (value == null || value.isBlank()) return null;
        String normalized = value.trim().toLowerCase(Locale.ROOT);
        int encoding = normalized.indexOf('.');
        // "de_DE.UTF-8@euro" reduces to de_de and then maps to de.
        if (encoding >= 0) normalized = normalized.substring(0, encoding);
        int modifier = normalized.indexOf('@');
        if (modifier >= 0) normalized = normalized.substring(0, modifier);
        normalized = normalized.replace('-', '_');
        // C and POSIX carry no language, so null lets the next variable be tried; "C.UTF-8"
        // reduces to c.
        if (normalized.equals("c") || normalized.equals("posix") || normalized.startsWith("c_")) {
            return null;
        }
        // Long English names such as "Chinese_Taiwan" map directly, before knownLocale sees them.
        if (normalized.startsWith("chinese_simplified")
                || normalized.startsWith("chinese_china")
                || normalized.startsWith("chinese_singapore")) {
            return "zh_cn";
        }
        if (normalized.startsWith("chinese_traditional")
                || normalized.startsWith("chinese_taiwan")
                || normalized.startsWith("chinese_hong_kong")) {
            return "zh_tw";
        }
        return knownLocale(normalized);
    }

    private static String languagePart(String normalized) {
        int separator = normalized.indexOf('_');
        return separator < 0 ? normalized : normalized.substring(0, separator);
    }
}
