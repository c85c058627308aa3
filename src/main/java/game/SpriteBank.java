package game;

import unnamed.RandomUtil;

/**
 * The figures moving over the main menu (MenuScreen screen 1), which draws them. Slots 0 to 4 are
 * 34x32 runners cut from GameScreen.pictures[0] that cross the screen from right to left; slots 5
 * to 9 are 16x16 pieces cut from pictures[1] that drift down. xs is the centre and ys the top of
 * a figure, frames its frame in the strip.
 */
final class SpriteBank {
    /**
     * Frames in each strip: /op/pictures/14.png is 8 x 34 px wide, /end/pictures/21.png 8 x 16.
     */
    static final int RUNNER_FRAMES = 8;
    static final int PIECE_FRAMES = 8;
    /**
     * Runners cross at this height, between the title and the menu row.
     */
    private static final int RUNNER_Y = 174;

    boolean[] active = new boolean[10];
    int[] xs = new int[10];
    int[] ys = new int[10];
    int[] frames = new int[10];
    /**
     * Set by MenuScreen while it draws the figures.
     */
    int drawCount;
    private int[] speeds = new int[10];
    /**
     * Ticks until an inactive slot starts again.
     */
    private int[] waits = new int[10];
    private int tick;

    SpriteBank() {
        for (int i = 0; i < waits.length; i++) {
            waits[i] = RandomUtil.nextInRange(0, 48);
        }
    }

    /**
     * One tick: moves and animates the active figures, retires those that left the screen and
     * restarts retired ones after a random wait.
     */
    final void update() {
        tick++;
        for (int i = 0; i < active.length; i++) {
            if (!active[i]) {
                if (--waits[i] <= 0) {
                    start(i);
                }
                continue;
            }
            xs[i] += speeds[i];
            if (i < 5) {
                if ((tick & 1) == 0) {
                    frames[i] = (frames[i] + 1) % RUNNER_FRAMES;
                }
                if (xs[i] < -17) {
                    retire(i);
                }
            } else {
                ys[i] += 2;
                if (tick % 3 == 0) {
                    frames[i] = (frames[i] + 1) % PIECE_FRAMES;
                }
                if (ys[i] > Palette.screenHeight || xs[i] < -8 || xs[i] > Palette.screenWidth + 8) {
                    retire(i);
                }
            }
        }
    }

    private void start(int i) {
        active[i] = true;
        frames[i] = 0;
        if (i < 5) {
            xs[i] = Palette.screenWidth + 17;
            ys[i] = RUNNER_Y;
            speeds[i] = -RandomUtil.nextInRange(2, 5);
        } else {
            xs[i] = RandomUtil.nextInRange(8, Palette.screenWidth - 8);
            ys[i] = -16;
            speeds[i] = RandomUtil.nextInRange(-1, 2);
        }
    }

    private void retire(int i) {
        active[i] = false;
        waits[i] = RandomUtil.nextInRange(16, 96);
    }
}
