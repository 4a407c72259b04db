/*
 * Static min and max of two ints; on a tie the first argument is returned, which equals the
 * second.
 */
package velnobex;

public final class MathUtils  {
        BoolHolder flagHolder = new BoolHolder();
        StringHolder textHolder = new StringHolder();
        IntHolder intHolder = new IntHolder();
        ByteOffsetRef longHolder = new ByteOffsetRef();

	public static int min(int v1, int v2) {
		return ( v1 <= v2 ) ? v1 : v2;
	}
	
	public static int max(int v1, int v2) {
		return ( v1 >= v2 ) ? v1 : v2;
	}

}
