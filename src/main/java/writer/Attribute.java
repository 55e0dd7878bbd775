package writer;

/**
 * The attribute that a {@link ValueWriter} writes a value for.
 */
public interface Attribute {
}
