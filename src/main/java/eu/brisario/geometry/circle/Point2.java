/*
 * Mutable float point whose instances are shared by reference between circles and support lists.
 */
package eu.brisario.geometry.circle;

public class Point2 {
	public float x;
	public float y;
	
	public Point2(float x, float y) {
		this.x = x;
		this.y = y;
	}

}
