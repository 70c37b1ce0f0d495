/*
 * Walks the main menu and its screens in one emulated game started with sound on. The menu's items
 * run 0 to 5 and wrap; the tests share that game, so each one ends back on the main menu, screen
 * 3, where any other may start.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

public class MenuTest {

    private static final Vector messages = new Vector();

    @BeforeClass
    public static void startWithSound() {
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                messages.addElement(text);
            }
        });
        Phone.startToMenu(true);
    }

    // Moves the main menu to the item at position index and opens it.
    private static void open(int index, int screen) {
        Phone.waitFor(3);
        // DOWN wraps from 5 to 0, so any index from 0 to 5 is reached.
        while (GameCanvas.selection != index) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        Phone.waitFor(screen);
        Phone.paint();
    }

    @Test
    public void mainMenuMovesAndWrapsBothWays() {
        Phone.waitFor(3);
        Phone.press(Phone.UP);
        assertEquals(5, GameCanvas.selection);
        Phone.paint();
        Phone.press(Phone.DOWN);
        assertEquals(0, GameCanvas.selection);
        Phone.press(Phone.DOWN);
        assertEquals(1, GameCanvas.selection);
        Phone.paint();
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        assertEquals(5, GameCanvas.selection);
        Phone.press(Phone.DOWN);
        assertEquals(0, GameCanvas.selection);
    }

    @Test
    public void settingsTurnSoundAndItsMusicOffAndOn() throws Exception {
        open(2, 6);
        Phone.waitFrames(3);
        // 400 is Player.STARTED: with sound on, the settings screen has music playing.
        assertEquals(400, Phone.musicState());
        Phone.press(Phone.LEFT);
        // LEFT clears bit 0 of Game.options, the sound flag, and within three frames the music has
        // left the started state.
        assertEquals(0, Game.options & 1);
        Phone.waitFrames(3);
        assertFalse(Phone.musicState() == 400);
        Phone.press(Phone.RIGHT);
        assertEquals(1, Game.options & 1);
        Phone.waitFrames(3);
        assertEquals(400, Phone.musicState());
        Phone.paint();
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(3);
    }

    @Test
    public void helpAndAboutScrollWithinTheirTextAndGoBack() {
        open(3, 4);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(3);
        open(4, 5);
        assertFalse(TextDialog.canScrollUp());
        assertTrue(TextDialog.canScrollDown());
        // Thirty presses go past the end of the text; the dialog stops at the bottom, where only
        // scrolling up remains.
        for (int i = 0; i < 30; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.paint();
        assertTrue(TextDialog.canScrollUp());
        assertFalse(TextDialog.canScrollDown());
        Phone.press(Phone.UP);
        assertTrue(TextDialog.canScrollDown());
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(3);
    }

    @Test
    public void moreGamesAsksThePhoneToOpenTheSuitesAddress() {
        messages.removeAllElements();
        // Item 1 leaves the game on the main menu, so open waits for screen 3 again.
        open(1, 3);
        Phone.waitFrames(3);
        // The emulator reports the platform request as a message holding the address, here the one
        // the suite's manifest gives.
        assertTrue(messages.toString(), messages.toString().indexOf("http://localhost/") >= 0);
    }
}
