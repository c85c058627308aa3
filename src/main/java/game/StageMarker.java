package game;

import unnamed.AnimSprite;
import unnamed.MathUtil;

/**
 * Stage object kind 34 (stage 5): a floor light in a lift shaft, group 4 of /monster/DYO.dat
 * (animation 0 off, 1 lit). It updates after the other objects, so it sees where the lifts
 * stopped this tick: a lift of its shaft arriving within 12 px of it lights it and waits there a
 * second. A plate linked to it starts its lift.
 */
final class StageMarker extends Creature {
    private Lift lift;

    public StageMarker(int x, int y) {
        super(x, y);
        kind = 34;
        frame = 4;
        animation = new AnimSprite(GameState.dyoSheet);
        animation.setSequence(frame);
        setState((byte) 0);
    }

    public final void setState(byte newState) {
        super.setState(newState);
        animation.setAnimation(newState == 1 ? 1 : 0);
        animation.setLooping(true);
    }

    /** A call plate linked to the light starts its lift. */
    public final void onTriggered() {
        update();
        if (lift != null && lift.getState() != 3) {
            lift.onTriggered();
        }
    }

    public final void update() {
        if (lift == null) {
            for (int i = 0; i < GameState.stageObjects.size(); i++) {
                Actor actor = (Actor) GameState.stageObjects.elementAt(i);
                if (actor instanceof Lift && MathUtil.abs(actor.x - x) < 24) {
                    lift = (Lift) actor;
                }
            }
            if (lift == null) {
                return;
            }
        }
        boolean here = MathUtil.abs(lift.y - y) <= 12;
        if (here && state == 0) {
            setState((byte) 1);
            lift.pause(GameScreen.frameDivisor);
        } else if (!here && state == 1) {
            setState((byte) 0);
        }
    }

    public final void release() {
        super.release();
        lift = null;
    }
}
