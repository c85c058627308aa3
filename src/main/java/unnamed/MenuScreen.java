package unnamed;

import java.io.IOException;

import game.Actor;

/**
 * The stage map and the camera over it. The camera follows an actor: it puts the actor's camera
 * point (getCameraX/getCameraY) at the anchor on screen, moving a quarter of the way each update
 * so it pans, and keeps the view inside the map, or inside the bounds while cameraLocked or
 * wrapMode is set. Looping stages repeat the map's columns and do not stop at its right edge.
 */
public class MenuScreen {

    /** The top left of the view in world pixels. */
    public static Point camera = new Point();
    public static int leftBound;
    public static int topBound;
    public static int rightBound;
    public static int bottomBound;
    /** Keeps the camera inside the bounds instead of the map. */
    public static boolean cameraLocked;
    /** Set on looping stages while the bounds hold the placed segment. */
    public static boolean wrapMode;

    private static Canvas2 map;
    private static int viewWidth;
    private static int viewHeight;
    private static Actor target;
    private static int anchorX;
    private static int anchorY;
    private static boolean free;
    private static boolean snap;
    private static boolean settled;
    private static boolean looping;

    public static void init(Canvas2 tileMap, int width, int height) {
        map = tileMap;
        viewWidth = width;
        viewHeight = height;
        target = null;
        cameraLocked = false;
        wrapMode = false;
        resetCamera();
    }

    /** Reads the map file into the map given to init; the bounds become the whole map. */
    public static void load(String path) throws IOException {
        map.load(path);
        setBounds(0, 0, map.getPixelWidth(), map.getPixelHeight());
    }

    public static void release() {
        map = null;
        target = null;
    }

    /** Puts the camera at 0, 0; the next update jumps straight to the followed actor. */
    public static void resetCamera() {
        camera.x = 0;
        camera.y = 0;
        snap = true;
    }

    /** Follows the actor (null: none), anchored at the view's centre until the actor sets the anchor. */
    public static void follow(Actor actor) {
        target = actor;
        free = false;
        settled = false;
        anchorX = viewWidth / 2;
        anchorY = viewHeight / 2;
    }

    /** A free camera stays where it is until follow is called again. */
    public static void setCameraFree(boolean isFree) {
        free = isFree;
    }

    /** Where on screen the followed point is kept. */
    public static void setTargetX(int x) {
        anchorX = x;
    }

    public static void setTargetY(int y) {
        anchorY = y;
    }

    public static void setBounds(int left, int top, int right, int bottom) {
        leftBound = left;
        topBound = top;
        rightBound = right;
        bottomBound = bottom;
    }

    public static Point getCamera() {
        return camera;
    }

    /** True once the camera has reached the place it follows. */
    public static boolean isSettled() {
        return settled;
    }

    public static void update() {
        if (free || target == null || map == null) {
            settled = true;
            return;
        }
        int x = target.getCameraX() - anchorX;
        int y = target.getCameraY() - anchorY;
        if (cameraLocked || wrapMode) {
            x = MathUtil.max(leftBound, MathUtil.min(x, rightBound - viewWidth));
            y = MathUtil.max(topBound, MathUtil.min(y, bottomBound - viewHeight));
        } else {
            x = looping ? MathUtil.max(0, x) : MathUtil.max(0, MathUtil.min(x, map.getPixelWidth() - viewWidth));
            y = MathUtil.max(0, MathUtil.min(y, map.getPixelHeight() - viewHeight));
        }
        if (snap) {
            camera.x = x;
            camera.y = y;
            snap = false;
        }
        camera.x += step(x - camera.x);
        camera.y += step(y - camera.y);
        settled = camera.x == x && camera.y == y;
    }

    /** A quarter of the distance, or all of it when that is under 4 pixels. */
    private static int step(int distance) {
        return distance / 4 != 0 ? distance / 4 : distance;
    }

    /** Each frame before the map is drawn: moves the camera for a stage that does not loop. */
    public static void prepareNormal() {
        looping = false;
        update();
    }

    /** Each frame before the map is drawn on a looping stage. */
    public static void prepareLoop() {
        looping = true;
        update();
    }

    /** Draws the map's back tiles at the camera, moved by (x, y) on screen. */
    public static void drawMap(Graphics2 g, int x, int y) {
        map.draw(g, camera.x - x, camera.y - y, viewWidth, viewHeight, false, false);
    }

    /** Draws the repeating map's back tiles at the camera, moved right by offset. */
    public static void drawScrolled(Graphics2 g, int offset) {
        map.draw(g, camera.x - offset, camera.y, viewWidth, viewHeight, true, false);
    }

    public static void drawLooped(Graphics2 g) {
        drawScrolled(g, 0);
    }

    /** Scrolls the camera right by step and draws the repeating map. */
    public static void draw(Graphics2 g, int step) {
        camera.x += step;
        drawLooped(g);
    }

    /** Draws the tiles in front of the actors; none once the boss scene has released the map. */
    public static void drawOverlay(Graphics2 g) {
        if (map != null) {
            map.draw(g, camera.x, camera.y, viewWidth, viewHeight, looping, true);
        }
    }
}
