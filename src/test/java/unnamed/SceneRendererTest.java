package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;

public class SceneRendererTest {

    /**
     * Reads a private field by reflection.
     */
    private static Object field(SceneRenderer renderer, String name) throws Exception {
        Field field = SceneRenderer.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(renderer);
    }

    // A flat quad on the ground from z near to z far, 200 wide, seen by a camera at the origin.
    private static Actor road(long near, long far) {
        Actor road = new Actor(-1);
        road.setModel(new long[][] { { -100L, -50L, near }, { 100L, -50L, near }, { 100L, -50L, far },
                { -100L, -50L, far } }, new int[][] { { 0, 1, 2, 3 } }, new int[] { 0x808080 });
        return road;
    }

    @Test
    public void facesAreCutAtTheNearPlaneAndThoseBehindItDropped() throws Exception {
        // Focal length 64 puts the near plane at z -64, and the camera looks toward negative z. A
        // road at z 200 to 100 lies wholly behind it. A road at z -100 to -500 lies wholly beyond
        // and gives two triangles.
        SceneRenderer.setFocalLength(64);
        SceneRenderer renderer = new SceneRenderer(16);
        renderer.setEye(new Vec3());
        renderer.clipFaces(road(200L, 100L));
        assertEquals(0, field(renderer, "faceCount"));
        renderer.clipFaces(road(-100L, -500L));
        assertEquals(2, field(renderer, "faceCount"));
        renderer.reset();
        // straddling the plane at z -64: only what lies beyond it is kept
        renderer.clipFaces(road(100L, -500L));
        int count = ((Integer) field(renderer, "faceCount")).intValue();
        assertTrue(count >= 2);
        Face[] faces = (Face[]) field(renderer, "faces");
        for (int i = 0; i < count; i++) {
            for (int j = 0; j < 3; j++) {
                // The bound is -63 rather than -64, allowing one unit of rounding at the cut.
                assertTrue(faces[i].vertices[j].z <= -63L);
            }
            assertEquals(-1, faces[i].kind);
        }
        // a car's face is placed whole, whatever lies behind
        renderer.reset();
        Actor car = new Actor(22);
        car.setModel(new long[][] { { -1L, 0L, 100L }, { 1L, 0L, -300L }, { 0L, 2L, -300L } }, new int[][] { { 0, 1, 2 } },
                new int[] { 0 });
        car.faces[0].actor = car;
        renderer.clipFaces(car);
        assertEquals(1, field(renderer, "faceCount"));
        assertSame(car.faces[0], ((Face[]) field(renderer, "faces"))[0]);
    }

    // A triangle reaching far past the screen is filled as the part of it on the screen: here
    // what lies below the diagonal from the top left corner.
    @Test
    public void aTriangleFarOffTheScreenIsFilledOnlyWhereItCoversTheScreen() {
        // The screen size is static, so setting it here frames the clip for this test.
        GameCanvas.width = 176;
        GameCanvas.height = 220;
        final long[] doubleArea = new long[1];
        Graphics graphics = new Graphics() {
            public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
                for (int x : new int[] { x1, x2, x3 }) {
                    assertTrue(x >= 0 && x <= 176);
                }
                for (int y : new int[] { y1, y2, y3 }) {
                    assertTrue(y >= 0 && y <= 220);
                }
                // The cross product gives twice the area, so no half rounds away. Long keeps the
                // products exact.
                doubleArea[0] += Math.abs((long) (x2 - x1) * (y3 - y1) - (long) (x3 - x1) * (y2 - y1));
            }
        };
        TriangleDrawer.fillTriangle(graphics, 0, -100000, -100000, 100000, 100000, -100000, 100000);
        // 176 by 220 is 38720, less the 176 by 176 triangle above the diagonal, 15488: 23232,
        // doubled 46464.
        assertEquals(2 * (176 * 220 - 176 * 176 / 2), doubleArea[0]);
    }
}
