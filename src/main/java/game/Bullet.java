package game;

import unnamed.AnimSprite;
import unnamed.MathUtil;

/**
 * The snake boss's (RivalCar) aimed shot: animation 20 of effect sheet 3 (/monster/snake), flying
 * at about 6 px a tick toward the point it was aimed at and on past it. It hurts the player
 * through its attack boxes (power 20) and expires on a hit or out of view; the boss then removes
 * it. attachTo links the shot to the boss that waits for it.
 */
final class Bullet extends Actor2 {
    private static final int SPEED = 6;
    private int stepX;
    private int stepY;

    public Bullet(int x, int y, byte facing, int aimX, int aimY) {
        super(x, y, facing);
        kind = 8;
        power = 20;
        int span = MathUtil.max(1, MathUtil.max(MathUtil.abs(aimX - x), MathUtil.abs(aimY - y)));
        stepX = SPEED * (aimX - x) / span;
        stepY = SPEED * (aimY - y) / span;
        animation = new AnimSprite(GameState.loadEffectSprite(3));
        animation.setAnimation(20);
        animation.setLooping(true);
    }

    public final void attachTo(Actor owner) {
        link(owner);
    }

    public final boolean isExpired() {
        return hitFlag || !GameState.isNearPlayer(x, y);
    }

    public final void onRemoved() {
        dead = true;
        parent = null;
    }

    public final void update() {
        if (!dead && !isExpired()) {
            x += stepX;
            y += stepY;
            updateBoxes();
        } else {
            attackBoxes = null;
        }
    }
}
