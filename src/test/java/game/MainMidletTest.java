/*
 * Launches MicroEmulator's Headless entry point in this JVM with a 240x320 device. It then polls
 * GameScreen's private state field by reflection every 50 ms until the field reads 10 or 20
 * seconds have passed.
 */
package game;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.Test;
import org.microemu.app.Headless;

/** Starts the game the way the README's headless command does and waits for the sound prompt. */
public class MainMidletTest {

    @Test
    public void startsAtTheSoundPrompt() throws Exception {
        // This property lets AWT run without a display, so the emulator works on machines without
        // a screen.
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] { "--appclassloader", "system", "--resizableDevice", "240", "320",
                "game.MainMidlet" });
        Field state = GameScreen.class.getDeclaredField("state");
        state.setAccessible(true);
        long end = System.currentTimeMillis() + 20000;
        // The instance is checked first because it stays null until the MIDlet has built its
        // screen.
        while ((GameScreen.instance == null || state.getInt(GameScreen.instance) != 10)
                && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals(10, state.getInt(GameScreen.instance));
    }
}
