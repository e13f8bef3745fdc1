package unnamed;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class Stats {
    private Stats() {
    }

    /** Average of the values, NaN when there are none. */
    public static double mean(List<Float> values) {
        return CollectionsKt.averageOfFloat(values);
    }
}
