package unnamed;

/** A mutable last shared by the sample loop and pushSample. */
public final class PrevSample {
    public float last;
}
