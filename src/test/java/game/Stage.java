/*
 * load builds a fresh game on the emulator: empty save data and stats, a new GameStateMachine, the
 * stage ticked until progressPercent reaches 100, then state 1. frames runs an update and a render
 * per frame on a 240x320 blank image, with keys set before the loop and cleared after, so held
 * keys never carry into the next call.
 */
package game;

import unnamed.Emulator;
import unnamed.Graphics2;
import unnamed.Image;
import unnamed.InputState;

/** Loads a stage and plays it frame by frame through GameStateMachine, from its play state (1). */
final class Stage {

    private static Graphics2 g;

    private Stage() {
    }

    static void load(int stageId) {
        Emulator.init();
        g = Image.createBlank(240, 320).getGraphics();
        GameScreen.saveData = new int[10];
        GameScreen.playerStats = new int[31];
        GameScreen.playerStats[7] = 2;
        GameState.setEngine(new GameStateMachine(new GameScreen(null), null));
        GameState.setStageId(stageId);
        GameState.updateCount = 0;
        while (GameState.progressPercent() < 100) {
            GameState.tickStage();
        }
        GameState.engine.changeState(1);
    }

    /** Frames with the keys held down. */
    static void frames(int n, int keys) {
        InputState.clear();
        InputState.keyDown(keys);
        for (int i = 0; i < n; i++) {
            // nextFrame comes before updateTick so the keys pressed for this call already read as
            // pressed in the first tick.
            InputState.nextFrame();
            GameState.engine.updateTick();
            GameState.engine.render(g);
        }
        InputState.clear();
    }

    static void frames(int n) {
        frames(n, 0);
    }
}
