package game;

import unnamed.AnimSprite;

/**
 * Weapon 2's poison on one enemy: animation 12 of effect sheet 5 (/ef/effect) plays on the
 * target, which takes 10 + 10 * level damage on the fourth tick; at level 3 (the death skull)
 * all its health.
 */
final class ChainStrike extends Actor2 {
    private Actor2 enemy;
    private byte level;

    public ChainStrike(Actor2 enemy, byte level) {
        super(enemy.x, enemy.y, (byte) 2);
        kind = 1;
        this.enemy = enemy;
        this.level = level;
        animation = new AnimSprite(GameState.loadEffectSprite(5));
        animation.setAnimation(12);
        animation.setLooping(false);
    }

    public final void update() {
        x = enemy.x;
        y = enemy.y;
        if (++age == 4) {
            enemy.takeDamage(level >= 3 ? enemy.health : 10 + 10 * level);
        }
        if (age > 4 && isAnimDone()) {
            dead = true;
            enemy = null;
        }
    }
}
