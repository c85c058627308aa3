package game;

import unnamed.AnimSprite;

/**
 * Stage object kind 30 (stage 4): a sparking power outlet, group 0 of /monster/DYO.dat
 * (animation 0 off, 1 sparking). It sparks for two seconds in every five; touching it then
 * costs 30 health, and a death there is a shock (the player comes back where he fell).
 */
final class StageProp extends Creature {

    public StageProp(int x, int y) {
        super(x, y);
        kind = 30;
        frame = 0;
        animation = new AnimSprite(GameState.dyoSheet);
        animation.setSequence(frame);
        collisionBox = new short[]{(short) (x - 12), (short) (y - 24), 24, 24};
        setState((byte) 0);
    }

    public final void setState(byte newState) {
        super.setState(newState);
        animation.setAnimation(newState == 1 ? 1 : 0);
        animation.setLooping(true);
    }

    public final void update() {
        age++;
        int phase = age % (5 * GameScreen.frameDivisor);
        byte wanted = phase < 2 * GameScreen.frameDivisor ? (byte) 1 : (byte) 0;
        if (wanted != state) {
            setState(wanted);
        }
        if (state == 1 && target != null && !target.flashing && hitsTarget()) {
            target.deathCause = target.DEATH_SHOCK;
            target.hurt(30);
        }
    }
}
