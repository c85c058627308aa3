package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import unnamed.ChargeCanvas;

/**
 * The full-game charge asked when an unpaid game moves on to stage 4 (GameStateMachine state 35
 * asks from its drawing), on the running game loop with the emulator's keys.
 */
public class StageChargeTest {

    private static int state() throws Exception {
        Field f = GameScreen.class.getDeclaredField("state");
        f.setAccessible(true);
        return f.getInt(GameScreen.instance);
    }

    private static void await(String what, Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!done.call()) {
            assertTrue(what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    private static void key(int code) throws Exception {
        display().keyPressed(code);
        Thread.sleep(150);
        display().keyReleased(code);
        Thread.sleep(150);
    }

    @Test
    public void stage4AsksForTheChargeAndCancelReturnsToTheMenu() throws Exception {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] { "--appclassloader", "system", "--rms", "memory", "--resizableDevice", "240",
                "320", "game.MainMidlet" });
        await("sound prompt", () -> GameScreen.instance != null && state() == 10);
        key(-7);
        await("loading", () -> state() == 5);
        key('5');
        await("title", () -> state() == 6);
        key('5');
        await("menu", () -> state() == 2);
        Thread.sleep(2000);
        // Start game, no saved game, normal difficulty (each menu slides in first): stage 0 loads.
        for (int i = 0; i < 3; i++) {
            key('5');
            Thread.sleep(1000);
        }
        await("stage 0", () -> GameScreen.instance.scene != null && GameState.progressPercent() == 100);
        // As after stage 3 and its rhythm interlude.
        GameState.setStageId(3);
        GameScreen.finishRequested = true;
        GameScreen.instance.scene.changeState(35);
        await("charge dialog", () -> display().getCurrent() instanceof ChargeCanvas);
        key(-7);
        await("main menu", () -> state() == 2 && !(display().getCurrent() instanceof ChargeCanvas));
        assertEquals(4, GameState.getStageId());
    }
}
