package game;

import unnamed.Graphics2;

/**
 * The base class of an object which can interact with a PlayerSprite.
 */
class Creature extends Actor {

    /**
     * The frame pointer.
     */
    public int frame = 0;
    /**
     * Working copy, so the position offsets never change boxes owned by other objects. There is
     * one per creature, so checks on the same creature must not run at the same time.
     */
    private short[] scratch = new short[4];

    /**
     * setup() runs before target is assigned and before subclass field initializers, so overrides
     * see target as null.
     */
    public Creature(int x, int y, byte facing) {
        this.facing = facing;
        this.x = x;
        this.y = y;
        setup();
        this.target = GameState.player;
    }

    public Creature(int x, int y) {
        this(x, y, (byte) 2);
    }

    public void buildShape() {
        if (animation == null) {
            return;
        }
        collisionBox = null;
        int flags = 0;
        // Facing 8 computes a mirrored box, matching the mirrored drawing in render.
        if (facing == 8) {
            flags = 2;
        }
        collisionBox = animation.getSheet().computeBox(frame, animation.getAnimation(),
                0, 0, x, y, flags, 0, 0);
    }

    /**
     * Empty body to override.
     */
    public void update() {
    }

    /**
     * Takes out of the map the tiles this object wrote into it. Objects that write none have
     * nothing to clear.
     */
    public void clearTiles() {
    }

    /**
     * Determines whether we hit the player.
     *
     * @return <code>true</code> if we hit him.
     */
    public boolean hitsTarget() {
        if (collisionBox != null && target.collisionBox != null) {
            // The player's box is relative to him, so his position is added. Our shape already
            // includes x and y from buildShape.
            System.arraycopy(target.collisionBox, 0, scratch, 0, 4);
            scratch[0] += target.x;
            scratch[1] += target.y;
            if (GameUtil.overlaps(scratch, collisionBox)) {
                return true;
            }
        }
        return false;
    }

    protected final boolean overlaps(short[] aabb, short[] box) {
        if (aabb == null || box == null) {
            return false;
        }
        // Unlike hitsTarget, no position is added here, so both boxes must already be in the same
        // coordinates.
        System.arraycopy(box, 0, scratch, 0, 4);
        if (GameUtil.overlaps(scratch, aabb)) {
            return true;
        }
        return false;
    }

    protected final boolean overlapsAny(short[] aabb, short[][] boxes) {
        if (aabb == null || boxes == null) {
            return false;
        }
        // Null entries are skipped, and the first overlap returns.
        for (int i = 0; i < boxes.length; i++) {
            if (boxes[i] == null) {
                continue;
            }
            System.arraycopy(boxes[i], 0, scratch, 0, 4);
            if (GameUtil.overlaps(scratch, aabb)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks if we overlaps with a specified actor.
     */
    public final boolean overlapsActor(Actor obj) {
        if (collisionBox == null || obj.getCollisionBox() == null) {
            return false;
        }
        System.arraycopy(obj.getCollisionBox(), 0, scratch, 0, 4);
        scratch[0] += obj.x;
        scratch[1] += obj.y;
        if (GameUtil.overlaps(scratch, collisionBox)) {
            return true;
        }
        return false;
    }

    /**
     * Mirrors the creature if it faces 8.
     */
    @Override
    public void render(Graphics2 g) {
        int mirror = 0;
        if (facing == 8) {
            mirror = 2;
        }
        // Unlike buildShape, this requires a non-null animation.
        animation.setTransform(mirror);
        super.render(g);
    }
}
