package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.Canvas2;
import unnamed.Emulator;

public class SettingsTest {

    @Test
    public void aHintUnlocksItsKeys() throws Exception {
        Emulator.init();
        GameState.setStageId(0);
        Canvas2 map = new Canvas2();
        map.load("/stage0");
        GameState.canvas = map;
        PlayerSprite player = new PlayerSprite(168, 888);
        player.collisionBox = new short[]{-10, -40, 20, 40};
        GameState.player = player;
        // Stage 0 starts with the right keys only; the jump hint there adds up (260).
        GameState.setControlFlags(4130);
        Settings settings = new Settings(player);
        settings.update();
        assertTrue(settings.isActive());
        assertEquals(114, GameState.pendingSprite.id);
        assertEquals(4130 | 260 | 2 | 0x20000, GameScreen.keyMask);
        settings.release();
        GameScreen.keyMask = -1;
        GameState.pendingSprite = null;
    }
}
