/*
 * Checks the exit prompt: No goes back to the main menu, Yes stops the loop and ends the MIDlet.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    @Test
    public void exitAsksAndNoReturnsWhileYesEndsTheMidlet() {
        Phone.startToMenu(false);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.waitFor(7);
        Phone.paint();
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(3);
        // setScreen resets selection to 0 on each screen change.
        assertEquals(0, GameCanvas.selection);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.waitFor(7);
        // yes: the loop ends, so the ticks stop
        GameCanvas.instance.keyPressed(Phone.LEFT_SOFT);
        GameCanvas.instance.keyReleased(Phone.LEFT_SOFT);
        Phone.sleep(300L);
        int tick = GameCanvas.tick;
        Phone.sleep(300L);
        assertEquals(tick, GameCanvas.tick);
        assertFalse(MIDletBridge.getCurrentMIDlet() == GameMidlet.instance);
    }
}
