package unnamed;

import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The QQ leaderboard: a score uploaded through LeaderboardScreen comes back in the board it draws. */
public class LeaderboardScreenTest {

    @Test
    public void anUploadedScoreComesBackInTheBoard() {
        Emulator.init();
        LeaderboardScreen.init(new ChargeDialogTest.TestMidlet());
        // Upload from the score prompt, then leave it.
        LeaderboardScreen.handleInput(4321, true, false);
        LeaderboardScreen.handleInput(4321, false, true);
        // Opening the board asks for the ranking.
        LeaderboardScreen.updateLogic(false, false, false, false);
        final List<String> drawn = new ArrayList<String>();
        Graphics2 g = new Graphics2(javax.microedition.lcdui.Image.createImage(240, 320).getGraphics()) {
            public void drawString(String text, int x, int y, int anchor) {
                drawn.add(text);
            }
        };
        LeaderboardScreen.drawRankings(g, Image.createBlank(11, 12));
        assertTrue(drawn.toString(), drawn.contains("4321"));
    }
}
