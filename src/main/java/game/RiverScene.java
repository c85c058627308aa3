package game;

/**
 * Script of the first river stage (3): once the boat has glided in, dialog 3 tells how to steer.
 */
final class RiverScene extends Scene {

    public final void update() {
        if (getState() == 0 && GameState.boat != null && GameState.boat.getState() != 0) {
            GameState.dialog.show(3);
            setState((byte) 1);
        }
    }
}
