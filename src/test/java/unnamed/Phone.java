package unnamed;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.microemu.app.Headless;

/**
 * Runs the game in MicroEmulator's headless phone, in this JVM and on its class loader, so that a
 * test sees the game's own statics. One game per JVM; the suite's attributes come from its
 * manifest.
 */
final class Phone {

    /**
     * Keys without a digit are sent as these raw negative codes; digit keys use the Canvas
     * constants instead.
     */
    static final int LEFT_SOFT = -6;

    static final int RIGHT_SOFT = -7;

    static final int UP = -1;

    static final int DOWN = -2;

    static final int LEFT = -3;

    static final int RIGHT = -4;

    static final int FIRE = -5;

    private Phone() {
    }

    // Starts the game and answers the sound prompt, then waits for the main menu.
    static void startToMenu(boolean sound) {
        start();
        // Screen 2 takes the sound answer: left soft turns sound on, right soft turns it off.
        waitFor(2);
        press(sound ? LEFT_SOFT : RIGHT_SOFT);
        // From screen 16 a key press leads on to the main menu, screen 3.
        waitFor(16);
        press(Canvas.KEY_NUM1);
        waitFor(3);
    }

    /**
     * Only the first call launches the game. A later call still waits for screen 0, so it times
     * out once the game has left the logo.
     */
    static synchronized void start() {
        if (GameMidlet.instance == null) {
            // With the system class loader, the game's classes are the ones this test loaded, so
            // GameMidlet, GameCanvas and Game statics are shared.
            Headless.main(new String[] { "--usesystemclassloader", "--propertiesjad",
                    "target/classes/META-INF/MANIFEST.MF", "unnamed.GameMidlet" });
        }
        // the logo's first frame runs once the screen is entered
        waitFor(0);
        waitFrames(1);
    }

    // Waits for the game to reach screen, failing after ten seconds.
    static void waitFor(int screen) {
        long end = System.currentTimeMillis() + 10000L;
        while (GameCanvas.screen != screen) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("screen " + GameCanvas.screen + " where " + screen + " was awaited");
            }
            sleep(10L);
        }
    }

    // Presses and releases a key, then lets the game loop run two frames.
    static void press(int keyCode) {
        GameCanvas.instance.keyPressed(keyCode);
        GameCanvas.instance.keyReleased(keyCode);
        waitFrames(2);
    }

    // Waits while the game loop runs count frames, failing after ten seconds.
    static void waitFrames(int count) {
        // The target is counted from the tick at entry, so count means frames run after this call.
        int end = GameCanvas.tick + count;
        long timeout = System.currentTimeMillis() + 10000L;
        while (GameCanvas.tick < end) {
            if (System.currentTimeMillis() > timeout) {
                throw new AssertionError("the game loop stopped at tick " + GameCanvas.tick);
            }
            sleep(5L);
        }
    }

    // Stops the game loop, so that a test can run frames itself.
    static void takeOver() {
        GameCanvas.instance.stop();
        // The pause lets a frame the loop had already begun end before the test runs frames of its
        // own.
        sleep(200L);
    }

    // Runs one frame as the loop does, with key pressed in it when it is not 0.
    static void frame(int keyCode) {
        if (keyCode != 0) {
            // The key is pressed and released before the frame runs, as a quick tap between two
            // loop frames would be.
            GameCanvas.instance.keyPressed(keyCode);
            GameCanvas.instance.keyReleased(keyCode);
        }
        GameCanvas.instance.frame();
    }

    // Paints the current screen as the phone would, so that a drawing fault fails the test.
    static void paint() {
        Game.paint(Image.createImage(GameCanvas.width, GameCanvas.height).getGraphics());
    }

    // The state of the music player, or -1 without one.
    static int musicState() throws Exception {
        // The player is a private static, read by reflection; it is null until a piece is loaded.
        Field field = MusicPlayer.class.getDeclaredField("player");
        field.setAccessible(true);
        Player player = (Player) field.get(null);
        return player == null ? -1 : player.getState();
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ex) {
            // Turns an interruption into a test failure, so callers need no throws clause.
            throw new AssertionError(ex);
        }
    }
}
