/*
 * Builds short log and result messages around numbers.
 */
package strings;

/**
 * Both methods join text and decimal numbers in order; joinInts(3, 4, "(", ",", ")") gives "(3,4)"
 * as a builder the caller can extend.
 */
public final class StringUtils {
    private StringUtils() {
    }

    public static StringBuilder joinInts(int first, int second, String prefix, String middle, String suffix) {
        return new StringBuilder(prefix).append(first).append(middle).append(second).append(suffix);
    }

    public static String formatCount(int count, String prefix, String suffix) {
        return prefix + count + suffix;
    }
}
