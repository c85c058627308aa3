package game;

import unnamed.AnimSprite;
import unnamed.SpriteSheet;

final class Turret extends Actor {

    /**
     * kind is not used. The turret loops action 0 of effect sheet 6.
     */
    public Turret(int x, int y, byte kind) {
        this.x = x;
        this.y = y;
        this.state = 0;
        SpriteSheet sheet = GameState.loadEffectSprite(6);
        sprite = new AnimSprite(sheet);
        sprite.setAction(state);
        sprite.setLoop(true);
    }
}
