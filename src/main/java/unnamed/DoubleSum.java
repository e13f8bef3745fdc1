package unnamed;

/** A mutable sum shared by the sample loop and pushSample. */
public final class DoubleSum {
    public double sum;
}
