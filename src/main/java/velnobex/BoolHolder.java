package velnobex;

/**
 * A boolean passed by reference; callers read and write value.
 */
public class BoolHolder {
	boolean value = false;
}
