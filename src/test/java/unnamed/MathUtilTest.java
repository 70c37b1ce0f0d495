/*
 * Pins down MathUtil's conventions with hand-worked cases: heading and rotation directions, the
 * turn tests, segment crossing with touching ends, the quad test in both windings, and the segment
 * and plane distances.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MathUtilTest {

    private static Vec2 p(long x, long y) {
        return new Vec2(x, y);
    }

    private static Vec3 v(long x, long z) {
        return new Vec3(x, 0L, z);
    }

    @Test
    public void aHeadingMovesAlongItsDirectionAndTheLeftKeyTurnsLeft() {
        // heading 0 goes along -z in the world, +y in the track plane; 90 goes along -x
        assertEquals(0, MathUtil.headingOf(v(0, -500)));
        assertEquals(90, MathUtil.headingOf(v(-500, 0)));
        assertEquals(90, MathUtil.angleOf(-500, 0));
        assertEquals(270, MathUtil.vectorAngle(v(500, 0)));
        assertEquals(-1, MathUtil.headingTo(v(0, 0)));
        assertEquals(65536, MathUtil.sin(90));
        // cos(-180) reads sines[normalizeAngle(-90)], that is sines[270], which is -65536.
        assertEquals(-65536, MathUtil.cos(-180));
        assertEquals(45, MathUtil.normalizeAngle(-315));
        // the camera's (0, 0, -1) turned by a heading points along it
        Vec3 ahead = new Vec3(0L, 0L, -1000L);
        ahead.rotateYaw(90);
        assertEquals(-1000L, ahead.x);
        assertEquals(0L, ahead.z);
        // the left key adds 3: from heading 0 (north in the track plane) that turns west
        assertTrue(MathUtil.angleOf(-1, 100) > 0 && MathUtil.angleOf(-1, 100) < 3);
    }

    @Test
    public void clockwiseIsARightTurnOfLessThanHalfARound() {
        assertTrue(MathUtil.isClockwise(10, 5));
        assertFalse(MathUtil.isClockwise(5, 10));
        assertTrue(MathUtil.isClockwise(0, 350));
        assertFalse(MathUtil.isClockwise(350, 0));
        assertFalse(MathUtil.isClockwise(40, 40));
        // normalizeAngle(180 - 0) is 180, which is not below 180, so a half turn is not clockwise.
        assertFalse(MathUtil.isClockwise(180, 0));
        assertEquals(20, MathUtil.angleDiff(350, 10));
        assertEquals(180, MathUtil.angleDiff(0, 180));
    }

    @Test
    public void segmentsCrossWhenTheyMeetOrTouchButNotWhenParallel() {
        assertTrue(MathUtil.segmentsIntersect(p(0, 0), p(10, 10), p(0, 10), p(10, 0)));
        // c and d lie on opposite sides of a-b, but a and b both lie on one side of c-d, so that
        // product is positive.
        assertFalse(MathUtil.segmentsIntersect(p(0, 0), p(4, 4), p(0, 10), p(10, 0)));
        // a move that ends on the line reaches it
        assertTrue(MathUtil.segmentsIntersect(p(0, 0), p(5, 5), p(0, 10), p(10, 0)));
        assertTrue(MathUtil.quadOverlap(p(5, -5), p(5, 0), p(0, 0), p(10, 0)));
        assertFalse(MathUtil.segmentsIntersect(p(0, 0), p(10, 0), p(0, 1), p(10, 1)));
        // The lines meet at (20, 0), beyond the end of a-b, so a and b lie on the same side of
        // c-d.
        assertFalse(MathUtil.segmentsIntersect(p(0, 0), p(10, 0), p(20, -5), p(20, 5)));
        // The denominator cross((10, 10), (10, -10)) is -200 and the numerator cross((0, 10), (10,
        // -10)) is -100, so the point is halfway along a-b.
        Vec2 crossing = MathUtil.intersectPoint(p(0, 0), p(10, 10), p(0, 10), p(10, 0));
        assertEquals(5L, crossing.x);
        assertEquals(5L, crossing.y);
    }

    @Test
    public void aPointIsWithinAQuadEitherWayRoundEdgesIncluded() {
        Vec3 a = v(0, 0);
        Vec3 b = v(100, 0);
        Vec3 c = v(120, 100);
        Vec3 d = v(-20, 100);
        assertTrue(MathUtil.within(v(50, 50), a, b, c, d));
        assertTrue(MathUtil.within(v(50, 50), d, c, b, a));
        assertTrue(MathUtil.within(v(100, 0), a, b, c, d));
        assertTrue(MathUtil.within(v(50, 0), a, b, c, d));
        assertFalse(MathUtil.within(v(50, -1), a, b, c, d));
        // Edge b-c passes x 104 at z 20, so this point is right of it while left of a-b, and the
        // mixed signs put it outside.
        assertFalse(MathUtil.within(v(115, 20), a, b, c, d));
        assertEquals(50L, MathUtil.segmentDistance(v(50, 50), a, b));
        // along is -3000, so the distance is taken to a: sqrt(900 + 1600) = 50.
        assertEquals(50L, MathUtil.segmentDistance(v(-30, 40), a, b));
    }

    @Test
    public void aSegmentMeetsAPlaneUnlessItRunsAlongIt() {
        Vec3 normal = new Vec3(0L, 0L, -64L);
        Vec3 point = new Vec3(0L, 0L, -64L);
        // The span (0, 0, -128) dotted with the normal gives 8192 and (point - a) gives 4096, so
        // the meeting point is halfway, at z -64.
        Vec3 met = MathUtil.intersectPlane(new Vec3(10L, 20L, 0L), new Vec3(10L, 20L, -128L), normal, point);
        assertEquals(-64L, met.z);
        assertEquals(10L, met.x);
        assertNull(MathUtil.intersectPlane(new Vec3(0L, 0L, 0L), new Vec3(50L, 0L, 0L), normal, point));
        assertTrue(MathUtil.isCyclicOrder(2, 0, 1));
        assertFalse(MathUtil.isCyclicOrder(0, 2, 1));
    }
}
