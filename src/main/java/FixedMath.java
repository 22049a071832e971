/**
 * 8.8 fixed-point helpers: 256 is 1.0.
 */
public final class FixedMath {
	/**
	 * The 8.8 square root of the 8.8 value v, so sqrt(n << 8) >> 8 is the whole root of n.
	 */
	public static int sqrt(int v) {
		return (int) Math.sqrt((double) v * 256);
	}
	
	// a is in degrees, 8.8; the result is the sine in 8.8.
	public static int sin(int a) {
		return (int) (Math.sin(Math.toRadians(a / 256.0)) * 256);
	}
	
	public static int cos(int a) {
		return sin(a + (90 << 8));
	}
}
