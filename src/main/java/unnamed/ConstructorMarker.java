package unnamed;

/** Tells the marker constructors apart from the private ones. */
public final class ConstructorMarker {
    private ConstructorMarker() {
    }
}
