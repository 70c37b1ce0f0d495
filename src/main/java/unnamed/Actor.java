package unnamed;

/**
 * Something placed on the track: a scaled, turned and moved model whose faces SceneRenderer
 * draws. The road is type -1, the start marker 4 and a car 22.
 */
public class Actor {

    public int type;

    public Face[] faces;

    public Vec3 position = new Vec3();

    public int savedHeading;

    public int halfLength = 1;

    public int halfHeight = 1;

    public int halfWidth = 1;

    public int screenX;

    public int screenY;

    public int screenHeight;

    // Only an actor whose fade is 0 is drawn; a negative fade counts up to 0.
    public int fade;

    public Actor(int type) {
        this.type = type;
    }

    /**
     * setModel reads these fields for every corner it builds, so the transform has to be set
     * before the model.
     */
    public final void setTransform(Vec3 position, int scaleX, int scaleY, int scaleZ, int angle) {
        this.position.copyFrom(position);
        this.halfLength = scaleX;
        this.halfHeight = scaleY;
        this.halfWidth = scaleZ;
        this.savedHeading = angle;
    }

    public final void place(Vec3 position, int halfLength, int halfHeight, int halfWidth, int heading) {
        setTransform(position, halfLength, halfHeight, halfWidth, heading);
    }

    // One face for each row of faceIndices, its corners taken from vertices through the transform.
    public final void setModel(long[][] vertices, int[][] faceIndices, int[] colors) {
        this.faces = new Face[faceIndices.length];
        for (int i = 0; i < faceIndices.length; i++) {
            // Each face takes the actor's type as its kind and colors[i] as its colour, so colors
            // needs one entry for each row of faceIndices.
            this.faces[i] = new Face(faceIndices[i].length, this.type, colors[i]);
            for (int j = 0; j < faceIndices[i].length; j++) {
                long[] vertex = vertices[faceIndices[i][j]];
                Vec3 corner = this.faces[i].vertices[j];
                corner.setScale(this.halfLength, this.halfHeight, this.halfWidth);
                corner.setAngle(this.savedHeading);
                corner.setPosition(this.position);
                // Each vertex row is read as local x, y and z, so it needs at least three entries.
                corner.setLocalPoint(vertex[0], vertex[1], vertex[2]);
            }
        }
    }

    public void tick() {
        if (this.fade < 0) {
            this.fade++;
        }
    }

    public final void release() {
        // setTransform reads position, so it must not be called after release.
        this.faces = null;
        this.position = null;
    }
}
