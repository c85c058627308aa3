package game;

import unnamed.AnimSprite;

final class PlayerCreature extends Creature {

    public PlayerCreature(int x, int y, byte kind) {
        super(GameUtil.identity(x), GameUtil.identity(y), kind);
        cooldown = 36;
    }

    @Override
    public final void setup() {
        frame = 7;
        sprite = new AnimSprite(GameState.playerSheet);
        // This runs from the Creature constructor, so player is still null here and changeState
        // must not use it.
        changeState((byte) 2);
    }

    @Override
    public final void changeState(byte state) {
        super.changeState(state);
        variant = 0;
        if (state == 3) {
            variant = 1;
            // The key packs the tile row into the high 16 bits and the column into the low 16. Row
            // 3, column 24 gives 0x30018.
            GameState.addFlag(tileRow << 16 | getTileColumn());
        }
        sprite.setAnimation(frame);
        sprite.setAction(variant);
        sprite.setLoop(false);
        buildShape();
    }

    @Override
    public final void update() {
        boolean usedBadItem = GameState.getStageId() == 4
                && player.getTileColumn() == 24;

        boolean stealledBox = GameState.getStageId() == 5
                && (player.getTileColumn() == 15 || player.getTileColumn() == 19);

        // Only state 2 can trigger. The switch to state 3 makes the trigger fire once.
        if (state == 2) {
            if ((usedBadItem || stealledBox) && hitsTarget()) {
                changeState((byte) 3);
                if (parent != null) {
                    parent.onTriggered();
                }
            }
        }
    }
}
