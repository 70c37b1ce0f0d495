package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class StartTest {

    @Test
    public void logoSoundPromptLoadingTitleAndMainMenu() throws Exception {
        // This test needs a fresh game, since start waits for the logo on screen 0.
        Phone.start();
        Phone.paint();
        Phone.waitFor(2);
        Phone.paint();
        Phone.press(Phone.RIGHT_SOFT);
        // sound off: the loading screen runs its steps and hands over to the title
        assertEquals(0, Game.options & 1);
        Phone.waitFor(16);
        Phone.paint();
        Phone.press(Phone.FIRE);
        Phone.waitFor(3);
        Phone.paint();
        assertEquals(0, GameCanvas.selection);
        // with sound off no piece plays
        assertFalse(Phone.musicState() == 400);
    }
}
