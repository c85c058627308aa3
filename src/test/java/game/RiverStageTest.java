package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import unnamed.Canvas2;
import unnamed.Emulator;
import unnamed.InputState;
import unnamed.MenuScreen;

public class RiverStageTest {

    @After
    public void releaseKeys() {
        InputState.clear();
    }

    @Test
    public void theBoatGlidesInSailsWithTheRiverAndSteers() {
        Emulator.init();
        GameState.setStageId(3);
        Canvas2 river = new Canvas2();
        river.columns = 100;
        river.rows = 14;
        river.tiles = new short[100][14];
        GameState.canvas = river;
        MenuScreen.init(river, 240, 320);
        MenuScreen.camera.x = 0;
        RiverStage.setup(new GameStateMachine(null, null), (byte) 3);
        BoatSprite boat = new BoatSprite(-60, 142);
        GameState.boat = boat;
        for (int i = 0; i < 40; i++) {
            RiverStage.update();
            boat.update();
        }
        assertEquals(80, MenuScreen.camera.x);
        assertEquals(1, boat.getState());
        assertTrue(boat.x >= MenuScreen.camera.x + 30);
        int y = boat.y;
        InputState.keyDown(8);
        InputState.poll();
        for (int i = 0; i < 10; i++) {
            RiverStage.update();
            boat.update();
        }
        assertTrue(boat.y > y);
    }
}
