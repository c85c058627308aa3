/*
 * The MIDlet entry point: it builds the GameScreen and hands it to ResourceLoader on start and
 * resume.
 */
package game;

import javax.microedition.midlet.MIDlet;

import unnamed.ResourceLoader;

public final class MainMidlet extends MIDlet {

    private GameScreen screen;

    protected void startApp() {
        // startApp runs again after each pause, so the screen is created only once.
        if (screen == null) {
            screen = new GameScreen(this);
            String version = getAppProperty("MIDlet-Version");
            if (version != null) {
                screen.setVersion(version);
            }
        }
        ResourceLoader.start(this, screen);
    }

    protected void pauseApp() {
        ResourceLoader.pause();
    }

    protected void destroyApp(boolean unconditional) {
        screen.requestExit();
    }
}
