package game;

import unnamed.AnimSprite;

/**
 * A sprite with its draw offset and its blast position index.
 */
final class AnimationFrame {
    public int index;
    public short offsetX;
    public short offsetY;
    AnimSprite sprite;

    public AnimationFrame(BattleScene2 battle, AnimSprite spr, short ox, short oy, int index) {
        this.sprite = spr;
        this.offsetX = ox;
        this.offsetY = oy;
        this.index = index;
    }
}
