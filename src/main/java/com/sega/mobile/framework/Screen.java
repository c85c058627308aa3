package com.sega.mobile.framework;

import unnamed.Graphics2;

/**
 * A screen run by the game loop (ResourceLoader.showScreen). A new screen is first loaded
 * (loadStep() until it returns true, while loadProgress() shows the progress), then started with
 * start(). Each frame the loop calls tick() and paints with paint(Graphics2), then waits
 * frameInterval() ms. leave() is called when the screen is left, pause() when the application is
 * interrupted.
 */
public interface Screen {

    /** Started (again). */
    void start();

    /** Left. */
    void leave();

    /** Paused by an interruption. */
    void pause();

    /** One tick. */
    void tick();

    /** Paints one frame. */
    void paint(Graphics2 g);

    /** Frame interval in ms. */
    int frameInterval();

    /** One load step. True once loading is done. */
    boolean loadStep();

    /** Load progress, 0 to 100. */
    int loadProgress();
}
