package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.Emulator;
import unnamed.Graphics2;
import unnamed.Image;
import unnamed.InputState;
import unnamed.SoundManager;

public class BattleSceneTest {

    private static Graphics2 g;

    @BeforeClass
    public static void setUp() {
        Emulator.init();
        g = Image.createBlank(240, 320).getGraphics();
        GameScreen.texts = new String[96];
    }

    /** Loads course 0 a step at a time, as the loading screen does, and starts it. */
    private static BattleScene start() {
        BattleScene scene = new BattleScene(0, false);
        for (int i = 0; i < 100 && !scene.loadStep(); i++) {
        }
        scene.start();
        return scene;
    }

    /** One frame: presses the keys of mask (0 = none), ticks the scene and draws it. */
    private static void frame(BattleScene scene, int mask) {
        InputState.keyDown(mask);
        InputState.nextFrame();
        InputState.keyUp(mask);
        scene.tick();
        scene.paint(g);
    }

    @Test
    public void struckEnemiesScoreAndMissesDrainTheGaugeUntilTheRunEnds() {
        GameScreen.musicOn = true;
        SoundManager.setMusicOn(false);
        GameScreen.playerStats = new int[31];
        BattleScene scene = start();
        // Fire (lane 1) every frame ends the opening talk, then strikes each lane-1 enemy as it
        // enters the window: the lowest tier, 30 points. The chart opens with lanes 1, 0, 2, 1, 0,
        // so its three misses take the gauge from 30 to 0 and end the run with a combo of 1.
        for (int i = 0; i < 1000 && GameScreen.playerStats[8] == 0; i++) {
            frame(scene, 2112);
        }
        assertArrayEquals(new int[] { 200, 0, 0, 60, 0 }, BattleScene.resultScores);
        assertEquals(260, GameScreen.playerStats[8]);
    }

    @Test
    public void leavingAfterNoAtTheMusicPromptGivesTheVolumeBack() throws Exception {
        GameScreen.musicOn = false;
        GameScreen.volumeIndex = 1;
        GameStateMachine.resetPhase();
        BattleScene scene = start();
        // the opening talk, then the prompt opens (phase 1): "no" is the second choice
        for (int i = 0; i < 700 && GameStateMachine.gamePhase != 1; i++) {
            frame(scene, 2112);
        }
        frame(scene, 5168);
        frame(scene, 2113);
        Field level = SoundManager.class.getDeclaredField("level");
        level.setAccessible(true);
        assertEquals(0, level.getInt(null));
        scene.leave();
        assertEquals(GameUtil.volumeLevels[1], level.getInt(null));
    }
}
