package game;

import unnamed.AnimSprite;

/**
 * A sprite with its draw offset and how long it is shown.
 */
final class AnimationFrame {
    public int duration;
    public short offsetX;
    public short offsetY;
    AnimSprite sprite;

    public AnimationFrame(BattleScene2 battle, AnimSprite spr, short ox, short oy, int dur) {
        this.sprite = spr;
        this.offsetX = ox;
        this.offsetY = oy;
        this.duration = dur;
    }
}
