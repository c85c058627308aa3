/*
 * Builds a MenuScreen over a GameScreen without a MIDlet and sends it one key per update. It reads
 * the private cursor and currentScreen fields by reflection. A set of blank sprites is placed in
 * GameScreen.sprites once, before any test.
 */
package game;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.AnimSprite;
import unnamed.Emulator;
import unnamed.SpriteSheet;

public class MenuScreenTest {

    @BeforeClass
    public static void setUp() {
        Emulator.init();
        // Twenty sprites over empty sheets mean no slot from 0 to 19 is null when the menu reaches
        // into the array.
        GameScreen.sprites = new AnimSprite[20];
        for (int i = 0; i < GameScreen.sprites.length; i++) {
            GameScreen.sprites[i] = new AnimSprite(new SpriteSheet());
        }
    }

    /**
     * This reads an int field by name, so renaming the field makes getDeclaredField throw
     * NoSuchFieldException.
     */
    private static int get(MenuScreen ms, String name) throws Exception {
        Field f = MenuScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.getInt(ms);
    }

    @Test
    public void modeMenuCursorWrapsAndBackRestoresIt() throws Exception {
        MenuScreen ms = new MenuScreen(new GameScreen(null));
        GameScreen.showEffects = true;
        ms.changeScreen(7);
        // Story, challenge and the back target: up from the first row wraps to the second.
        GameScreenTest.press(260);
        ms.update();
        assertEquals(1, get(ms, "cursor"));
        // Moving down from row 1 wraps back to row 0, because only two rows take the cursor.
        GameScreenTest.press(16392);
        ms.update();
        assertEquals(0, get(ms, "cursor"));
        // Down again moves to row 1, and fire (64) opens screen 15 from there.
        GameScreenTest.press(16392);
        ms.update();
        GameScreenTest.press(64);
        ms.update();
        assertEquals(15, get(ms, "currentScreen"));
        GameScreen.showEffects = true;
        // Key 2 goes back to screen 7 with the cursor on the row it was left at, 1.
        GameScreenTest.press(2);
        ms.update();
        assertEquals(7, get(ms, "currentScreen"));
        assertEquals(1, get(ms, "cursor"));
    }
}
