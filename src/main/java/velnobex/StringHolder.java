package velnobex;

/**
 * A String passed by reference; callers read and write value.
 */
public class StringHolder {
	String value = "";
}
