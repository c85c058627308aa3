/*
 * A short-lived shot that moves by a fixed (dx, dy) each update, picks its animation from its
 * vertical direction and rebuilds its boxes after every move. It counts as dead after maxAge
 * updates, or once GameState no longer reports its position as near the player.
 */
package game;

import unnamed.AnimSprite;

final class Projectile extends Actor2 {

    private int dx;
    private int dy;
    /**
     * Lifetime in updates: three times GameScreen.frameDivisor.
     */
    private static short maxAge = (short) (3 * GameScreen.frameDivisor);

    public Projectile(int x, int y, byte direction, int dx, int dy) {
        super(x, y, direction);
        kind = 39;
        this.dx = dx;
        this.dy = dy;
        lifetime = Integer.MAX_VALUE;
        Projectile projectile = this;
        projectile.animation = new AnimSprite(GameState.loadEffectSprite(2));
        int anim = 31;
        // Upward dy picks animation 35, downward dy picks 36, and level movement keeps 31.
        if (projectile.dy < 0) {
            anim = 35;
        } else if (projectile.dy > 0) {
            anim = 36;
        }
        projectile.animation.setAnimation(anim);
        projectile.animation.setLooping(false);
        projectile.facing = 1;
        projectile.updateBoxes();
        projectile.power = 30;
    }

    /**
     * Boxes from layer 1 at the current position. hurtBoxes is the same array, and update rebuilds
     * both after every move.
     */
    public final void updateBoxes() {
        hurtBoxes = null;
        attackBoxes = null;
        if (animation.getLayerCount() >= 2) {
            attackBoxes = animation.getBoxes(1, x, y);
        }
        hurtBoxes = attackBoxes;
    }

    public final void update() {
        x += dx;
        y += dy;
        updateBoxes();
        age++;
        if (age >= maxAge) {
            dead = true;
        }
    }

    public final boolean isDead() {
        if ((dead || !GameState.isNearPlayer(x, y))) {
            return true;
        } else {
            return false;
        }
    }
}
