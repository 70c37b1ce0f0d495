/*
 * Mutable two-dimensional vector of longs with setters, copying and a 2D cross product.
 */
package unnamed;

public final class Vec2 {

    public long x;

    public long y;

    public Vec2() {
    }

    public Vec2(long x, long y) {
        set(x, y);
    }

    public final void set(long x, long y) {
        this.x = x;
        this.y = y;
    }

    public final void copyFrom(Vec2 vector) {
        this.x = vector.x;
        this.y = vector.y;
    }
    
    public final long cross(Vec2 vector) {
    	// The sign shows which side of this vector the other lies on: (1,0) cross (0,1) is 1,
    	// reversed it is -1, and parallel vectors give 0.
    	return this.x * vector.y - vector.x * this.y;
    }

}
