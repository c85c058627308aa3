package game;

import unnamed.Graphics2;

/**
 * A stage script: getState/setState hold its step, and stateTimer is a counter the script keeps
 * itself (changing the step does not reset it). update runs runPhase, draw runs render, and
 * dispose runs release, which runs unload before Actor's release.
 */
class Scene extends Actor {

    public int stateTimer;

    public void update() {
        runPhase();
    }

    /** One tick of the script. */
    public void runPhase() {
    }

    public void render(Graphics2 g) {
    }

    /** True while the scene must be drawn over the actors rather than behind them. */
    public boolean isForeground() {
        return false;
    }

    public void release() {
        unload();
        super.release();
    }

    /** Frees what the script loaded. */
    public void unload() {
    }
}
