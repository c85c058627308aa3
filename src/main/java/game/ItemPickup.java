package game;

import unnamed.AnimSprite;

/**
 * An item lying on the map (GameState.overlays), from effect sheet 1 (/i/item): type 1 a potion
 * that heals a quarter of the health, type 2 a coin worth 100 points, type 3 a save point that
 * stores the progress and stays, shown used (state 26, animation 3). A collected item is marked
 * in GameState.completedFlags by its spawn index, so it does not come back.
 */
final class ItemPickup extends Actor {
    private static final short[] BOX = {-10, -20, 20, 20};
    public byte pickupType;
    private int spawnIndex;

    public ItemPickup(byte type, int x, int y, int spawnIndex) {
        super(x, y);
        pickupType = type;
        this.spawnIndex = spawnIndex;
        collisionBox = BOX;
        animation = new AnimSprite(GameState.loadEffectSprite(1));
        setState((byte) 0);
    }

    public final void setState(byte newState) {
        super.setState(newState);
        animation.setAnimation(newState == 26 ? 3 : pickupType - 1);
        animation.setLooping(true);
    }

    /** True when the player touches the item this frame and takes it. */
    public final boolean collect(PlayerSprite player) {
        short[] box = player.collisionBox;
        if (dead || state == 26 || box == null
                || !GameUtil.overlaps(x + BOX[0], y + BOX[1], BOX[2], BOX[3], player.x + box[0], player.y + box[1], box[2], box[3])) {
            return false;
        }
        GameState.completedFlags[spawnIndex] = true;
        GameUtil.playSound(2);
        if (pickupType == 1) {
            player.health += player.maxHealth / 4;
            if (player.health > player.maxHealth) {
                player.health = player.maxHealth;
            }
        } else if (pickupType == 2) {
            GameState.addScoreC(100);
        } else if (pickupType == 3) {
            setState((byte) 26);
            GameState.persistStats();
            return true;
        }
        dead = true;
        return true;
    }
}
