package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Races on the program's own screens and tracks, with the frames run by the test so that a whole
 * race takes seconds.
 */
public class RaceTest {

    /**
     * Every test shares this one game, and JUnit's order is not fixed. So each test must leave the
     * game on the main menu, where startRace begins.
     */
    @BeforeClass
    public static void startAndTakeOver() {
        Phone.startToMenu(false);
        Phone.takeOver();
    }

    // A frame with the key pressed in it, then a plain one, painted as the phone would.
    private static void key(int keyCode) {
        Phone.frame(keyCode);
        Phone.frame(0);
        Phone.paint();
    }

    // Runs frames until the screen is reached.
    private static void until(int screen) {
        // The 300-frame cap turns a screen that is never reached into an assertion naming the
        // screen actually reached.
        for (int i = 0; i < 300 && GameCanvas.screen != screen; i++) {
            Phone.frame(0);
        }
        assertEquals(screen, GameCanvas.screen);
        Phone.paint();
    }

    // Runs the countdown: the left soft key pauses only a started race.
    private static void untilStarted() {
        for (int i = 0; i < 80 && !Game.raceState.raceStarted; i++) {
            Phone.frame(0);
        }
        assertTrue(Game.raceState.raceStarted);
    }

    // From the main menu through character and track select to the race on track position.
    private static void startRace(int track) {
        until(3);
        // This loop has no frame cap: it ends only once DOWN brings the selection round to 0.
        while (GameCanvas.selection != 0) {
            key(Phone.DOWN);
        }
        key(Phone.FIRE);
        until(15);
        key(Phone.FIRE);
        until(11);
        // Track is an index into Game.trackIds, one RIGHT per step, as checked below.
        for (int i = 0; i < track; i++) {
            key(Phone.RIGHT);
        }
        key(Phone.FIRE);
        until(12);
        assertEquals(Game.trackIds[track], Game.selectedTrack);
    }

    // Races on track position, braking through the first frames, to the ranking and back to
    // character select; returns the player's finish.
    private static int race(int track, int brakeFrames) {
        startRace(track);
        Racer player = Game.raceState.cars[Game.selectedCharacter];
        int banners = 0;
        if (brakeFrames > 0) {
            // DOWN is held from the first frame and released at brakeFrames. With 0 it is never
            // held and the player drives alone.
            GameCanvas.instance.keyPressed(Phone.DOWN);
        }
        // Phase 5 ends the race; 12000 frames bound a race that never ends.
        for (int frame = 0; frame < 12000 && Game.phase != 5; frame++) {
            if (frame == brakeFrames) {
                GameCanvas.instance.keyReleased(Phone.DOWN);
            }
            Phone.frame(0);
            // Timer value 22 marks the first frame of a lap banner. Three laps give two banners
            // and checkpoint 3, because the last lap ends the race instead.
            if (Game.raceState.lapFlashTimer == 22) {
                banners++;
                assertEquals(banners, player.checkpoint);
            }
            // Painting every 25th frame still exercises drawing without slowing a long race.
            if (frame % 25 == 0) {
                Phone.paint();
            }
        }
        assertEquals(5, Game.phase);
        assertTrue(player.finished);
        assertEquals(3, player.checkpoint);
        assertEquals(2, banners);
        for (int i = 0; i < Game.raceState.carCount; i++) {
            assertTrue(Game.raceState.cars[i].finishTick > 0);
            assertFalse(Game.raceState.cars[i].crashTimer > 20);
        }
        // the ranking follows the "race over" banner
        for (int i = 0; i < 110; i++) {
            Phone.frame(0);
        }
        Phone.paint();
        key(Phone.RIGHT_SOFT);
        until(15);
        return player.finishTick;
    }

    @Test
    public void leftAloneThePlayerFinishesThreeLapsAndOnlyItsBestTimeIsKept() {
        // a time kept for another track does not stand in for this one's
        Game.lapTimes[0][3] = 1;
        int time = race(0, 0);
        assertEquals(time, Game.lapTimes[0][0]);
        assertEquals(time, GameCanvas.readInt(GameCanvas.loadRecord("game"), 0));
        // a second, slower race on the same track keeps the first time
        key(Phone.RIGHT_SOFT);
        // Braking for the first 400 frames makes this race slower than the first.
        assertTrue(race(0, 400) > time);
        assertEquals(time, Game.lapTimes[0][0]);
        assertEquals(time, GameCanvas.readInt(GameCanvas.loadRecord("game"), 0));
        // the next start reads the record back
        Game.lapTimes[0][0] = 119980;
        GameCanvas.setScreen(1);
        until(16);
        assertEquals(time, Game.lapTimes[0][0]);
        key(Phone.FIRE);
    }

    @Test
    public void pauseMenuResumesRestartsOpensSettingsAndHelpAndLeaves() {
        startRace(1);
        untilStarted();
        RaceTrack race = Game.raceState;
        // a car close to the camera is drawn
        Racer car = race.cars[(Game.selectedCharacter + 1) % race.cars.length];
        // Placing the car at the screen centre, 100 high, makes it drawn wherever it is on the
        // track.
        car.screenX = GameCanvas.centerX;
        car.screenY = GameCanvas.centerY;
        car.screenHeight = 100;
        Image image = Image.createImage(GameCanvas.width, GameCanvas.height);
        car.paint(image.getGraphics());
        int[] pixels = new int[GameCanvas.width * GameCanvas.height];
        image.getRGB(pixels, 0, GameCanvas.width, 0, 0, GameCanvas.width, GameCanvas.height);
        int drawn = 0;
        for (int i = 0; i < pixels.length; i++) {
            // Pixel 0 is taken as the background; any other colour counts as drawn.
            drawn += pixels[i] != pixels[0] ? 1 : 0;
        }
        assertTrue(drawn > 0);
        key(Phone.LEFT_SOFT);
        int progress = race.progress;
        key(0);
        assertEquals("paused", progress, race.progress);
        key(Phone.FIRE);
        key(0);
        assertTrue("resumed", race.progress > progress);
        // restart, after a yes
        key(Phone.LEFT_SOFT);
        key(Phone.DOWN);
        key(Phone.FIRE);
        for (int i = 0; i < 6; i++) {
            key(0);
        }
        key(Phone.FIRE);
        until(12);
        assertFalse(race == Game.raceState);
        assertNotNull(Game.raceState);
        assertEquals(Game.trackIds[1], Game.selectedTrack);
        race = Game.raceState;
        untilStarted();
        // settings and help come back to the paused race, however long it stayed paused
        key(Phone.LEFT_SOFT);
        key(Phone.DOWN);
        key(Phone.DOWN);
        for (int i = 0; i < 30; i++) {
            key(0);
        }
        key(Phone.FIRE);
        // Two DOWNs lead to screen 6 and three to screen 4; both return to the paused race, screen
        // 12.
        until(6);
        key(Phone.RIGHT_SOFT);
        until(12);
        key(Phone.DOWN);
        key(Phone.DOWN);
        key(Phone.DOWN);
        key(Phone.FIRE);
        until(4);
        key(Phone.RIGHT_SOFT);
        until(12);
        assertSame(race, Game.raceState);
        // main menu, after a yes, releases the race
        for (int i = 0; i < 4; i++) {
            key(Phone.DOWN);
        }
        key(Phone.FIRE);
        for (int i = 0; i < 6; i++) {
            key(0);
        }
        key(Phone.FIRE);
        until(3);
        assertNull(Game.raceState);
    }

}
