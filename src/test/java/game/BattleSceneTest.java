package game;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.Test;

import unnamed.Emulator;
import unnamed.Graphics2;
import unnamed.Image;
import unnamed.InputState;
import unnamed.SoundManager;
import unnamed.Track;

public class BattleSceneTest {

    private static Object get(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static void set(Object o, String name, int value) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.setInt(o, value);
    }

    /** Ticks the scene once, pressing the keys of mask (0 = none) for that frame. */
    private static void tick(BattleScene scene, int mask) {
        if (mask != 0) {
            InputState.keyDown(mask);
        }
        InputState.nextFrame();
        scene.d();
        if (mask != 0) {
            InputState.keyUp(mask);
        }
    }

    @Test
    public void courseLoadsAndAStruckEnemyScoresWhileAMissedOneDrainsTheGauge() throws Exception {
        Emulator.init();
        GameScreen.texts = new String[96];
        GameScreen.musicOn = true;
        SoundManager.setMusicOn(false);
        BattleScene scene = new BattleScene(0, false);
        while (!scene.a_3()) {
        }
        assertEquals(100, scene.d_2());
        scene.a();
        assertEquals(3, GameState.gameMode);
        // Straight to play with the course's first chart.
        set(scene, "state", 5);
        Track track = ((Track[]) get(scene, "tracks"))[0];
        track.start();
        int[] times = (int[]) get(track, "times");
        byte[] lanes = (byte[]) get(track, "lanes");
        int step = 64000 / track.getTempo();
        int[] keys = {1040, 2112, 4128};
        // Press on the tick that brings the first enemy nearest its time: a perfect strike.
        while ((Integer) get(track, "clock") + step + step / 2 < times[0]) {
            tick(scene, 0);
        }
        tick(scene, keys[lanes[0]]);
        assertEquals(1, get(scene, "hitTotal"));
        assertEquals(32, get(scene, "gauge"));
        // Let the second enemy pass: a miss breaks the combo and takes 10 off the gauge.
        while ((Integer) get(track, "clock") < times[1] + scene.getScrollStep()) {
            tick(scene, 0);
        }
        assertEquals(0, get(scene, "comboCount"));
        assertEquals(22, get(scene, "gauge"));
    }

    @Test
    public void leavingAfterNoAtTheMusicPromptGivesTheVolumeBack() throws Exception {
        Emulator.init();
        Graphics2 g = Image.createBlank(240, 320).getGraphics();
        GameScreen.texts = new String[96];
        GameScreen.musicOn = false;
        GameScreen.stageIndex = 1;
        BattleScene scene = new BattleScene(0, false);
        for (int i = 0; i < 1000 && !scene.a_3(); i++) {
        }
        scene.a();
        // the opening talk, then the prompt (12): "no" is the second choice
        for (int i = 0; i < 600 && (Integer) get(scene, "state") != 12; i++) {
            tick(scene, i % 2 == 0 ? 2112 : 0);
            scene.a(g);
        }
        for (int i = 0; i < 100 && GameStateMachine.gamePhase != 1; i++) {
            tick(scene, 0);
            scene.a(g);
        }
        tick(scene, 5168);
        tick(scene, 2113);
        Field level = SoundManager.class.getDeclaredField("level");
        level.setAccessible(true);
        assertEquals(0, level.getInt(null));
        scene.b();
        assertEquals(GameUtil.tempos[1], level.getInt(null));
    }
}
