package unnamed;

public final class Texts {
    private Texts() {
    }

    /** Index of the first c in s, or -1. */
    public static int indexOf(String s, char c) {
        return s.indexOf(c);
    }
}
