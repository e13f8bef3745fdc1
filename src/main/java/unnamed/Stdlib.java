package unnamed;

import java.util.Set;

import kotlin.collections.SetsKt;
import kotlin.jdk7.AutoCloseableKt;

public final class Stdlib {
    private Stdlib() {
    }

    public static Set<String> setOf(String[] values) {
        return SetsKt.setOf(values);
    }

    /** Closes c; when cause is set, a failure to close is added to it as suppressed. */
    public static void closeFinally(AutoCloseable c, Throwable cause) {
        AutoCloseableKt.closeFinally(c, cause);
    }
}
