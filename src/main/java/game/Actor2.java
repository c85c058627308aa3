package game;

import unnamed.AnimSprite;
import unnamed.RandomUtil;
import unnamed.SpawnPoint;

/**
 * Enemies and shots: everything in GameState.sprites. update is a template that moves the actor,
 * reads the tile contacts, then hands over to the hooks updateMovement, the AI callback and
 * updateState, which subclasses define.
 */
class Actor2 extends Creature {

    /** Ticks during which a fresh hit cannot land again. */
    private static final int HIT_TICKS = 8;
    /** Sideways and upward speed of a knocked-down enemy (state 9). */
    private static final int KNOCK_X = 6;
    private static final int KNOCK_Y = -10;
    /** Health, attack power and kill points of an enemy placed from the map. */
    private static final int ENEMY_HEALTH = 60;
    private static final int ENEMY_POWER = 10;
    private static final int ENEMY_SCORE = 100;

    public static boolean pairMode = false;

    /** Walk distance of a patrol step. */
    public int moveRange;
    /** Front reach of the attack. */
    public int attackRange;
    public int hitWidth;
    /** 0 takes triple damage from the wave shot. */
    public int armor;
    public int scoreValue;
    public int lifetime = Integer.MAX_VALUE;
    /** Damage dealt by this actor's attack boxes. */
    public int power;
    /** Weapon that does triple damage, -1 for none. */
    public byte element = -1;
    /** Only the weapon of its element hurts it. */
    public boolean elementOnly;
    public int hitType;
    /** Hurt state to enter on the next takeDamage: 2 flinches, anything else only takes damage. */
    public byte reaction;
    /** Destination of the current walk, set by moveTo. */
    public int[] spawnPos = new int[2];
    /** Walking into a wall this tick. */
    public boolean blocked;
    /** The floor ends one step ahead of the walk. */
    public boolean atLedge;
    /** Hit this tick. */
    public boolean isHit;
    /** Hit since the last state change. */
    public boolean contacted;
    public boolean animDone;
    public int stateTicks;
    public int frameTimer;
    public int frameIndex;
    public int phaseFlag;
    public int speedScale = 1;
    /** 1 while the state owns the motion. */
    public byte motionLocked;
    /** The attack or shot connected. */
    public boolean hasHit;
    public int bobIndex;
    public boolean passive;
    public boolean stunned;
    public boolean landed;
    public boolean hardMode;
    public boolean stalled;
    public boolean invulnerable;
    public byte nextState;
    public int baseY;
    public int pairIndex;
    private int hitCooldown;
    private boolean grabbed;
    private boolean awake = true;
    private EnemyLink link;
    private Actor2 partner;
    private Actor2Callback callback;

    public Actor2(int x, int y, byte facing) {
        super(x, y, facing);
        target = GameState.player;
        lastX = x;
        lastY = y;
    }

    public Actor2(PlayerSprite target, SpawnPoint spawn) {
        this(spawn.x, spawn.y, (byte) 8);
        this.target = target;
        this.id = spawn.index;
        maxHealth = ENEMY_HEALTH;
        health = ENEMY_HEALTH;
        power = ENEMY_POWER;
        scoreValue = ENEMY_SCORE;
        if (target != null && target.x > spawn.x) {
            facing = 2;
        }
    }

    /**
     * The end of a map enemy's constructor: its stats, its sheet (GameState.monsterSprite) and its
     * first state.
     */
    public void setUp(int health, int power, int score, int sheet, byte firstState) {
        initialize();
        initHealth(health);
        this.power = power;
        scoreValue = score;
        animation = new AnimSprite(GameState.monsterSprite(sheet));
        setState(firstState);
        finishInit();
    }

    /** Plays the animation of the state just entered, from its start. */
    public void showState(int anim, boolean loop) {
        stateTicks = 0;
        animId = anim;
        animation.setAnimation(anim);
        animation.setLooping(loop);
    }

    public void setCallback(Actor2Callback callback) {
        this.callback = callback;
    }

    public void initialize() {
        super.initialize();
        health = maxHealth;
        hitCooldown = 0;
        grabbed = false;
    }

    /** Runs after the subclass constructor: boxes of the first frame and the spawn point. */
    public void finishInit() {
        updateBoxes();
        checkpointY = y;
    }

    public void setState(byte newState) {
        super.setState(newState);
        contacted = false;
    }

    public void setTarget(PlayerSprite target) {
        this.target = target;
    }

    public void initHealth(int health) {
        this.health = health;
        this.maxHealth = health;
    }

    public void moveTo(int x, int y) {
        spawnPos[0] = x;
        spawnPos[1] = y;
    }

    /** True once the walk has reached its destination. */
    public boolean canMoveForward() {
        return facing == 8 ? x <= spawnPos[0] : x >= spawnPos[0];
    }

    /** A thrown object bursts (state 3) on the first wall, floor or ceiling it meets. */
    public void checkCollisions() {
        if (contactFlags != 0) {
            stop();
            setState((byte) 3);
        }
    }

    /** True for a thrown object that is gone once its burst (state 3) has played. */
    public boolean isPersistent() {
        return false;
    }

    public boolean isDead() {
        return dead || isPersistent() && getState() == 3 && isAnimDone();
    }

    /**
     * Moves by the velocity, then reads the tile contacts. The subclasses that replace update (the
     * boss among them) move through here too, so the hit shield wears off here.
     */
    public void applyVelocity() {
        wearShield();
        lastX = x;
        lastY = y;
        x += velX;
        y += velY;
        resolveTiles();
    }

    /** Tile contacts after the move; wall contact in the direction of the walk sets blocked. */
    public void updateMovement() {
        resolveTiles();
    }

    public void update() {
        if (dead) {
            return;
        }
        if (grabbed || !awake) {
            wearShield();
            updateBoxes();
            return;
        }
        age++;
        applyGravity();
        applyVelocity();
        blocked = false;
        atLedge = false;
        if (velX != 0 && collisionBox != null) {
            blocked = (contactFlags & (velX < 0 ? 8 : 2)) != 0;
            int edge = velX < 0 ? x + collisionBox[0] - 1 : x + collisionBox[0] + collisionBox[2];
            int foot = y + collisionBox[1] + collisionBox[3];
            atLedge = hasFloor() && (GameState.tileAtPixel(edge, foot) & 0xff) != 255;
            // A wall or the end of the floor turns the walker around.
            if (blocked || atLedge) {
                setFacing(velX < 0 ? (byte) 2 : (byte) 8);
            }
        }
        updateMovement();
        if (callback != null && !passive && !frozen && target != null && state != 2 && state != 9
                && state != 10) {
            callback.update();
        }
        if (health <= 0 && state != 9 && state != 10) {
            setState((byte) 10);
        }
        updateState();
        isHit = false;
        updateBoxes();
    }

    /** The subclass's per-state step. */
    public void updateState() {
    }

    /** Called when the hurt reaction is over. */
    public void startHitReaction() {
    }

    public void onRecover() {
    }

    public boolean canHitTarget() {
        return false;
    }

    public boolean isActionInterruptible() {
        return true;
    }

    public void playHitSound() {
    }

    /** State 2: stand in the flinch until its animation ends. */
    public void stepAnimation() {
        velX = 0;
        if (isAnimDone()) {
            startHitReaction();
        }
    }

    public void resetAnimation() {
        if (animation != null) {
            animation.setAnimation(animId);
        }
    }

    /** State 9: thrown back, then, once landed, dead or getting up through the flinch (2). */
    public void handleHit() {
        if (hasFloor() && velY >= 0 && isAnimDone()) {
            velX = 0;
            setState(health <= 0 ? (byte) 10 : (byte) 2);
        }
    }

    /**
     * State 10: the death animation, then removal; the kill counts, its id is a stage key and it
     * drops a soul orb (two once the soul eater, shop item 5, is bought) of a random soul image,
     * which dives at the player.
     */
    public void handleDeath() {
        velX = 0;
        if (isAnimDone() && !dead) {
            dead = true;
            GameState.addScoreB(scoreValue);
            GameState.incrementKills();
            GameState.recordKey(id);
            for (int i = GameScreen.saveData[0] == 1 ? 2 : 1; i > 0; i--) {
                byte kind = (byte) RandomUtil.nextInRange(0, 3);
                GameState.addEffect(new SegmentedEnemy(x, y, target, kind, true));
            }
            onDestroy();
        }
    }

    /** Called once when the actor is removed for good. */
    public void onDestroy() {
    }

    private void wearShield() {
        if (hitCooldown > 0) {
            hitCooldown--;
        }
    }

    public boolean isShielded() {
        return hitCooldown > 0 || dead;
    }

    public boolean isImmune() {
        return invulnerable;
    }

    public void setReaction(byte reaction) {
        this.reaction = reaction;
    }

    public void setHitType(int hitType) {
        this.hitType = hitType;
    }

    public int getAttackPower() {
        return power;
    }

    public void takeDamage(int damage) {
        if (dead || invulnerable) {
            return;
        }
        applyDamage(damage);
        isHit = true;
        contacted = true;
        hitCooldown = HIT_TICKS;
        playHitSound();
        byte pending = reaction;
        reaction = 0;
        if (pending != 2 || !isActionInterruptible() && health > 0) {
            return;
        }
        if (hurtMode > 0) {
            setState((byte) 9);
            velX = (facing == 8 ? 1 : -1) * KNOCK_X;
            velY = KNOCK_Y;
        } else {
            setState((byte) 2);
        }
    }

    public void setGrabbed(boolean grabbed) {
        this.grabbed = grabbed;
    }

    public boolean isGrabbed() {
        return grabbed;
    }

    /** Touched by the player (kind 43 objects). */
    public void trigger() {
    }

    public void setAwake(boolean awake) {
        this.awake = awake;
    }

    public EnemyLink getLink() {
        return link;
    }

    public void setLink(EnemyLink link) {
        this.link = link;
    }

    public void setLinked(boolean linked) {
        if (!linked) {
            link = null;
        }
    }

    public void setPartner(Actor2 partner) {
        this.partner = partner;
    }

    /** Size box of the current frame: {dx, dy, w, h}, dy negative above the feet. */
    public short[] frameSize() {
        if (collisionBox == null) {
            updateBoxes();
        }
        return collisionBox;
    }

    public void dispose() {
        super.dispose();
        link = null;
        partner = null;
        callback = null;
    }
}
