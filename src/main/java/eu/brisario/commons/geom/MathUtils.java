package eu.brisario.commons.geom;

public final class MathUtils {

	private MathUtils() {
	}

	/**
	 * The smallest k with 2^k &gt;= n, for n &gt;= 1 (ceilLog2(5) is 3).
	 */
	public static int ceilLog2(int n) {
		return n <= 1 ? 0 : 32 - Integer.numberOfLeadingZeros(n - 1);
	}

	/**
	 * The largest k with 2^k &lt;= n, for n &gt;= 1 (floorLog2(5) is 2).
	 */
	public static int floorLog2(int n) {
		return 31 - Integer.numberOfLeadingZeros(n);
	}
}
