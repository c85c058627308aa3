package game;

import unnamed.AnimSprite;
import unnamed.Canvas2;
import unnamed.Graphics2;
import unnamed.MenuScreen;
import unnamed.Point;

/**
 * Anything placed on a stage: position, velocity, facing, state, animation, health, boxes and the
 * tile physics. Facing uses the keypad codes 2 (toward +x) and 8 (toward -x). contactFlags holds
 * this frame's tile contacts: 1 ceiling, 2 wall on the +x side, 4 ground, 8 wall on the -x side.
 */
public class Actor {

    /** Shop item 8: the player's attacks do 100 times the damage. */
    public static boolean debugPowerScale = false;
    /** Shop item 9: enemies cannot hurt the player. */
    public static boolean debugInvincible = false;
    public static boolean screenOutput = false;
    public static boolean heroAction = false;
    /** Set while the game is paused. */
    public static boolean paused = false;
    /** Set while enemies must hold their attacks. */
    public static boolean frozen = false;

    /** Pixels an actor may fall from its highest point and still land safely. */
    private static final int SAFE_FALL = 12 * 24;
    /** Added to velY each tick while nothing is underfoot, up to MAX_FALL. */
    private static final int GRAVITY = 2;
    private static final int MAX_FALL = 20;

    public int x;
    public int y;
    /** Position before the last movement step. */
    public int lastX;
    public int lastY;
    public int velX;
    public int velY;
    public byte facing = 2;
    /** Type code: 1 player missile, 2 player wave shot, 8 enemy bullet, 20 grenade, 38/39 dragon. */
    public byte kind;
    public int id;
    public byte state;
    public byte previousState;
    public AnimSprite animation;
    public int animId;
    public int animStep;
    public int health;
    public int maxHealth;
    /** Body box {dx, dy, w, h} relative to x, y. */
    public short[] collisionBox;
    /** Boxes of layer 0 (body) and layer 1 (attack) of the current frame, in world coordinates. */
    public short[][] hurtBoxes;
    public short[][] attackBoxes;
    public int contactFlags;
    /** Directions travelled by the last step: 1 up, 2 +x, 4 down, 8 -x. */
    public int moveFlags;
    public byte airborne;
    /** 0 normal, 1 heavy knockback, 2 launch, 4 grabbed. */
    public int hurtMode;
    public boolean hitFlag;
    public boolean dead;
    public boolean dying;
    public boolean hidden;
    public boolean pushBlocked;
    public boolean active = true;
    public int age;
    /** Holds on the actor; 0 when free. */
    public int lockCount;
    /** Highest y since the last landing; a landing far below it takes all the health. */
    public int checkpointY;
    /** Tile to come back to after a fall, -1 when none. */
    public int respawnTile = -1;
    public PlayerSprite target;
    /** The object this one is linked to (see link). */
    public Actor parent;
    /** 2 draws after the player. */
    public int layer;

    public Actor() {
    }

    public Actor(int x, int y) {
        this.x = x;
        this.y = y;
        this.lastX = x;
        this.lastY = y;
        this.checkpointY = y;
    }

    public byte getState() {
        return state;
    }

    public void setState(byte newState) {
        previousState = state;
        state = newState;
        animStep = 0;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void link(Actor other) {
        parent = other;
    }

    /** Called by a linked object when it fires. */
    public void onTriggered() {
    }

    /** Called when time runs out. */
    public void onDeath() {
    }

    public int getLayer() {
        return layer;
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
        lastX = x;
        lastY = y;
    }

    public void setFacing(byte facing) {
        this.facing = facing;
    }

    public boolean isFacingLeft() {
        return facing == 8;
    }

    public boolean isAnimDone() {
        return animation != null && animation.isFinished();
    }

    public short[] getCollisionBox() {
        return collisionBox;
    }

    public short[][] getHurtBoxes() {
        return hurtBoxes;
    }

    /** Hook run by the constructors of stage objects. */
    public void setup() {
    }

    public void initialize() {
        dead = false;
        contactFlags = 0;
        velX = 0;
        velY = 0;
    }

    public void update() {
    }

    /** Moves by the velocity and records where the step started and which way it went. */
    public void updateMovement() {
        lastX = x;
        lastY = y;
        x += velX;
        y += velY;
        moveFlags = 0;
        if (velX < 0) {
            moveFlags |= 8;
        } else if (velX > 0) {
            moveFlags |= 2;
        }
        // Standing still still probes the floor, so ground contact is seen every frame.
        moveFlags |= velY < 0 ? 1 : 4;
    }

    public void applyGravity() {
        if ((contactFlags & 4) == 0 && velY < MAX_FALL) {
            velY += GRAVITY;
            if (velY > MAX_FALL) {
                velY = MAX_FALL;
            }
        }
    }

    /**
     * Falls and ground: the highest point of a fall is remembered, and a landing more than
     * SAFE_FALL below it empties the health.
     */
    public void updateTiles() {
        if ((contactFlags & 4) == 0) {
            if (y < checkpointY) {
                checkpointY = y;
            }
            return;
        }
        if (y - checkpointY > SAFE_FALL) {
            health = 0;
        }
        checkpointY = y;
    }

    /**
     * Pushes the body box out of solid tiles after a move and sets contactFlags. Used by actors
     * that do not sweep the map themselves.
     */
    public void resolveTiles() {
        contactFlags = 0;
        short[] box = collisionBox;
        if (box == null) {
            return;
        }
        int tw = Canvas2.tileWidth;
        int th = Canvas2.tileHeight;
        if (y > lastY || velY >= 0) {
            // floor: the bottom row of the box
            int bottom = y + box[1] + box[3];
            if (solidRow(bottom, x + box[0], x + box[0] + box[2] - 1)) {
                y = (bottom / th) * th - box[1] - box[3];
                if (velY > 0) {
                    velY = 0;
                }
                contactFlags |= 4;
            }
        } else {
            int top = y + box[1];
            if (solidRow(top, x + box[0], x + box[0] + box[2] - 1)) {
                y = (top / th + 1) * th - box[1];
                velY = 0;
                contactFlags |= 1;
            }
        }
        int top = y + box[1];
        int bottom = y + box[1] + box[3] - 1;
        if (x > lastX || (x == lastX && facing == 2)) {
            int right = x + box[0] + box[2];
            if (solidColumn(right, top, bottom)) {
                if (x != lastX) {
                    x = (right / tw) * tw - box[0] - box[2];
                }
                contactFlags |= 2;
            }
        } else {
            int left = x + box[0] - 1;
            if (solidColumn(left, top, bottom)) {
                if (x != lastX) {
                    x = (left / tw + 1) * tw - box[0];
                }
                contactFlags |= 8;
            }
        }
    }

    private static boolean isSolid(short tile) {
        return (tile & 0xff) == 255;
    }

    private static boolean solidRow(int py, int left, int right) {
        int tw = Canvas2.tileWidth;
        for (int px = left; ; px += tw) {
            if (px > right) {
                px = right;
            }
            if (isSolid(GameState.tileAtPixel(px, py))) {
                return true;
            }
            if (px == right) {
                return false;
            }
        }
    }

    private static boolean solidColumn(int px, int top, int bottom) {
        int th = Canvas2.tileHeight;
        for (int py = top; ; py += th) {
            if (py > bottom) {
                py = bottom;
            }
            if (isSolid(GameState.tileAtPixel(px, py))) {
                return true;
            }
            if (py == bottom) {
                return false;
            }
        }
    }

    /**
     * True when the box, moved dx sideways and with its bottom raised by dy (so the floor under
     * the feet does not count), overlaps a solid tile.
     */
    public boolean collides(int dx, int dy, short[] box) {
        if (box == null) {
            return false;
        }
        int left = x + dx + box[0];
        int right = left + box[2] - 1;
        int top = y + box[1];
        int bottom = y + box[1] + box[3] - 1 - dy;
        for (int py = top; py <= bottom; py += Canvas2.tileHeight) {
            if (solidRow(py, left, right)) {
                return true;
            }
        }
        return solidRow(bottom, left, right);
    }

    /** Stands still in state 0; a player hanging (state 22) keeps hanging until his drop. */
    public void resetPose() {
        stop();
        if (getState() != 22) {
            setState((byte) 0);
        }
    }

    public void stop() {
        velX = 0;
        velY = 0;
    }

    public void applyDamage(int damage) {
        health -= damage;
        if (health < 0) {
            health = 0;
        }
    }

    /** 0 none, 1 heavy, 2 launch, -1 keeps the actor in place; the next hit reacts with it. */
    public void setKnockback(int knockback) {
        hurtMode = knockback;
    }

    public boolean hasFloor() {
        return (contactFlags & 4) != 0;
    }

    /** Counts the ticks the actor has lived. */
    public void updateTimers() {
        age++;
    }

    public void resetHit() {
        hitFlag = false;
    }

    /** Boxes of the current frame: layer 0 is the body, layer 1 the attack. */
    public void updateBoxes() {
        if (animation == null) {
            return;
        }
        hurtBoxes = null;
        attackBoxes = null;
        animation.setTransform(facing == 8 ? 2 : 0);
        int layers = animation.getLayerCount();
        if (layers >= 1) {
            hurtBoxes = animation.getBoxes(0, x, y);
        }
        if (layers >= 2) {
            attackBoxes = animation.getBoxes(1, x, y);
        }
        if (hurtBoxes != null && hurtBoxes.length > 0 && hurtBoxes[0] != null) {
            if (collisionBox == null) {
                collisionBox = new short[4];
            }
            collisionBox[0] = (short) (hurtBoxes[0][0] - x);
            collisionBox[1] = (short) (hurtBoxes[0][1] - y);
            collisionBox[2] = hurtBoxes[0][2];
            collisionBox[3] = hurtBoxes[0][3];
        }
    }

    public void moveBy(int dx, int dy) {
        x += dx;
        y += dy;
        lastX += dx;
        lastY += dy;
    }

    /** The point the camera follows (MenuScreen.follow). */
    public int getCameraX() {
        return x;
    }

    public int getCameraY() {
        return y;
    }

    public void draw(Graphics2 g) {
        render(g);
    }

    /** Draws the animation at the position minus the camera, mirrored when facing -x. */
    public void render(Graphics2 g) {
        if (animation == null || hidden) {
            return;
        }
        Point camera = MenuScreen.getCamera();
        animation.setTransform(facing == 8 ? 2 : 0);
        animation.draw(g, x - camera.x, y - camera.y);
        animation.update();
    }

    public boolean isDead() {
        return dead;
    }

    public void dispose() {
        release();
    }

    public void release() {
        if (animation != null) {
            animation.release();
            animation = null;
        }
        hurtBoxes = null;
        attackBoxes = null;
    }
}
