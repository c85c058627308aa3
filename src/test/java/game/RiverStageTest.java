/*
 * Plays stage 3 through Stage for fixed numbers of frames and checks the boat that GameState
 * holds. After 40 frames the boat is in state 1, at least 30 px right of a moved camera. Holding
 * keys 8 then moves it down, and sinking it costs a life while the frame clock keeps running.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.MenuScreen;

/** Stage 3's river: the boat glides in, sails with the river and steers. */
public class RiverStageTest {

    @Test
    public void theBoatGlidesInSailsWithTheRiverAndSteers() {
        Stage.load(3);
        Stage.frames(40);
        assertEquals(1, GameState.boat.getState());
        assertTrue(MenuScreen.camera.x > 0);
        assertTrue(GameState.boat.x >= MenuScreen.camera.x + 30);
        int y = GameState.boat.y;
        // Keys 8 are held for 10 frames; y grows downward in lcdui, so a larger y means the boat
        // moved down.
        Stage.frames(10, 8);
        assertTrue(GameState.boat.y > y);
    }

    @Test
    public void aSunkBoatComesBackWithTheClockRunning() {
        Stage.load(3);
        Stage.frames(40);
        int lives = GameState.lives;
        // a death on stage 0, where the clock stands, saved "paused" before
        GameState.timerPausedPrev = true;
        GameState.timerPaused = false;
        GameState.boat.hit(GameState.boat.health);
        // Advances one frame at a time until the boat reaches state 7, for at most 100 frames,
        // before lives and the clock are read.
        for (int i = 0; i < 100 && GameState.boat.getState() != 7; i++) {
            Stage.frames(1);
        }
        assertEquals(lives - 1, GameState.lives);
        assertFalse(GameState.timerPaused);
        int clock = GameState.frameOffset;
        Stage.frames(10);
        assertTrue(GameState.frameOffset > clock);
    }
}
