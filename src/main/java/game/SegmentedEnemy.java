/*
 * A chain of five segments, stored in fixed-point, that rises with a sideways wobble and is
 * collected when its lead segment touches the player target. Each update first drags every
 * trailing segment onto the one ahead, then moves the lead segment according to the state: in
 * state 11 it rises and sways, in state 12 it flies in a straight line. With looping on, it
 * switches from 11 to 12 after 30 updates and aims at the target. Touching the target adds score
 * and a flag, and isDead also retires the chain once it rises above the camera. release drops the
 * arrays, so draw and isDead must not run after it.
 */
package game;

import unnamed.Graphics2;
import unnamed.MathUtil;
import unnamed.MenuScreen;
import unnamed.Point;
import unnamed.RandomUtil;

final class SegmentedEnemy extends Actor {

    private int[] segmentX;
    private int[] segmentY;
    private boolean isLooping;
    private byte soulIndex;
    /**
     * Source rectangle {x, y, width, height} in the soul image for each segment, from the 12-pixel
     * lead down to a 1-pixel tail.
     */
    private static byte[][] segmentRects = { { 0, 0, 12, 12 }, { 12, 0, 9, 9 }, { 20, 0, 5, 5 }, { 25, 0, 3, 3 }, { 29, 0, 1, 1 }};
    /**
     * Pixel gap below the previous segment at spawn, so segments start 0, 22, 36, 44 and 48 pixels
     * below the lead.
     */
    private static short[] segmentDelays = { 0, 22, 14, 8, 4 };
    private int phase;
    private int drift;
    /**
     * Phase lag for each segment's initial sideways offset from x.
     */
    private static short[] thresholds = { 0, 500, 1000, 1300, 1500};
    private int accumulated = 0;
    /**
     * Sway amplitude for each trailing segment in state 11; the lead segment moves by its own
     * rules.
     */
    private static int[] speeds = { 0, 4, 4, 3, 2 };

    public SegmentedEnemy(int startX, int startY, PlayerSprite player, byte soulIndex, boolean looping) {
        x = startX;
        y = startY;
        target = player;
        isLooping = looping;
        this.soulIndex = soulIndex;
        SegmentedEnemy segmentedenemy = this;
        GameState.loadSoulImages();
        segmentedenemy.segmentX = new int[segmentRects.length];
        segmentedenemy.segmentY = new int[segmentRects.length];
        segmentedenemy.phase = RandomUtil.nextInRange(GameUtil.halfTempo, GameUtil.halfTempo << 1);
        segmentedenemy.segmentY[0] = GameUtil.toFixed(segmentedenemy.y);
        for (int k = 1; k < segmentedenemy.segmentX.length; k++) {
            segmentedenemy.segmentY[k] = segmentedenemy.segmentY[k - 1] + GameUtil.toFixed(segmentDelays[k]);
        }

        // From here on, x and y are fixed-point, like the segment arrays.
        segmentedenemy.x = GameUtil.toFixed(segmentedenemy.x);
        segmentedenemy.y = GameUtil.toFixed(segmentedenemy.y);
        segmentedenemy.segmentX[1] = segmentedenemy.x + 15 * MathUtil.cos(segmentedenemy.phase - thresholds[1]);
        segmentedenemy.segmentX[2] = segmentedenemy.x + 15 * MathUtil.cos(segmentedenemy.phase - thresholds[2]);
        segmentedenemy.segmentX[3] = segmentedenemy.x + 15 * MathUtil.cos(segmentedenemy.phase - thresholds[3]);
        segmentedenemy.segmentX[4] = segmentedenemy.x + 15 * MathUtil.cos(segmentedenemy.phase - thresholds[4]);
        RandomUtil.nextInRange(0, 3);
        // Phase step per update: 200 plus a random offset from -50 to 50.
        segmentedenemy.drift = 200 + RandomUtil.nextInRange(-50, 50);
        setState((byte) 11);
        age = 0;
    }

    public final void update() {
        SegmentedEnemy segmentedenemy = this;
        // Each segment trails the one in front of it.
        int i = segmentedenemy.segmentY.length - 1;
        while (i >= 1) {
            if (segmentedenemy.getState() == 11) {
                segmentedenemy.segmentY[i] = segmentedenemy.segmentY[i - 1] + MathUtil.fixedToInt(speeds[i] * MathUtil.sin(segmentedenemy.accumulated));
                segmentedenemy.segmentX[i] = segmentedenemy.segmentX[i - 1];
            } else {
                segmentedenemy.segmentX[i] = segmentedenemy.segmentX[i - 1];
                segmentedenemy.segmentY[i] = segmentedenemy.segmentY[i - 1];
            }
            i--;
        }

        switch (getState()) {
            case 11:
                // Rises by one pixel plus up to twice the sine of the phase, and swings sideways
                // by 15 times the cosine around x.
                segmentedenemy.segmentY[0] -= GameUtil.toFixed(1) + Math.abs(2 * MathUtil.sin(segmentedenemy.phase));
                segmentedenemy.phase += segmentedenemy.drift;
                segmentedenemy.segmentX[0] = segmentedenemy.x + 15 * MathUtil.cos(segmentedenemy.phase);
                segmentedenemy.accumulated += segmentedenemy.drift;
                break;

            case 12:
                segmentedenemy.segmentY[0] += segmentedenemy.velY;
                segmentedenemy.segmentX[0] += segmentedenemy.velX;
                break;
        }
        if (isLooping) {
            age++;
            if (getState() == 11 && age >= 30) {
                setState((byte) 12);
                age = 0;
                // Dividing the gap by 8 brings the lead to the point 20 pixels above the target
                // after 8 updates, if the target stays still.
                velX = (GameUtil.toFixed(target.x) - segmentedenemy.segmentX[0]) / 8;
                velY = (GameUtil.toFixed(target.y - 20) - segmentedenemy.segmentY[0]) / 8;
            }
        }
        segmentedenemy = this;
        // The lead's hit rectangle has segmentRects[0]'s size and is centered on its pixel
        // position. The target's box is offset by the target's position.
        if (GameUtil.overlaps(GameUtil.toPixels(segmentedenemy.segmentX[0]) - segmentRects[0][2] / 2, GameUtil.toPixels(segmentedenemy.segmentY[0]) - segmentRects[0][3] / 2, segmentRects[0][2], segmentRects[0][3], segmentedenemy.target.x + segmentedenemy.target.getCollisionBox()[0], segmentedenemy.target.y + segmentedenemy.target.getCollisionBox()[1], segmentedenemy.target.getCollisionBox()[2], segmentedenemy.target.getCollisionBox()[3])) {
            GameState.addScoreA(100);
            GameState.addFlag(segmentedenemy.soulIndex);
            segmentedenemy.dead = true;
        }
    }

    public final void release() {
        segmentX = null;
        segmentY = null;
    }

    public final void draw(Graphics2 g) {

        Point ms = MenuScreen.getCamera();
        for (int i = 0; i < segmentX.length; i++) {
            // Fixed-point positions are converted to pixels and shifted by the camera.
            g.drawRegion(GameState.soulImages[soulIndex], segmentRects[i][0], segmentRects[i][1], segmentRects[i][2], segmentRects[i][3], 0, GameUtil.toPixels(segmentX[i]) - ms.x, GameUtil.toPixels(segmentY[i]) - ms.y, 3);
        }
    }

    public final boolean isDead() {
        Point ms = MenuScreen.getCamera();
        // Removed once collected, or once the lead segment rises past the camera top by
        // scrollMargin.
        if ((dead || GameUtil.toPixels(segmentY[0]) < ms.y - Palette.scrollMargin)) {
            return true;
        }
        return false;
    }
}
