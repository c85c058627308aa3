package game;

import unnamed.AnimSprite;

/**
 * Stage object kind 37 (stage 5): a floor plate, group 6 of /monster/DYO.dat (animation 0 up,
 * 1 pressed). Stepping on it presses it for good (state 3, saved) and fires the stage object
 * whose id it names.
 */
final class StageTrigger extends Creature {
    private int targetId;

    public StageTrigger(int x, int y, byte dir, int targetId) {
        super(x, y, dir);
        kind = 37;
        frame = 6;
        this.targetId = targetId;
        animation = new AnimSprite(GameState.dyoSheet);
        animation.setSequence(frame);
        collisionBox = new short[]{(short) (x - 12), (short) (y - 8), 24, 8};
        setState((byte) 2);
    }

    public final void setState(byte newState) {
        super.setState(newState);
        animation.setAnimation(newState == 3 ? 1 : 0);
        animation.setLooping(false);
    }

    public final void update() {
        if (state == 2 && target != null && hitsTarget()) {
            setState((byte) 3);
            GameState.addFlag(id << 16 | 3);
            for (int i = 0; i < GameState.stageObjects.size(); i++) {
                Actor actor = (Actor) GameState.stageObjects.elementAt(i);
                if (actor.id == targetId) {
                    actor.onTriggered();
                }
            }
        }
    }
}
