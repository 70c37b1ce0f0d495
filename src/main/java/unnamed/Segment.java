/*
 * Holds a line segment between two points, with a precomputed midpoint, interpolation along it,
 * and a growable list of actors attached as faces.
 */
package unnamed;

public final class Segment {

	public Vec3 start;

	public Vec3 end;

	public Vec3 middle;

	public Actor[] faces;

	public Segment(Vec3 start, Vec3 end) {
		this.faces = null;
		this.start = start;
		this.end = end;
		// Each midpoint coordinate is (a + b) >> 1, an arithmetic shift that rounds down: 3 and 6
		// give 4, and -3 and 0 give -2.
		this.middle = new Vec3(start.x + end.x >> 1, start.y + end.y >> 1, start.z + end.z >> 1);
	}

	// offset is a percentage along the segment, from start (0) to end (100)
	public final Vec3 pointAt(int offset) {
		// With start 10, end 210 and offset 25, each axis gives 10 + 200 * 25 / 100 = 60; offsets
		// outside 0 to 100 extrapolate past the ends.
		return new Vec3(start.x + (end.x - start.x) * offset / 100L, start.y + (end.y - start.y) * offset / 100L, start.z + (end.z - start.z) * offset / 100L);
	}

	/**
	 * faces stays null until the first add, and each call copies into an array one element longer.
	 */
	public final void addFace(Actor actor) {
		Actor[] added;
		if (this.faces == null) {
			added = new Actor[] { actor };
		} else {
			added = new Actor[this.faces.length + 1];
			System.arraycopy(this.faces, 0, added, 0, this.faces.length);
			added[this.faces.length] = actor;
		}
		this.faces = added;
	}

}
