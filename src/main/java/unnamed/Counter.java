package unnamed;

/** A mutable count shared by the sample loop and pushSample. */
public final class Counter {
    public int count;
}
