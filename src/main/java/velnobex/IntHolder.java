package velnobex;

/**
 * An int passed by reference; callers read and write value.
 */
public class IntHolder {
	int value = 0;
}
