/*
 * Loads the stage 0 map, puts a player just past its first hint, and checks that one Settings
 * update activates the hint, queues sprite 112 and sets GameScreen.keyMask. The last lines put
 * keyMask back to -1 and pendingSprite to null, because both are static and shared with other
 * tests.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.Canvas2;
import unnamed.Emulator;

public class SettingsTest {

    @Test
    public void aHintReachedOrPassedUnlocksItsKeys() throws Exception {
        Emulator.init();
        GameState.setStageId(0);
        Canvas2 map = new Canvas2();
        map.load("/stage0");
        GameState.canvas = map;
        // 28 px past the first hint (72), as after a jump
        PlayerSprite player = new PlayerSprite(100, 888);
        player.collisionBox = new short[]{-10, -40, 20, 40};
        GameState.player = player;
        // With no keys yet, the first hint unlocks right (4128).
        GameState.setControlFlags(0);
        Settings settings = new Settings(player);
        settings.update();
        assertTrue(settings.isActive());
        assertEquals(112, GameState.pendingSprite.id);
        assertEquals(4128 | 2 | 0x20000, GameScreen.keyMask);
        settings.release();
        GameScreen.keyMask = -1;
        GameState.pendingSprite = null;
    }
}
