package unnamed;

import kotlin.text.StringsKt;

public final class StringUtil {
    private StringUtil() {
    }

    /** s without leading and trailing whitespace (Unicode spaces included). */
    public static CharSequence trim(String s) {
        return StringsKt.trim(s);
    }

    /** The part of s after its last c, or missing when s has no c. */
    public static String afterLast(char c, String s, String missing) {
        return StringsKt.substringAfterLast(s, c, missing);
    }

    public static int lastIndexOf(String s, char c) {
        return StringsKt.lastIndexOf(s, c, StringsKt.getLastIndex(s), false);
    }

    /** s without its leading run of c. */
    public static String trimStart(String s, char c) {
        return StringsKt.trimStart(s, c);
    }
}
