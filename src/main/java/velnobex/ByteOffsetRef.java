package velnobex;

/**
 * A file offset passed by reference; readers move offset as they go.
 */
public class ByteOffsetRef {
	long offset = 0L;
}
