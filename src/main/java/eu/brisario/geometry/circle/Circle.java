/*
 * A circle stored as a center and a squared radius, built through one, two or three points.
 * Keeping the square lets the containment test avoid square roots.
 */
package eu.brisario.geometry.circle;

public class Circle {
	
	Point2 center;
	float	radiusSquared;
	
	public Circle( Point2 p1 ){
		center = p1;
		radiusSquared = 0;
	}
	
	public Circle( Point2 p1, Point2 p2 ){
		float dx = p2.x - p1.x;
		float dy = p2.y - p1.y;
		center = new Point2( (p1.x+p2.x)*0.5f, (p1.y+p2.y)*0.5f );
		// The two points form a diameter, so the squared radius is a quarter of their squared
		// distance: (0,0) and (2,0) give center (1,0) and radiusSquared 1.
		radiusSquared = (dx*dx+dy*dy)*0.25f;
	}

	public Circle( Point2 p1, Point2 p2,Point2 p3 ){
		Point2 v1 = new Point2( p2.x-p1.x, p2.y-p1.y );
		Point2 v2 = new Point2( p3.x-p1.x, p3.y-p1.y );
		float l1 = (v1.x*v1.x+v1.y*v1.y)*0.5f;
		float l2 = (v2.x*v2.x+v2.y*v2.y)*0.5f;
		float d = v1.x*v2.y-v1.y*v2.x;
		if (Math.abs( d ) > 0.001f){
			// Solves for the circumcenter relative to p1 by Cramer's rule, where d is twice the
			// signed triangle area. For (0,0), (2,0), (0,2) this gives cx=cy=1 and radiusSquared
			// 2.
			float cx = 1/d*( l1*v2.y - l2*v1.y );
			float cy = 1/d*( v1.x*l2 - v2.x*l1 );
			center = new Point2( p1.x+cx, p1.y+cy );
			radiusSquared = cx*cx+cy*cy;
		}else{
			// collinear points: no finite circle
			center = new Point2( 0, 0 );
			// With Float.MAX_VALUE, any smaller-than comparison by radius prefers a finite circle
			// over this one.
			radiusSquared = Float.MAX_VALUE;
		}
	}

	public boolean contains( Point2 p ){
		float dx = p.x-center.x;
		float dy = p.y-center.y;
		// Points on the boundary count as inside.
		return dx*dx+dy*dy-radiusSquared <= 0;
	}
	
	public Point2 getCenter() {
		return center;
	}

	public float getRadiusSquared() {
		return radiusSquared;
	}
}
