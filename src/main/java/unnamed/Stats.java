package unnamed;

import java.util.List;

public final class Stats {
    private Stats() {
    }

    /** Average of the values, NaN when there are none. */
    public static double mean(List<? extends Number> values) {
        double sum = 0.0;
        for (Number v : values) {
            sum += v.doubleValue();
        }
        return values.isEmpty() ? Double.NaN : sum / values.size();
    }
}
