package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Stage 9: the boss' first phase lasts until the hero's blows beat him on the floor he appears on. */
public class BossFightTest {

    @Test
    public void heroBlowsBeatTheBossWhereHeStandsThenTheFightGoesOn() {
        Stage.load(9);
        // the talks before the fight turn with fire; then the boss joins the sprites
        for (int i = 0; i < 300 && GameState.sprites.isEmpty(); i++) {
            Stage.frames(1, 2112);
            Stage.frames(1);
        }
        AttackerSprite boss = (AttackerSprite) GameState.sprites.elementAt(0);
        PlayerSprite hero = GameState.player;
        Stage.frames(20);
        assertEquals(336, boss.y);
        // the hero walks up to him and strikes with fire, blow by blow
        for (int i = 0; i < 1500 && boss.health > 0; i++) {
            if (Math.abs(boss.x - hero.x) > 40) {
                Stage.frames(1, boss.x > hero.x ? 32 : 16);
            } else {
                Stage.frames(1, 64);
                Stage.frames(1);
            }
        }
        assertTrue(boss.health <= 0);
        assertEquals(336, boss.y);
        // beaten: once his last animation is over the scene takes him off for the next phase
        for (int i = 0; i < 60 && GameState.sprites.contains(boss); i++) {
            Stage.frames(1);
        }
        assertFalse(GameState.sprites.contains(boss));
    }
}
