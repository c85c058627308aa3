package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

import unnamed.Canvas2;
import unnamed.Emulator;
import unnamed.SpriteSheet;

public class StageObjectsTest {

    private PlayerSprite player;

    @Before
    public void setUp() {
        Emulator.init();
        GameState.setStageId(5);
        Canvas2 map = new Canvas2();
        map.columns = 60;
        map.rows = 20;
        map.tiles = new short[60][20];
        GameState.canvas = map;
        GameState.dyoSheet = new SpriteSheet();
        GameState.stageObjects = new Vector();
        GameState.completedFlags = new boolean[32];
        player = new PlayerSprite(0, 0);
        player.collisionBox = new short[]{-8, -40, 16, 40};
        GameState.player = player;
    }

    @Test
    public void aGateOpensOnItsTrigger() {
        Gate gate = new Gate(240, 240, (byte) 2, 336, (byte) 2);
        gate.setId(125);
        StageTrigger trigger = new StageTrigger(100, 240, (byte) 2, 125);
        GameState.stageObjects.addElement(gate);
        GameState.stageObjects.addElement(trigger);
        assertEquals(255, GameState.canvas.tiles[10][8]);
        trigger.update();
        gate.update();
        assertEquals(240, gate.x);
        // The player steps on the plate: the gate slides to endX, where it stands open.
        player.setPosition(100, 240);
        trigger.update();
        assertEquals(3, trigger.getState());
        for (int i = 0; i < 30; i++) {
            gate.update();
        }
        assertEquals(336, gate.x);
        assertEquals(0, GameState.canvas.tiles[10][8]);
        assertEquals(0, GameState.canvas.tiles[14][8]);
    }

    @Test
    public void aPickupIsCollectedOnce() {
        int score = GameState.totalScore;
        ItemPickup coin = new ItemPickup((byte) 2, 300, 200, 4);
        player.setPosition(100, 200);
        assertFalse(coin.collect(player));
        player.setPosition(300, 200);
        assertTrue(coin.collect(player));
        assertTrue(coin.isDead());
        assertTrue(GameState.completedFlags[4]);
        assertTrue(GameState.totalScore > score);
        assertFalse(coin.collect(player));
    }

    @Test
    public void aPotionHealsUpToTheMaximum() {
        ItemPickup potion = new ItemPickup((byte) 1, 300, 200, 5);
        player.setPosition(300, 200);
        player.health = player.maxHealth - 1;
        assertTrue(potion.collect(player));
        assertEquals(player.maxHealth, player.health);
    }
}
