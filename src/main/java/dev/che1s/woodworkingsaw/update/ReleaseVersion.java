package dev.che1s.woodworkingsaw.update;

import java.math.BigInteger;
import java.util.regex.Pattern;

/** Release versions such as "1.0.18" or "v1.0.18": dotted numbers with an optional leading v. */
final class ReleaseVersion {
    private static final Pattern STABLE = Pattern.compile("v?[0-9]+(\\.[0-9]+)*");

    private ReleaseVersion() {
    }

    /** "1.0.18" and "v2" pass; "1.0.18-beta", "1..0", "V1" and "" do not. */
    static boolean isStable(String tag) {
        return STABLE.matcher(tag).matches();
    }

    /**
     * Compares number by number, a missing part counting as 0, so "1.0.18" is newer than
     * "1.0.9" and "v1.0" equals "1.0.0". Text after a part's digits is ignored: "1.0.17-SNAPSHOT"
     * equals "1.0.17".
     */
    static int compare(String left, String right) {
        String[] a = left.replaceFirst("^v", "").split("\\.");
        String[] b = right.replaceFirst("^v", "").split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int order = number(a, i).compareTo(number(b, i));
            if (order != 0) {
                return order;
            }
        }
        return 0;
    }

    private static BigInteger number(String[] parts, int index) {
        String digits = index < parts.length ? parts[index].replaceFirst("[^0-9].*", "") : "";
        return digits.isEmpty() ? BigInteger.ZERO : new BigInteger(digits);
    }
}
