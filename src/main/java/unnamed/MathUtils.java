package unnamed;

public final class MathUtils {
    private MathUtils() {
    }

    public static float clamp(float v, float min, float max) {
        return v < min ? min : (v > max ? max : v);
    }

    /** Nearest int, halves up; NaN cannot be rounded. */
    public static int round(float v) {
        if (Float.isNaN(v)) {
            throw new IllegalArgumentException("Cannot round NaN value.");
        }
        return Math.round(v);
    }
}
