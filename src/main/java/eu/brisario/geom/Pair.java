package eu.brisario.geom;

/**
 * Two ints, such as the first and last index of a range. The fields may be changed.
 */
public class Pair {

	public int first;

	public int second;

	public Pair(int first, int second) {
		this.first = first;
		this.second = second;
	}
}
