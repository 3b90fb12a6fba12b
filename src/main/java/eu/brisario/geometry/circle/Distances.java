/*
 * Euclidean distance between two points, computed in double from the float coordinates.
 */
package eu.brisario.geometry.circle;

public class Distances {

	public static double distance( Point2 p1, Point2 p2 ){
		return Math.sqrt( Math.pow( p1.x-p2.x,  2 )+ Math.pow( p1.y-p2.y, 2 ));
	}

}
