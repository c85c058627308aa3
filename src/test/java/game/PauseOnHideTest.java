package game;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** A phone's hide over play pauses the game, also when it lands while the loop is inside a tick. */
public class PauseOnHideTest {

    private static Thread loop() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement e : t.getStackTrace()) {
                if (e.getClassName().endsWith("LoopCanvas") && e.getMethodName().equals("run")) {
                    return t;
                }
            }
        }
        return null;
    }

    @Test
    public void aHideWhileTheLoopIsInsideATickPausesTheGame() throws Exception {
        Phone.newGame();
        Phone.await("play", () -> Phone.state() == 3 && GameScreen.instance.scene.getState() == 1);
        Thread loop = loop();
        // Holding the sprites stops the loop at its next look at them, inside the tick or drawing.
        synchronized (GameState.sprites) {
            Phone.await("loop inside a tick", () -> loop.getState() == Thread.State.BLOCKED);
            // an incoming call
            Display.getDisplay(MIDletBridge.getCurrentMIDlet()).setCurrent(new Form("来电"));
            Phone.await("call shown", () -> Phone.display().getCurrent() instanceof Form);
            Thread.sleep(300);
        }
        Phone.await("pause menu", () -> GameScreen.instance.scene.getState() == 2);
    }
}
