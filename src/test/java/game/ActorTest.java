package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The player and the map enemies on stages 1, 4 and 9, played with keys through Stage. */
public class ActorTest {

    private PlayerSprite player;

    /** Loads a stage and stands the player at x, y. */
    private void at(int stage, int x, int y) {
        Stage.load(stage);
        player = GameState.player;
        player.setPosition(x, y);
        player.checkpointY = y;
    }

    /** Stage 1's first guard, once it has struck the player standing in its way. */
    private Actor2 guard() {
        at(1, 440, 408);
        for (int i = 0; i < 99 && GameState.sprites.isEmpty(); i++) {
            Stage.frames(1);
        }
        Stage.frames(8);
        player.setPosition(444, 408);
        return (Actor2) GameState.sprites.elementAt(0);
    }

    /** Plays with the keys held until the player dies; gives the cause. */
    private int death(int keys) {
        for (int i = 0; i < 99 && player.getState() != 18; i++) {
            Stage.frames(1, keys);
        }
        return player.deathCause;
    }

    @Test
    public void thePlayerWalksIntoAWallJumpsAndLands() {
        at(4, 100, 1512);
        Stage.frames(10);
        assertEquals(1513, player.y);
        // the room's left wall (x 0..23) stops him while he keeps walking
        Stage.frames(15, 16);
        assertEquals(1, player.getState());
        assertEquals(35, player.x);
        Stage.frames(16, 36);
        assertTrue(player.y < 1450);
        Stage.frames(12);
        assertEquals(1513, player.y);
        assertTrue(player.x > 35);
    }

    @Test
    public void bothDirectionsPressedInTheSpringAfterADoubleJumpKeepHisWay() {
        at(1, 400, 408);
        Stage.frames(10);
        // a run to the right, a jump and a second jump in the air: the spring (5) follows
        Stage.frames(4, 32);
        for (int i = 0; i < 99 && player.getState() != 4; i++) {
            Stage.frames(1, 36);
        }
        for (int i = 0; i < 99 && player.getState() != 5; i++) {
            Stage.frames(1, i < 2 ? 36 : 32);
        }
        Stage.frames(1);
        int x = player.x;
        Stage.frames(1, 48);
        assertTrue(player.x > x);
    }

    @Test
    public void aBlowFlinchesTheGuardAndOneInTheTimedWindowKnocksItBack() {
        Actor2 guard = guard();
        Stage.frames(1, 64);
        Stage.frames(1);
        assertEquals(60 - 24, guard.health);
        assertEquals(2, guard.getState());
        // the next blow lands as the hit shield wears off, in the attack's timed window
        for (int i = 0; i < 20 && guard.health == 36; i++) {
            Stage.frames(1, 64);
        }
        assertEquals(9, guard.getState());
        assertTrue(guard.velX > 0 && guard.velY < 0);
        // and it comes down on the floor
        Stage.frames(4);
        assertEquals(408, guard.y);
    }

    @Test
    public void theIceHurtsAFrozenGuardYetLeavesItOpenToHits() {
        Actor2 guard = guard();
        // weapon 1 at level 3, as bought in the shop, taken up with '*'
        GameState.hitCounts[1] = 3;
        Stage.frames(1, 65536);
        Stage.frames(1, 64);
        Stage.frames(19);
        // both blows of the attack (24 each) and two ticks of the ice (4 each)
        assertEquals(4, guard.health);
    }

    @Test
    public void theEnemiesTheBossThrowsTakeNoDamageYetStrikeTheHero() {
        Stage.load(9);
        // drawn by the interlude between the boss' phases
        GameScreen.texts = new String[96];
        // Each enemy is dealt its health by hand in one blow, as the hero's (the fight is
        // BossFightTest's); the first that keeps it is thrown by the boss in its second phase.
        Actor2 thrown = null;
        for (int i = 0; i < 2000 && thrown == null; i++) {
            Stage.frames(1, i % 2 * 2112);
            for (int k = 0; k < GameState.sprites.size(); k++) {
                Actor2 enemy = (Actor2) GameState.sprites.elementAt(k);
                if (enemy.health <= 0) {
                    continue;
                }
                enemy.setReaction((byte) 2);
                enemy.takeDamage(enemy.health);
                if (enemy.health > 0) {
                    thrown = enemy;
                }
            }
        }
        for (int i = 0; i < 99 && !thrown.hitFlag; i++) {
            Stage.frames(1);
        }
        assertEquals(25, GameState.player.getState());
    }

    @Test
    public void aLongFallAndThePoisonKillWithTheirCause() {
        // from the top of a double jump off stage 4's start ledge, down to the floor at y 408
        at(4, 36, 144);
        assertEquals(player.DEATH_FALL, death(36));
        // walking into the poison on the bottom floor
        at(4, 330, 1728);
        assertEquals(player.DEATH_POISON, death(16));
    }
}
