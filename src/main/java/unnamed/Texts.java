package unnamed;

import kotlin.text.StringsKt;

public final class Texts {
    private Texts() {
    }

    /** Index of the first c in s, or -1. */
    public static int indexOf(String s, char c) {
        return StringsKt.indexOf(s, c, 0, false);
    }
}
