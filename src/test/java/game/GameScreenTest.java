package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.Emulator;
import unnamed.Image;
import unnamed.InputState;
import unnamed.ResourceLoader;

public class GameScreenTest {

    @BeforeClass
    public static void setUp() {
        Emulator.init();
    }

    static void press(int bits) {
        InputState.clear();
        InputState.keyDown(bits);
        InputState.nextFrame();
        InputState.keyUp(bits);
    }

    private static Object callStatic(String name, Class type, Object arg) throws Exception {
        Method m = GameScreen.class.getDeclaredMethod(name, type);
        m.setAccessible(true);
        return m.invoke(null, arg);
    }

    private static void set(Object o, String name, Object value) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }

    @Test
    public void slotsAreCountThenValuesAndAnEmptySlotReadsBackAsNull() throws Exception {
        assertEquals("2|1|30|", callStatic("encodeIntArray", int[].class, new int[] { 1, 30 }));
        assertEquals("0|", callStatic("encodeIntArray", int[].class, null));
        assertArrayEquals(new int[] { 1, 30 }, (int[]) callStatic("parseIntArray", String.class, "2|1|30|"));
        assertNull(callStatic("parseIntArray", String.class, "0|"));
    }

    @Test
    public void coinsStartAt30NeverGoNegativeAndSurviveARestart() {
        ResourceLoader.prefetch("x24c");
        new GameScreen(null).a();
        assertEquals(30, GameScreen.getCoins());
        GameScreen.addCoins(-50);
        assertEquals(0, GameScreen.getCoins());
        GameScreen.addCoins(12);
        GameScreen.saveData = null;
        new GameScreen(null).a();
        assertEquals(12, GameScreen.getCoins());
    }

    @Test
    public void nameEntryInsertsTheScoreAndPushesLowerRowsDown() throws Exception {
        GameScreen gs = new GameScreen(null);
        MenuScreen menu = new MenuScreen(gs);
        menu.images = new Image[16];
        set(gs, "menuScreen", menu);
        GameScreen.resetRankings();
        GameScreen.playerStats = new int[31];
        GameScreen.playerStats[8] = 25000;
        gs.playerLevel = 2;
        gs.setState(12);
        press(16392);
        gs.d();
        press(4128);
        gs.d();
        press(260);
        gs.d();
        press(64);
        gs.d();
        assertArrayEquals(new int[] { 40000, 30000, 25000, 20000 }, GameScreen.rankScores[0]);
        assertArrayEquals(new int[] { 'B', 'Z', 'A' }, GameScreen.rankStats[2]);
        assertArrayEquals(new int[] { 'C', 'C', 'C' }, GameScreen.rankStats[3]);
        assertEquals(2, GameScreen.rankLevels[2]);
        // The best score counts occupied rows only; the default rows above are not.
        assertEquals(25000, GameScreen.getBestScore());
    }
}
