package game;

import unnamed.AnimSprite;

/**
 * Stage object kind 33 (stage 5): a steam hammer, group 3 of /monster/DYO.dat (animation 0
 * raised, 1 slam, 2 jammed). It slams every two seconds; the slam costs 50 health, and a death
 * under it sends the player back to the hammer's checkpoint. A trigger linked to it jams it for
 * good (state 3, saved).
 */
final class StageBlock extends Creature {

    public StageBlock(int x, int y, byte dir) {
        super(x, y, dir);
        kind = 33;
        frame = 3;
        animation = new AnimSprite(GameState.dyoSheet);
        animation.setSequence(frame);
        collisionBox = new short[]{(short) (x - 16), (short) (y - 8), 32, 32};
        setState((byte) 2);
    }

    public final void setState(byte newState) {
        super.setState(newState);
        age = 0;
        animation.setAnimation(newState == 4 ? 1 : newState == 3 ? 2 : 0);
        animation.setLooping(newState != 4);
    }

    public final void onTriggered() {
        setState((byte) 3);
        GameState.addFlag(id << 16 | 3);
    }

    public final void update() {
        age++;
        if (state == 2 && age >= 2 * GameScreen.frameDivisor) {
            setState((byte) 4);
        } else if (state == 4) {
            if (target != null && !target.flashing && hitsTarget()) {
                target.deathCause = target.DEATH_HAMMER;
                target.hurt(50);
            }
            if (isAnimDone()) {
                setState((byte) 2);
            }
        }
    }
}
