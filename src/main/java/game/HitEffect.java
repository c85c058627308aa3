package game;

import unnamed.AnimSprite;

/**
 * The flash where the player's attack lands: animation 4 + type of effect sheet 5 (/ef/effect),
 * played once at (x, y), then gone. Kind 1, so no attack or contact test looks at it.
 */
final class HitEffect extends Actor2 {

    public HitEffect(int x, int y, byte facing, int type) {
        super(x, y, facing);
        kind = 1;
        animation = new AnimSprite(GameState.loadEffectSprite(5));
        animation.setAnimation(4 + type);
        animation.setLooping(false);
    }

    public final void update() {
        if (isAnimDone()) {
            dead = true;
        }
    }
}
