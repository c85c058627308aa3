package game;

import static org.junit.Assert.assertEquals;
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
        Stage.frames(10, 8);
        assertTrue(GameState.boat.y > y);
    }
}
