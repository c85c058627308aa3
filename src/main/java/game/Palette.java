package game;

/**
 * Screen geometry and the tuning tables of the game (240x320 screen). Speeds and arcs are pixels
 * per frame; in the arcs negative is up. Tables indexed by difficulty (GameScreen.scaleIndex) have
 * three entries: easy, normal, hard.
 */
public interface Palette {
    int screenWidth = 240;
    int screenHeight = 320;
    /** Horizontal centre of the screen; menus, title and arrows are centred on it. */
    int centerX = screenWidth / 2;
    int sideOffset = centerX;
    int titleX = centerX;
    int arrowX = centerX;
    /** Bottom edge: soft-key labels are anchored here. */
    int bottomY = screenHeight;
    /** How far beyond the screen edges actors are still kept and spawned. */
    int scrollMargin = 48;

    /** Percent applied by GameScreen.scaleX (damage to the player) per difficulty. */
    int[] scaleXTable = { 50, 100, 150 };
    /** Percent applied by GameScreen.scaleY (score) per difficulty. */
    int[] scaleYTable = { 100, 120, 150 };

    /** Player animation per state 0..42 (attack states pick their own per weapon). */
    byte[] stateAnims = { 0, 1, 2, 28, 4, 5, 6, 7, 8, 9, 46, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 11, 24, 25, 34, 27, 37, 38, 31, 42, 43, 44, 45, 50, 11, 39, 51, 52, 53, 54, 55 };
    int[] walkSpeeds = { 6 };
    int[] runSpeeds = { 2, 3, 4, 5, 6 };
    int[] crawlSpeeds = { 1, 2, 3 };
    int[] slideSpeeds = { 4, 7 };
    int[] pushSpeeds = { 4 };
    int[] jumpArc = { -16, -14, -12, -10, -8, -6, -4, -2, 0, 2 };
    int[] fallArc = { 2, 4, 6, 8, 10, 12, 14, 16 };
    int[] springArc = { -22, -20, -18, -15, -12, -9, -6, -3, 0, 3 };
    int[] hopArc = { -12, -10, -8, -6, -4, -2, 0 };
    int[] ropeJumpArc = { -10, -8, -6, -4, -2, 0 };
    int[] climbArc = { -8, -6, -4, -2 };
    /** Read once per frame of the state-12 animation, so it is as long as that animation can be. */
    int[] doubleJumpArc = { -6, -5, -4, -4, -3, -3, -2, -2, -1, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    int[] knockbackXSpeeds = { 6, 5, 4, 3, 2, 1, 0 };
    int[] knockbackYSpeeds = { -6, -4, -2, 0, 2, 4, 6, 8 };
    int[] bounceXSpeeds = { 4, 3, 2, 1 };
    int[] bounceYSpeeds = { -8, -6, -4, -2, 0, 2, 4, 6, 8 };
}
