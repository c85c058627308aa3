package game;

import unnamed.AnimSprite;
import unnamed.Canvas2;
import unnamed.MathUtil;

/**
 * Stage object kind 31 (stage 5): a lift in a shaft, two tiles wide, group 1 of
 * /monster/DYO.dat. Once running (from the start, or when its switch fires it; state 3, saved)
 * it moves a tile at a time between its top y and endY, carrying a player who stands on it, and
 * waits a second at either end and at every StageMarker of its shaft. Its top row of tiles is a
 * one-way floor (tile 16) that moves with it.
 */
final class Lift extends Creature {
    private static final int WIDTH = 48;
    private static final short FLOOR = 16;
    private int startY;
    private int endY;
    private int step;
    private int wait;

    public Lift(int x, int y, int endY, boolean running) {
        super(x, y);
        kind = 31;
        frame = 1;
        startY = y;
        this.endY = endY;
        step = endY > y ? Canvas2.tileHeight : -Canvas2.tileHeight;
        animation = new AnimSprite(GameState.dyoSheet);
        animation.setSequence(frame);
        animation.setLooping(true);
        setState(running ? (byte) 3 : (byte) 2);
        stamp(FLOOR);
    }

    public final void onTriggered() {
        setState((byte) 3);
        GameState.addFlag(id << 16 | 3);
    }

    /** Stops the lift for the given ticks (StageMarker). */
    public final void pause(int ticks) {
        wait = ticks;
    }

    public final void update() {
        if (state != 3 || ++age % 12 != 0) {
            return;
        }
        if (wait > 0) {
            wait -= 12;
            return;
        }
        boolean riding = target != null && target.collisionBox != null
                && target.y + target.collisionBox[1] + target.collisionBox[3] >= y - 2
                && target.y + target.collisionBox[1] + target.collisionBox[3] <= y + 2
                && target.x >= x && target.x < x + WIDTH;
        stamp((short) 0);
        y += step;
        if (riding) {
            target.y += step;
        }
        stamp(FLOOR);
        if (y == endY || y == startY || (step > 0 ? y > MathUtil.max(startY, endY) : y < MathUtil.min(startY, endY))) {
            step = -step;
            wait = GameScreen.frameDivisor;
        }
    }

    private void stamp(short tile) {
        for (int px = x; px < x + WIDTH; px += Canvas2.tileWidth) {
            GameState.setTile(px / Canvas2.tileWidth, y / Canvas2.tileHeight, tile);
        }
    }
}
