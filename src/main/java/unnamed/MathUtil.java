package unnamed;

/**
 * Integer geometry. Angles are whole degrees 0 to 359, and a heading h moves along (-sin h, -cos h)
 * in the world's x and z, which is (-sin h, cos h) in the track plane (x, -z) that Racer uses.
 * Sine and cosine are 16.16 fixed point.
 */
public final class MathUtil {

    private static final int[] sines = new int[360];

    static {
        for (int i = 0; i < 360; i++) {
            // Rounded to the nearest unit: sin 90 is exactly 65536 and sin 30 is 32768.
            sines[i] = (int) Math.floor(Math.sin(Math.toRadians(i)) * 65536.0 + 0.5);
        }
    }

    public static int normalizeAngle(int angle) {
        // Java's % keeps the dividend's sign, so 360 is added before the final %. For -315 the
        // first % gives -315, and adding 360 gives 45.
        return (angle % 360 + 360) % 360;
    }

    public static int sin(int angle) {
        return sines[normalizeAngle(angle)];
    }

    public static int cos(int angle) {
        return sines[normalizeAngle(angle + 90)];
    }

    public static long abs(long value) {
        return value < 0L ? -value : value;
    }

    public static int min(int a, int b) {
        return a < b ? a : b;
    }

    // The largest root whose square does not pass value.
    public static long sqrt(long value) {
        if (value <= 0L) {
            return 0L;
        }
        // The double root may be one off for large values, and the two loops correct it in either
        // direction.
        long root = (long) Math.sqrt((double) value);
        while (root * root > value) {
            root--;
        }
        while ((root + 1) * (root + 1) <= value) {
            root++;
        }
        return root;
    }

    // The turn from a to b the shorter way round, 0 to 180.
    public static int angleDiff(int a, int b) {
        int diff = normalizeAngle(b - a);
        // From 350 to 10 the raw difference is 20. From 10 to 350 it is 340, which folds to 20.
        return diff > 180 ? 360 - diff : diff;
    }

    // True when b is reached from a by lowering the heading, a right turn, by less than 180.
    public static boolean isClockwise(int a, int b) {
        // From 0 to 350 the difference is 10, so the result is true. Equal or opposite headings
        // give false.
        int diff = normalizeAngle(a - b);
        return diff > 0 && diff < 180;
    }

    // True when the three triangle corners 0 to 2 come in the order 0, 1, 2 or a rotation of it.
    public static boolean isCyclicOrder(int a, int b, int c) {
        return (b - a + 3) % 3 == 1 && (c - b + 3) % 3 == 1;
    }

    // The heading that moves along (dx, dy) in the track plane.
    public static int angleOf(long dx, long dy) {
        int best = 0;
        long bestDot = Long.MIN_VALUE;
        // Picks the heading whose direction has the largest dot product with (dx, dy). Ties keep
        // the lower angle, and a zero vector gives 0.
        for (int angle = 0; angle < 360; angle++) {
            long dot = -dx * sines[angle] + dy * cos(angle);
            if (dot > bestDot) {
                bestDot = dot;
                best = angle;
            }
        }
        return best;
    }

    // The heading that moves along a world vector.
    public static int headingOf(Vec3 vector) {
        return angleOf(vector.x, -vector.z);
    }

    public static int vectorAngle(Vec3 vector) {
        return headingOf(vector);
    }

    // As headingOf, but -1 for a vector with no length on the ground.
    public static int headingTo(Vec3 vector) {
        if (vector.x == 0L && vector.z == 0L) {
            return -1;
        }
        return headingOf(vector);
    }

    private static long cross(long ax, long ay, long bx, long by) {
        return ax * by - ay * bx;
    }

    // The side of line a-b that p lies on: positive to the left, 0 on it.
    private static int side(Vec2 a, Vec2 b, Vec2 p) {
        long value = cross(b.x - a.x, b.y - a.y, p.x - a.x, p.y - a.y);
        return value > 0L ? 1 : (value < 0L ? -1 : 0);
    }

    /**
     * True when segment a-b meets segment c-d, touching ends included. Parallel segments never
     * meet.
     */
    public static boolean segmentsIntersect(Vec2 a, Vec2 b, Vec2 c, Vec2 d) {
        if (cross(b.x - a.x, b.y - a.y, d.x - c.x, d.y - c.y) == 0L) {
            return false;
        }
        // A product of 0 or less means the two ends lie on opposite sides, or one lies on the
        // line.
        return side(a, b, c) * side(a, b, d) <= 0 && side(c, d, a) * side(c, d, b) <= 0;
    }

    // The point where line a-b crosses line c-d, which segmentsIntersect has found not parallel.
    public static Vec2 intersectPoint(Vec2 a, Vec2 b, Vec2 c, Vec2 d) {
        long denominator = cross(b.x - a.x, b.y - a.y, d.x - c.x, d.y - c.y);
        long numerator = cross(c.x - a.x, c.y - a.y, d.x - c.x, d.y - c.y);
        // For (0,0)-(10,10) and (0,10)-(10,0), the denominator is -200 and the numerator -100, so
        // the point is (5, 5). Division truncates toward zero.
        return new Vec2(a.x + (b.x - a.x) * numerator / denominator, a.y + (b.y - a.y) * numerator / denominator);
    }

    // True when the move from a to b reaches the line c-d: it crosses it or ends on it.
    public static boolean quadOverlap(Vec2 a, Vec2 b, Vec2 c, Vec2 d) {
        return segmentsIntersect(a, b, c, d);
    }

    /**
     * True when p lies inside the quad a, b, c, d on the ground (x and z), its edges included;
     * the corners may run either way round.
     */
    public static boolean within(Vec3 p, Vec3 a, Vec3 b, Vec3 c, Vec3 d) {
        Vec3[] corners = { a, b, c, d };
        boolean left = false;
        boolean right = false;
        for (int i = 0; i < 4; i++) {
            Vec3 from = corners[i];
            Vec3 to = corners[(i + 1) % 4];
            long value = cross(to.x - from.x, to.z - from.z, p.x - from.x, p.z - from.z);
            if (value > 0L) {
                left = true;
            } else if (value < 0L) {
                right = true;
            }
        }
        // The point is outside only when some edge has it on the left and another on the right. A
        // zero cross product means it lies on that edge's line.
        return !(left && right);
    }

    // The distance from p to the nearest point of segment a-b.
    public static long segmentDistance(Vec3 p, Vec3 a, Vec3 b) {
        Vec3 span = b.minus(a);
        long lengthSquared = span.dot(span);
        long along = p.minus(a).dot(span);
        if (lengthSquared == 0L || along <= 0L) {
            return p.distance(a);
        }
        if (along >= lengthSquared) {
            return p.distance(b);
        }
        return p.distance(a.plus(span.scale(along, lengthSquared)));
    }

    /**
     * The point where segment a-b meets the plane through point with the given normal, or null
     * when the segment runs parallel to the plane.
     */
    public static Vec3 intersectPlane(Vec3 a, Vec3 b, Vec3 normal, Vec3 point) {
        Vec3 span = b.minus(a);
        long denominator = span.dot(normal);
        if (denominator == 0L) {
            return null;
        }
        return a.plus(span.scale(point.minus(a).dot(normal), denominator));
    }
}
