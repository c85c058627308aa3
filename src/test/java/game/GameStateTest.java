package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

import unnamed.Emulator;

public class GameStateTest {

    @Test
    public void stagesAdvanceInOrderAndTheLastWrapsToTheFirst() {
        GameScreen.finishRequested = false;
        GameState.setStageId(0);
        assertTrue(GameState.tryAdvanceStage());
        assertEquals(1, GameState.getStageId());
        GameState.setStageId(9);
        assertEquals(0, GameState.nextStageId());
    }

    @Test
    public void aStageWithARhythmCourseBeforeItWaitsForTheCourse() {
        GameScreen.finishRequested = false;
        GameState.setStageId(3);
        assertFalse(GameState.tryAdvanceStage());
        assertEquals(3, GameState.getStageId());
        // Course 0 comes before stage 4; it is played, then the advance goes through.
        assertEquals(0, GameScreen.level);
        assertTrue(GameScreen.fastMode);
        GameScreen.finishRequested = true;
        assertTrue(GameState.isFinalStage());
        assertTrue(GameState.tryAdvanceStage());
        assertEquals(4, GameState.getStageId());
        assertFalse(GameScreen.finishRequested);
    }

    @Test
    public void stageSixLoadsInTwentyStepsAndStartsHangingForItsDrop() {
        Emulator.init();
        GameScreen.playerStats = new int[31];
        GameState.setStageId(6);
        GameState.updateCount = 0;
        for (int i = 0; i < 20; i++) {
            GameState.tickStage();
        }
        assertEquals(100, GameState.progressPercent());
        assertTrue(GameState.modeB);
        assertTrue(GameState.isRetry);
        assertTrue(GameState.pendingDrop);
        assertEquals(22, GameState.player.getState());
        GameState.unloadStage();
    }

    @Test
    public void aTimeUpCostsOneLifeAndTheTimerStartsAgain() {
        Stage.load(1);
        // the opening battle (state 29) is over and the clock runs
        GameState.timerPaused = false;
        int lives = GameState.lives;
        GameState.frameOffset = GameState.currentTimeLimit() - 1;
        Stage.frames(1);
        assertEquals(32, GameState.engine.getState());
        Stage.frames(100);
        assertEquals(1, GameState.engine.getState());
        assertEquals(lives - 1, GameState.lives);
        assertTrue(GameState.frameOffset < 100);
    }

    @Test
    public void aHammerDeathCostsOneLifeAndComesBackAtItsPointKeepingTheStage() {
        Stage.load(5);
        PlayerSprite player = GameState.player;
        int lives = GameState.lives;
        GameState.killCount = 2;
        player.health = 40;
        // he walks into the first hammer on the top floor, and its blow kills him
        for (int i = 0; i < 300 && player.getState() != 18; i++) {
            Stage.frames(1, 32);
        }
        assertEquals(player.DEATH_HAMMER, player.deathCause);
        for (int i = 0; i < 100 && player.getState() == 18; i++) {
            Stage.frames(1);
        }
        // back at the point of the hammer's rectangle, with the stage's kills kept and the clock
        // running again (the blows that fell on him while dead do not keep it stopped)
        assertEquals(lives - 1, GameState.lives);
        assertEquals(519, player.x);
        assertEquals(2, GameState.killCount);
        assertFalse(GameState.timerPaused);
    }

    @Test
    public void aHeroKilledByAGuardThatKeepsStrikingFinishesDyingAndComesBack() {
        Stage.load(0);
        PlayerSprite player = GameState.player;
        int lives = GameState.lives;
        player.health = 5;
        player.setPosition(1200, 408);
        Stage.frames(20);
        // the nearest tutorial guard strikes him again and again, before and after he falls
        Actor2 guard = (Actor2) GameState.sprites.elementAt(0);
        for (int i = 0; i < 300 && GameState.lives == lives; i++) {
            guard.setFacing((byte) (guard.x < player.x ? 2 : 8));
            guard.x = player.x + (guard.x < player.x ? -20 : 20);
            if (guard.getState() != 4) {
                guard.setState((byte) 4);
            }
            Stage.frames(1);
        }
        assertEquals(lives - 1, GameState.lives);
        for (int i = 0; i < 100 && player.getState() == 18; i++) {
            Stage.frames(1);
        }
        assertEquals(Param.MAX_HEALTH[GameScreen.scaleIndex], player.health);
    }

    @Test
    public void spawnPointsWithAnUnknownNameSpawnNothing() {
        // stage 0 spawns each point as it comes into view: of its first two guards one is unknown
        Stage.load(0);
        GameState.canvas.spawns[0].name = "无名";
        Stage.frames(100);
        assertEquals(1, GameState.sprites.size());
        // the looping stage 7 places its points per segment as the waves load
        Stage.load(7);
        for (int i = 0; i < GameState.canvas.spawns.length; i++) {
            GameState.canvas.spawns[i].name = "无名";
        }
        Stage.frames(100, 32);
        assertEquals(0, GameState.sprites.size());
    }

    @Test
    public void stage0sEndingWaitsForItsSheetBeforeItPlays() {
        Stage.load(0);
        GameScreen.texts = new String[96];
        // he stands at hint 126 by the goal without having been where the ending's sheet loads
        GameState.player.setPosition(1660, 312);
        Stage.frames(60);
        assertEquals(126, GameState.pendingSprite.id);
        assertEquals(1, GameState.engine.getState());
        // back in that zone the sheet loads, and the ending plays on to the stage's end (17)
        GameState.player.setPosition(1500, 312);
        for (int i = 0; i < 300 && GameState.engine.getState() == 1; i++) {
            Stage.frames(1);
        }
        assertEquals(17, GameState.engine.getState());
    }

    @Test
    public void stage7sRaftCarriesTheEnemiesOnItAndNoOthers() throws Exception {
        Stage.load(7);
        Field platform = PlayerSprite.class.getDeclaredField("platform");
        platform.setAccessible(true);
        PlayerSprite player = GameState.player;
        // the first wave beaten, the raft comes with the second wave on it
        for (int i = 0; i < 100 && platform.get(player) == null; i++) {
            beatTheWave();
            Stage.frames(1, 32);
        }
        Stage.frames(2);
        Actor raft = (Actor) platform.get(player);
        Actor2 rider = (Actor2) GameState.sprites.elementAt(0);
        int offset = rider.x - raft.x;
        Stage.frames(40);
        assertEquals(offset, rider.x - raft.x);
        // that wave beaten too, he rides the raft and runs off its far end onto the shore, where
        // the third wave waits on the ground while the raft drifts away
        for (int i = 0; i < 100 && GameState.sprites.size() > 0; i++) {
            beatTheWave();
            Stage.frames(1);
        }
        for (int i = 0; i < 300 && GameState.sprites.size() == 0; i++) {
            Stage.frames(1, 32);
        }
        Actor2 enemy = (Actor2) GameState.sprites.elementAt(0);
        for (int i = 0; i < 4; i++) {
            int x = enemy.x;
            Stage.frames(1);
            assertTrue(Math.abs(enemy.x - x) < 23);
        }
    }

    private static void beatTheWave() {
        for (int i = 0; i < GameState.sprites.size(); i++) {
            Actor2 enemy = (Actor2) GameState.sprites.elementAt(i);
            enemy.takeDamage(enemy.health);
        }
    }
}
