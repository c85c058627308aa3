/*
 * Places a looping effect animation, loaded as effect sprite 6, at the given position, starting in
 * state 0.
 */
package game;

import unnamed.AnimSprite;
import unnamed.SpriteSheet;

final class Turret extends Actor {

    public Turret(int x, int y, byte kind) {
        this.x = x;
        this.y = y;
        this.state = 0;
        SpriteSheet sheet = GameState.loadEffectSprite(6);
        animation = new AnimSprite(sheet);
        animation.setAnimation(state);
        animation.setLooping(true);
    }
}
