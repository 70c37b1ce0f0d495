package unnamed;

public final class CarData {

    // Rows cut off the bottom of each car's frames 0 to 36 to split the wheels from the body:
    // 4 on the near frames 0 to 15, 3 on 16 to 31 and 2 on the far frames 32 to 36.
    public static final byte[][] wheelCut = new byte[6][37];

    static {
        for (int car = 0; car < 6; car++) {
            for (int frame = 0; frame < 37; frame++) {
                // frame / 16 is 0, 1 or 2 here, so frame 20 gets a cut of 3.
                wheelCut[car][frame] = (byte) (4 - frame / 16);
            }
        }
    }
}
