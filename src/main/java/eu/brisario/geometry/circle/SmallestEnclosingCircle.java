/*
 * Finds a circle around a list of points by growing a support set of at most three points. It
 * starts from a zero-radius circle on the first point. Each point that lies outside the current
 * circle and is not near a support point is passed with the support list to rebuild the circle.
 * When the rebuilt circle is larger, the scan restarts from index 0. The helpers update the shared
 * support list in place, replacing or adding points.
 */
package eu.brisario.geometry.circle;

import java.util.ArrayList;
import java.util.List;

public class SmallestEnclosingCircle
{
	/**
	 * Returns null for an empty list and a zero-radius circle for a single point.
	 */
	public static Circle enclosingCircle( List<Point2> points ){
		Circle circle = null;
		if (points.size() == 1){
			circle = new Circle(points.get(0));
		}else if (points.size() > 1){
			List<Point2> support = new ArrayList<Point2>();
			circle = new Circle(points.get(0));
			support.add(points.get(0));
			int i = 1;
			while( i < points.size() ){
				Point2 p = points.get( i );
				// A point closer than the containsNear tolerance to a support point is treated as
				// already covered.
				if ( !containsNear( support, p ) && !circle.contains(p)){
					Circle test = extendCircle( support, p );
					if ( test.radiusSquared > circle.radiusSquared){
						circle = test;
						// The scan restarts, so earlier points are checked against the larger
						// circle. The loop ends only after a full pass enlarges nothing.
						i = 0;
					}else{
						++i;
					}
				}else{
					++i;
				}
			}
		}
		return circle;
	}


	private static Circle extendCircle( List<Point2> support, Point2 p ) {
		Circle circle = null;
		// The support size is 1 to 3 here, because the list starts with one point and no helper
		// lets it exceed three.
		switch( support.size() ){
		case 1:{
			circle = circleWithOne( support, p );
			break;
		}
		case 2:{
			circle = circleWithTwo( support, p );
			break;
		}
		case 3:{
			circle = circleWithThree( support, p );
			break;
		}
		}
		return circle;
	}

	
	private static Circle circleWithOne( List<Point2> support, Point2 p1 ){
		support.add( p1 );
		// The single support point and the new point become a diameter.
		return new Circle( support.get( 0 ), p1 );
	}

	private static Circle circleWithTwo( List<Point2> support, Point2 p1 ){
		int k = 0;
		Point2 p2 = support.get( 0 );
		Point2 p3 = support.get( 1 );
		Circle[] circles = new Circle[3];

		float radiusSquared = Float.MAX_VALUE;
		
		circles[0] = new Circle( p2, p1 );
		// Each diameter through p1 and one old point is kept only if it also covers the other old
		// point. k stays -1 when neither works.
		if (circles[0].contains(p3)){	
			k = 0;
			radiusSquared = circles[0].radiusSquared;
		}else{
			k = -1;
		}

		//===

		circles[1] = new Circle( p3, p1 );
		if (circles[1].radiusSquared < radiusSquared){
			if (circles[1].contains(p2)){	
				k = 1;
				radiusSquared = circles[1].radiusSquared;
			}
		}
		
		//===

		Circle circle;
		if ( k!=-1 ){
			circle = circles[k];
			// Overwrites the old point that is not on the chosen diameter: k=0 keeps p2 and puts
			// p1 at index 1.
			support.set( 1-k, p1 );
		}else{
			// Neither diameter covers the third point, so all three define the circle and the
			// support grows to three.
			circle = new Circle( p2, p3, p1 );
			support.add(p1);
		}	
		return circle;
	}

	private static Circle circleWithThree( List<Point2> support, Point2 p1 ){
		Circle[] circles = new Circle[6];

		// There are six candidates through p1: three diameters with one old point and three
		// circumcircles with two. Each is accepted only if it is smaller than the best so far and
		// covers the remaining old points.
		float radiusSquared = Float.MAX_VALUE;
		int k = -1;

		Point2 p2 = support.get( 0 );
		Point2 p3 = support.get( 1 );
		Point2 p4 = support.get( 2 );
		
		circles[0] = new Circle( p2, p1 );
		if (circles[0].contains(p3)){
			if (circles[0].contains( p4 )){
				radiusSquared = circles[0].radiusSquared;	
				k = 0;
			}
		}

		//===

		circles[1] = new Circle( p3, p1 );
		if (circles[1].radiusSquared < radiusSquared){
			if (circles[1].contains( p2 )){
				if (circles[1].contains( p4 )){
					radiusSquared = circles[1].radiusSquared;
					k = 1;		
				}
			}
		}

		//===

		circles[2] = new Circle( p4, p1 );
		if (circles[2].radiusSquared < radiusSquared){
			if (circles[2].contains( p2 )){
				if (circles[2].contains( p3 )){
					radiusSquared = circles[2].radiusSquared;
					k = 2;	
				}
			}
		}

		//===

		circles[3] = new Circle( p2, p3, p1 );
		if (circles[3].radiusSquared < radiusSquared){
			if (circles[3].contains( p4 )){
				radiusSquared =  circles[3].radiusSquared;
				k = 3;		
			}
		}

		//===
		circles[4] = new Circle( p2, p4, p1 );
		if (circles[4].radiusSquared < radiusSquared){
			if (circles[4].contains( p3 )){
				radiusSquared =  circles[4].radiusSquared;
				k = 4;					
			}
		}

		//===
		circles[5] = new Circle( p3, p4, p1 );
		if (circles[5].radiusSquared < radiusSquared){	
			if (circles[5].contains( p2 )){
				radiusSquared =  circles[5].radiusSquared;
				k = 5;
			}
		}

		//===
		switch( k ){
		case 0:{
			support.remove(2);
			support.set(1,p1);
			break;
		}
		case 1:{
			support.remove(2);
			support.set(0,p1);
			break;
		}
		case 2:{
			// Case 2 keeps p4 and p1: remove(2) returns p4, which moves to index 0, and p1 goes to
			// index 1.
			support.set(0,support.remove(2));
			support.set(1,p1);
			break;
		}
		case 3:{
			// The circumcircle cases overwrite the one old point left out, so the support stays at
			// three.
			support.set(2,p1);
			break;
		}
		case 4:{
			support.set(1,p1);
			break;
		}
		case 5:{
			support.set(0,p1);
			break;
		}
		}
		return circles[k];
	}

	private static boolean containsNear(List<Point2> points, Point2 p) {
		for (Point2 point : points) {
			float dx = p.x - point.x;
			float dy = p.y - point.y;
			// A squared distance below 0.001 means the points are closer than about 0.032.
			if (dx * dx + dy * dy < 0.001f)
				return true;
		}
		return false;
	}
}
