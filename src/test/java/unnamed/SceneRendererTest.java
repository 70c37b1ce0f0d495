package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

public class SceneRendererTest {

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
}
