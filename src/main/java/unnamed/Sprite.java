/*
 * Loads a bank of PNG frames from a resource whose entry count, offsets and bytes are stored
 * shifted by a header value, keeps them in memory, and turns a frame index into an Image. getFrame
 * either decodes on every call or goes through a fixed-size cache with least-recently-used
 * eviction, while loadImage does the decoding and can recolour a copy by editing the PNG palette.
 * The recolouring helpers follow one path: locatePalette finds the palette chunk, one edit changes
 * its entries, then updatePngCrc rewrites that chunk's checksum so the decoder accepts the bytes.
 * The constructor reads the header at once, so frames are usable right after construction.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class Sprite
{
    /**
     * Number of offsets in the table; a frame's byte range runs from its offset to the next one,
     * so only entryCount - 1 frames have a defined length.
     */
    private int entryCount;

    /**
     * How many leading frames are loaded into data; indexes at or above it report width and height
     * 0, and a value of 0 or less loads no frame bytes.
     */
    private int frameLimit;

    private byte[] data;

    /**
     * Start of each frame within data, already corrected for the shift.
     */
    private int[] offsets;

    public Image lastFrame;

    private DataInputStream input;

    /**
     * Header byte subtracted from the stored entry count, from each offset once per preceding
     * entry, and from every frame byte.
     */
    private int shift;

    private short cacheSize;
    
    private Image[] cacheImages;
    
    private short[] cacheFrames;
    
    /**
     * Recency rank per slot; ranks stay a permutation of 0 to cacheSize - 1, with 0 the least
     * recently used and cacheSize - 1 the most recent.
     */
    private short[] cacheAges;
    
    /**
     * Colour mode each slot was decoded with; a cache hit needs both frame and mode to match.
     */
    private byte[] cacheModes;
    
    private static PaletteMode[] palettes;

    public Sprite(final String resourceFile, final int frameLimit, final int maxCacheSize) throws IOException {
        this.entryCount = 0;
        this.frameLimit = 0;
        this.data = null;
        this.offsets = null;
        this.shift = 0;
        this.cacheSize = 0;
        this.frameLimit = frameLimit;
        this.cacheSize = (short)maxCacheSize;
        // The leading slash makes the name resolve from the classpath root rather than relative to
        // the class's package.
        this.input = new DataInputStream(GameMidlet.instance.getClass().getResourceAsStream("/" + resourceFile));
        this.readHeader();
    }

    private void readHeader() throws IOException {
        this.shift = this.input.readUnsignedByte() & 0xFF;
        // Example: with shift 5 and a stored count of 13 the table holds 8 offsets, and the loop
        // below subtracts 0, 5, 10 and so on from the stored offsets in turn.
        this.entryCount = (this.input.readUnsignedShort() & 0xFFFF) - this.shift;
        this.offsets = new int[this.entryCount];
        for (int i = 0; i < this.entryCount; ++i) {
            this.offsets[i] = this.input.readInt() - i * this.shift;
        }
        if (this.frameLimit <= 0) {
            return;
        }
        // The offset at frameLimit marks the end of the last loaded frame, so frameLimit must be
        // below entryCount; bytes after it are never read from the stream.
        this.data = new byte[this.offsets[this.frameLimit]];
        this.input.readFully(this.data);
        // Byte arithmetic wraps, so a stored 2 with shift 5 becomes -3, that is 0xFD.
        for (int i = 0; i < this.data.length; ++i) {
            this.data[i] -= (byte)this.shift;
        }
        if (this.cacheSize > 0) {
            this.cacheImages = new Image[this.cacheSize];
            this.cacheFrames = new short[this.cacheSize];
            this.cacheAges = new short[this.cacheSize];
            this.cacheModes = new byte[this.cacheSize];
            // Running clearCache here puts the empty markers and initial ranks in place before the
            // first getFrame.
            this.clearCache();
        }
    }

    public final void clearCache() {
        this.lastFrame = null;
        for (int i = 0; i < this.cacheSize; ++i) {
            // -1 never equals a real frame index, so an empty slot is only ever filled through
            // eviction.
            this.cacheFrames[i] = -1;
            // Ranks restart as 0, 1, 2 and so on, so slot 0 is the first one evicted.
            this.cacheAges[i] = (short)i;
            this.cacheModes[i] = -1;
            this.cacheImages[i] = null;
        }
    }

    public final Image getFrame(final int frameIndex) {
        this.lastFrame = null;
        if (this.cacheSize > 0) {
            // With these fixed modes getFrame always decodes frames unmodified.
            final byte paletteMode = 100;
            final byte colorMode = -1;
            final int cacheIndex = this.getCacheSlot(frameIndex, paletteMode, colorMode);
            final short cacheAge = this.cacheAges[cacheIndex];
            // Move this slot to the top rank and close the gap: with ranks [0,1,2], using slot 0
            // sets it to 3, then every rank above 0 drops by one, giving [2,0,1].
            this.cacheAges[cacheIndex] = this.cacheSize;
            for (int i = 0; i < this.cacheSize; ++i) {
                if (this.cacheAges[i] > cacheAge) {
                    --this.cacheAges[i];
                }
            }
            this.lastFrame = this.cacheImages[cacheIndex];
            return this.lastFrame;
        }
        // Without a cache each call decodes a new Image from data.
        this.lastFrame = this.loadImage(frameIndex, (byte)(-1), 100);
        return this.lastFrame;
    }
    
    private int getCacheSlot(final int frameIndex, final int paletteMode, final int colorMode) {
        for (int i = 0; i < this.cacheSize; ++i) {
            if (this.cacheFrames[i] == frameIndex && this.cacheModes[i] == colorMode) {
                return i;
            }
        }
        // reuse the least recently used slot
        int lruIndex = 0;
        // Rank 0 marks the least recently used slot, and because ranks form a permutation exactly
        // one slot holds it.
        for (short i = 0; i < this.cacheSize; ++i) {
            if (this.cacheAges[i] == 0) {
                lruIndex = i;
                break;
            }
        }
        // The slot's old image is replaced; getFrame updates the rank after this returns.
        this.cacheImages[lruIndex] = this.loadImage(frameIndex, (byte)colorMode, paletteMode);
        this.cacheFrames[lruIndex] = (short)frameIndex;
        this.cacheModes[lruIndex] = (byte)colorMode;
        return lruIndex;
    }

    private Image loadImage(final int frameIndex, final byte colorMode, final int paletteMode) {
        Image image = null;
        try {
            final int start = this.offsets[frameIndex];
            // frameIndex + 1 must be inside the offset table; an entry with no bytes yields null.
            final int len = this.offsets[frameIndex + 1] - this.offsets[frameIndex];
            if (len == 0) {
                return null;
            }
            if (colorMode < 0) {
                // Unmodified frames decode straight from the shared buffer, while the recolour
                // paths below work on a copy because they edit bytes in place.
                image = Image.createImage(this.data, start, len);
            } else {
                final byte[] array = new byte[len];
                System.arraycopy(this.data, start, array, 0, len);
                if (colorMode == 100) {
                    image = toGrayscale(array);
                } else {
                    // Any other colorMode indexes the static palette table.
                    switch (Sprite.palettes[colorMode].type) {
                        case 0: {
                            image = replacePaletteColor(array, 0, 0);
                            break;
                        }
                        case 1: {
                            image = replacePaletteColors(array, Sprite.palettes[colorMode].sourceColors, Sprite.palettes[colorMode].targetColors);
                            break;
                        }
                        case 2: {
                            image = fillColor(array, 0);
                            break;
                        }
                    }
                }
            }
            if (paletteMode != 100) {
                image = null;
            }
        }
        catch (Exception ex) {}
        // A null result means an empty entry, a failed decode, an index outside the offset or
        // palette tables, or a paletteMode other than 100.
        return image;
    }

    public final int getFrameHeight(final int frameIndex) {
        if (frameIndex >= this.frameLimit) {
            return 0;
        }
        final int n = this.offsets[frameIndex];
        // Reads the big-endian height field of the PNG header chunk, 20 bytes into the frame: 8
        // signature bytes, 4 of length, 4 of type, then 4 of width.
        return ((this.data[n + 20] & 0xFF) << 24) + ((this.data[n + 21] & 0xFF) << 16) + ((this.data[n + 22] & 0xFF) << 8) + (this.data[n + 23] & 0xFF);
    }

    public final int getFrameWidth(final int frameIndex) {
        if (frameIndex >= this.frameLimit) {
            return 0;
        }
        final int n = this.offsets[frameIndex];
        // Same layout as getFrameHeight, with the width in the 4 bytes at offset 16.
        return ((this.data[n + 16] & 0xFF) << 24) + ((this.data[n + 17] & 0xFF) << 16) + ((this.data[n + 18] & 0xFF) << 8) + (this.data[n + 19] & 0xFF);
    }

    // Closes the resource and drops the frames; the bank cannot be drawn from afterwards.
    public final void release() {
        try {
            this.input.close();
        }
        catch (IOException ex) {}
        this.input = null;
        this.data = null;
        this.offsets = null;
        this.cacheImages = null;
        this.lastFrame = null;
    }

    private static Image toGrayscale(final byte[] array) {
        final int[] array2 = { 0, 0, 0 };
        Image image = null;
        locatePalette(array, array2);
        for (int i = array2[0], j = 0; j < array2[2]; ++j, i += 3) {
            // Plain average with truncation: (30, 60, 91) gives 181 / 3 = 60 for all three
            // channels.
            final byte b = (byte)(((array[i] & 0xFF) + (array[i + 1] & 0xFF) + (array[i + 2] & 0xFF)) / 3);
            array[i] = b;
            array[i + 1] = b;
            array[i + 2] = b;
        }
        updatePngCrc(array, array2);
        try {
            image = Image.createImage(array, 0, array.length);
        }
        catch (Exception ex) {
            System.out.println("getGrayImage  &&  " + ex.toString());
        }
        return image;
    }

    private static Image fillColor(final byte[] data, final int color) {
        final int[] array = { 0, 0, 0 };
        Image image = null;
        locatePalette(data, array);
        // Splits 0xRRGGBB into its three bytes; every palette entry then gets the same colour, so
        // all pixels drawn through the palette show that one colour.
        final byte color2 = (byte)(color >> 16);
        final byte color3 = (byte)(color >> 8);
        final byte color4 = (byte)color;
        for (int i = array[0], j = 0; j < array[2]; ++j, i += 3) {
            data[i] = color2;
            data[i + 1] = color3;
            data[i + 2] = color4;
        }
        updatePngCrc(data, array);
        try {
            image = Image.createImage(data, 0, data.length);
        }
        catch (Exception ex) {
            System.out.println("getGrayImage  &&  " + ex.toString());
        }
        return image;
    }

    private static Image replacePaletteColors(final byte[] array, final int[] array2, final int[] array3) {
        Image image = null;
        final int[] array4 = { 0, 0, 0 };
        locatePalette(array, array4);
        // Pairs are applied in order and matched by index, so the target array must be at least as
        // long as the source array; a later pair can match an entry that an earlier pair just
        // changed.
        for (int i = 0; i < array2.length; ++i) {
            replaceColor(array, array4, array2[i], array3[i]);
        }
        updatePngCrc(array, array4);
        try {
            image = Image.createImage(array, 0, array.length);
        }
        catch (Exception ex) {
            System.out.println("getPalettedImage  &&  " + ex.toString());
        }
        return image;
    }

    private static Image replacePaletteColor(final byte[] array, final int n, final int n2) {
        Image image = null;
        final int[] array2 = { 0, 0, 0 };
        locatePalette(array, array2);
        // Only the first palette entry equal to n changes.
        replaceColor(array, array2, n, n2);
        updatePngCrc(array, array2);
        try {
            image = Image.createImage(array, 0, array.length);
        }
        catch (Exception ex) {
            System.out.println("getPalettedImage  &&  " + ex.toString());
        }
        return image;
    }

    // Finds the PLTE chunk: array2 receives palette start, CRC position and colour count
    private static void locatePalette(final byte[] array, final int[] array2) {
        // Start after the 8-byte PNG signature; each step skips a whole chunk of length + 12 bytes
        // (length, type, data, CRC) until the type matches, and with no such chunk the index runs
        // off the array and the exception reaches loadImage's catch.
        int n = 8;
        while (array[n + 4] != 80 || array[n + 5] != 76 || array[n + 6] != 84 || array[n + 7] != 69) {
            n += readBigEndianInt(array, n) + 8 + 4;
        }
        final int bigEndianInt = readBigEndianInt(array, n);
        // Three bytes per RGB entry, so a 48-byte chunk holds 16 colours; the CRC slot follows the
        // data directly.
        array2[2] = bigEndianInt / 3;
        array2[0] = n + 8;
        array2[1] = n + 8 + bigEndianInt;
    }

    private static int readBigEndianInt(final byte[] array, final int n) {
        return ((array[n] & 0xFF) << 24) + ((array[n + 1] & 0xFF) << 16) + ((array[n + 2] & 0xFF) << 8) + (array[n + 3] & 0xFF);
    }

    private static void replaceColor(final byte[] array, final int[] array2, final int n, final int n2) {
        // Compares bytes, so only the low 24 bits of n and n2 count.
        final byte b = (byte)(n >> 16);
        final byte b2 = (byte)(n >> 8);
        final byte b3 = (byte)n;
        int i = array2[0], j = 0;
        while (j < array2[2]) {
            if (b == array[i] && b2 == array[i + 1] && b3 == array[i + 2]) {
                array[i] = (byte)(n2 >> 16);
                array[i + 1] = (byte)(n2 >> 8);
                array[i + 2] = (byte)n2;
                // Stops at the first match, leaving later equal entries unchanged.
                break;
            }
            ++j;
            i += 3;
        }
    }

    // Recomputes the CRC32 of the PLTE chunk (type and data)
    private static void updatePngCrc(final byte[] array, final int[] array2) {
        // The checksum covers the 4-byte type field before the data plus the data itself, as PNG
        // requires, but not the length field.
        final int n = array2[0] - 4;
        final int n2 = array2[2] * 3 + 4;
        int n3 = -1;
        // The standard CRC-32 table with reflected polynomial 0xEDB88320 is rebuilt on every call.
        final int[] array3 = new int[256];
        for (int i = 0; i < 256; ++i) {
            int n4 = i;
            for (int j = 0; j < 8; ++j) {
                if ((n4 & 0x1) == 0x1) {
                    n4 = (0xEDB88320 ^ n4 >>> 1);
                }
                else {
                    n4 >>>= 1;
                }
            }
            array3[i] = n4;
        }
        for (int k = n; k < n + n2; ++k) {
            // The byte is sign-extended before the xor, and the 0xFF mask keeps only its low bits
            // for the table index.
            n3 = (array3[(n3 ^ array[k]) & 0xFF] ^ n3 >>> 8);
        }
        final int n5 = n3 ^ -1;
        // Written big-endian into the 4 bytes after the data, replacing the old checksum.
        array[array2[1]] = (byte)(n5 >>> 24);
        array[array2[1] + 1] = (byte)(n5 >> 16);
        array[array2[1] + 2] = (byte)(n5 >> 8);
        array[array2[1] + 3] = (byte)n5;
    }
    
    static {
        // Each mode pairs source colours with target colours by position and is selected by its
        // index as a colorMode in loadImage; the fourth maps each colour to itself.
        palettes = new PaletteMode[] { new PaletteMode(new int[] { 10812, 4892 }, new int[] { 4194424, 1900854 }), new PaletteMode(new int[] { 10812, 4892 }, new int[] { 7209472, 2098176 }), new PaletteMode(new int[] { 10812, 4892 }, new int[] { 5719296, 2233344 }), new PaletteMode(new int[] { 10812, 4892 }, new int[] { 10812, 4892 }) };
    }
}
