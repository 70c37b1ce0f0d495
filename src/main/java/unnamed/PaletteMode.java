package unnamed;

// A colour mode of Sprite: type 1 swaps each source colour for the target colour at its index.
public final class PaletteMode {

    public int type;

    public int[] sourceColors;

    public int[] targetColors;

    /**
     * targetColors must be at least as long as sourceColors, and the two arrays pair up by index.
     */
    public PaletteMode(int[] sourceColors, int[] targetColors) {
        this.type = 1;
        this.sourceColors = sourceColors;
        this.targetColors = targetColors;
    }
}
