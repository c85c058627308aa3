package game;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** The game on the emulator, started as README does and played with the emulator's keys. */
final class Phone {

    private Phone() {
    }

    /** GameScreen's state. */
    static int state() throws Exception {
        Field f = GameScreen.class.getDeclaredField("state");
        f.setAccessible(true);
        return f.getInt(GameScreen.instance);
    }

    static void await(String what, Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!done.call()) {
            assertTrue(what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static void key(int code) throws Exception {
        display().keyPressed(code);
        Thread.sleep(150);
        display().keyReleased(code);
        Thread.sleep(150);
    }

    /** Starts the MIDlet and, from the menu, a new game: stage 0 is loaded. */
    static void newGame() throws Exception {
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
        // Start game, no saved game, normal difficulty (each menu slides in first).
        for (int i = 0; i < 3; i++) {
            key('5');
            Thread.sleep(1000);
        }
        await("stage 0", () -> GameScreen.instance.scene != null && GameState.progressPercent() == 100);
    }
}
