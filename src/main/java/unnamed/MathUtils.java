package unnamed;

import kotlin.math.MathKt;
import kotlin.ranges.RangesKt;

public final class MathUtils {
    private MathUtils() {
    }

    public static float clamp(float v, float min, float max) {
        return RangesKt.coerceIn(v, min, max);
    }

    /** Nearest int, halves up; NaN cannot be rounded. */
    public static int round(float v) {
        return MathKt.roundToInt(v);
    }
}
