package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import unnamed.ChargeCanvas;

/**
 * The full-game charge asked when an unpaid game moves on to stage 4 (GameStateMachine state 35
 * asks from its drawing), on the running game loop with the emulator's keys.
 */
public class StageChargeTest {

    @Test
    public void stage4AsksForTheChargeAndCancelReturnsToTheMenu() throws Exception {
        Phone.newGame();
        // As after stage 3 and its rhythm interlude.
        GameState.setStageId(3);
        GameScreen.finishRequested = true;
        GameScreen.instance.scene.changeState(35);
        Phone.await("charge dialog", () -> Phone.display().getCurrent() instanceof ChargeCanvas);
        Phone.key(-7);
        Phone.await("main menu", () -> Phone.state() == 2 && !(Phone.display().getCurrent() instanceof ChargeCanvas));
        assertEquals(4, GameState.getStageId());
    }
}
