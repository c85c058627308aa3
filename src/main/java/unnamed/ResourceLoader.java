package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import com.sega.mobile.framework.Screen;

/**
 * Resources, records and the game loop. The loop runs and draws the current screen on its own
 * thread (screens may block it, e.g. while the charge dialog is shown) on one full-screen canvas.
 */
public final class ResourceLoader {

    private static MIDlet midlet;
    private static LoopCanvas canvas;
    private static volatile boolean running;
    /** Running screen, or null while the next one loads. */
    private static volatile Screen current;
    private static volatile Screen next;
    private static Screen loading;
    private static int progress;
    private static volatile boolean pauseRequested;

    private ResourceLoader() {
    }

    /** Stream of a classpath resource (absolute path), null if there is none. */
    public static InputStream load(String path) {
        return ResourceLoader.class.getResourceAsStream(path);
    }

    /** The record of the store, or null if there is none. */
    public static byte[] readRecord(String name) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(name, false);
            if (rs.getNumRecords() == 0) {
                return null;
            }
            return rs.getRecord(1);
        } catch (RecordStoreException e) {
            return null;
        } finally {
            close(rs);
        }
    }

    /** Stores data as the store's one record. */
    public static void writeRecord(String name, byte[] data) throws RecordStoreException {
        RecordStore rs = RecordStore.openRecordStore(name, true);
        try {
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
        } finally {
            close(rs);
        }
    }

    /** Deletes the record store, if there is one. */
    public static void deleteStore(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (RecordStoreException e) {
            // no such store
        }
    }

    private static void close(RecordStore rs) {
        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (RecordStoreException e) {
                // already closed
            }
        }
    }

    /**
     * Shows the game canvas and starts the loop with the first screen. Called again (the MIDlet
     * resumed), it only shows the canvas again.
     */
    public static void start(MIDlet m, Screen first) {
        if (canvas == null) {
            midlet = m;
            canvas = new LoopCanvas();
            canvas.setFullScreenMode(true);
            Display.getDisplay(m).setCurrent(canvas);
            running = true;
            showScreen(first);
            new Thread(canvas).start();
        } else {
            Display.getDisplay(m).setCurrent(canvas);
        }
    }

    /**
     * Switches to the screen at the end of this frame: the old screen is left (leave()), the new one
     * loads and is started (start()).
     */
    public static void showScreen(Screen screen) {
        next = screen;
    }

    /** The running screen is paused (pause()) before its next tick. */
    public static void pause() {
        pauseRequested = true;
    }

    /** Ends the loop, leaves the screen and ends the MIDlet. */
    public static void shutdown() {
        if (!running) {
            return;
        }
        running = false;
        Screen s = current;
        if (s != null) {
            s.leave();
        }
        midlet.notifyDestroyed();
    }

    private static void switchScreen() {
        Screen s = next;
        next = null;
        Screen old = current;
        current = null;
        if (old != null && old != s) {
            old.leave();
        }
        loading = s;
        progress = 0;
        while (!s.loadStep()) {
            progress = s.loadProgress();
            canvas.draw();
            Thread.yield();
        }
        loading = null;
        current = s;
        s.start();
    }

    private static final class LoopCanvas extends GameCanvas implements Runnable {

        LoopCanvas() {
            super(false);
        }

        public void run() {
            while (running) {
                long start = System.currentTimeMillis();
                if (next != null) {
                    switchScreen();
                }
                Screen s = current;
                if (pauseRequested) {
                    pauseRequested = false;
                    s.pause();
                }
                InputState.nextFrame();
                s.tick();
                if (next == null && running) {
                    draw();
                }
                long wait = s.frameInterval() - (System.currentTimeMillis() - start);
                try {
                    Thread.sleep(wait > 0 ? wait : 1);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }

        /** Draws the running screen, or the loading bar, and shows it. */
        void draw() {
            Graphics2 g2 = new Graphics2(getGraphics());
            Screen s = current;
            if (s != null) {
                s.paint(g2);
            } else if (loading != null) {
                g2.setColor(0);
                g2.fillRect(0, 0, getWidth(), getHeight());
                g2.setColor(0xFFFFFF);
                int x = (getWidth() - 200) / 2;
                int y = getHeight() / 2;
                g2.drawRect(x, y, 200, 6);
                g2.fillRect(x + 2, y + 2, progress * 197 / 100, 3);
            }
            flushGraphics();
        }

        protected void keyPressed(int keyCode) {
            InputState.keyDown(InputState.bitsOf(keyCode, gameAction(keyCode)));
        }

        protected void keyReleased(int keyCode) {
            InputState.keyUp(InputState.bitsOf(keyCode, gameAction(keyCode)));
        }

        private int gameAction(int keyCode) {
            try {
                return getGameAction(keyCode);
            } catch (IllegalArgumentException e) {
                return 0;
            }
        }

        /**
         * Hidden by another screen, which is current by now. The screens the game shows itself
         * (the charge dialog, the community) do not pause it.
         */
        protected void hideNotify() {
            if (!(Display.getDisplay(midlet).getCurrent() instanceof ChargeCanvas)
                    && !LeaderboardScreen.isInForum()) {
                pauseRequested = true;
            }
        }

        /** Keys held when the canvas was hidden were released elsewhere. */
        protected void showNotify() {
            InputState.clear();
        }
    }
}
