package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Stage objects and pickups as GameState builds them from the maps, played through Stage. */
public class StageObjectsTest {

    @Test
    public void stage4sSwitchOpensItsGate() {
        Stage.load(4);
        PlayerSprite player = GameState.player;
        player.setPosition(150, 1056);
        player.checkpointY = 1056;
        short[][] tiles = GameState.canvas.tiles;
        // he runs left down the dip onto the climbable wall and climbs it (20)
        for (int i = 0; i < 60 && player.getState() != 20; i++) {
            Stage.frames(1, 16);
        }
        assertEquals(255, tiles[23][42]);
        // his leap off the wall strikes switch 110: gate 109 slides from column 23 to x 366
        // (column 15), where it stands open
        Stage.frames(60, 32);
        assertEquals(0, tiles[23][42]);
        assertEquals(0, tiles[15][42]);
    }

    @Test
    public void aCoinIsTakenOnceAndAPotionHealsUpToTheMaximum() {
        Stage.load(1);
        PlayerSprite player = GameState.player;
        // standing on stage 1's coin
        player.setPosition(1300, 408);
        Stage.frames(9);
        assertEquals(100, GameState.totalScore);
        player.health = player.maxHealth - 1;
        player.setPosition(700, 408);
        Stage.frames(2);
        assertEquals(player.maxHealth, player.health);
    }
}
