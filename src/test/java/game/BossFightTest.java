package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Stage 9: the boss' first phase lasts until the hero's blows beat him on the floor he appears on. */
public class BossFightTest {

    /** Stage 9 up to the first fight: the talks before it turn with fire, then the boss appears. */
    private static AttackerSprite boss() {
        Stage.load(9);
        for (int i = 0; i < 300 && GameState.sprites.isEmpty(); i++) {
            Stage.frames(1, 2112);
            Stage.frames(1);
        }
        Stage.frames(20);
        return (AttackerSprite) GameState.sprites.elementAt(0);
    }

    @Test
    public void heroBlowsBeatTheBossWhereHeStandsThenTheFightGoesOn() {
        AttackerSprite boss = boss();
        PlayerSprite hero = GameState.player;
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

    @Test
    public void theBossTurnsToAHeroBehindHim() {
        AttackerSprite boss = boss();
        PlayerSprite hero = GameState.player;
        hero.setPosition(boss.x + (boss.facing == 8 ? 60 : -60), 320);
        byte away = boss.facing;
        for (int i = 0; i < 60 && boss.facing == away; i++) {
            Stage.frames(1);
        }
        assertEquals(boss.x < hero.x ? 2 : 8, boss.facing);
    }
}
