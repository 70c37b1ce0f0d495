package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The game's screen and loop. Every 50 ms it updates the current screen, its music and the tick,
 * then repaints. Keys are kept as one bit each: digits 0 to 9 are bits 0 to 9, then up, down,
 * left, right, fire, the left soft key and the right soft key are bits 10 to 16.
 */
public final class GameCanvas extends Canvas implements Runnable {

    public static GameCanvas instance;

    public static GameMidlet midlet;

    public static int width;

    public static int height;

    public static int centerX;

    public static int centerY;

    public static Font font;

    public static int lineHeight;

    public static int charWidth;

    // The screen shown, -1 until the resources are loaded.
    public static int screen = -1;

    public static int screenTicks;

    public static int selection;

    public static int tick;

    // The keys pressed since the previous frame.
    public static int anyKey;

    private static int pendingKeys;

    private static int heldKeys;

    private static final Random randomizer = new Random();

    private static Image logo;

    private boolean running;

    public GameCanvas(GameMidlet midlet) {
        instance = this;
        GameCanvas.midlet = midlet;
        // Full-screen mode comes first so the sizes read below cover the whole display.
        setFullScreenMode(true);
        width = getWidth();
        height = getHeight();
        centerX = width / 2;
        centerY = height / 2;
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        lineHeight = font.getHeight();
        charWidth = font.charWidth('\u5f00');
    }

    public void start() {
        this.running = true;
        new Thread(this).start();
    }

    public void stop() {
        // This only clears the flag; the loop ends after the frame in progress.
        this.running = false;
    }

    public void run() {
        // Resources load on the loop thread before the first frame, while screen is still -1.
        Game.loadResources();
        while (this.running) {
            long frameStart = System.currentTimeMillis();
            frame();
            // The frame budget is 50 ms (20 frames a second); a frame that overruns starts the
            // next one at once.
            long rest = 50L - (System.currentTimeMillis() - frameStart);
            if (rest > 0L) {
                try {
                    Thread.sleep(rest);
                } catch (InterruptedException ex) {
                }
            }
        }
    }

    // One frame: the keys pressed since the last one, the screen's update and music, then a repaint.
    void frame() {
        // Snapshot and clear under the lock the key handlers use, so a press arriving between the
        // read and the reset is not lost.
        synchronized (this) {
            anyKey = pendingKeys;
            pendingKeys = 0;
        }
        Game.update();
        Game.updateMusic();
        tick++;
        repaint();
        // This waits for the paint to finish, so the next update never changes state while it is
        // being drawn.
        serviceRepaints();
    }

    protected void paint(Graphics graphics) {
        Game.paint(graphics);
    }

    private int keyBit(int keyCode) {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            // For KEY_NUM5 this gives 1 << 5, which is 32.
            return 1 << keyCode - KEY_NUM0;
        }
        // the soft keys' codes on the emulated phone
        if (keyCode == -6) {
            return 1 << 15;
        }
        if (keyCode == -7) {
            return 1 << 16;
        }
        switch (getGameAction(keyCode)) {
            case UP:
                return 1 << 10;
            case DOWN:
                return 1 << 11;
            case LEFT:
                return 1 << 12;
            case RIGHT:
                return 1 << 13;
            case FIRE:
                return 1 << 14;
            default:
                return 0;
        }
    }

    protected synchronized void keyPressed(int keyCode) {
        int bit = keyBit(keyCode);
        pendingKeys |= bit;
        // A held key sets pendingKeys only when it goes down, so holding it counts as one press;
        // heldKeys keeps the bit until release.
        heldKeys |= bit;
    }

    protected synchronized void keyReleased(int keyCode) {
        heldKeys &= ~keyBit(keyCode);
    }

    // True when one of the keys in mask was pressed this frame.
    public static boolean isKeyPressed(int mask) {
        return (anyKey & mask) != 0;
    }

    public static boolean isHeld(int mask) {
        return (heldKeys & mask) != 0;
    }

    public static void resetKeys() {
        anyKey = 0;
        pendingKeys = 0;
        heldKeys = 0;
    }

    public static void setScreen(int next) {
        // The old screen's onExit runs while screen still holds its number, and onEnter runs only
        // after the counters are reset for the new one.
        Game.onExit();
        screen = next;
        screenTicks = 0;
        selection = 0;
        Game.onEnter();
    }

    // 0 to n - 1
    public static int random(int n) {
        // n must be positive, or nextInt throws.
        return randomizer.nextInt(n);
    }

    // a to b - 1
    public static int randomInt(int a, int b) {
        // b must be greater than a.
        return a + random(b - a);
    }

    // The first record of the store, or null when there is none.
    public static byte[] loadRecord(String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            // Record IDs start at 1, and only that first record is used; a store that does not
            // exist throws and yields null.
            byte[] data = store.getNumRecords() > 0 ? store.getRecord(1) : null;
            store.closeRecordStore();
            return data;
        } catch (Exception ex) {
            return null;
        }
    }

    public static void saveRecord(String name, byte[] data) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() == 0) {
                // The first save adds record 1 and later saves overwrite it, so the store never
                // holds more than one record.
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception ex) {
            TriangleDrawer.printDebug("saveRecord " + ex);
        }
    }

    // A big-endian int.
    public static int readInt(byte[] data, int offset) {
        // The masks stop sign extension, so bytes 00 00 01 FF read as 511, not -1.
        return (data[offset] & 0xFF) << 24 | (data[offset + 1] & 0xFF) << 16 | (data[offset + 2] & 0xFF) << 8
                | data[offset + 3] & 0xFF;
    }

    // Writes a big-endian int and returns the offset after it.
    public static int writeInt(int value, byte[] data, int offset) {
        data[offset] = (byte) (value >> 24);
        data[offset + 1] = (byte) (value >> 16);
        data[offset + 2] = (byte) (value >> 8);
        data[offset + 3] = (byte) value;
        return offset + 4;
    }

    // The logo is a blank placeholder: a new image is white.
    public static void enterLogo() {
        logo = Image.createImage(width, height);
    }

    public static void paintLogo(Graphics graphics) {
        graphics.drawImage(logo, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    // After two seconds the logo gives way to the sound prompt.
    public static void updateLogo() {
        if (++screenTicks >= 40) {
            setScreen(2);
        }
    }

    public static void leaveLogo() {
        logo = null;
    }

    public static void paintExit(Graphics graphics) {
        TriangleDrawer.clearScreen(graphics, 0);
        TextDialog.drawOutlinedString(graphics, "\u662f\u5426\u9000\u51fa\u6e38\u620f\uff1f", centerX, centerY,
                Graphics.TOP | Graphics.HCENTER, 16776960, 5705786);
        drawLeftSoftKey(graphics, "\u662f");
        drawRightSoftKey(graphics, "\u5426");
    }

    // The left soft key leaves the game, the right one goes back to the main menu.
    public static void updateExit() {
        // 32768 is bit 15 and 65536 is bit 16, the soft-key bits from keyBit.
        if (isKeyPressed(32768)) {
            midlet.exitApp();
        } else if (isKeyPressed(65536)) {
            setScreen(3);
        }
    }

    public static void drawLeftSoftKey(Graphics graphics, String label) {
        TextDialog.drawOutlinedString(graphics, label, 2, height - 2, Graphics.BOTTOM | Graphics.LEFT, 16777215, 0);
    }

    public static void drawRightSoftKey(Graphics graphics, String label) {
        TextDialog.drawOutlinedString(graphics, label, width - 2, height - 2, Graphics.BOTTOM | Graphics.RIGHT,
                16777215, 0);
    }

    // Asks the phone to open the address the suite's More-Games-URL attribute gives.
    public static void openMoreGames() {
        try {
            midlet.platformRequest(midlet.getAppProperty("More-Games-URL"));
        } catch (Exception ex) {
            TriangleDrawer.printDebug("openMoreGames " + ex);
        }
    }
}
