package game;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Stage 9: the boss' first phase lasts until the boss is beaten, blow by blow. */
public class BossFightTest {

    @Test
    public void phaseOneWaitsForTheBossToBeBeatenThenGoesOn() {
        Stage.load(9);
        // the talks before the fight turn with fire; then the boss joins the sprites
        for (int i = 0; i < 300 && GameState.sprites.isEmpty(); i++) {
            Stage.frames(1, 2112);
            Stage.frames(1);
        }
        AttackerSprite boss = (AttackerSprite) GameState.sprites.elementAt(0);
        Stage.frames(100);
        assertTrue(GameState.sprites.contains(boss));
        boss.setReaction((byte) 2);
        boss.takeDamage(24);
        assertTrue(boss.isShielded());
        // the boss replaces Actor2.update, yet its hit shield wears off for the next blow
        Stage.frames(10);
        assertFalse(boss.isShielded());
        assertTrue(GameState.sprites.contains(boss));
        boss.setReaction((byte) 2);
        boss.takeDamage(boss.health);
        // beaten: once his last animation is over the scene takes him off for the next phase
        for (int i = 0; i < 60 && GameState.sprites.contains(boss); i++) {
            Stage.frames(1);
        }
        assertFalse(GameState.sprites.contains(boss));
    }
}
