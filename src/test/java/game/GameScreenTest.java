package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.Emulator;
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

    @Test
    public void aSavedSlotLoadsBackAtStartAndAnEmptySlotAsNone() {
        GameScreen.resetSavedNames();
        GameScreen.savedSlot = 1;
        GameScreen.playerStats = new int[] { 1, 30 };
        GameScreen.saveNames();
        // a restart: memory holds other slots until the record is read
        GameScreen.savedNames = new int[][] { { 7 }, { 7 }, { 7 } };
        GameScreen gs = new GameScreen(null);
        gs.start();
        // "yes" at the sound prompt (state 10) loads the slots on the next tick
        press(2113);
        gs.tick();
        gs.tick();
        assertNull(GameScreen.savedNames[0]);
        assertArrayEquals(new int[] { 1, 30 }, GameScreen.savedNames[1]);
    }

    @Test
    public void coinsStartAt30NeverGoNegativeAndSurviveARestart() {
        ResourceLoader.deleteStore("x24c");
        new GameScreen(null).start();
        assertEquals(30, GameScreen.getCoins());
        GameScreen.addCoins(-50);
        assertEquals(0, GameScreen.getCoins());
        GameScreen.addCoins(12);
        GameScreen.saveData = null;
        new GameScreen(null).start();
        assertEquals(12, GameScreen.getCoins());
    }

    @Test
    public void nameEntryInsertsTheScoreAndPushesLowerRowsDown() {
        // with its MIDlet, state 2 can build the menu the entry returns to
        GameScreen gs = new GameScreen(new MainMidlet());
        GameScreen.resetRankings();
        GameScreen.playerStats = new int[31];
        GameScreen.playerStats[8] = 25000;
        gs.playerLevel = 2;
        gs.setState(12);
        press(16392);
        gs.tick();
        press(4128);
        gs.tick();
        press(260);
        gs.tick();
        press(64);
        gs.tick();
        assertArrayEquals(new int[] { 40000, 30000, 25000, 20000 }, GameScreen.rankScores[0]);
        assertArrayEquals(new int[] { 'B', 'Z', 'A' }, GameScreen.rankStats[2]);
        assertArrayEquals(new int[] { 'C', 'C', 'C' }, GameScreen.rankStats[3]);
        assertEquals(2, GameScreen.rankLevels[2]);
        // The best score counts occupied rows only; the default rows above are not.
        assertEquals(25000, GameScreen.getBestScore());
    }

    @Test
    public void damagedProgressAndRankingRecordsStartOverFromTheDefaults() throws Exception {
        // the progress record announces three numbers and holds one; the ranking record stops
        // in its scores
        ByteArrayOutputStream progress = new ByteArrayOutputStream();
        new DataOutputStream(progress).writeUTF("3|1|");
        ResourceLoader.writeRecord("x24c", progress.toByteArray());
        ResourceLoader.writeRecord("y23b", new byte[4 * 18]);
        GameScreen.saveData = null;
        GameScreen gs = new GameScreen(null);
        gs.start();
        // "yes" at the sound prompt reads the rankings on the next tick
        press(2113);
        gs.tick();
        gs.tick();
        assertEquals(30, GameScreen.getCoins());
        assertArrayEquals(new int[] { 40000, 30000, 20000, 10000 }, GameScreen.rankScores[0]);
        assertArrayEquals(new int[] { 4000, 3000, 2000, 1000 }, GameScreen.rankScores[1]);
        ResourceLoader.deleteStore("x24c");
        ResourceLoader.deleteStore("y23b");
    }
}
