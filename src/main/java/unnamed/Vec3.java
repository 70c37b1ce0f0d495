/*
 * A long 3D vector with value arithmetic, plus a vertex transform kept inside it. minus, plus and
 * scale return new vectors, while set, add and the rotations change this one. Each transform
 * setter stores one part, then recomputes x, y and z from the local point, scale, heading and
 * position.
 */
package unnamed;

public final class Vec3 {

    public long x;

    public long y;

    public long z;

    // The vertex transform: a local point, scaled, turned by a heading and moved to a position.
    private long localX;

    private long localY;

    private long localZ;

    private long scaleX = 1L;

    private long scaleY = 1L;

    private long scaleZ = 1L;

    private int angle;

    private long positionX;

    private long positionY;

    private long positionZ;

    public Vec3() {
    }

    public Vec3(long x, long y, long z) {
        set(x, y, z);
    }

    public final void set(long x, long y, long z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public final void copyFrom(Vec3 vector) {
        set(vector.x, vector.y, vector.z);
    }

    public final Vec3 minus(Vec3 vector) {
        return new Vec3(this.x - vector.x, this.y - vector.y, this.z - vector.z);
    }

    public final Vec3 plus(Vec3 vector) {
        return new Vec3(this.x + vector.x, this.y + vector.y, this.z + vector.z);
    }

    /**
     * Multiplies before dividing to keep a fraction such as along / lengthSquared precise; the
     * long division truncates toward zero, so (10, -10, 0) scaled by 1/3 becomes (3, -3, 0), and a
     * zero denominator throws.
     */
    public final Vec3 scale(long numerator, long denominator) {
        return new Vec3(this.x * numerator / denominator, this.y * numerator / denominator, this.z * numerator / denominator);
    }

    // Adds in place and returns this vector.
    public final Vec3 add(Vec3 vector) {
        set(this.x + vector.x, this.y + vector.y, this.z + vector.z);
        return this;
    }

    public final long dot(Vec3 vector) {
        return this.x * vector.x + this.y * vector.y + this.z * vector.z;
    }

    public final long length() {
        return MathUtil.sqrt(dot(this));
    }

    public final long distance(Vec3 vector) {
        return minus(vector).length();
    }

    /**
     * Turns about the y axis so that (0, 0, -1) points along heading a, the direction (-sin a,
     * -cos a) in x and z.
     */
    public final void rotateYaw(int a) {
        // The shift below drops the 16.16 fraction, rounding toward minus infinity; at 90 the
        // cosine is 0 and the sine 65536, so (0, 0, -1000) becomes (-1000, 0, 0).
        long sin = MathUtil.sin(a);
        long cos = MathUtil.cos(a);
        set(this.x * cos + this.z * sin >> 16, this.y, -this.x * sin + this.z * cos >> 16);
    }

    // Tilts about the x axis; a positive angle raises the direction (0, 0, -1).
    public final void rotatePitch(int a) {
        long sin = MathUtil.sin(a);
        long cos = MathUtil.cos(a);
        set(this.x, this.y * cos - this.z * sin >> 16, this.y * sin + this.z * cos >> 16);
    }

    public final void setLocalPoint(long x, long y, long z) {
        this.localX = x;
        this.localY = y;
        this.localZ = z;
        transform();
    }

    public final void setScale(long x, long y, long z) {
        this.scaleX = x;
        this.scaleY = y;
        this.scaleZ = z;
        transform();
    }

    public final void setAngle(int angle) {
        this.angle = angle;
        transform();
    }

    public final void setPosition(Vec3 position) {
        this.positionX = position.x;
        this.positionY = position.y;
        this.positionZ = position.z;
        transform();
    }

    /**
     * Scales, then turns, then moves, always starting from the stored parts, so the setters can
     * come in any order; a direct set, add or rotation lasts only until the next setter call.
     */
    private void transform() {
        set(this.localX * this.scaleX, this.localY * this.scaleY, this.localZ * this.scaleZ);
        rotateYaw(this.angle);
        set(this.x + this.positionX, this.y + this.positionY, this.z + this.positionZ);
    }
}
