package game;

import unnamed.AnimSprite;
import unnamed.MenuScreen;
import unnamed.SpriteSheet;

/**
 * The player's boat on the river stages 3 and 8 (GameState.boat). It glides in from the left
 * (state 0), then sails (state 1) with the scroll RiverStage gives it, steered up and down (and a
 * little back and forth) inside the river band. A hit blinks it for a while; at zero health it
 * sinks (state 18), costs a life and comes back through GameState.revivePlayer in state 7, the
 * blinking respawn. Sheet /p/boat.dat: animation 0 sail, 1 hit, 2 sink.
 */
final class BoatSprite extends Actor {
    private static final int TOP = 100;
    private static final int BOTTOM = 250;
    private static final int SPEED = 3;
    private static SpriteSheet sheet;
    /** Set while the boat blinks after a respawn and cannot be hurt. */
    public boolean respawning;
    /** Pixels of the current up or down steer still to go; a respawn clears it. */
    public int moveRange;
    private int timer;

    public BoatSprite(int x, int y) {
        super(x, y);
        if (sheet == null) {
            sheet = new SpriteSheet();
            sheet.load("/p/boat.dat", null, null);
        }
        animation = new AnimSprite(sheet);
        collisionBox = new short[]{-24, -20, 48, 20};
        maxHealth = Param.MAX_HEALTH[GameScreen.scaleIndex];
        health = maxHealth;
        setState((byte) 0);
    }

    public final void setState(byte newState) {
        super.setState(newState);
        timer = 0;
        animation.setAnimation(newState == 18 ? 2 : newState == 25 ? 1 : 0);
        animation.setLooping(newState != 18 && newState != 25);
    }

    public final void revive() {
        respawning = true;
        moveRange = 0;
        dead = false;
        setState((byte) 7);
    }

    /** Time ran out: the boat stops where it is. */
    public final void onDeath() {
        health = 0;
        super.setState((byte) 19);
    }

    /** Damage from a river hazard; ignored while blinking or sinking. */
    public final void hit(int damage) {
        if (respawning || state >= 18 || timer < 0) {
            return;
        }
        applyDamage(damage);
        // The sink saves the clock's pause, as the hero's death does, for revivePlayer to give back.
        if (health <= 0) {
            GameState.timerPausedPrev = GameState.timerPaused;
        }
        setState(health > 0 ? (byte) 25 : (byte) 18);
        timer = -16;
    }

    public final void update() {
        timer++;
        switch (state) {
            case 0:
                x += SPEED;
                if (x >= MenuScreen.getCamera().x + 30) {
                    setState((byte) 1);
                }
                return;
            case 7:
                hidden = (timer & 2) != 0;
                if (timer >= 32) {
                    hidden = false;
                    respawning = false;
                    setState((byte) 1);
                }
                break;
            case 18:
                if (isAnimDone() && timer >= 20) {
                    sink();
                }
                return;
            case 19:
                return;
            case 25:
                if (isAnimDone()) {
                    setState((byte) 1);
                }
                break;
            default:
                break;
        }
        if (moveRange <= 0) {
            if (GameScreen.isKeyDown(260)) {
                moveRange = 12;
                velY = -SPEED;
            } else if (GameScreen.isKeyDown(16392)) {
                moveRange = 12;
                velY = SPEED;
            } else {
                velY = 0;
            }
        }
        moveRange -= SPEED;
        velX = GameScreen.isKeyDown(4128) ? SPEED : GameScreen.isKeyDown(1040) ? -SPEED : 0;
        updateMovement();
        int left = MenuScreen.getCamera().x + 24;
        int right = MenuScreen.getCamera().x + Param.VIEW_WIDTH - 40;
        // In state 22 the boat sails off past the right edge (RiverStage).
        x = x < left ? left : x > right && GameState.engine.getState() != 22 ? right : x;
        y = y < TOP ? TOP : y > BOTTOM ? BOTTOM : y;
    }

    /** A life is lost: with lives left the boat respawns, otherwise the game-over path runs. */
    private void sink() {
        GameState.lives--;
        if (GameState.lives < 0) {
            GameState.storeTimeout();
            super.setState((byte) 19);
            GameState.handleTimeout();
            return;
        }
        GameScreen.playerStats[7] = GameState.lives;
        GameScreen.playerStats[19] = maxHealth;
        GameState.revivePlayer();
    }
}
