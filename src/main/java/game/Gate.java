package game;

import unnamed.AnimSprite;
import unnamed.Canvas2;
import unnamed.MathUtil;

/**
 * Stage object kind 32 (stages 4 and 5): a sliding door, one tile wide and three high above y,
 * group 2 of /monster/DYO.dat. Its tiles are solid until it stands open at endX. Type 2 slides
 * from x to endX when its switch fires it and stays open (state 3, saved); type 3 opens by
 * itself while the player is within 96 px of either end and closes again when he leaves.
 */
final class Gate extends Creature {
    private static final int SPEED = 4;
    private int closedX;
    private int endX;
    private byte type;

    public Gate(int x, int y, byte dir, int endX, byte type) {
        super(x, y, dir);
        kind = 32;
        frame = 2;
        closedX = x;
        this.endX = endX;
        this.type = type;
        animation = new AnimSprite(GameState.dyoSheet);
        animation.setSequence(frame);
        animation.setLooping(true);
        setState((byte) 2);
        stamp((short) 255);
    }

    /** State 3 is open: a restored save puts the gate straight at endX. */
    public final void setState(byte newState) {
        super.setState(newState);
        if (newState == 3 && age == 0) {
            stamp((short) 0);
            x = endX;
        }
    }

    public final void onTriggered() {
        age = 1;
        setState((byte) 3);
        GameState.addFlag(id << 16 | 3);
    }

    public final void update() {
        age++;
        if (type == 3 && target != null) {
            setState(MathUtil.abs(target.x - closedX) <= 96 || MathUtil.abs(target.x - endX) <= 96 ? (byte) 3 : (byte) 2);
        }
        int goal = state == 3 ? endX : closedX;
        if (x != goal) {
            stamp((short) 0);
            x += MathUtil.abs(goal - x) <= SPEED ? goal - x : goal > x ? SPEED : -SPEED;
            stamp(x == endX ? (short) 0 : (short) 255);
        }
    }

    private void stamp(short tile) {
        for (int row = 1; row <= 3; row++) {
            GameState.setTile(x / Canvas2.tileWidth, (y - row * Canvas2.tileHeight) / Canvas2.tileHeight, tile);
        }
    }
}
