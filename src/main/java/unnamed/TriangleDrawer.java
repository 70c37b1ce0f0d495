/*
 * Fills screen-space triangles by clipping them to the GameCanvas rectangle and drawing what
 * remains with Graphics.fillTriangle; the file also holds small drawing and index helpers.
 * fillTriangle negates y, so the screen spans x 0..width and y -height..0. It gathers polygon
 * corners from three sources: triangle vertices on screen, edge crossings with the four borders
 * from lineIntersect, and screen corners strictly inside the triangle from insideTriangle. It then
 * sorts them by angle and draws a fan. The static Vec2 scratch values, the point Vector and
 * sortIndex are reused by every call, so one call must finish before the next begins.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TriangleDrawer
{
    private static Vec2 vA;
    private static Vec2 vB;
    private static Vec2 vC;
    private static Vec2 vD;
    private static Vector visiblePoints;
    private static byte[] sortIndex;
    
    static {
        vA = new Vec2();
        vB = new Vec2();
        vC = new Vec2();
        vD = new Vec2();
        TriangleDrawer.visiblePoints = null;
        TriangleDrawer.sortIndex = new byte[8];
    }
    
    /**
     * Steps forward through count slots, either wrapping to 0 or sticking at the last slot.
     */
    public static int wrapNext(final int index, final int count, final boolean wrap) {
        int next;
        if ((next = index + 1) >= count) {
            next = (wrap ? 0 : (count - 1));
        }
        return next;
    }
    
    /**
     * Mirror of wrapNext: index 0 of 5 slots gives 4 with wrap and stays 0 without.
     */
    public static int wrapPrev(final int index, final int count, final boolean wrap) {
        int prev;
        if ((prev = index - 1) < 0) {
            prev = (wrap ? (count - 1) : 0);
        }
        return prev;
    }
    
    public static void clearScreen(final Graphics graphics, final int color) {
        graphics.setColor(color);
        graphics.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
    }
    
    public static void printDebug(final String s) {
        System.out.print("DEBUG : " + s + '\n');
    }
    
    /**
     * Passes straight through to Graphics.drawRegion: source x, y, width, height, transform, then
     * destination x, y and anchor.
     */
    public static void drawRegion(final Graphics graphics, final Image image, final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7, final int n8) {
        graphics.drawRegion(image, n, n2, n3, n4, n5, n6, n7, n8);
    }
    
    public static void fillRectColored(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int color) {
        graphics.setColor(color);
        graphics.fillRect(n, n2, n3, n4);
    }
    
    /**
     * True when value lies between 0 and limit inclusive in whichever order they come, so a
     * negative limit works too.
     */
    private static boolean inRange(final int value, final int origin, final int limit) {
        if (Math.min(0, limit) <= value && Math.max(0, limit) >= value) {
            return true;
        }
        return false;
    }
    
    // True when (px, py) lies strictly inside the triangle (x1, y1), (x2, y2), (x3, y3).
    private static boolean insideTriangle(final int px, final int py, final int x1, final int y1, final int x2, final int y2, final int x3, final int y3) {
        // Point p must lie strictly between the lines v1-v2 and v1-v3 as seen from v1, and again
        // between v2-v1 and v2-v3 as seen from v2; opposite-signed cross products mean strictly
        // between. The products are taken in double so large values do not overflow a long. A zero
        // product, meaning a point on an edge line, gives false, so screen corners lying on an
        // edge are left to lineIntersect.
        TriangleDrawer.vA.set(px - x1, py - y1);
        TriangleDrawer.vC.set(x2 - x1, y2 - y1);
        TriangleDrawer.vD.set(x3 - x1, y3 - y1);
        if ((double)TriangleDrawer.vA.cross(TriangleDrawer.vC) * TriangleDrawer.vA.cross(TriangleDrawer.vD) >= 0L) {
            return false;
        }
        TriangleDrawer.vA.set(px - x2, py - y2);
        TriangleDrawer.vC.set(x1 - x2, y1 - y2);
        TriangleDrawer.vD.set(x3 - x2, y3 - y2);
        if ((double)TriangleDrawer.vA.cross(TriangleDrawer.vC) * TriangleDrawer.vA.cross(TriangleDrawer.vD) < 0L) {
            return true;
        }
        return false;
    }
    
    /**
     * Returns where segment (x1, y1)-(x2, y2) meets segment (x3, y3)-(x4, y4), or null. Cases
     * where both ends of one segment lie strictly on the same side of the other's line are
     * rejected first, then parallel lines. Each coordinate is then solved in long arithmetic with
     * truncating division. Example: the edge (50, 10)-(50, -10) against the top border (0,
     * 0)-(100, 0) gives denominators -2000 and 2000 and the point (50, 0).
     */
    private static Vec2 lineIntersect(final int x1, final int y1, final int x2, final int y2, final int x3, final int y3, final int x4, final int y4) {
        TriangleDrawer.vA.set(x4 - x1, y4 - y1);
        TriangleDrawer.vB.set(x3 - x1, y3 - y1);
        TriangleDrawer.vC.set(x2 - x1, y2 - y1);
        if ((double)TriangleDrawer.vC.cross(TriangleDrawer.vB) * TriangleDrawer.vC.cross(TriangleDrawer.vA) > 0L) {
            return null;
        }
        TriangleDrawer.vA.set(x1 - x3, y1 - y3);
        TriangleDrawer.vB.set(x2 - x3, y2 - y3);
        TriangleDrawer.vC.set(x4 - x3, y4 - y3);
        if ((double)TriangleDrawer.vC.cross(TriangleDrawer.vB) * TriangleDrawer.vC.cross(TriangleDrawer.vA) > 0L) {
            return null;
        }
        final int denominatorX = (x4 - x3) * (y2 - y1) - (y4 - y3) * (x2 - x1);
        if (denominatorX == 0) {
            return null;
        }
        final int x = (int)(((long)(x2 - x1) * (x4 * y3 - x4 * y1 + x3 * y1 - x3 * y4) + (long)x1 * (y2 - y1) * (x4 - x3)) / denominatorX);
        final int denominatorY = (y4 - y3) * (x2 - x1) - (x4 - x3) * (y2 - y1);
        if (denominatorY == 0) {
            return null;
        }
        final int y = (int)(((long)(y2 - y1) * (y4 * x3 - y4 * x1 + y3 * x1 - y3 * x4) + (long)y1 * (x2 - x1) * (y4 - y3)) / denominatorY);
        return new Vec2(x, y);
    }
    
    // Clips the triangle to the screen rectangle and fills the resulting polygon as a fan.
    public static final void fillTriangle(final Graphics graphics, final int color, final int x1, final int y1, final int x2, final int y2, final int x3, final int y3) {
        // Negating y gives a y-up frame in which the screen spans y -height..0; drawing negates y
        // again.
        final int flippedY1 = -y1;
        final int flippedY2 = -y2;
        final int flippedY3 = -y3;
        final int width = GameCanvas.width;
        final int height = GameCanvas.height;
        if (TriangleDrawer.visiblePoints == null) {
            TriangleDrawer.visiblePoints = new Vector();
        }
        // The shared Vector is emptied rather than reallocated on each call.
        TriangleDrawer.visiblePoints.setSize(0);
        if (inRange(x1, 0, width) && inRange(-flippedY1, 0, height)) {
            TriangleDrawer.visiblePoints.addElement(new Vec2(x1, flippedY1));
        }
        if (inRange(x2, 0, width) && inRange(-flippedY2, 0, height)) {
            TriangleDrawer.visiblePoints.addElement(new Vec2(x2, flippedY2));
        }
        if (inRange(x3, 0, width) && inRange(-flippedY3, 0, height)) {
            TriangleDrawer.visiblePoints.addElement(new Vec2(x3, flippedY3));
        }
        for (byte edge = 0; edge < 3; ++edge) {
            int startX;
            int startY;
            int endX;
            int endY;
            if (edge == 0) {
                startX = x1;
                startY = flippedY1;
                endX = x2;
                endY = flippedY2;
            }
            else if (edge == 1) {
                startX = x2;
                startY = flippedY2;
                endX = x3;
                endY = flippedY3;
            }
            else {
                startX = x3;
                startY = flippedY3;
                endX = x1;
                endY = flippedY1;
            }
            Vec2 vec2;
            // The borders are tested in the order top, right, left, bottom.
            if ((vec2 = lineIntersect(startX, startY, endX, endY, 0, 0, width, 0)) != null) {
                TriangleDrawer.visiblePoints.addElement(vec2);
            }
            if ((vec2 = lineIntersect(startX, startY, endX, endY, width, 0, width, -height)) != null) {
                TriangleDrawer.visiblePoints.addElement(vec2);
            }
            if ((vec2 = lineIntersect(startX, startY, endX, endY, 0, 0, 0, -height)) != null) {
                TriangleDrawer.visiblePoints.addElement(vec2);
            }
            if ((vec2 = lineIntersect(startX, startY, endX, endY, 0, -height, width, -height)) != null) {
                TriangleDrawer.visiblePoints.addElement(vec2);
            }
        }
        // Screen corners inside the triangle are corners of the clipped polygon too.
        if (insideTriangle(0, 0, x1, flippedY1, x2, flippedY2, x3, flippedY3)) {
            TriangleDrawer.visiblePoints.addElement(new Vec2(0L, 0L));
        }
        if (insideTriangle(width, 0, x1, flippedY1, x2, flippedY2, x3, flippedY3)) {
            TriangleDrawer.visiblePoints.addElement(new Vec2(width, 0L));
        }
        if (insideTriangle(0, -height, x1, flippedY1, x2, flippedY2, x3, flippedY3)) {
            TriangleDrawer.visiblePoints.addElement(new Vec2(0L, -height));
        }
        if (insideTriangle(width, -height, x1, flippedY1, x2, flippedY2, x3, flippedY3)) {
            TriangleDrawer.visiblePoints.addElement(new Vec2(width, -height));
        }
        // Fewer than three points leaves no area to fill, so nothing is drawn.
        if (TriangleDrawer.visiblePoints.size() < 3) {
            return;
        }
        // remove duplicate points
        for (byte i = 0; i < TriangleDrawer.visiblePoints.size(); ++i) {
            for (byte j = 0; j < i; ++j) {
                if (((Vec2)TriangleDrawer.visiblePoints.elementAt(i)).x == ((Vec2)TriangleDrawer.visiblePoints.elementAt(j)).x && ((Vec2)TriangleDrawer.visiblePoints.elementAt(i)).y == ((Vec2)TriangleDrawer.visiblePoints.elementAt(j)).y) {
                    TriangleDrawer.visiblePoints.removeElementAt(i);
                    // After a removal both indices restart at 0, so the inner loop ends and the
                    // scan starts again from index 1 with valid indices.
                    j = (i = 0);
                }
            }
        }
        // sortIndex orders the points without moving them in the Vector; slot 0 always stays on
        // the first point.
        for (byte i = 0; i < TriangleDrawer.visiblePoints.size(); ++i) {
            TriangleDrawer.sortIndex[i] = (byte)i;
        }
        // order the points by angle around the first one
        final Vec2 first = (Vec2)TriangleDrawer.visiblePoints.elementAt(0);
        // Insertion sort from index 2: each point moves in front of the first earlier point whose
        // cross product with it, taken relative to the first point, is not positive.
        for (byte i = 2; i < TriangleDrawer.visiblePoints.size(); ++i) {
            final Vec2 current = (Vec2)TriangleDrawer.visiblePoints.elementAt(TriangleDrawer.sortIndex[i]);
            TriangleDrawer.vA.set(current.x - first.x, current.y - first.y);
            for (byte j = 1; j < i; ++j) {
                final Vec2 other = (Vec2)TriangleDrawer.visiblePoints.elementAt(TriangleDrawer.sortIndex[j]);
                TriangleDrawer.vB.set(other.x - first.x, other.y - first.y);
                if (TriangleDrawer.vA.cross(TriangleDrawer.vB) <= 0L) {
                    final byte moved = TriangleDrawer.sortIndex[i];
                    for (int k = i; k > j; --k) {
                        TriangleDrawer.sortIndex[k] = TriangleDrawer.sortIndex[k - 1];
                    }
                    TriangleDrawer.sortIndex[j] = moved;
                    break;
                }
            }
        }
        graphics.setClip(0, 0, width, height);
        graphics.setColor(color);
        // A triangle cut by a rectangle is convex, so a fan from the first point covers it: n
        // points give n - 2 triangles, with y negated back to screen coordinates.
        for (byte i = 1; i < TriangleDrawer.visiblePoints.size() - 1; ++i) {
            final Vec2 second = (Vec2)TriangleDrawer.visiblePoints.elementAt(TriangleDrawer.sortIndex[i]);
            final Vec2 third = (Vec2)TriangleDrawer.visiblePoints.elementAt(TriangleDrawer.sortIndex[i + 1]);
            graphics.fillTriangle((int)first.x, -(int)first.y, (int)second.x, -(int)second.y, (int)third.x, -(int)third.y);
        }
    }
}
