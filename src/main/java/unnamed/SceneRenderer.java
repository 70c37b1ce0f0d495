/*
 * Renders a 3D scene of flat coloured triangles and actor sprites from a camera given by eye and
 * heading. A frame runs in four steps. reset empties the queue, then clipFaces runs for each
 * actor, cutting faces against a near plane ahead of the eye and queuing triangles with a squared
 * distance. sortFaces orders them by that distance, and render projects them and draws from the
 * highest key down, so nearer faces paint over farther ones. updateView derives the near plane
 * from eye, heading and focalLength; setEye and setHeading call it. The clip index arrays and
 * centroid are static and shared by all instances.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SceneRenderer
{
    /**
     * Camera position; project subtracts it from each vertex, and addFace measures depth from it.
     */
    public Vec3 eye;
    /**
     * View direction of length focalLength, made by turning (0, 0, -focalLength) by heading; it
     * serves as the near-plane normal.
     */
    private Vec3 offset;
    /**
     * Serves both as the perspective scale in project and as the near-plane distance in
     * updateView. A change reaches the near plane only at the next updateView.
     */
    private static int focalLength = 64;
    /**
     * eye plus offset, a point on the near plane. A vertex counts as in front when (vertex -
     * nearPoint) dot offset > 0.
     */
    private Vec3 nearPoint = null;
    /**
     * Yaw in degrees; turnTowards keeps it within 0..359.
     */
    public int heading;
    private int count;
    /**
     * Triangles queued this frame, filled by addFace up to the constructor size; depths holds each
     * one's squared eye distance at the same index.
     */
    private Face[] faces;
    /**
     * Indices into faces, sorted by sortFaces; render reaches faces only through this array.
     */
    private int[] order;
    private int[] depths;
    private int faceCount;
    private Vec2[] screenPoints = new Vec2[3];
    /**
     * Triangle being clipped. addFace reads it for the depth and for split quad pieces.
     */
    private Vec3[] vertexBuffer = new Vec3[3];
    private static Vec3 centroid = new Vec3();
    /**
     * Sort keys kept parallel to order; quickSort swaps both together.
     */
    private int[] sortKeys;
    /**
     * Indices of the buffer vertices in front of and behind the near plane. The arrays are static,
     * so every instance writes the same ones.
     */
    private static int[] positiveIndices = new int[3];
    private static int[] negativeIndices = new int[3];
    /**
     * Clipping scratch: A, B and C copy the classified vertices, and D and E hold the points where
     * edges cross the plane.
     */
    private Vec3 clipA = new Vec3();
    private Vec3 clipB = new Vec3();
    private Vec3 clipC = new Vec3();
    private Vec3 clipD = new Vec3();
    private Vec3 clipE = new Vec3();
    
    /**
     * size caps the number of triangles queued per frame; addFace drops any beyond it.
     */
    public SceneRenderer(final int size) {
        super();
        this.nearPoint = null;
        this.faces = new Face[size];
        this.order = new int[size];
        this.depths = new int[size];
        this.faceCount = 0;
        this.sortKeys = new int[size];
        this.eye = new Vec3();
        this.offset = new Vec3();
        this.nearPoint = new Vec3();
        this.heading = 0;
        this.count = 0;
        // nearPoint must be allocated before updateView writes into it.
        this.updateView();
        for (int i = 0; i < 3; ++i) {
            this.screenPoints[i] = new Vec2();
            this.vertexBuffer[i] = new Vec3();
        }
    }
    
    public static void setFocalLength(final int f) {
        SceneRenderer.focalLength = f;
    }
    
    public final void setHeading(final int heading) {
        this.heading = heading;
        this.updateView();
    }
    
    // Turns two thirds of the way towards the target heading, the shorter way round.
    public final void turnTowards(final Vec3 target) {
        final int angle;
        if ((angle = MathUtil.headingTo(target)) == -1) {
            return;
        }
        if (angle != -1) {
            int delta;
            final int abs;
            // Example: heading 350 and a target at 10 give delta -340. Since that exceeds 180, the
            // short gap of 20 is used, giving step = 40 / 3 = 13. The step is added, and (350 + 13
            // + 360) % 360 = 3.
            if ((abs = Math.abs(delta = angle - this.heading)) > 180) {
                final int step = (360 - abs << 1) / 3;
                delta = (delta > 0) ? (-step) : step;
            }
            else if (delta != 0) {
                final int step = (abs << 1) / 3;
                delta = (delta > 0) ? step : (-step);
            }
            // Adding 360 keeps the sum positive before the modulo. Only heading changes here:
            // offset and nearPoint keep their old values until setEye or setHeading calls
            // updateView.
            this.heading += delta + 360;
            this.heading %= 360;
        }
    }
    
    // Clips the actor's faces against the near plane and queues the visible parts.
    public final void clipFaces(final Actor actor) {
        if (actor.faces != null) {
            for (int i = 0; i < actor.faces.length; ++i) {
                final Face face = actor.faces[i];
                final SceneRenderer sceneRenderer = this;
                int vertexIndex = 0;
                // Searches for any vertex in front of the near plane. A face with none is skipped
                // when the last index is reached; the first hit runs the clipping once and breaks
                // out.
                while (true) {
                    if (vertexIndex >= face.vertices.length || face.vertices[vertexIndex].minus(sceneRenderer.nearPoint).dot(sceneRenderer.offset) > 0L) {
                        // A face tied to an actor is queued whole from its first three vertices,
                        // without clipping.
                        if (face.actor != null) {
                            sceneRenderer.vertexBuffer[0].copyFrom(face.vertices[0]);
                            sceneRenderer.vertexBuffer[1].copyFrom(face.vertices[1]);
                            sceneRenderer.vertexBuffer[2].copyFrom(face.vertices[2]);
                            sceneRenderer.addFace(face);
                        }
                        else {
                            // A quad is split into the triangles (v0, v1, v2) and (v2, v3, v0); a
                            // triangle runs only part 0.
                            for (int part = 0; part <= face.vertices.length - 3; ++part) {
                                if (part == 0) {
                                    sceneRenderer.vertexBuffer[0].copyFrom(face.vertices[0]);
                                    sceneRenderer.vertexBuffer[1].copyFrom(face.vertices[1]);
                                    sceneRenderer.vertexBuffer[2].copyFrom(face.vertices[2]);
                                }
                                else if (part == 1) {
                                    sceneRenderer.vertexBuffer[0].copyFrom(face.vertices[2]);
                                    sceneRenderer.vertexBuffer[1].copyFrom(face.vertices[3]);
                                    sceneRenderer.vertexBuffer[2].copyFrom(face.vertices[0]);
                                }
                                int frontCount = 0;
                                int backCount = 0;
                                for (int j = 0; j < 3; ++j) {
                                    if (sceneRenderer.vertexBuffer[j].minus(sceneRenderer.nearPoint).dot(sceneRenderer.offset) > 0L) {
                                        SceneRenderer.positiveIndices[frontCount] = j;
                                        ++frontCount;
                                    }
                                    else {
                                        SceneRenderer.negativeIndices[backCount] = j;
                                        ++backCount;
                                    }
                                }
                                // All three in front queues the triangle as is. With none in
                                // front, no branch matches and nothing is queued.
                                if (frontCount != 3) {
                                    if (frontCount == 2) {
                                        // Two in front: A and B stay, and C is cut off. D is where
                                        // B-C crosses the plane and E is where A-C does; the
                                        // remaining quad is queued as (A, B, D) and (A, D, E).
                                        sceneRenderer.clipA.copyFrom(sceneRenderer.vertexBuffer[SceneRenderer.positiveIndices[0]]);
                                        sceneRenderer.clipB.copyFrom(sceneRenderer.vertexBuffer[SceneRenderer.positiveIndices[1]]);
                                        sceneRenderer.clipC.copyFrom(sceneRenderer.vertexBuffer[SceneRenderer.negativeIndices[0]]);
                                        Vec3 vec5;
                                        if ((vec5 = MathUtil.intersectPlane(sceneRenderer.clipB, sceneRenderer.clipC, sceneRenderer.offset, sceneRenderer.nearPoint)) != null) {
                                            sceneRenderer.clipD.copyFrom(vec5);
                                            // isCyclicOrder on the original indices picks the
                                            // winding, so the clipped pieces keep the orientation
                                            // of the source triangle.
                                            final boolean a3 = MathUtil.isCyclicOrder(SceneRenderer.positiveIndices[0], SceneRenderer.positiveIndices[1], SceneRenderer.negativeIndices[0]);
                                            sceneRenderer.vertexBuffer[0].copyFrom(sceneRenderer.clipA);
                                            if (a3) {
                                                sceneRenderer.vertexBuffer[1].copyFrom(sceneRenderer.clipB);
                                                sceneRenderer.vertexBuffer[2].copyFrom(sceneRenderer.clipD);
                                            }
                                            else {
                                                sceneRenderer.vertexBuffer[1].copyFrom(sceneRenderer.clipD);
                                                sceneRenderer.vertexBuffer[2].copyFrom(sceneRenderer.clipB);
                                            }
                                            sceneRenderer.addFace(face);
                                            Vec3 vec6;
                                            if ((vec6 = MathUtil.intersectPlane(sceneRenderer.clipA, sceneRenderer.clipC, sceneRenderer.offset, sceneRenderer.nearPoint)) != null) {
                                                sceneRenderer.clipE.copyFrom(vec6);
                                                sceneRenderer.vertexBuffer[0].copyFrom(sceneRenderer.clipA);
                                                if (a3) {
                                                    sceneRenderer.vertexBuffer[1].copyFrom(sceneRenderer.clipD);
                                                    sceneRenderer.vertexBuffer[2].copyFrom(sceneRenderer.clipE);
                                                }
                                                else {
                                                    sceneRenderer.vertexBuffer[1].copyFrom(sceneRenderer.clipE);
                                                    sceneRenderer.vertexBuffer[2].copyFrom(sceneRenderer.clipD);
                                                }
                                                sceneRenderer.addFace(face);
                                            }
                                        }
                                    }
                                    else if (frontCount == 1) {
                                        // One in front: only the tip survives. It is queued as (A,
                                        // D, E), with D on A-B and E on A-C.
                                        sceneRenderer.clipA.copyFrom(sceneRenderer.vertexBuffer[SceneRenderer.positiveIndices[0]]);
                                        sceneRenderer.clipB.copyFrom(sceneRenderer.vertexBuffer[SceneRenderer.negativeIndices[0]]);
                                        sceneRenderer.clipC.copyFrom(sceneRenderer.vertexBuffer[SceneRenderer.negativeIndices[1]]);
                                        final boolean a2 = MathUtil.isCyclicOrder(SceneRenderer.positiveIndices[0], SceneRenderer.negativeIndices[0], SceneRenderer.negativeIndices[1]);
                                        Vec3 vec3;
                                        // If intersectPlane returns null for either edge, nothing
                                        // from this triangle is queued.
                                        if ((vec3 = MathUtil.intersectPlane(sceneRenderer.clipA, sceneRenderer.clipB, sceneRenderer.offset, sceneRenderer.nearPoint)) != null) {
                                            sceneRenderer.clipD.copyFrom(vec3);
                                            Vec3 vec4;
                                            if ((vec4 = MathUtil.intersectPlane(sceneRenderer.clipA, sceneRenderer.clipC, sceneRenderer.offset, sceneRenderer.nearPoint)) != null) {
                                                sceneRenderer.clipE.copyFrom(vec4);
                                                sceneRenderer.vertexBuffer[0].copyFrom(sceneRenderer.clipA);
                                                if (a2) {
                                                    sceneRenderer.vertexBuffer[1].copyFrom(sceneRenderer.clipD);
                                                    sceneRenderer.vertexBuffer[2].copyFrom(sceneRenderer.clipE);
                                                }
                                                else {
                                                    sceneRenderer.vertexBuffer[1].copyFrom(sceneRenderer.clipE);
                                                    sceneRenderer.vertexBuffer[2].copyFrom(sceneRenderer.clipD);
                                                }
                                                sceneRenderer.addFace(face);
                                            }
                                        }
                                    }
                                }
                                else {
                                    sceneRenderer.addFace(face);
                                }
                            }
                        }
                        break;
                    }
                    if (vertexIndex == face.vertices.length - 1) {
                        break;
                    }
                    ++vertexIndex;
                }
            }
        }
    }
    
    public final void render(final Graphics graphics) {
        // Walks order from the end, highest key first, so farther faces and the boosted kind -1
        // and -2 faces are drawn before nearer ones.
        for (int i = this.faceCount - 1; i >= 0; --i) {
            Face face;
            if ((face = this.faces[this.order[i]]).actor == null) {
                for (int j = 0; j < 3; ++j) {
                    this.screenPoints[j].copyFrom(this.project(face.vertices[j]));
                    // The screen centre is the origin and screen y grows downward, so projected y
                    // is subtracted.
                    this.screenPoints[j].x = GameCanvas.centerX + this.screenPoints[j].x;
                    this.screenPoints[j].y = GameCanvas.centerY - this.screenPoints[j].y;
                }
                // n ends as the largest absolute coordinate among the three screen points.
                long n = 0L;
                if (n < Math.abs(this.screenPoints[0].x)) {
                    n = MathUtil.abs(this.screenPoints[0].x);
                }
                if (n < Math.abs(this.screenPoints[1].x)) {
                    n = MathUtil.abs(this.screenPoints[1].x);
                }
                if (n < Math.abs(this.screenPoints[2].x)) {
                    n = MathUtil.abs(this.screenPoints[2].x);
                }
                if (n < Math.abs(this.screenPoints[0].y)) {
                    n = MathUtil.abs(this.screenPoints[0].y);
                }
                if (n < Math.abs(this.screenPoints[1].y)) {
                    n = MathUtil.abs(this.screenPoints[1].y);
                }
                if (n < Math.abs(this.screenPoints[2].y)) {
                    n = MathUtil.abs(this.screenPoints[2].y);
                }
                // Skips triangles with any coordinate beyond 800000, which includes the
                // ±2147483647 values that project returns for a vertex at z = 0.
                if (n > 800000L) {
                    continue;
                }
                graphics.setClip(0, 0, GameCanvas.width, GameCanvas.height);
                TriangleDrawer.fillTriangle(graphics, face.color, (int)this.screenPoints[0].x, (int)this.screenPoints[0].y, (int)this.screenPoints[1].x, (int)this.screenPoints[1].y, (int)this.screenPoints[2].x, (int)this.screenPoints[2].y);
            }
            else {
                // An actor face is reduced to two points: vertices[2], and the point computed from
                // vertices[0] and vertices[1]. The actor takes the second point as its anchor and
                // the vertical gap between the two as its height.
                this.screenPoints[0].copyFrom(this.project(face.vertices[2]));
                this.screenPoints[1].copyFrom(this.project(face.vertices[0].plus(face.vertices[1]).scale(1, 2)));
                for (int k = 0; k < 2; ++k) {
                    this.screenPoints[k].x = GameCanvas.centerX + this.screenPoints[k].x;
                    this.screenPoints[k].y = GameCanvas.centerY - this.screenPoints[k].y;
                }
                final Actor actor;
                (actor = face.actor).screenX = (int)this.screenPoints[1].x;
                actor.screenY = (int)this.screenPoints[1].y;
                actor.screenHeight = (int)(this.screenPoints[1].y - this.screenPoints[0].y);
                // Only type 22 is painted, as a Racer; other actors receive positions but are not
                // drawn here.
                switch (actor.type) {
                    case 22: {
                        ((Racer)actor).paint(graphics);
                        continue;
                    }
                }
            }
        }
    }
    
    /**
     * Faces of kind -1 or -2 get 500000000 added, so they sort after ordinary faces whose depth is
     * below that amount, and render therefore draws them first.
     */
    public final void sortFaces() {
        for (int i = 0; i < this.faceCount; ++i) {
            this.order[i] = i;
        }
        for (int j = 0; j < this.faceCount; ++j) {
            if (this.faces[this.order[j]].kind != -1) {
                if (this.faces[this.order[j]].kind != -2) {
                    this.sortKeys[j] = this.depths[j];
                    continue;
                }
            }
            this.sortKeys[j] = this.depths[j] + 500000000;
        }
        // With an empty queue the call is quickSort(0, -1), which returns at once.
        this.quickSort(0, this.faceCount - 1);
    }
    
    /**
     * Sorts sortKeys[n..n2] in ascending order, moving order entries in step. The first key is the
     * pivot: i scans up past smaller keys, j scans down past larger ones, and out-of-place pairs
     * are swapped. The pivot then lands at j. Example: [5, 9, 1] swaps 9 and 1, and the pivot
     * trades with index 1, giving [1, 5, 9]. The left part recurses, while the right part is
     * handled by the loop.
     */
    private void quickSort(int n, final int n2) {
        while (n < n2) {
            final int pivotKey = this.sortKeys[n];
            final int pivotIndex = this.order[n];
            int i = n;
            int j = n2 + 1;
            while (true) {
                if (i + 1 < this.sortKeys.length && this.sortKeys[++i] < pivotKey) {
                    continue;
                }
                while (j - 1 > -1 && this.sortKeys[--j] > pivotKey) {}
                if (i >= j) {
                    break;
                }
                final int key = this.sortKeys[i];
                this.sortKeys[i] = this.sortKeys[j];
                this.sortKeys[j] = key;
                final int index = this.order[i];
                this.order[i] = this.order[j];
                this.order[j] = index;
            }
            this.sortKeys[n] = this.sortKeys[j];
            this.sortKeys[j] = pivotKey;
            this.order[n] = this.order[j];
            this.order[j] = pivotIndex;
            this.quickSort(n, j - 1);
            n = j + 1;
        }
    }
    
    /**
     * Moves the vertex into camera space by subtracting eye and rotating by -heading. It then
     * scales by focalLength over |z|; for example, focalLength 64, x = 100 and z = -200 give 64 *
     * 100 / 200 = 32.
     */
    private Vec2 project(final Vec3 vec3) {
        final Vec3 relative;
        (relative = vec3.minus(this.eye)).rotateYaw(-this.heading);
        relative.rotatePitch(0);
        long n;
        long n2;
        if ((n = relative.z) != 0L) {
            n = SceneRenderer.focalLength * relative.x / Math.abs(relative.z);
            n2 = SceneRenderer.focalLength * relative.y / Math.abs(relative.z);
        }
        else {
            // At z = 0 there is no division, so each axis gets ±2147483647 by its sign, or 0;
            // render then drops the triangle through its 800000 limit.
            if (relative.x == 0L) {
                n = 0L;
            }
            else if (relative.x > 0L) {
                n = 2147483647L;
            }
            else {
                n = -2147483647L;
            }
            if (relative.y == 0L) {
                n2 = 0L;
            }
            else if (relative.y > 0L) {
                n2 = 2147483647L;
            }
            else {
                n2 = -2147483647L;
            }
        }
        return new Vec2(n, n2);
    }
    
    /**
     * Empties the queue for a new frame; stored faces are simply overwritten by later addFace
     * calls.
     */
    public final void reset() {
        this.faceCount = 0;
    }
    
    /**
     * Depth is the squared distance from eye to the midpoint of buffer vertices 0 and 2; an eye at
     * the origin and a midpoint at (3, 4, 0) give 25. A three-vertex face is queued as the
     * original object, so render projects that face's own vertices rather than the buffer. A quad
     * piece becomes a new three-vertex Face that copies the buffer, kind and color.
     */
    private void addFace(final Face face) {
        if (this.faceCount >= this.depths.length) {
            return;
        }
        SceneRenderer.centroid.set(this.vertexBuffer[0].x + this.vertexBuffer[2].x >> 1, this.vertexBuffer[0].y + this.vertexBuffer[2].y >> 1, this.vertexBuffer[0].z + this.vertexBuffer[2].z >> 1);
        final Vec3 vec2 = this.eye.minus(SceneRenderer.centroid);
        final int n = (int)(vec2.x * vec2.x + vec2.y * vec2.y + vec2.z * vec2.z);
        if (face.vertices.length == 3) {
            this.faces[this.faceCount] = face;
        }
        else if (face.vertices.length == 4) {
            this.faces[this.faceCount] = new Face(3, 0, 0);
            this.faces[this.faceCount].vertices[0].copyFrom(this.vertexBuffer[0]);
            this.faces[this.faceCount].vertices[1].copyFrom(this.vertexBuffer[1]);
            this.faces[this.faceCount].vertices[2].copyFrom(this.vertexBuffer[2]);
            this.faces[this.faceCount].kind = face.kind;
            this.faces[this.faceCount].color = face.color;
        }
        this.depths[this.faceCount] = n;
        ++this.faceCount;
    }
    
    public final void setEye(final Vec3 position) {
        this.eye.copyFrom(position);
        this.updateView();
    }
    
    /**
     * Places the near-plane point focalLength ahead of the eye along the current heading;
     * clipFaces tests vertices against it.
     */
    private void updateView() {
        this.offset.set(0L, 0L, -SceneRenderer.focalLength);
        this.offset.rotatePitch(0);
        this.offset.rotateYaw(this.heading);
        this.nearPoint.copyFrom(this.eye);
        this.nearPoint.add(this.offset);
    }
    
    /**
     * After this the renderer must not be used, since its methods read the nulled fields.
     */
    public final void release() {
        this.eye = null;
        this.offset = null;
        this.nearPoint = null;
        this.faces = null;
        this.order = null;
        this.depths = null;
    }
}
