package game;

import unnamed.AnimSprite;

final class PlayerCreature extends Creature {

    private int variant;

    public PlayerCreature(int x, int y, byte facing) {
        super(GameUtil.identity(x), GameUtil.identity(y), facing);
        this.kind = 36;
    }

    @Override
    public final void setup() {
        frame = 7;
        animation = new AnimSprite(GameState.dyoSheet);
        // This runs from the Creature constructor, so target is still null here and setState
        // must not use it.
        setState((byte) 2);
    }

    @Override
    public final void setState(byte state) {
        super.setState(state);
        variant = 0;
        if (state == 3) {
            variant = 1;
            // The key packs the id into the high 16 bits and the state into the low 16. Id
            // 3 in state 3 gives 0x30003.
            GameState.addFlag(id << 16 | getState());
        }
        animation.setSequence(frame);
        animation.setAnimation(variant);
        animation.setLooping(false);
        buildShape();
    }

    @Override
    public final void update() {
        boolean usedBadItem = GameState.getStageId() == 4
                && target.getState() == 24;

        boolean stealledBox = GameState.getStageId() == 5
                && (target.getState() == 15 || target.getState() == 19);

        // Only state 2 can trigger. The switch to state 3 makes the trigger fire once.
        if (state == 2) {
            if ((usedBadItem || stealledBox) && hitsTarget()) {
                setState((byte) 3);
                if (parent != null) {
                    parent.onTriggered();
                }
            }
        }
    }
}
