package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** What an enemy's death gives on stage 1, played frame by frame as GameStateMachine state 1 does. */
public class EnemyDeathTest {

    @Before
    public void setUp() {
        Stage.load(1);
    }

    /** Puts the player by a guard of the map and kills it through its own death state. */
    private static void killGuard(int x) {
        GameState.player.setPosition(x, 408);
        Stage.frames(1);
        // the key hint passed on the way is shown first
        for (int i = 0; i < 300 && GameState.sprites.isEmpty(); i++) {
            Stage.frames(1);
        }
        Actor2 guard = (Actor2) GameState.sprites.lastElement();
        guard.takeDamage(guard.health);
        for (int i = 0; i < 100 && !guard.isDead(); i++) {
            Stage.frames(1);
        }
        assertTrue(guard.isDead());
    }

    @Test
    public void aDeadEnemyDropsASoulOrbAndTwoOnceTheSoulEaterIsBought() {
        killGuard(420);
        assertEquals(1, GameState.effects.size());
        GameScreen.saveData[0] = 1;
        GameState.effects.removeAllElements();
        killGuard(800);
        assertEquals(2, GameState.effects.size());
    }

    @Test
    public void theStatsPanelRowsShowSoulsItemsAndKills() {
        GameScreen.scaleIndex = 0;
        killGuard(420);
        // the orb rises, then dives at the player standing by
        for (int i = 0; i < 100 && GameState.effects.size() > 0; i++) {
            Stage.frames(1);
        }
        assertEquals(0, GameState.effects.size());
        GameState.player.setPosition(1300, 408);
        Stage.frames(2);
        GameState.engine.changeState(16);
        // rows 46-48 of the panel: soul, item, kill points
        assertEquals(100, GameState.statsBuffer[0]);
        assertEquals(100, GameState.statsBuffer[2]);
        assertEquals(100, GameState.statsBuffer[1]);
    }

    @Test
    public void oneHitAndInvincibleEndWithTheStage() {
        // as shop items 8 and 9 set them on stage 1
        Actor.debugPowerScale = true;
        Actor.debugInvincible = true;
        GameState.tryAdvanceStage();
        assertEquals(2, GameState.getStageId());
        while (GameState.progressPercent() < 100) {
            GameState.tickStage();
        }
        assertFalse(Actor.debugPowerScale);
        assertFalse(Actor.debugInvincible);
    }
}
