package unnamed;

/** A mutable count shared by the sample loop and pushSample. */
public final class LongCounter {
    public long count;
}
