/*
 * Bridges the phone's lifecycle to the game: startApp shows the single GameCanvas, and exitApp
 * stops its loop and resets the music before notifying the phone.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The MIDlet the phone starts: it shows the GameCanvas, which runs the game.
public final class GameMidlet extends MIDlet {

    public static GameMidlet instance;

    public GameMidlet() {
        instance = this;
    }

    protected void startApp() {
        // A later startApp, as after a pause, reuses the running canvas and its thread.
        if (GameCanvas.instance == null) {
            new GameCanvas(this).start();
        }
        Display.getDisplay(this).setCurrent(GameCanvas.instance);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        GameCanvas.instance.stop();
        MusicPlayer.reset();
    }

    public void exitApp() {
        destroyApp(true);
        notifyDestroyed();
    }
}
