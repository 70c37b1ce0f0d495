package unnamed;

public final class Face {

    public Vec3[] vertices;

    // The actor this face stands for on screen, or null for a plain filled face.
    public Actor actor;

    public int kind;

    public int color;

    /**
     * Each corner gets its own Vec3. actor is left null, which marks a plain filled face.
     */
    public Face(int vertexCount, int kind, int color) {
        this.vertices = new Vec3[vertexCount];
        for (int i = 0; i < vertexCount; i++) {
            this.vertices[i] = new Vec3();
        }
        this.kind = kind;
        this.color = color;
    }
}
