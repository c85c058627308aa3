/*
 * Each test loads a stage with Stage.load, then plays it with Stage.frames, which takes a frame
 * count and, when a key is held, a key mask. The tests read only the player's state number and
 * position. Mask 32 moves him right, 16 left, 4 up and 8 down.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The player on stage 2's ladder and on stage 4's climbable wall, with keys. */
public class ClimbingTest {

    @Test
    public void onTheLadderHeStaysPutUntilUpOrDownMovesHim() {
        Stage.load(2);
        Stage.frames(40);
        // He walks right until x reaches 240, where the ladder is, or until 100 frames pass.
        for (int i = 0; i < 100 && GameState.player.x < 240; i++) {
            Stage.frames(1, 32);
        }
        // Two frames of up put him on the ladder, which is state 16.
        Stage.frames(2, 4);
        assertEquals(16, GameState.player.getState());
        int y = GameState.player.y;
        // Sixty frames with no key show that he does not slide on the ladder by himself.
        Stage.frames(60);
        assertEquals(y, GameState.player.y);
        Stage.frames(2, 4);
        Stage.frames(20);
        assertTrue(GameState.player.y < y);
        y = GameState.player.y;
        Stage.frames(2, 8);
        Stage.frames(20);
        assertTrue(GameState.player.y > y);
    }

    @Test
    public void aWallClingThatSlidesToTheFloorLands() {
        Stage.load(4);
        GameState.player.setPosition(150, 1057);
        GameState.player.checkpointY = 1057;
        Stage.frames(10);
        // running into the climbable wall without pushing on: climb, cling, slide down
        for (int i = 0; i < 100 && GameState.player.getState() != 15; i++) {
            Stage.frames(1, 16);
        }
        assertEquals(15, GameState.player.getState());
        // Thirty idle frames are enough for the slide to reach the floor and return him to state
        // 0.
        Stage.frames(30);
        assertEquals(0, GameState.player.getState());
        int x = GameState.player.x;
        // Walking right afterwards proves that the landing hands control back to the keys.
        Stage.frames(10, 32);
        assertTrue(GameState.player.x > x);
    }
}
