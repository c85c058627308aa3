package com.sega.mobile.framework;

import unnamed.Graphics2;

/**
 * A screen run by the game loop (ResourceLoader.showScreen). A new screen is first loaded
 * (a_3() until it returns true, while d_2() shows the progress), then started with a(). Each
 * frame the loop calls d() and paints with a(Graphics2), then waits a_2() ms. b() is called
 * when the screen is left, c() when the application is interrupted.
 */
public interface a {

    /** Started (again). */
    void a();

    /** Left. */
    void b();

    /** Paused by an interruption. */
    void c();

    /** One tick. */
    void d();

    /** Paints one frame. */
    void a(Graphics2 g);

    /** Frame interval in ms. */
    int a_2();

    /** One load step. True once loading is done. */
    boolean a_3();

    /** Load progress, 0 to 100. */
    int d_2();
}
