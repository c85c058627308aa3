package game;

/**
 * Constants of the play view (the whole 240x320 screen) and of the player's progress.
 */
public interface Param {
    int CANVAS_WIDTH = 240;
    int CANVAS_HEIGHT = 320;
    int VIEW_WIDTH = CANVAS_WIDTH;
    int VIEW_HEIGHT = CANVAS_HEIGHT;
    /** Actors this far outside the view are culled. */
    int VIEW_MARGIN_X = 48;
    int VIEW_MARGIN_Y = 48;
    /** Screen centre for HUD pieces drawn centred. */
    int HUD_X = CANVAS_WIDTH / 2;
    /** Player health per difficulty (easy, normal, hard). */
    int[] MAX_HEALTH = { 120, 100, 80 };
    /** Progress each of the three skills needs to reach level 1, 2, 3 (index 0 unused). */
    int[][] LEVEL_THRESHOLDS = { { 0, 10, 25, 45 }, { 0, 10, 25, 45 }, { 0, 10, 25, 45 } };
}
