package measurement;

/** A user property; a null value means it is removed. */
public record Property(String name, Object value) {
}
