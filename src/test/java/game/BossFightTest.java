package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/** Stage 9: the boss' first phase lasts until the boss is beaten, blow by blow. */
public class BossFightTest {

    @Test
    public void phaseOneWaitsForTheBossToBeBeatenThenGoesOn() throws Exception {
        Stage.load(9);
        Field field = GameState.class.getDeclaredField("scene");
        field.setAccessible(true);
        BattleScene2 scene = (BattleScene2) field.get(null);
        for (int i = 0; i < 300 && scene.getState() != 84; i++) {
            Stage.frames(1, 2112);
            Stage.frames(1);
        }
        assertEquals(84, scene.getState());
        Stage.frames(100);
        assertEquals(84, scene.getState());
        AttackerSprite boss = (AttackerSprite) GameState.sprites.elementAt(0);
        boss.setReaction((byte) 2);
        boss.takeDamage(24);
        assertTrue(boss.isShielded());
        // the boss replaces Actor2.update, yet its hit shield wears off for the next blow
        Stage.frames(10);
        assertFalse(boss.isShielded());
        assertEquals(84, scene.getState());
        boss.setReaction((byte) 2);
        boss.takeDamage(boss.health);
        for (int i = 0; i < 60 && scene.getState() == 84; i++) {
            Stage.frames(1);
        }
        assertEquals(76, scene.getState());
    }
}
