/*
 * Checks SmallestEnclosingCircle on five points whose answer is the circle over the hypotenuse of
 * a right triangle.
 */
package eu.brisario.geometry.circle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

public class SmallestEnclosingCircleTest {

	@Test
	public void enclosesAllPointsWithTheSmallestCircle() {
		// The right angle lies inside the circle over the hypotenuse, which is the smallest.
		List<Point2> points = Arrays.asList(new Point2(0, 0), new Point2(1, 1), new Point2(4, 0),
				new Point2(0, 4), new Point2(2, 2.5f));

		Circle circle = SmallestEnclosingCircle.enclosingCircle(points);

		// The hypotenuse runs from (4,0) to (0,4), so the center is (2,2); its distance to (0,0)
		// is sqrt(8), so the radius squared is 8.
		assertEquals(2, circle.getCenter().x, 1e-4);
		assertEquals(2, circle.getCenter().y, 1e-4);
		// The returned circle carries the square of its radius, as contains() reads it.
		assertEquals(8, circle.getRadiusSquared(), 1e-3);
		float radius = (float) Math.sqrt(circle.getRadiusSquared());
		for (Point2 p : points) {
			assertTrue(Distances.distance(p, circle.getCenter()) <= radius + 1e-4);
		}
		// The point (2,4.5) lies 2.5 from the center, and 6.25 is below 8, so contains() must
		// accept it.
		assertTrue(circle.contains(new Point2(2, 4.5f)));
	}
}
