package unnamed;

public final class StringUtil {
    private StringUtil() {
    }

    /** s without leading and trailing whitespace (Unicode spaces included). */
    public static CharSequence trim(String s) {
        int start = 0;
        int end = s.length();
        while (start < end && isSpace(s.charAt(start))) {
            start++;
        }
        while (end > start && isSpace(s.charAt(end - 1))) {
            end--;
        }
        return s.substring(start, end);
    }

    private static boolean isSpace(char c) {
        return Character.isWhitespace(c) || Character.isSpaceChar(c);
    }

    /** The part of s after its last c, or missing when s has no c. */
    public static String afterLast(char c, String s, String missing) {
        int i = s.lastIndexOf(c);
        return i == -1 ? missing : s.substring(i + 1);
    }

    public static int lastIndexOf(String s, char c) {
        return s.lastIndexOf(c);
    }

    /** s without its leading run of c. */
    public static String trimStart(String s, char c) {
        int i = 0;
        while (i < s.length() && s.charAt(i) == c) {
            i++;
        }
        return s.substring(i);
    }
}
