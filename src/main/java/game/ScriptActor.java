package game;

import unnamed.AnimSprite;

/**
 * Stage object kind 35 (stage 4): the prisoner of ScriptedSequence's quest, group 5 of
 * /monster/DYO.dat (animation 0 waiting, 1 walking). It waits (state 2) until wake(); then it
 * walks off for three seconds (state 3) and is gone (state 4, saved). collisionBox is its box in
 * world coordinates.
 */
final class ScriptActor extends Creature {

    public ScriptActor(int x, int y, byte dir) {
        super(x, y, dir);
        kind = 35;
        frame = 5;
        animation = new AnimSprite(GameState.dyoSheet);
        animation.setSequence(frame);
        collisionBox = new short[4];
        setState((byte) 2);
        place();
    }

    public final void setState(byte newState) {
        super.setState(newState);
        age = 0;
        hidden = newState == 4;
        animation.setAnimation(newState == 3 ? 1 : 0);
        animation.setLooping(true);
    }

    public final void wake() {
        setState((byte) 3);
    }

    public final void update() {
        if (state == 3) {
            x += facing == 8 ? -2 : 2;
            if (++age >= 3 * GameScreen.frameDivisor) {
                setState((byte) 4);
                GameState.addFlag(id << 16 | 4);
            }
        }
        place();
    }

    private void place() {
        collisionBox[0] = (short) (x - 12);
        collisionBox[1] = (short) (y - 48);
        collisionBox[2] = 24;
        collisionBox[3] = 48;
    }
}
