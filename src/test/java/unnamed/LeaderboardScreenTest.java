package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class LeaderboardScreenTest {

    private static String[][] rankings() throws Exception {
        Field f = LeaderboardScreen.class.getDeclaredField("rankings");
        f.setAccessible(true);
        return (String[][]) f.get(null);
    }

    /** Opens the ranking (a request), then leaves it again. */
    private static String[][] requestRanking() throws Exception {
        LeaderboardScreen.updateLogic(false, false, false, false);
        String[][] rows = rankings();
        LeaderboardScreen.updateLogic(false, true, false, false);
        return rows;
    }

    /** Uploads from the score screen, then leaves it. */
    private static void upload(int score) {
        LeaderboardScreen.handleInput(score, true, false);
        LeaderboardScreen.handleInput(score, false, true);
    }

    @Test
    public void uploadedScoresComeBackBestFirst() throws Exception {
        Emulator.init();
        try {
            RecordStore.deleteRecordStore("MBOX_RANK");
        } catch (Exception e) {
            // none yet
        }
        LeaderboardScreen.init(new ChargeDialogTest.TestMidlet());
        String[][] rows = requestRanking();
        assertNull(rows[0][0]); // an empty board is a valid answer
        upload(500);
        upload(900);
        rows = requestRanking();
        assertEquals("900", rows[0][0]);
        assertEquals("本机玩家", rows[0][1]);
        assertEquals("500", rows[1][0]);
        assertNull(rows[2][0]);
    }
}
