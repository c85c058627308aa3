package game;

import unnamed.MathUtil;

/**
 * A shot that flies straight at a fixed angle: the player's missiles and the guards' bullets.
 * moveX and moveY are its fixed point velocity. It bursts on the first wall or target it meets.
 */
class BaseEnemy extends Actor2 {

    public int moveX;
    public int moveY;
    /** 3 while the burst animation plays. */
    public int hitState;
    private int fixedX;
    private int fixedY;

    public BaseEnemy(int x, int y, int angle) {
        super(x, y, (byte) 2);
        fixedX = GameUtil.toFixed(x);
        fixedY = GameUtil.toFixed(y);
        moveX = MathUtil.cos(angle);
        moveY = MathUtil.sin(angle);
    }

    public void update() {
        updateIfActive();
    }

    /** One step of flight, then the hit tests. */
    public void updateIfActive() {
        if (dead) {
            return;
        }
        age++;
        if (getState() == 3 || hitState == 3) {
            resetPath();
        }
        fixedX += moveX;
        fixedY += moveY;
        lastX = x;
        lastY = y;
        x = GameUtil.toPixels(fixedX);
        y = GameUtil.toPixels(fixedY);
        updateBoxes();
        // Touching the player (the player sets hitFlag) or a solid tile ends the flight.
        if (getState() != 3 && (hitFlag || (GameState.tileAtPixel(x, y) & 0xff) == 255)) {
            hitFlag = false;
            hasHit = true;
            resetPath();
            if (kind == 1) {
                onDefeat();
            }
        }
        checkPickups();
    }

    /** The player's attack bursts the shot. */
    public void takeDamage(int damage) {
        onDefeat();
    }

    public void onDefeat() {
        resetPath();
        dead = true;
    }

    /** Stops the flight where it is. */
    public void resetPath() {
        moveX = 0;
        moveY = 0;
    }

    /** Per-tick hit check of the subclass. */
    public void checkPickups() {
    }

    public boolean isDead() {
        return dead || (hitState == 3 || getState() == 3) && isAnimDone() || !GameState.isNearPlayer(x, y);
    }

    public void moveBy(int dx, int dy) {
        super.moveBy(dx, dy);
        fixedX += GameUtil.toFixed(dx);
        fixedY += GameUtil.toFixed(dy);
    }
}
