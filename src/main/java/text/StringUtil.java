package text;

/**
 * String tests.
 */
public final class StringUtil {

    private StringUtil() {
    }

    /**
     * True for null, empty or whitespace-only text.
     */
    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
