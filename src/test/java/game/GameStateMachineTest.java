package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.Emulator;

public class GameStateMachineTest {

    @BeforeClass
    public static void setUp() {
        Emulator.init();
    }

    private static Object call(GameStateMachine gsm, String name, byte arg) throws Exception {
        Method m = GameStateMachine.class.getDeclaredMethod(name, byte.class);
        m.setAccessible(true);
        return m.invoke(gsm, new Byte(arg));
    }

    @Test
    public void skillsCostByNextLevelAndTheScoreTradePaysOut() throws Exception {
        GameStateMachine gsm = new GameStateMachine(null, null);
        GameState.hitCounts = new byte[] { 0, 2, 3 };
        assertEquals(40, call(gsm, "getItemCost", (byte) 0));
        assertEquals(100, call(gsm, "getItemCost", (byte) 1));
        assertEquals(0, call(gsm, "getItemCost", (byte) 2));
        assertEquals(30, call(gsm, "getItemCost", (byte) 3));
        assertEquals(-20, call(gsm, "getItemCost", (byte) 12));
        Actor.debugPowerScale = true;
        assertEquals(0, call(gsm, "getItemCost", (byte) 8));
        Actor.debugPowerScale = false;
        assertEquals(80, call(gsm, "getItemCost", (byte) 8));
    }

    @Test
    public void aTenthLifeIsRefusedWithANotice() throws Exception {
        GameStateMachine gsm = new GameStateMachine(null, null);
        GameState.lives = 8;
        assertFalse(((Boolean) call(gsm, "checkLimit", (byte) 3)).booleanValue());
        GameState.lives = 9;
        assertTrue(((Boolean) call(gsm, "checkLimit", (byte) 3)).booleanValue());
        assertEquals(31, gsm.getState());
        assertEquals("生命数", GameScreen.dialogLines[0]);
    }

    @Test
    public void inGameMusicToggleLeavesTheEffectsAlone() {
        GameStateMachine gsm = new GameStateMachine(null, null);
        GameScreen.showEffects = true;
        GameScreen.musicOn = true;
        GameScreen.sfxOn = true;
        gsm.changeState(9);
        GameScreenTest.press(64);
        gsm.updateTick();
        assertFalse(GameScreen.musicOn);
        assertTrue(GameScreen.sfxOn);
    }
}
