/*
 * A GameStateMachine is put into a state with changeState and then fed one key per updateTick
 * through GameScreenTest.press. The tests read back static game data: coins, lives and the sound
 * flags. The shop helper resets saveData, playerStats and lives before each use, so the tests do
 * not depend on one another.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.Emulator;

public class GameStateMachineTest {

    @BeforeClass
    public static void setUp() {
        Emulator.init();
        GameScreen.showEffects = true;
    }

    /** Opens the shop with 50 coins and selects the extra life (row 3). */
    private static GameStateMachine shopAtExtraLife(int lives) {
        GameStateMachine gsm = new GameStateMachine(new GameScreen(null), null);
        // A fresh save array comes before addCoins, so the shop always opens with exactly 50
        // coins.
        GameScreen.saveData = new int[10];
        GameScreen.addCoins(50);
        GameScreen.playerStats = new int[31];
        GameState.lives = (byte) lives;
        gsm.changeState(6);
        // Three downward presses move the shop cursor from row 0 to row 3, the extra life.
        for (int i = 0; i < 3; i++) {
            GameScreenTest.press(16392);
            gsm.updateTick();
        }
        // The 2113 mask confirms the selected row.
        GameScreenTest.press(2113);
        gsm.updateTick();
        return gsm;
    }

    @Test
    public void buyingALifeTakesItsPriceInCoins() {
        GameStateMachine gsm = shopAtExtraLife(2);
        // the confirm (state 28) opens on "yes"
        GameScreenTest.press(2113);
        gsm.updateTick();
        assertEquals(3, GameState.lives);
        // The price is taken from the 50 coins: 50 - 30 = 20.
        assertEquals(20, GameScreen.getCoins());
    }

    @Test
    public void aTenthLifeIsRefusedWithANotice() {
        GameStateMachine gsm = shopAtExtraLife(9);
        // With nine lives, the purchase goes to notice state 31 instead of the confirm, and no
        // coins are taken.
        assertEquals(31, gsm.getState());
        assertEquals("生命数", GameScreen.dialogLines[0]);
        assertEquals(50, GameScreen.getCoins());
    }

    @Test
    public void inGameMusicToggleLeavesTheEffectsAlone() {
        GameStateMachine gsm = new GameStateMachine(null, null);
        GameScreen.musicOn = true;
        GameScreen.sfxOn = true;
        gsm.changeState(9);
        // Fire in state 9 flips only musicOn.
        GameScreenTest.press(64);
        gsm.updateTick();
        assertFalse(GameScreen.musicOn);
        assertTrue(GameScreen.sfxOn);
    }
}
