/*
 * Each test sets the stage id and builds a Dialog. It then calls update once per tick, after one
 * input poll, and reads getCurrent, which keeps the shown id until the dialog closes and then
 * gives -1. Fire is the only key these tests press.
 */
package game;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

import unnamed.InputState;

public class DialogTest {

    /**
     * InputState is static, so this clears any key still held after a failed tick before the next
     * test runs.
     */
    @After
    public void releaseKeys() {
        InputState.clear();
    }

    /**
     * Fire (64) is down for this poll only. It is released after update, so the next tick sees
     * fire only if it asks for it again.
     */
    private static void tick(Dialog dialog, boolean fire) {
        if (fire) {
            InputState.keyDown(64);
        }
        InputState.poll();
        dialog.update();
        InputState.keyUp(64);
    }

    @Test
    public void aDialogWaitsForFireAndRunsToMinusOne() {
        GameState.setStageId(4);
        Dialog dialog = new Dialog();
        dialog.show(5);
        assertEquals(5, dialog.getCurrent());
        // A hundred ticks without fire prove the dialog never turns a page on its own in the
        // default mode.
        for (int i = 0; i < 100; i++) {
            tick(dialog, false);
        }
        assertEquals(5, dialog.getCurrent());
        // Page 1 is typed out: fire turns it. Fire on page 2 first completes its text, then closes.
        tick(dialog, true);
        tick(dialog, true);
        assertEquals(5, dialog.getCurrent());
        tick(dialog, true);
        assertEquals(-1, dialog.getCurrent());
    }

    @Test
    public void modeOneTurnsThePagesByItself() {
        GameState.setStageId(9);
        Dialog dialog = new Dialog();
        dialog.setMode(1);
        dialog.show(37);
        int ticks = 0;
        // The 500-tick cap stops a dialog that never closes from hanging the test; the assert then
        // fails instead.
        while (dialog.getCurrent() != -1 && ticks < 500) {
            tick(dialog, false);
            ticks++;
        }
        assertEquals(-1, dialog.getCurrent());
    }

    @Test
    public void anIdWithoutLinesClosesAtOnce() {
        GameState.setStageId(4);
        Dialog dialog = new Dialog();
        dialog.show(99);
        assertEquals(-1, dialog.getCurrent());
    }
}
