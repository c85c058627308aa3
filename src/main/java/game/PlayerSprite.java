/*
 * Runs the player character frame by frame: update reads the keys into per-frame flags and
 * counters, applies the per-state velocity rules of a byte-coded state machine, moves the body,
 * then sweeps the left, right, ceiling and floor tiles and hands each tile found to handleTile,
 * which may switch to a slope slide, rope, ladder, hang, climb, cling or death. Within this class
 * every state change goes through setState, which also resets the arc counters, picks the
 * animation and rebuilds the boxes that the enemy and tile checks read. After the player itself,
 * update advances the GameState lists of enemies, stage objects, pickups, allies and effects, and
 * runs the stage modes: modeB scrolls the player and nearby sprites and spawns waves by segment,
 * while modeA drives a moving platform and loads waves through loadNextWave. Reaching state 18 or
 * leaving the bottom of the map costs a life, and after a 20-frame wait the stage restarts or the
 * game leaves through GameState.engine.
 */
package game;

import java.util.Vector;

import unnamed.Account;
import unnamed.AnimSprite;
import unnamed.MenuScreen;
import unnamed.Point;
import unnamed.InputState;
import unnamed.MathUtil;
import unnamed.Graphics2;
import unnamed.SoundManager;
import unnamed.SpriteSheet;
import unnamed.Canvas2;

public final class PlayerSprite extends Actor {
    /**
     * Counts consecutive update frames in which the key masks 1040 or 128 are down; a release or
     * stop() sets it back to 0. updateMovement uses it as the speed-table index when moving toward
     * -1, and update compares it with fallCounter so that the side held longer decides the facing.
     */
    private byte jumpCounter = 0;
    /**
     * The same frame count for the key masks 4128 and 512, used for movement toward +1.
     */
    private byte fallCounter = 0;
    /**
     * Index into the current arc table (jumpArc, fallArc, springArc, hopArc, ropeJumpArc or
     * climbArc). setState sets it to 0, so code that switches between air states and wants to keep
     * the arc position saves it first and writes it back after setState.
     */
    private int airFrame = -1;
    /**
     * Created on the first setState with seven slots: slot 0 is the current state and slots 1 to 6
     * hold the earlier distinct states, newest first.
     */
    private byte[] stateHistory = null;
    /**
     * Current weapon, 0 to 2, cycled by key mask 65536. It selects the damageTable row and the
     * hitWindows and blockLimits entries, and setState adds it to a base animation id.
     */
    private byte weapon = 0;
    /**
     * Counts frames of a fall (state 8) that followed a jump (state 4); setState resets it.
     * Because the test is hitCount < 4 after the increment, the double jump is only accepted in
     * the first three frames of such a fall.
     */
    private int hitCount;
    /**
     * While true, neither the jump state 4 nor the fall after it can start the double jump (state
     * 12).
     */
    private boolean frozen;
    /**
     * While true, the attack key cannot start the air attack state 26.
     */
    private boolean attackLocked;
    /**
     * Screen x anchor that getCameraX passes to MenuScreen; cameraXRight is the three-quarter
     * point used in the opposite case. Example: for a screen width of 240 the two values are 60
     * and 180.
     */
    public final int cameraXLeft = Palette.screenWidth / 4;
    private int cameraXRight = 3 * Palette.screenWidth / 4;
    private static SpriteSheet playerSheet;
    /**
     * Set when the kick animation of state 24 finishes; it blocks every path into state 24 until a
     * landing (state 14) or initialize clears it, so at most one kick happens between landings.
     */
    private boolean ledgeUsed = false;
    /**
     * Moving platform used in modeA; attachMode decides the velocity update gives it each frame,
     * and draw paints it before the player.
     */
    private Actor platform;
    boolean grabbed;
    /**
     * 0 while alive; otherwise one of the DEATH_ values below, set where the death happens (floor
     * contact at zero health, a poison tile, leaving the map).
     */
    byte deathCause = 0;
    /**
     * Instance constants 1 to 6 that deathCause is compared against and set to.
     */
    public byte DEATH_FALL = 1;
    public byte DEATH_POISON = 2;
    public byte DEATH_OUT_OF_MAP = 3;
    public byte DEATH_SHOCK = 4;
    public byte DEATH_HAMMER = 5;
    public byte DEATH_SLOPE = 6;
    private HintArrow hintArrow = null;
    /**
     * Rebuilt from zero at the start of each update: bit 2 asks for movement toward -1 (facing 8),
     * bit 8 toward +1 (facing 2), 0x10 comes from key mask 900 held and 0x20 from key mask 16392
     * down. hasInput tests these bits.
     */
    private int inputFlags = 0;
    /**
     * 0 while the 1040/128 keys are up, 1 while one is down, and 2 on the frame a release is seen
     * after 1; attackPress follows the same rule for the 4128/512 keys.
     */
    private byte jumpPress = 0;
    private byte attackPress = 0;
    /**
     * When true, update returns at once, so the player, the enemy, object, pickup and effect lists
     * it advances, and the respawn timer all stand still.
     */
    private boolean inputLocked = false;
    /**
     * True while in the slide state 21 inside the jump range of a slopeZones entry; only there
     * does the climb key throw the player off the slope, and only then does draw show the hint
     * arrow.
     */
    private boolean onSlopeEdge = false;
    // left, top, right, bottom and optionally the x range where a jump off the slope is allowed
    private short[][] slopeZones = {{936, 1032, 984, 1080}, {888, 1176, 984, 1248}, {408, 1056, 600, 1248, 408, 444},
            {624, 1680, 768, 1824, 732, 768}, {696, 1392, 768, 1464, 744, 768}};
    /**
     * Horizontal knockback speed per frame for the light hit (state 25, hurtMode 0), indexed by
     * animStep and held at the last entry; the push goes against the facing, so facing 8 gives +5,
     * +4, +3 and so on.
     */
    private final byte[] knockbackSpeeds = {5, 4, 3, 2, 1, 1, 1};
    /**
     * The same per-frame speeds for the heavy hit (hurtMode 1), staying at 2 for every frame after
     * the fourth.
     */
    private final byte[] heavyKnockbackSpeeds = {15, 10, 5, 2};
    /**
     * Frames since dying began; at 20 the life loss is resolved by a restart or the timeout path.
     */
    private int respawnTimer = 0;
    /**
     * Chooses the arc of the air attack state 26: jumpArc when true (started from a jump), fallArc
     * when false (started from a fall).
     */
    private boolean useNormalStep = true;
    /**
     * Sideways speed given when the take-off state 9 finishes and the jump state 4 begins;
     * handleGroundInput sets it to -6 or 6 for a moving take-off and 0 otherwise.
     */
    private int knockVelocity = 0;
    /**
     * Per weapon, the frame of the combo state 30 from which ground input may cancel it.
     */
    private short[] blockLimits = {13, 17, 18};
    public Actor2 target;
    /**
     * Scratch values for alignToTile: the row that holds y and the tile size.
     */
    private int alignRow;
    private int alignTileW;
    private int alignTileH;
    /**
     * Enemies hit in the final hit window of a swing; at the end of a weapon 2 combo at hit level
     * 3 each is struck by lightning. setState empties all three lists on every call.
     */
    private Vector hitList;
    /**
     * Enemies hit by the weapon 1 basic swing (state 3); at hit level 3 each gets an EnemyLink.
     */
    private Vector tailHitList;
    /**
     * Enemies hit by weapon 1 in its first hit window; during the combo at level 3 their links are
     * ended.
     */
    private Vector aerialHitList;
    private int damageMultiplier;
    /**
     * Base damage by [weapon][hit level], where the level is GameState.hitCounts[weapon] and must
     * lie in 0 to 3. Example: weapon 1 at level 2 deals 24.
     */
    private byte[][] damageTable;
    /**
     * Hanging point found during the stage-0 wall jump; states 31 and 32 move the player onto it.
     */
    private int climbTargetX;
    private int climbTargetY;
    /**
     * Reset to true at the start of each update; handleTile clears it when it takes a tile, which
     * stops the later sides of the same sweep from snapping the position.
     */
    private boolean collisionEnabled;
    /**
     * Tile values found by the left, right, ceiling and floor sweeps of the current frame, -1 for
     * none.
     */
    private int leftHit;
    private int rightHit;
    private int topHit;
    private int bottomHit;
    /**
     * Column and row of the tile last read by probeTile; handleTile and the snapping code read
     * them right after, so they describe the tile just returned.
     */
    private int tileCol;
    private int tileRow;
    /**
     * Set by probeTile when a slope tile (8192 or 16384) is met while moving up; handleTile then
     * skips slope handling for the rest of the frame.
     */
    private boolean slopeBypass;
    /**
     * Pixels per drawModeAOverlay call that the cloud moves left.
     */
    private int cloudSpeed;
    /**
     * Stage progress. In modeA: 0 until the first landing, 3 on foot with waves, 1 on the
     * platform, 4 after dropping past y 264 away from it. In modeB: 3 on the lower lane (y of 288
     * or more) and 2 on the upper one.
     */
    public byte phase;
    /**
     * How the modeA platform moves: 0 not attached, 1 drifting with a base velocity of -5, 2 fast
     * at -23 until it dies, 3 standing still.
     */
    private byte attachMode;
    /**
     * Cloud timer, x and restart interval for drawModeAOverlay; the interval is 5 ×
     * GameScreen.frameDivisor calls.
     */
    private short cloudTimer;
    private int cloudX;
    private int cloudInterval;
    /**
     * Number of waves loaded by loadNextWave; allWavesLoaded reports true from 7, and odd values
     * attach the platform.
     */
    private int waveIndex;
    /**
     * Highest camera segment index whose waves have been spawned in modeB; initialize sets -1 so
     * segment 0 spawns on the first frame.
     */
    private int furthestSegment;
    /**
     * Largest x reached in modeB; it never shrinks during a run.
     */
    private int furthestX;
    /**
     * modeB pickup counters, raised only while GameState.killCount is under 9 and the pickup lies
     * above GameState.spawnLimit (pickupType 2 for coins, 1 for gems).
     */
    public short coins;
    public short gems;
    /**
     * Sign x, y offsets within one segment of the repeating modeB map; drawModeBOverlay maps them
     * onto the screen.
     */
    private short[][] signPositions;
    /**
     * x of the 662-pixel repeating river strip, in world space for drawModeB and in screen space
     * for drawModeA.
     */
    private int riverOffset;
    /**
     * Scripted movement set by setMode: 0 normal play, 3 forced run toward +1, 4 toward -1, 5
     * scripted hop; 6 only makes update poll InputState. Any value other than 0 turns gravity off.
     */
    private byte actionMode;
    private short[][] bridgeTiles;
    /**
     * x offsets within a segment and y values for the turret that updateCheckpoint places once the
     * exit is triggered.
     */
    public final short[][] checkpointPositions;
    public final short[] checkpointValues;
    /**
     * Pixels per frame that modeB moves the player and the lower-lane enemies and pickups.
     */
    private int scrollSpeed;
    /**
     * Pixels the river strip moves per draw call, set by update for the current movement.
     */
    private int riverSpeed;
    /**
     * The hit blink: draw counts flashTime up to 32 and shows the sprite only on even frames, and
     * update ignores enemy attack boxes while it is on.
     */
    public boolean flashing;
    /** Set by stage scripts: the entry walk after a restart, its step, and the intro wait. */
    public boolean entering;
    public int enterStep;
    public int introTimer;
    /** Set while a scene moves the player itself. */
    public boolean autoWalk;
    /** Shifts the stage-0 goal x that IntroScene holds the player to. */
    public int zoneOffset;
    /**
     * When true, entering the hurt states 25 or 40 starts the blink.
     */
    public boolean flashOnHit;
    public int flashTime;
    // frame ranges per weapon in which a swing counts as a stronger hit
    private static byte[][][] hitWindows = {{{6, 14}}, {{4, 9}, {10, 15}}, {{0, 12}, {13, 17}}};
    /**
     * Which window the last connecting swing was in: 0 none, 1 first, 2 second. Only hits on enemy
     * kinds 18, 13 and 11 set it above 0, and being static it is shared by all instances.
     */
    private static int hitWindowIndex;

    /**
     * Clears this class's own hit flag before the superclass reset.
     */
    public final void resetHit() {
        hitFlag = false;
        super.resetHit();
    }

    /**
     * Draws the modeB river strip in world coordinates and advances it by riverSpeed. The
     * 662-pixel strip is drawn at riverOffset, again one strip to the left while that offset is on
     * screen, and a third time to fill any gap at the right edge; the y position shakes by one
     * pixel on even frames.
     */
    public final void drawModeB(Graphics2 g) {
        Point camera = MenuScreen.getCamera();
        int shake = GameState.elapsedFrames % 2 == 0 ? 1 : 0;
        riverOffset += riverSpeed;
        // Once the strip starts past the right edge it is pulled back one strip width, so a copy
        // stays on screen.
        if (riverOffset - camera.x > Palette.screenWidth) {
            riverOffset -= 662;
        }
        GameState.ladderSprites[3].draw(g, riverOffset - camera.x, 409 - camera.y + shake);
        if (riverOffset - camera.x > 0) {
            GameState.ladderSprites[3].draw(g, riverOffset - camera.x - 662, 409 - camera.y + shake);
        }
        // Example: screen width 240, camera.x 1000, riverOffset 500: the strip ends at 1162, short
        // of 1240, so gap is 78 and the extra copy is drawn at screen x 162.
        if (riverOffset + 662 < camera.x + Palette.screenWidth) {
            int gap = camera.x + Palette.screenWidth - (riverOffset + 662);
            GameState.ladderSprites[3].draw(g, Palette.screenWidth - gap, 409 - camera.y + shake);
        }
        // A strip wholly behind the camera moves forward one width, keeping riverOffset near the
        // view.
        if (riverOffset + 662 <= camera.x) {
            riverOffset += 662;
        }
        // The turret is only drawn and stepped here after the exit is triggered.
        if (GameState.exitTriggered && GameState.turret != null) {
            GameState.turret.draw(g);
            GameState.turret.update();
        }
    }

    /**
     * True for states 19, 15, 39 and 34, for which getCameraX swaps the screen anchor.
     */
    private boolean isWallState() {
        if (state != 19 && state != 15 && state != 39 && state != 34) {
            return false;
        }
        return true;
    }

    public final void setFrozen(boolean frozen) {
        this.frozen = frozen;
    }

    public final void setAttackLocked(boolean locked) {
        attackLocked = locked;
    }

    /**
     * Sets the camera's horizontal anchor as a side effect and returns x as the camera target.
     * Facing 2 normally uses cameraXLeft and facing 8 uses cameraXRight; the wall states swap
     * them. Example: facing 2 in state 15 gives cameraXRight.
     */
    public final int getCameraX() {
        int cameraX = this.cameraXLeft;
        if (facing == 2) {
            if (isWallState()) {
                cameraX = cameraXRight;
            }
        } else if (!isWallState()) {
            cameraX = cameraXRight;
        }
        MenuScreen.setTargetX(cameraX);
        return x;
    }

    /**
     * Stages 1 and 4 anchor the player at half the screen height minus 8; every other stage at two
     * thirds. Returns y.
     */
    public final int getCameraY() {
        int defaultY = 2 * Palette.screenHeight / 3;
        boolean raised = GameState.getStageId() == 1 || GameState.getStageId() == 4;
        int raisedY = Palette.screenHeight / 2 + 16 - 24;
        MenuScreen.setTargetY(raised ? raisedY : defaultY);
        return this.y;
    }

    /**
     * The one place where this class changes state. It empties the three hit lists even when the
     * state does not change, so re-entering an attack lets the same enemies be hit again, and it
     * restarts the arc counters, animation and boxes.
     */
    public final void setState(byte newState) {
        if (hitList != null) {
            hitList.removeAllElements();
        }
        if (tailHitList != null) {
            tailHitList.removeAllElements();
        }
        if (aerialHitList != null) {
            aerialHitList.removeAllElements();
        }
        if (stateHistory == null) {
            stateHistory = new byte[7];
        }
        // The history shifts only on a real change, so re-entering the same state leaves slots 1
        // to 6 unchanged.
        if (this.state != newState) {
            previousState = this.state;
            stateHistory[6] = stateHistory[5];
            stateHistory[5] = stateHistory[4];
            stateHistory[4] = stateHistory[3];
            stateHistory[3] = stateHistory[2];
            stateHistory[2] = stateHistory[1];
            stateHistory[1] = previousState;
        }
        // Entering the death state plays its sound, saves the immortal flag and sets it for the
        // rest of the death; another blow while dead does not save it again.
        if (newState == 18 && this.state != 18) {
            GameUtil.playSound(3);
            GameState.timerPausedPrev = GameState.timerPaused;
            GameState.timerPaused = true;
        }
        this.state = newState;
        stateHistory[0] = this.state;
        // Every entry starts a new arc and animation step and first assumes the ground.
        airFrame = 0;
        airborne = 0;
        animStep = 0;
        boolean loop = false;
        // Chooses looping and whether the state counts as airborne; states outside these lists
        // start on the ground with a one-shot animation.
        switch (newState) {
            case 0:
            case 1:
                loop = true;
                break;
            case 4:
            case 8:
            case 12:
            case 15:
            case 16:
            case 19:
            case 22:
            case 24:
            case 26:
            case 27:
            case 28:
            case 29:
            case 31:
            case 32:
            case 33:
            case 34:
            case 38:
            case 39:
            case 40:
            case 41:
                airborne = 1;
                break;
            case 5:
            case 17:
            case 20:
                loop = true;
                airborne = 1;
                break;
            case 23:
            case 36:
                animId = 11;
                loop = true;
                airborne = 1;
                break;
            default:
                break;
        }
        // The table gives the base animation; the attack states 3, 37, 30, 10 and 26 use a run of
        // ids offset by weapon, and the heavy hit uses 49. Example: weapon 2 in state 30 plays
        // animation 33.
        animId = Palette.stateAnims[newState];
        if (state == 3) {
            animId = (byte) (28 + weapon);
            // Sound 1 plays on every entry into state 3, including a re-entry.
            GameUtil.playSound(1);
        } else if (state == 37) {
            animId = (byte) (39 + weapon);
        } else if (state == 30) {
            animId = (byte) (31 + weapon);
        } else if (state == 10) {
            animId = (byte) (46 + weapon);
        } else if (state == 26) {
            animId = (byte) (34 + weapon);
        } else if (state == 25 && hurtMode == 1) {
            animId = 49;
        }
        // Entering a hurt state starts the blink when flashOnHit is set.
        if ((state == 25 || state == 40) && flashOnHit) {
            flashing = true;
            flashTime = 0;
        }
        // The boxes are rebuilt after the animation changes so they match its first frame.
        animation.setAnimation(animId);
        animation.setLooping(loop);
        updateBoxes();
        hitCount = 0;
        hitFlag = false;
        // A landing (state 14) allows the next wall kick.
        if (newState == 14) {
            ledgeUsed = false;
        }
    }

    /**
     * True in the attack states 3, 30, 26 and 7.
     */
    public final boolean isAttacking() {
        if (state != 3 && state != 30 && state != 26 && state != 7) {
            return false;
        }
        return true;
    }

    /**
     * Returns the current weapon index.
     */
    public final int getCharacter() {
        return weapon;
    }

    public final void setPlatform(Actor platform) {
        this.platform = platform;
    }

    /**
     * Loads the player sheet from /p/player.dat into the static playerSheet, builds the animation
     * on it and takes maxHealth from Param.MAX_HEALTH for the current scale; initialize runs last
     * because setState needs the animation.
     */
    public PlayerSprite(int x, int y) {
        super(x, y);
        damageMultiplier = 1;
        damageTable = new byte[][]{{24, 24, 28, 32}, {16, 20, 24, 24}, {8, 12, 16, 16}};
        climbTargetX = 0;
        climbTargetY = 0;
        collisionEnabled = true;
        leftHit = -1;
        rightHit = -1;
        topHit = -1;
        bottomHit = -1;
        tileCol = 0;
        tileRow = 0;
        slopeBypass = false;
        cloudSpeed = 10;
        attachMode = 0;
        cloudTimer = 0;
        cloudX = 0;
        cloudInterval = 5 * GameScreen.frameDivisor;
        furthestSegment = 0;
        coins = 0;
        gems = 0;
        signPositions = new short[][]{{360, 192}, {1176, 192}, {2112, 192}, {2568, 120}};
        // Column and row pairs. startEnding empties these tiles, and a bonus restart fills
        // them with solid 255.
        bridgeTiles = new short[][]{{37, 4}, {38, 4}, {73, 2}, {74, 2}, {115, 3}, {116, 3}};
        checkpointPositions = new short[][]{{911, 100}, {1774, 100}, {2784, 100}};
        checkpointValues = new short[]{90, 50, 50};
        scrollSpeed = 0;
        (playerSheet = new SpriteSheet()).load("/p/player.dat", null, null);
        animation = new AnimSprite(playerSheet);
        maxHealth = Param.MAX_HEALTH[GameScreen.scaleIndex];
        initialize();
    }

    /**
     * Resumes play in place after a respawn: clears death, hurt, contact and input counters and
     * the target, keeps health, weapon and state, records the current y as the checkpoint, and
     * starts the blink so enemies cannot hit at once.
     */
    public final void revive() {
        flashing = true;
        flashTime = 0;
        deathCause = 0;
        hurtMode = 0;
        checkpointY = y;
        contactFlags = 0;
        fallCounter = 0;
        jumpCounter = 0;
        attackPress = 0;
        jumpPress = 0;
        respawnTile = -1;
        lastX = x;
        lastY = y;
        clearTarget();
    }

    /**
     * Full reset: full health, weapon 0, idle state facing 2, new hit lists, cleared counters and
     * flags. modeA also resets the river, cloud and wave index and empties one tile row; modeB
     * resets the scroll, counters and camera; stage 4 gets a different hint arrow.
     */
    public final void initialize() {
        frozen = false;
        flashOnHit = true;
        health = maxHealth;
        weapon = 0;
        setState((byte) 0);
        facing = 2;
        hurtMode = 0;
        if (GameState.modeA) {
            cloudTimer = 0;
            cloudX = Palette.screenWidth;
            riverOffset = -687;
            riverSpeed = 24;
            waveIndex = 0;
            hintArrow = new HintArrow(4128, true);
            // Empties every tile of row 216 / Canvas2.tileWidth across the full map width.
            int row = 216 / Canvas2.tileWidth;
            for (int col = 0; col < GameState.canvas.columns; col++) {
                GameState.setTile(col, row, (short) 0);
            }
            attachMode = 0;
            platform = null;
        }
        if (GameState.modeB) {
            phase = 3;
            riverOffset = 0;
            furthestSegment = -1;
            scrollSpeed = 0;
            coins = 0;
            gems = 0;
            furthestX = 0;
            hintArrow = new HintArrow(4128, true);
            MenuScreen.cameraLocked = true;
            MenuScreen.setBounds(10, 0, 1073741824, 1000);
        }
        if (GameState.getStageId() == 4) {
            hintArrow = new HintArrow(7, true);
        }
        checkpointY = y;
        // Fresh lists on each call, so nothing from an earlier run stays in them.
        hitList = new Vector<>();
        tailHitList = new Vector<>();
        aerialHitList = new Vector<>();
        flashing = false;
        flashTime = 0;
        deathCause = 0;
        contactFlags = 0;
        fallCounter = 0;
        jumpCounter = 0;
        attackPress = 0;
        jumpPress = 0;
        ledgeUsed = false;
        attackLocked = false;
        respawnTile = -1;
        lastX = x;
        lastY = y;
        grabbed = false;
    }

    /**
     * Only in these states do the side key masks 128 and 512 count as movement; elsewhere only
     * 1040 and 4128 do.
     */
    private boolean acceptsDirectionKeys() {
        if (state != 0 && state != 4 && state != 16 && state != 23 && state != 17 && state != 8 && state != 1) {
            return false;
        }
        return true;
    }

    /**
     * Keys are read at the start of update, so there is nothing to do ahead of it.
     */
    public final void updateInput() {
    }

    /**
     * Starts the hit flash (mode 0 stops it), during which enemies cannot hit.
     */
    public final void setFlash(byte mode) {
        flashing = mode != 0;
        flashTime = 0;
    }

    public final void setInputLock(boolean locked) {
        this.inputLocked = locked;
    }

    /**
     * True when any bit of mask is set; hasInput(10) tests both direction bits at once.
     */
    private boolean hasInput(int mask) {
        if ((inputFlags & mask) != 0) {
            return true;
        }
        return false;
    }

    /**
     * True while hidden or in the death state 18 or states 31 to 34.
     */
    public final boolean isUntouchable() {
        if (!hidden && state != 18 && state != 31 && state != 32 && state != 33 && state != 34) {
            return false;
        }
        return true;
    }

    /**
     * The air states whose horizontal speed is capped at 9 instead of 8.
     */
    protected final boolean isAirState() {
        if (state != 4 && state != 8 && state != 17) {
            return false;
        }
        return true;
    }

    /**
     * False in every listed action state; update then only accepts a direction key that matches
     * the current facing, so a held key cannot turn the player mid-action.
     */
    private boolean canTurn() {
        boolean turn = true;
        if (state == 3 || state == 15 || state == 19 || state == 21 || state == 20 || state == 27 || state == 28
                || state == 32 || state == 31 || state == 24 || state == 29 || state == 17 || state == 8
                || state == 13 || state == 22 || state == 26 || state == 18 || state == 25 || state == 35
                || state == 30 || state == 14 || state == 16 || state == 33 || state == 34 || state == 39
                || state == 38 || state == 7 || state == 37 || state == 40 || state == 41) {
            turn = false;
        }
        return turn;
    }

    /**
     * Only in the slide state 21: finds the first slopeZones entry holding x, y (bounds inclusive)
     * and sets onSlopeEdge when that entry has a jump range holding x. Returns whether any zone
     * holds the player, and points the hint arrow only on the frame the edge is entered. Example:
     * x 420, y 1100 lies in {408, 1056, 600, 1248, 408, 444} and in its range 408 to 444, so the
     * edge is set.
     */
    private boolean checkSlope() {
        boolean inZone = false;
        boolean wasOnEdge = this.onSlopeEdge;
        this.onSlopeEdge = false;
        if (state == 21) {
            for (int i = 0; i < slopeZones.length; i++) {
                if (x >= slopeZones[i][0] && slopeZones[i][2] >= x && y >= slopeZones[i][1] && y <= slopeZones[i][3]) {
                    if (slopeZones[i].length > 4 && x >= slopeZones[i][4] && x <= slopeZones[i][5]) {
                        this.onSlopeEdge = true;
                    }
                    inZone = true;
                    break;
                }
            }
        }
        // updateMovement calls this twice per frame; the second call sees the edge already set by
        // the first and does not point the arrow again.
        if (!wasOnEdge && this.onSlopeEdge) {
            hintArrow.setDirection(facing == 8 ? 128 : 512);
        }
        return inZone;
    }

    /**
     * Sets velX and velY from the input bits and the state, applies the scripted modes, caps both
     * speeds, then moves through the superclass and applies gravity. When both direction bits are
     * set, the +1 side wins because it is tested last.
     */
    public final void updateMovement() {
        int dir = 0;
        byte held = 0;
        // held is the frame count of the chosen key side.
        if (hasInput(2)) {
            dir = -1;
            held = jumpCounter;
        }
        if (hasInput(8)) {
            dir = 1;
            held = fallCounter;
        }
        if (dir != 0) {
            // In these states direction input cannot move the player sideways.
            if (state == 16 || state == 33 || state == 34 || state == 39 || state == 38 || state == 18
                    || state == 25 || state == 35 || state == 3 || state == 17 || state == 24 || state == 21
                    || state == 27 || state == 28 || state == 32 || state == 22 || state == 0 || state == 30
                    || state == 14 || state == 40 || state == 41 || state == 37 || state == 2) {
                velX = 0;
            } else if (state == 7) {
                if (animation.isFinished()) {
                    velX = 0;
                } else {
                    velX = Palette.walkSpeeds[0] * dir;
                }
            } else if (state == 1) {
                // The run speeds up by one per frame held: held 1 gives 4, held 5 gives 8, which
                // is the ground cap.
                velX = dir * (held - 1 + 4);
            } else if (state != 4 && state != 5 && state != 23) {
                if (state == 36) {
                    velX = dir * Palette.crawlSpeeds[held >= Palette.crawlSpeeds.length ? Palette.crawlSpeeds.length - 1 : held];
                } else if (state == 8) {
                    velX += dir;
                } else {
                    velX = dir * Palette.walkSpeeds[0];
                }
            } else {
                // The jump states read runSpeeds, with the last entry repeated once the key has
                // been held longer than the table.
                velX = dir * Palette.runSpeeds[held >= Palette.runSpeeds.length ? Palette.runSpeeds.length - 1 : held];
            }
        } else if (state == 4 || state == 5 || state == 36 || state == 8 || state == 23) {
            // slow down, every other frame while still fast
            if (MathUtil.abs(velX) > 5) {
                // Example: from 9 the speed drops to 5 over about eight frames, then to 0 in five
                // more.
                if ((GameState.elapsedFrames & 1) == 1) {
                    if (velX > 0) {
                        velX--;
                    } else if (velX < 0) {
                        velX++;
                    }
                }
            } else if (velX > 0) {
                velX--;
            } else if (velX < 0) {
                velX++;
            }
        }
        // Scripted runs (setMode 3 or 4) ask for 10 while running or jumping, which the caps below
        // bring to 8 on the ground or 9 in the air. Touching the wall ahead on the ground steps
        // back 12 pixels and takes off (state 9); a finished landing resumes the run.
        if (actionMode == 3) {
            velX = getState() != 1 && getState() != 4 ? 0 : 10;
            if (airborne == 0 && (contactFlags & 2) != 0) {
                x -= 12;
                setState((byte) 9);
                resolveHorizontalCollision();
            } else if (getState() == 14 && isAnimDone()) {
                setState((byte) 1);
                velX = getState() != 1 && getState() != 4 ? 0 : 10;
                alignToTile();
            }
        } else if (actionMode == 4) {
            velX = getState() != 1 && getState() != 4 ? 0 : -10;
            if (airborne == 0 && (contactFlags & 8) != 0) {
                x += 12;
                setState((byte) 9);
                resolveHorizontalCollision();
            } else if (getState() == 14 && isAnimDone()) {
                setState((byte) 1);
                velX = getState() != 1 && getState() != 4 ? 0 : -10;
                alignToTile();
            }
        } else if (actionMode == 5) {
            velX = 0;
            velY = Palette.hopArc[animStep >= Palette.hopArc.length ? Palette.hopArc.length - 1 : animStep];
        } else if (state == 21) {
            checkSlope();
            boolean climbPressed = facing == 8 && GameScreen.isKeyDown(388) || facing == 2 && GameScreen.isKeyDown(772);
            if (checkSlope() && climbPressed && onSlopeEdge) {
                y -= 50;
                setState((byte) 4);
                onSlopeEdge = false;
                if (facing == 8 && GameScreen.isKeyDown(260) || facing == 2 && GameScreen.isKeyDown(260)) {
                    velX = facing == 8 ? -9 : 9;
                }
                lastY = y;
            } else {
                velY = 5;
                velX = (facing == 8 ? -1 : 1) * Palette.slideSpeeds[onSlopeEdge ? 1 : 0];
                fallCounter = 0;
                jumpCounter = 0;
            }
        }
        // Caps: 8 on the ground, 9 in the air states, 12 in the rope jump 36 and 50 in the hurt
        // state 25, which leaves the heavy knockback of 15 uncut. Vertical speed is capped at ±50.
        int maxSpeed = isAirState() ? 9 : 8;
        if (state == 36) {
            maxSpeed = 12;
        } else if (getState() == 25) {
            maxSpeed = 50;
        }
        if (velX > maxSpeed) {
            velX = maxSpeed;
        } else if (velX < -maxSpeed) {
            velX = (byte) -maxSpeed;
        }
        if (velY > 50) {
            velY = 50;
        } else if (velY < -50) {
            velY = -50;
        }
        super.updateMovement();
        applyGravity();
    }

    /**
     * Gravity is skipped during any scripted mode, leaving velY to the script.
     */
    public final void applyGravity() {
        if (actionMode != 0) {
            return;
        }
        super.applyGravity();
    }

    /**
     * Runs the superclass tile pass except in the death state. Clinging (15 or 19) makes the
     * current y the respawn point.
     */
    public final void updateTiles() {
        if (getState() == 18) {
            return;
        }
        if (getState() == 15 || getState() == 19) {
            checkpointY = y;
            respawnTile = -1;
        }
        super.updateTiles();
        // At zero health, touching the floor takes the rest of the health. Standing on a slope
        // tile sets the DEATH_SLOPE death instead of DEATH_FALL.
        if (isOutOfHealth() && (contactFlags & 4) != 0) {
            hurt(health);
            deathCause = DEATH_FALL;
            short tile;
            // Tiles 8192 and 16384 are the two slope tiles that handleTile turns into slides.
            if ((tile = GameState.tileAt(tileCol, tileRow)) == 8192 || tile == 16384) {
                deathCause = DEATH_SLOPE;
            }
        }
    }

    /**
     * Per-frame step in a fixed order: input, per-state velocity, movement, modeB scrolling, the
     * four tile sweeps, cling release, fights with enemies, modeA platform and waves, the other
     * object lists, weapon effects, state transitions, map fall and life loss, and last the
     * superclass tile pass. Many transitions read contactFlags, so they must follow the sweeps of
     * the same frame.
     */
    public final void update() {
        if (inputLocked) {
            return;
        }
        if (actionMode == 3 || actionMode == 4 || actionMode == 5 || actionMode == 6 || isOutOfHealth()) {
            InputState.poll();
        }
        // Each frame starts with snapping allowed and no input bits.
        collisionEnabled = true;
        inputFlags = 0;
        // The hold counters grow by one each frame a side key is down and drop to 0 on the first
        // frame it is not.
        boolean leftDown = GameScreen.isKeyDown(1040);
        // In the idle state the side key 128 must be held; in the other accepting states a press
        // counts.
        boolean leftAlt = acceptsDirectionKeys() && (state == 0 ? GameScreen.isKeyHeld(128) : GameScreen.isKeyDown(128));
        if (!leftDown && !leftAlt) {
            jumpCounter = 0;
            jumpPress = 0;
        } else {
            jumpCounter++;
            jumpPress = 1;
        }
        boolean rightDown = GameScreen.isKeyDown(4128);
        boolean rightAlt = acceptsDirectionKeys() && (state == 0 ? GameScreen.isKeyHeld(512) : GameScreen.isKeyDown(512));
        if (!rightDown && !rightAlt) {
            fallCounter = 0;
            attackPress = 0;
        } else {
            fallCounter++;
            attackPress = 1;
        }
        // The side held longer sets the facing. Example: left held 5 frames and right pressed now
        // (count 1): 5 > 1, so facing stays 8 with bit 2. When canTurn is false the bit is set
        // only if the player already faces that way.
        if (leftDown || leftAlt) {
            if (canTurn() && jumpCounter > fallCounter) {
                facing = 8;
                inputFlags |= 2;
            }
            if (!canTurn() && facing == 8 && jumpCounter > fallCounter) {
                facing = 8;
                inputFlags |= 2;
            }
        }
        if (rightDown || rightAlt) {
            if (canTurn() && jumpCounter < fallCounter) {
                facing = 2;
                inputFlags |= 8;
            }
            if (!canTurn() && facing == 2 && jumpCounter < fallCounter) {
                facing = 2;
                inputFlags |= 8;
            }
        }
        // On release the counter restarts and a grounded player stops at once.
        boolean leftReleased = GameScreen.isKeyReleased(1040);
        boolean leftAltReleased = GameScreen.isKeyReleased(128);
        if (!leftDown && leftReleased || !leftAlt && leftAltReleased) {
            if (jumpPress == 1) {
                jumpPress = 2;
            }
            jumpCounter = 0;
            if (airborne == 0) {
                velX = 0;
            }
        }
        boolean rightReleased = GameScreen.isKeyReleased(4128);
        boolean rightAltReleased = GameScreen.isKeyReleased(512);
        if (!rightDown && rightReleased || !rightAlt && rightAltReleased) {
            if (attackPress == 1) {
                attackPress = 2;
            }
            fallCounter = 0;
            if (airborne == 0) {
                velX = 0;
            }
        }
        // Bit 0x10 (key mask 900 held) is what starts take-offs and double jumps; bit 0x20 (key
        // mask 16392 down) leads to state 2 from the ground.
        if (GameScreen.isKeyHeld(900)) {
            inputFlags |= 0x10;
        }
        if (GameScreen.isKeyDown(16392)) {
            inputFlags |= 0x20;
        }
        // A grounded player always carries a downward speed of 5.
        if (airborne == 0) {
            velY = 5;
        }
        // Per-state velocity and quick transitions, before moving.
        switch (this.state) {
            case 1:
                if (hasInput(16)) {
                    setState((byte) 9);
                    resolveHorizontalCollision();
                }
                break;
            case 4:
                stepJumpArc();
                break;
            case 5:
                // Spring arc, with its last entry held once airFrame passes the end; key mask 5168
                // held steers sideways at walkSpeeds[0], the direction taken from moveFlags bit 2.
                velY = Palette.springArc[airFrame >= Palette.springArc.length - 1 ? Palette.springArc.length - 1 : airFrame];
                airFrame++;
                if (GameScreen.isKeyHeld(5168)) {
                    velX = Palette.walkSpeeds[0] * ((moveFlags & 2) != 0 ? 1 : -1);
                }
                break;
            case 8:
                stepFallArc();
                break;
            // State 10 returns to state 2 once its animation ends, aligned against nearby tiles.
            case 10:
                if (animation.isFinished()) {
                    setState((byte) 2);
                    alignToTile();
                }
                break;
            // Stop state 11: attack goes to 3, bit 0x10 to take-off 9; otherwise the player glides
            // 4 per frame in his facing until the animation ends.
            case 11:
                if (GameScreen.isKeyHeld(2112)) {
                    setState((byte) 3);
                    velX = 0;
                    break;
                }
                if (hasInput(16)) {
                    setState((byte) 9);
                    resolveHorizontalCollision();
                    break;
                }
                velX = (facing == 2 ? 1 : -1) << 2;
                if (animation.isFinished()) {
                    setState((byte) 0);
                    velX = 0;
                    resolveHorizontalCollision();
                }
                break;
            // Double jump: doubleJumpArc by animStep; at the end the player is lifted 50 and
            // continues on the spring arc (state 5).
            case 12:
                velY = Palette.doubleJumpArc[animStep];
                animStep++;
                if (animation.isFinished()) {
                    y -= 50;
                    lastY = y;
                    setState((byte) 5);
                    resolveHorizontalCollision();
                }
                break;
            // Clinging states slide down at 12 while pressing 3 into the wall along the facing.
            case 15:
            case 19:
                velY = 12;
                if (facing == 8) {
                    velX = -3;
                    break;
                }
                velX = 3;
                break;
            // Ladder top: no motion and no held side.
            case 16:
                velX = 0;
                velY = 0;
                fallCounter = 0;
                jumpCounter = 0;
                break;
            // Rope (set by handleTile): up or a side key starts the rope jump 36 seven pixels
            // higher, with pushSpeeds sideways for a side key. The water layer gets false here and
            // true when the rope is caught.
            case 17: {
                boolean upHeld = GameScreen.isKeyHeld(260);
                boolean leftHeld = GameScreen.isKeyHeld(128);
                boolean rightHeld = GameScreen.isKeyHeld(512);
                if (!upHeld && !leftHeld && !rightHeld) {
                    break;
                }
                if (leftHeld || rightHeld) {
                    setFacing(leftHeld ? (byte) 8 : (byte) 2);
                    velX = Palette.pushSpeeds[0] * (isFacingLeft() ? -1 : 1);
                }
                setState((byte) 36);
                y -= 7;
                lastY = y + 1;
                velY = Palette.ropeJumpArc[airFrame];
                if (GameState.waterLayer != null) {
                    GameState.waterLayer.advance(false);
                }
                break;
            }
            case 20:
                velY = Palette.climbArc[airFrame];
                velX = facing == 2 ? 3 : -3;
                airFrame++;
                break;
            // Hanging under a tile (22): the down key drops either onto an enemy beneath (state
            // 27) or into a plain fall.
            case 22:
                velX = 0;
                velY = 0;
                if (GameScreen.isKeyDown(16392)) {
                    boolean canDrop;
                    if (state != 27 && state == 22) {
                        int inset = collisionBox[2] / 4;
                        int row = (y + collisionBox[1] + collisionBox[3]) / Canvas2.tileHeight;
                        int col = (x + collisionBox[0] + inset) / Canvas2.tileWidth;
                        // Walks down one row at a time from the box bottom to the first non-empty
                        // tile in the column a quarter of the box width in from its left edge.
                        boolean searching = true;
                        // find the first solid row below the player
                        while (searching) {
                            for (int column = col; column <= col; column++) {
                                if (GameState.tileAt(col, row) != 0) {
                                    searching = false;
                                    break;
                                }
                            }
                            if (searching) {
                                row++;
                            }
                        }
                        // Tests sprites in the area from the box top down to that row, narrowed by
                        // the inset on both sides. Example: a box 20 wide gives an inset of 5 and
                        // an area 10 wide.
                        canDrop = GameState.hitsAnySprite((short) (x + collisionBox[0] + inset), (short) (y + collisionBox[1]),
                                (short) (collisionBox[2] - inset * 2), (short) (row * Canvas2.tileHeight - y));
                    } else {
                        canDrop = false;
                    }
                    if (canDrop) {
                        setState((byte) 27);
                        velY = 6;
                        break;
                    }
                }
                // With no enemy below, y moves by 2 - collisionBox[1] and the fall arc starts.
                if (GameScreen.isKeyDown(16392)) {
                    setState((byte) 8);
                    y = y - collisionBox[1] + 2;
                    lastY = y - 1;
                    velY = Palette.fallArc[airFrame];
                }
                break;
            // Hop (23) and rope jump (36): the arc advances with its last entry held, and once
            // velY is 0 or less the keys can turn the player, the 1040/128 side winning over
            // 4128/512.
            case 23:
            case 36:
                if (this.state == 23) {
                    velY = Palette.hopArc[airFrame];
                    airFrame++;
                    if (airFrame >= Palette.hopArc.length) {
                        airFrame = Palette.hopArc.length - 1;
                    }
                } else {
                    velY = Palette.ropeJumpArc[airFrame];
                    airFrame++;
                    if (airFrame >= Palette.ropeJumpArc.length) {
                        airFrame = Palette.ropeJumpArc.length - 1;
                    }
                }
                if (velY <= 0) {
                    if (!GameScreen.isKeyDown(1040) && !GameScreen.isKeyDown(128)) {
                        if (!GameScreen.isKeyDown(4128) && !GameScreen.isKeyDown(512)) {
                            break;
                        }
                        facing = 2;
                        break;
                    }
                    facing = 8;
                }
                break;
            case 24:
                velX = 0;
                velY = 0;
                break;
            // Hurt: hurtMode 0 pushes by knockbackSpeeds with velY 7 in the air, hurtMode 4 (held)
            // lets the attack key break free through setControlFlags(-1), hurtMode 1 uses
            // heavyKnockbackSpeeds.
            case 25:
                if (hurtMode == 0) {
                    if (animStep >= this.knockbackSpeeds.length) {
                        animStep = this.knockbackSpeeds.length - 1;
                    }
                    velX = this.knockbackSpeeds[animStep] * (facing == 8 ? 1 : -1);
                    if (airborne == 1) {
                        velY = 7;
                    }
                } else if (hurtMode == 4) {
                    velX = 0;
                    if (GameScreen.isKeyHeld(2112)) {
                        GameState.setControlFlags(-1);
                        grabbed = false;
                    }
                } else if (hurtMode == 1) {
                    int index = animStep >= heavyKnockbackSpeeds.length ? heavyKnockbackSpeeds.length - 1 : animStep;
                    velX = heavyKnockbackSpeeds[index] * (facing == 8 ? 1 : -1);
                }
                animStep++;
                break;
            // The air attack follows the arc it started from.
            case 26:
                if (useNormalStep) {
                    stepJumpArc();
                    break;
                }
                stepFallArc();
                break;
            case 27:
                velY = 8;
                break;
            // Wall jump (29): up at 11 and 8 in the facing direction each frame.
            case 29:
                velY = -11;
                velX = -8;
                if (facing == 2) {
                    velX = -velX;
                }
                break;
            default:
                break;
        }
        updateMovement();
        // The weapon 2 combo creeps one pixel per frame in the facing during frames 3 to 16 when
        // superCollides reports no contact, and sets the moveFlags bit for that side so the wall
        // sweep below checks it.
        if (state == 30) {
            if (weapon == 2 && !isAnimDone()) {
                int step = 0;
                int frame;
                if ((frame = animation.getFrame()) >= 3 && frame <= 16) {
                    step = 1;
                }
                velX = (facing == 8 ? -1 : 1) * step;
                if (!superCollides(velX, 10, getCollisionBox())) {
                    x += velX;
                    moveFlags |= facing == 8 ? 8 : 2;
                } else {
                    velX = 0;
                }
            }
        } else if (state == 40) {
            // Air knockback (40) and bounce (41) read their own tables by animStep, pushing
            // against the facing.
            velX = (facing == 8 ? 1 : -1) * Palette.knockbackXSpeeds[animStep >= Palette.knockbackXSpeeds.length ? Palette.knockbackXSpeeds.length - 1 : animStep];
            velY = Palette.knockbackYSpeeds[animStep >= Palette.knockbackYSpeeds.length ? Palette.knockbackYSpeeds.length - 1 : animStep];
            animStep++;
        } else if (state == 41) {
            velX = (facing == 8 ? 1 : -1) * Palette.bounceXSpeeds[animStep >= Palette.bounceXSpeeds.length ? Palette.bounceXSpeeds.length - 1 : animStep];
            velY = Palette.bounceYSpeeds[animStep >= Palette.bounceYSpeeds.length ? Palette.bounceYSpeeds.length - 1 : animStep];
            animStep++;
        }
        updateBoxes();
        updateTimers();
        // modeB scroll on the lower lane: a grounded player standing still is carried 9 per frame;
        // pushing forward moves him 4 with a scroll of 2; pushing back moves him back 4 with a
        // scroll of 10; in the air the scroll is 6. Landing under y 288 switches to the upper
        // lane, where the scroll is 14 and the player is not carried.
        if (GameState.modeB && getState() != 18) {
            if (phase == 3) {
                if (airborne == 0) {
                    if (velX == 0) {
                        moveFlags |= 2;
                        scrollSpeed = 9;
                        moveBy(scrollSpeed, 0);
                        riverSpeed = scrollSpeed;
                    } else if (velX > 0) {
                        moveFlags |= 2;
                        moveBy(4, 0);
                        riverSpeed = 2;
                        scrollSpeed = 2;
                    } else {
                        moveFlags |= 2;
                        moveBy(-4, 0);
                        riverSpeed = 10;
                        scrollSpeed = 10;
                    }
                } else {
                    riverSpeed = 6;
                    scrollSpeed = riverSpeed;
                }
                if (y < 288 && airborne == 0) {
                    phase = 2;
                }
            } else if (phase == 2) {
                riverSpeed = 14;
                scrollSpeed = riverSpeed;
                if (y >= 288 && airborne == 0) {
                    phase = 3;
                }
            }
            // Index of the segment holding the screen's right edge; each new index spawns its
            // waves once. Example: width 1000, camera.x 900, screen 240 gives 1.
            int segment = (MenuScreen.getCamera().x + Palette.screenWidth) / GameState.canvas.getPixelWidth();
            if (furthestSegment < segment) {
                furthestSegment = segment;
                GameState.spawnWaveEntries(furthestSegment);
            }
            Point view = MenuScreen.getCamera();
            if (GameUtil.hasElements(GameState.sprites)) {
                for (int i = 0; i < GameState.sprites.size(); i++) {
                    Actor2 enemy;
                    // Enemies more than 3 scroll margins behind the left edge are removed, except
                    // drop types; i steps back after a removal so none is skipped.
                    if (!GameState.isDropType(enemy = (Actor2) GameState.sprites.elementAt(i)) && enemy.x <= view.x - 3 * Palette.scrollMargin) {
                        GameState.sprites.removeElementAt(i);
                        enemy.release();
                        i--;
                    }
                }
            }
            // Lower-lane enemies move with the scroll, and minX tracks the leftmost of them (0
            // stands for none yet).
            if (GameUtil.hasElements(GameState.sprites)) {
                int minX = 0;
                for (int i = 0; i < GameState.sprites.size(); i++) {
                    Actor2 enemy;
                    if ((enemy = (Actor2) GameState.sprites.elementAt(i)).y >= 288) {
                        if (minX == 0) {
                            minX = enemy.x;
                        }
                        if (minX > enemy.x) {
                            minX = enemy.x;
                        }
                        enemy.moveBy(scrollSpeed, 0);
                    }
                }
                // When even the leftmost lower-lane enemy is past the screen by a margin, drop
                // types are pulled back by the scroll.
                if (minX >= view.x + Palette.scrollMargin + Palette.screenWidth) {
                    for (int i = 0; i < GameState.sprites.size(); i++) {
                        Actor2 enemy;
                        if (GameState.isDropType(enemy = (Actor2) GameState.sprites.elementAt(i))) {
                            enemy.moveBy(-scrollSpeed, 0);
                        }
                    }
                }
                // On the lower lane, lower-lane enemies more than 30 behind the camera move back,
                // undoing their shift; on the upper lane those up to a margin past the right edge
                // move forward once more.
                int leftEdge = view.x - 30;
                boolean rising = phase == 2;
                for (int i = 0; i < GameState.sprites.size(); i++) {
                    Actor2 enemy = (Actor2) GameState.sprites.elementAt(i);
                    if (!rising && enemy.y >= 288 && enemy.x <= leftEdge) {
                        enemy.moveBy(-scrollSpeed, 0);
                    } else if (rising && enemy.y >= 288 && enemy.x <= view.x + Palette.screenWidth + Palette.scrollMargin) {
                        enemy.moveBy(scrollSpeed, 0);
                    }
                }
            }
            // Pickups get the same treatment, split by GameState.spawnLimit instead of y 288.
            Point pickupView;
            int cullX = (pickupView = MenuScreen.getCamera()).x - 3 * Palette.scrollMargin;
            if (GameUtil.hasElements(GameState.overlays)) {
                for (int i = 0; i < GameState.overlays.size(); i++) {
                    Actor pickup;
                    if ((pickup = (ItemPickup) GameState.overlays.elementAt(i)).y < GameState.spawnLimit && pickup.x <= cullX) {
                        GameState.overlays.removeElementAt(i);
                        pickup.release();
                        i--;
                    }
                }
            }
            if (GameUtil.hasElements(GameState.overlays)) {
                int minX = 0;
                for (int i = 0; i < GameState.overlays.size(); i++) {
                    Actor pickup;
                    if ((pickup = (ItemPickup) GameState.overlays.elementAt(i)).y > GameState.spawnLimit) {
                        if (minX == 0) {
                            minX = pickup.x;
                        }
                        if (minX > pickup.x) {
                            minX = pickup.x;
                        }
                        pickup.moveBy(scrollSpeed, 0);
                    }
                }
                if (minX >= pickupView.x + Palette.scrollMargin + Palette.screenWidth) {
                    for (int i = 0; i < GameState.overlays.size(); i++) {
                        Actor pickup;
                        if ((pickup = (ItemPickup) GameState.overlays.elementAt(i)).y > GameState.spawnLimit) {
                            pickup.moveBy(-scrollSpeed, 0);
                        }
                    }
                }
            }
            // Keeps the turret on a checkpoint near the screen.
            updateCheckpoint();
            // furthestX only grows. drawModeBOverlay shows the hint arrow once the player is 300 or more
            // behind it.
            furthestX = x >= furthestX ? x : furthestX;
        }
        // The four sweeps each clear their own contact bit and look along the path from lastX,
        // lastY to x, y on one side of the collision box.
        contactFlags = 0;
        tileRow = 0;
        tileCol = 0;
        slopeBypass = false;
        leftHit = -1;
        rightHit = -1;
        topHit = -1;
        bottomHit = -1;
        int leftCol = 0;
        int rightCol = 0;
        int tileW;
        int tileH;
        // left wall
        contactFlags &= ~8;
        // Left sweep, only when moving toward -x (moveFlags bit 8). Columns run from the box's
        // left edge now back to where it was; the rows are the previous frame's minus the bottom
        // pixel row, so the floor under the feet is not read as wall. Rows are taken starting from
        // the end the body moved away from.
        if (collisionEnabled && (moveFlags & 8) != 0) {
            short[] box = collisionBox;
            int hit = -1;
            int minX = MathUtil.min(x + box[0], lastX + box[0]);
            int minY = MathUtil.min(lastY + box[1], lastY + box[1]);
            int maxX = MathUtil.max(x + box[0], lastX + box[0]);
            int maxY = MathUtil.max(lastY + box[1] + box[3] - 1, lastY + box[1] + box[3] - 1) - 1;
            tileW = Canvas2.tileWidth;
            tileH = Canvas2.tileHeight;
            int scanX = maxX;
            int found;
            scanLeft: while (true) {
                // The last column step is clamped to minX, so the far column is always tested.
                // Example: minX 100, maxX 140, tile width 24: columns 140, 116, 100, then 76 ends
                // the loop.
                if (scanX <= minX - tileW) {
                    found = hit;
                    break;
                }
                int colX = MathUtil.max(scanX, minX);
                if (lastY > y) {
                    int rowY;
                    for (int scanY = maxY; scanY > minY - tileH; scanY = rowY - tileH) {
                        rowY = MathUtil.max(scanY, minY);
                        // probeTile gives -1 for nothing; handleTile returning 0 means the tile is
                        // passed over and the scan goes on.
                        if ((hit = probeTile(colX, rowY, (byte) 1)) != -1 && handleTile(hit) != 0) {
                            found = hit;
                            break scanLeft;
                        }
                    }
                } else {
                    int rowY;
                    for (int scanY = minY; scanY < maxY + tileH; scanY = rowY + tileH) {
                        rowY = MathUtil.min(scanY, maxY);
                        if ((hit = probeTile(colX, rowY, (byte) 1)) != -1 && handleTile(hit) != 0) {
                            found = hit;
                            break scanLeft;
                        }
                    }
                }
                scanX = colX - tileW;
            }
            leftHit = found;
            leftCol = tileCol;
            // Puts the box's left edge one pixel right of the tile. Example: tile column 4, width
            // 24, box offset -10: x = 120 + 10 + 1 = 131, left edge 121.
            if (leftHit != -1) {
                if (collisionEnabled) {
                    x = (tileCol + 1) * Canvas2.tileWidth - collisionBox[0] + 1;
                }
                // A run (state 1) keeps its speed on contact.
                if (state != 1) {
                    velX = 0;
                }
                contactFlags |= 8;
            }
        }
        // right wall
        if (collisionEnabled) {
            contactFlags &= ~2;
            if ((moveFlags & 2) != 0) {
                short[] box = collisionBox;
                int hit = -1;
                int minX = MathUtil.min(x + box[0] + box[2] - 1, lastX + box[0] + box[2] - 1);
                int minY = MathUtil.min(lastY + box[1], lastY + box[1]);
                int maxX = MathUtil.max(x + box[0] + box[2] - 1, lastX + box[0] + box[2] - 1);
                int maxY = MathUtil.max(lastY + box[1] + box[3] - 1, lastY + box[1] + box[3] - 1) - 1;
                tileW = Canvas2.tileWidth;
                tileH = Canvas2.tileHeight;
                int scanX = minX;
                int found;
                scanRight: while (true) {
                    if (scanX >= maxX + tileW) {
                        found = hit;
                        break;
                    }
                    int colX = MathUtil.min(scanX, maxX);
                    if (lastY >= y) {
                        int rowY;
                        for (int scanY = maxY; scanY > minY - tileH; scanY = rowY - tileH) {
                            rowY = MathUtil.max(scanY, minY);
                            if ((hit = probeTile(colX, rowY, (byte) 2)) != -1 && handleTile(hit) != 0) {
                                found = hit;
                                break scanRight;
                            }
                        }
                    } else {
                        int rowY;
                        for (int scanY = minY; scanY < maxY + tileH; scanY = rowY + tileH) {
                            rowY = MathUtil.min(scanY, maxY);
                            if ((hit = probeTile(colX, rowY, (byte) 2)) != -1 && handleTile(hit) != 0) {
                                found = hit;
                                break scanRight;
                            }
                        }
                    }
                    scanX = colX + tileW;
                }
                rightHit = found;
                rightCol = tileCol;
                if (rightHit != -1) {
                    if (collisionEnabled) {
                        x = tileCol * Canvas2.tileWidth - collisionBox[0] - collisionBox[2] - 1;
                    }
                    if (state != 1) {
                        velX = 0;
                    }
                    contactFlags |= 2;
                }
            }
        }
        // ceiling
        if (collisionEnabled) {
            contactFlags &= ~1;
            if ((moveFlags & 1) != 0) {
                short[] box = collisionBox;
                int hit = -1;
                int minX = MathUtil.min(x + box[0], lastX + box[0]);
                int minY = MathUtil.min(y + box[1], lastY + box[1]);
                int maxX = MathUtil.max(x + box[0] + box[2] - 1, lastX + box[0] + box[2] - 1);
                int maxY = MathUtil.max(y + box[1], lastY + box[1]);
                tileW = Canvas2.tileWidth;
                tileH = Canvas2.tileHeight;
                int scanY = maxY;
                int found;
                scanUp: while (true) {
                    if (scanY <= minY - tileH) {
                        found = hit;
                        break;
                    }
                    int rowY = MathUtil.max(scanY, minY);
                    if (lastX > x) {
                        int colX;
                        for (int scanX = maxX; scanX > minX - tileW; scanX = colX - tileW) {
                            colX = MathUtil.max(scanX, minX);
                            if ((hit = probeTile(colX, rowY, (byte) 4)) != -1) {
                                if (handleTile(hit) != 0) {
                                    found = hit;
                                    break scanUp;
                                }
                                hit = -1;
                            }
                        }
                    } else {
                        int colX;
                        for (int scanX = minX; scanX < maxX + tileW; scanX = colX + tileW) {
                            colX = MathUtil.min(scanX, maxX);
                            if ((hit = probeTile(colX, rowY, (byte) 4)) != -1) {
                                if (handleTile(hit) != 0) {
                                    found = hit;
                                    break scanUp;
                                }
                                hit = -1;
                            }
                        }
                    }
                    scanY = rowY - tileH;
                }
                topHit = found;
                if (topHit != -1) {
                    if (collisionEnabled) {
                        // Puts the box top on the bottom of the hit tile row.
                        y = (tileRow + 1) * Canvas2.tileHeight - collisionBox[1];
                    }
                    velY = 0;
                    contactFlags |= 1;
                }
            }
        }
        // floor
        if (collisionEnabled) {
            contactFlags &= ~4;
            if ((moveFlags & 4) != 0) {
                short[] box = collisionBox;
                int hit = -1;
                int minX = MathUtil.min(x + box[0], lastX + box[0]);
                int minY = MathUtil.min(y + box[1] + box[3] - 1, lastY + box[1] + box[3] - 1);
                int maxX = MathUtil.max(x + box[0] + box[2] - 1, lastX + box[0] + box[2] - 1);
                int maxY = MathUtil.max(y + box[1] + box[3] - 1, lastY + box[1] + box[3] - 1);
                tileW = Canvas2.tileWidth;
                tileH = Canvas2.tileHeight;
                int scanY = minY;
                int found;
                scanDown: while (true) {
                    if (scanY >= maxY + tileH) {
                        found = hit;
                        break;
                    }
                    int rowY = MathUtil.min(scanY, maxY);
                    if (lastX > x) {
                        int colX;
                        for (int scanX = maxX; scanX > minX - tileW; scanX = colX - tileW) {
                            colX = MathUtil.max(scanX, minX);
                            if ((hit = probeTile(colX, rowY, (byte) 8)) != -1 && handleTile(hit) != 0) {
                                found = hit;
                                break scanDown;
                            }
                        }
                    } else {
                        int colX;
                        for (int scanX = minX; scanX < maxX + tileW; scanX = colX + tileW) {
                            colX = MathUtil.min(scanX, maxX);
                            if ((hit = probeTile(colX, rowY, (byte) 8)) != -1 && handleTile(hit) != 0) {
                                found = hit;
                                break scanDown;
                            }
                        }
                    }
                    scanY = rowY + tileH;
                }
                bottomHit = found;
                if (bottomHit != -1) {
                    if (collisionEnabled) {
                        // Puts the bottom pixel row on the tile row's top pixel row. Example: row
                        // 10, height 24, box top -40 and height 40: y = 240 + 40 - 40 + 1 = 241,
                        // bottom pixel 240.
                        y = tileRow * Canvas2.tileHeight - collisionBox[1] - collisionBox[3] + 1;
                    }
                    velY = 0;
                    x = (x - lastX) * lastY / y + lastX;
                    contactFlags |= 4;
                }
            }
        }
        // A cling against a wall tile whose low byte is non-zero lets go: fall, step clear of the
        // wall, drop one tile plus 3 and move 5 pixels against the facing. The floor bit is
        // cleared so the ground checks below see no landing.
        if (state != 18 && (state == 15 || state == 19) && ((contactFlags & 8) != 0 && (leftHit & 0xffff & 0xff) != 0
                || (contactFlags & 2) != 0 && (rightHit & 0xffff & 0xff) != 0)) {
            setState((byte) 8);
            if ((contactFlags & 2) != 0) {
                x = rightCol * Canvas2.tileWidth - (collisionBox[0] + collisionBox[2]) - 1;
            } else if ((contactFlags & 8) != 0) {
                x = (leftCol + 1) * Canvas2.tileWidth - collisionBox[0] + 1;
            }
            y += 3 + Canvas2.tileHeight;
            lastY = y - 1;
            velX = 0;
            velY = Palette.fallArc[airFrame];
            x += 5 * (facing == 8 ? 1 : -1);
            contactFlags &= ~4;
        }
        // Enemies are fought only outside states 31 to 34.
        if (state != 31 && state != 33 && state != 34 && state != 32) {
            if (GameUtil.hasElements(GameState.sprites)) {
                updateBoxes();
                for (int i = GameState.sprites.size() - 1; i >= 0; i--) {
                    Actor2 enemy;
                    // Dead and shielded enemies and kinds 1, 2 and 20 take no part.
                    if (!(enemy = (Actor2) GameState.sprites.elementAt(i)).isDead() && !enemy.isShielded() && enemy.kind != 1
                            && enemy.kind != 2 && enemy.kind != 20) {
                        // Kind 39 cannot be hit by the player's attack boxes but can still hurt
                        // him.
                        boolean isBoss = enemy.kind == 39;
                        // player attack against enemy body
                        if (attackBoxes != null && enemy.hurtBoxes != null && !isBoss) {
                            // An elementOnly enemy with an element of 0 or more takes no hit from
                            // another weapon.
                            boolean immune;
                            if (enemy.elementOnly && enemy.element >= 0) {
                                immune = weapon != enemy.element;
                            } else {
                                immune = false;
                            }
                            if (!immune) {
                                // The first overlapping hurt box ends the inner loop, but the
                                // outer loop goes on, so each of the player's attack boxes can hit
                                // once per frame.
                                for (int a = attackBoxes.length - 1; a >= 0; a--) {
                                    int h = enemy.hurtBoxes.length - 1;
                                    while (h >= 0) {
                                        if (!GameUtil.overlaps(attackBoxes[a], enemy.hurtBoxes[h])) {
                                            h--;
                                            continue;
                                        }
                                        // The struck enemy turns toward the player.
                                        if (enemy.x > x) {
                                            enemy.setFacing((byte) 8);
                                        } else {
                                            enemy.setFacing((byte) 2);
                                        }
                                        hitFlag = true;
                                        hitWindowIndex = 0;
                                        // For kinds 18, 13 and 11 the swing frame sets knockback
                                        // and hitWindowIndex: weapon 0 in its window gives 1;
                                        // weapons 1 and 2 give knock 1 in the second window and 2
                                        // in the first. Example: weapon 1 at frame 12 lies in {10,
                                        // 15}, so knock 1 and index 2.
                                        if (enemy.kind == 18 || enemy.kind == 13 || enemy.kind == 11) {
                                            int knock = 0;
                                            int frame = animation.getFrame();
                                            hitWindowIndex = 0;
                                            if (getState() == 3 || getState() == 30) {
                                                if (weapon == 0) {
                                                    if (inRange(frame, hitWindows[0][0])) {
                                                        knock = 1;
                                                        hitWindowIndex = 1;
                                                    }
                                                } else if (weapon == 1) {
                                                    if (inRange(frame, hitWindows[1][1])) {
                                                        knock = 1;
                                                        hitWindowIndex = 2;
                                                    } else if (inRange(frame, hitWindows[1][0])) {
                                                        knock = 2;
                                                        hitWindowIndex = 1;
                                                    }
                                                } else if (inRange(frame, hitWindows[2][1])) {
                                                    knock = 1;
                                                    hitWindowIndex = 2;
                                                } else if (inRange(frame, hitWindows[2][0])) {
                                                    knock = 2;
                                                    hitWindowIndex = 1;
                                                }
                                            }
                                            enemy.setKnockback((byte) knock);
                                        }
                                        // A matching element triples the damage; an elementOnly
                                        // enemy that does not match, which here means an element
                                        // below 0, takes none.
                                        int multiplier = 1;
                                        byte element = enemy.element;
                                        if (element == weapon) {
                                            multiplier = 3;
                                        } else if (enemy.elementOnly) {
                                            multiplier = 0;
                                        }
                                        // hitType is 0, 1 or 2 by weapon; in the combo 30 a frame
                                        // before the first window gives 3 and the windows give 2,
                                        // 3 or 4. It is sent as hitType + 100 × weapon: weapon 1
                                        // at combo frame 5 gives 102.
                                        int hitType = 0;
                                        int frame = animation.getFrame();
                                        if (weapon == 0) {
                                            if (getState() == 30) {
                                                if (frame < hitWindows[0][0][0]) {
                                                    hitType = 3;
                                                } else if (inRange(frame, hitWindows[0][0])) {
                                                    hitType = 4;
                                                }
                                            }
                                        } else if (weapon == 1) {
                                            hitType = 1;
                                            if (getState() == 30) {
                                                if (frame < hitWindows[1][0][0]) {
                                                    hitType = 3;
                                                } else if (inRange(frame, hitWindows[1][0])) {
                                                    hitType = 2;
                                                } else if (inRange(frame, hitWindows[1][1])) {
                                                    hitType = 4;
                                                }
                                            }
                                        } else {
                                            hitType = 2;
                                            if (getState() == 30) {
                                                if (frame < hitWindows[2][0][0]) {
                                                    hitType = 3;
                                                } else if (inRange(frame, hitWindows[2][0])) {
                                                    hitType = 3;
                                                } else if (inRange(frame, hitWindows[2][1])) {
                                                    hitType = 4;
                                                }
                                            }
                                        }
                                        enemy.setHitType(hitType + 100 * weapon);
                                        // The effect appears a third of the way down the enemy's
                                        // box, or 10 above its origin when it has none.
                                        int effectY = enemy.y - 10;
                                        if (enemy.getCollisionBox() != null) {
                                            effectY = enemy.y + enemy.getCollisionBox()[1] + enemy.getCollisionBox()[3] / 3;
                                        }
                                        // Same rules as hitType, except the second window gives 5
                                        // for weapon 1 and 6 for weapon 2.
                                        int effectType = 0;
                                        int effectFrame = animation.getFrame();
                                        if (weapon == 0) {
                                            if (getState() == 30) {
                                                if (effectFrame < hitWindows[0][0][0]) {
                                                    effectType = 3;
                                                } else if (inRange(effectFrame, hitWindows[0][0])) {
                                                    effectType = 4;
                                                }
                                            }
                                        } else if (weapon == 1) {
                                            effectType = 1;
                                            if (getState() == 30) {
                                                if (effectFrame < hitWindows[1][0][0]) {
                                                    effectType = 3;
                                                } else if (inRange(effectFrame, hitWindows[1][0])) {
                                                    effectType = 2;
                                                } else if (inRange(effectFrame, hitWindows[1][1])) {
                                                    effectType = 5;
                                                }
                                            }
                                        } else {
                                            effectType = 2;
                                            if (getState() == 30) {
                                                if (effectFrame < hitWindows[2][0][0]) {
                                                    effectType = 3;
                                                } else if (inRange(effectFrame, hitWindows[2][0])) {
                                                    effectType = 3;
                                                } else if (inRange(effectFrame, hitWindows[2][1])) {
                                                    effectType = 6;
                                                }
                                            }
                                        }
                                        GameState.addObject(new HitEffect(enemy.x, effectY, enemy.facing, effectType));
                                        enemy.setReaction((byte) 2);
                                        enemy.takeDamage(multiplier * getAttackPower());
                                        // Sorting for later effects: weapon 1 basic swings go to
                                        // tailHitList; a weapon 1 hit with index 1 goes to
                                        // aerialHitList; weapon 2 at level 1 or 2 in states 3 or
                                        // 10 strikes with lightning at once; otherwise the enemy
                                        // joins hitList only when hitWindowIndex equals the
                                        // weapon's window count.
                                        if (weapon == 1 && getState() == 3) {
                                            tailHitList.addElement(enemy);
                                        } else {
                                            if (weapon == 1) {
                                                if (hitWindowIndex == hitWindows[weapon].length - 1) {
                                                    aerialHitList.addElement(enemy);
                                                    break;
                                                }
                                            }
                                            if (hitFlag) {
                                                if (weapon == 2 && enemy.element >= 0 && (GameState.hitCounts[2] == 1 || GameState.hitCounts[2] == 2)
                                                        && (getState() == 3 || getState() == 10)) {
                                                    strikeWithLightning(enemy);
                                                    break;
                                                }
                                            }
                                            if (hitWindowIndex == hitWindows[weapon].length) {
                                                hitList.addElement(enemy);
                                            }
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                        // enemy attack against player body; a dead player takes no more blows
                        if (!Actor.debugInvincible && !flashing && !hidden && state != 18 && hurtBoxes != null && enemy.attackBoxes != null) {
                            // struck ends both loops, so an enemy hurts the player at most once
                            // per frame; the player turns to face it and takes its scaled attack
                            // power.
                            boolean struck = false;
                            for (int h = hurtBoxes.length - 1; h >= 0; h--) {
                                int a = enemy.attackBoxes.length - 1;
                                while (a >= 0) {
                                    if (!GameUtil.overlaps(hurtBoxes[h], enemy.attackBoxes[a])) {
                                        a--;
                                        continue;
                                    }
                                    if (enemy.facing == 2) {
                                        setFacing((byte) 8);
                                    } else {
                                        setFacing((byte) 2);
                                    }
                                    enemy.hitFlag = true;
                                    struck = true;
                                    hurt(GameScreen.scaleX(enemy.getAttackPower()));
                                    break;
                                }
                                if (struck) {
                                    break;
                                }
                            }
                        }
                        // Body contact: dropping (27) onto an enemy grabs it into state 28, and
                        // touching kind 43 triggers it.
                        if (collisionBox != null && enemy.collisionBox != null) {
                            if (state == 27) {
                                if (GameUtil.overlaps((short) (collisionBox[0] + x), (short) (collisionBox[1] + y), collisionBox[2],
                                        collisionBox[3], (short) (enemy.collisionBox[0] + enemy.x), (short) (enemy.collisionBox[1] + enemy.y),
                                        enemy.collisionBox[2], enemy.collisionBox[3])) {
                                    velY = 0;
                                    setState((byte) 28);
                                    enemy.setGrabbed(true);
                                }
                            } else if (!Actor.debugInvincible && enemy.kind == 43 && GameUtil.overlaps((short) (collisionBox[0] + x),
                                    (short) (collisionBox[1] + y), collisionBox[2], collisionBox[3],
                                    (short) (enemy.collisionBox[0] + enemy.x), (short) (enemy.collisionBox[1] + enemy.y), enemy.collisionBox[2],
                                    enemy.collisionBox[3])) {
                                enemy.trigger();
                            }
                        }
                    }
                }
                // When the grab animation ends, the first grabbed enemy is released and damaged;
                // the state is still 28 here, so getAttackPower returns 10000, or 1000000 in
                // debug.
                if (state == 28 && superActionDone()) {
                    for (int i = GameState.sprites.size() - 1; i >= 0; i--) {
                        Actor2 enemy;
                        if ((enemy = (Actor2) GameState.sprites.elementAt(i)).isGrabbed()) {
                            enemy.setGrabbed(false);
                            enemy.takeDamage(getAttackPower());
                            break;
                        }
                    }
                    y += collisionBox[1] + collisionBox[3];
                    setState((byte) 8);
                }
            }
        }
        // modeA view offset: 0 or ±2 outside phases 3 and 4; in them 16 standing, 20 moving toward
        // +x and 12 toward -x on the ground, and 4 in the air.
        if (GameState.modeA && getState() != 18) {
            int bias = 4;
            if (phase != 3 && phase != 4) {
                bias = velX == 0 ? 0 : velX > 0 ? 2 : -2;
            } else if (airborne == 0) {
                bias = velX == 0 ? 16 : velX > 0 ? 20 : 12;
            }
            GameState.viewOffset = bias;
            // Platform velocity by attachMode. Example for mode 1: -5 standing, 2 while moving
            // toward -x, -1 while moving toward +x.
            if (attachMode == 1) {
                if (platform != null) {
                    platform.velX = -5;
                    if (velX < 0) {
                        platform.velX = 2;
                    } else if (velX > 0) {
                        platform.velX += 4;
                    }
                    platform.update();
                }
            } else if (attachMode == 3) {
                if (platform != null) {
                    platform.velX = 0;
                    platform.update();
                }
            } else if (attachMode == 2 && platform != null) {
                // Mode 2 runs at -23, ±4 with the player's direction, and the platform is dropped
                // once it reports dead.
                platform.velX = -23;
                if (velX != 0) {
                    platform.velX += velX < 0 ? -4 : 4;
                }
                platform.update();
                if (platform.isDead()) {
                    platform.release();
                    platform = null;
                    attachMode = 0;
                }
            }
            // River speed: phase 1 gives 8 in the air and 24 on the ground and puts every enemy to
            // sleep. In phases 3 and 4 the air gives 8 and shifts visible enemies 8; a grounded
            // run that is not blocked moves the player 4 further in his direction (not in states
            // 25 or 11) and visible enemies 4 toward +x. The shifts are skipped with attachMode 1.
            if (phase != 3 && phase != 4) {
                if (phase == 1) {
                    if (airborne == 1) {
                        riverSpeed = 8;
                    } else {
                        riverSpeed = 24;
                    }
                    if (GameUtil.hasElements(GameState.sprites)) {
                        for (int i = 0; i < GameState.sprites.size(); i++) {
                            ((Actor2) GameState.sprites.elementAt(i)).setAwake(false);
                        }
                    }
                }
            } else if (airborne == 1) {
                riverSpeed = 8;
                if (attachMode != 1) {
                    shiftQueuedSprites(riverSpeed);
                }
            } else {
                riverSpeed = 0;
                if (velX == 0) {
                    riverSpeed = 0;
                } else if (velX > 0 && getState() == 1 && !pushBlocked) {
                    riverSpeed = -4;
                    if (!isHurtState()) {
                        moveBy(-riverSpeed, 0);
                    }
                    if (attachMode != 1) {
                        shiftQueuedSprites(-riverSpeed);
                    }
                } else if (velX < 0 && !pushBlocked && getState() == 1) {
                    riverSpeed = 4;
                    if (!isHurtState()) {
                        moveBy(-riverSpeed, 0);
                    }
                    if (attachMode != 1) {
                        shiftQueuedSprites(riverSpeed);
                    }
                }
            }
            // Wave and phase changes. Phase 3 with no enemies, no exit and waves left loads the
            // next wave. Phase 1: at y greater than 264 and at least 200 past the platform, phase
            // 3 with the fast platform and a new wave; at y greater than 264 elsewhere, phase 4.
            // Phase 0 ends at the first landing, which also ends any scripted mode.
            if (phase != 3 && phase != 4 || platform == null) {
                if (phase == 3) {
                    if (GameState.sprites.size() == 0 && !GameState.exitTriggered && !allWavesLoaded()) {
                        loadNextWave();
                        attachMode = 1;
                    }
                } else if (phase == 1) {
                    if (y > 264 && x >= platform.x + 200) {
                        phase = 3;
                        attachMode = 2;
                        loadNextWave();
                    } else if (y > 264) {
                        phase = 4;
                        attachMode = 1;
                    }
                } else if (phase == 0 && airborne == 0) {
                    phase = 3;
                    actionMode = 0;
                    loadNextWave();
                }
            } else if (x >= platform.collisionBox[0] && x < platform.collisionBox[0] + platform.collisionBox[2]) {
                // In phases 3 and 4 with a platform, an x from collisionBox[0] up to
                // collisionBox[0] + collisionBox[2] of the platform boards it: phase 1 with the
                // platform stopped.
                phase = 1;
                attachMode = 3;
            }
            // In phases 1 and 4, enemies at y 264 or more are killed and shifted with the scroll.
            if (GameUtil.hasElements(GameState.sprites) && (phase == 1 || phase == 4)) {
                for (int i = 0; i < GameState.sprites.size(); i++) {
                    Actor2 enemy;
                    if ((enemy = (Actor2) GameState.sprites.elementAt(i)).y >= 264) {
                        if (enemy.health > 0) {
                            enemy.takeDamage(enemy.health);
                        }
                        enemy.moveBy(scrollSpeed, 0);
                    }
                }
            }
            // Pickups ride with the platform's velocity.
            if (GameUtil.hasElements(GameState.overlays) && platform != null) {
                for (int i = 0; i < GameState.overlays.size(); i++) {
                    ((ItemPickup) GameState.overlays.elementAt(i)).moveBy(platform.velX, 0);
                }
            }
            // The player is kept at most 350 behind the platform, and never under x 40.
            if (platform != null && x <= platform.x - 350) {
                x = platform.x - 350;
                if (x <= 40) {
                    x = 40;
                }
            }
        }
        // Stage objects: dead ones are removed; kind 34 is gathered in stageObjectIndex, rebuilt
        // each frame, and updated in a second pass after all others.
        if (GameUtil.hasElements(GameState.stageObjectIndex)) {
            GameState.stageObjectIndex.removeAllElements();
        }
        if (GameUtil.hasElements(GameState.stageObjects)) {
            for (int i = GameState.stageObjects.size() - 1; i >= 0; i--) {
                Actor actor;
                if ((actor = (Actor) GameState.stageObjects.elementAt(i)).isDead()) {
                    GameState.stageObjects.removeElementAt(i);
                    actor.release();
                } else if (actor.kind == 34) {
                    GameState.stageObjectIndex.addElement(actor);
                } else {
                    actor.update();
                }
            }
        }
        if (GameUtil.hasElements(GameState.stageObjectIndex)) {
            for (int i = 0; i < GameState.stageObjectIndex.size(); i++) {
                ((Actor) GameState.stageObjectIndex.elementAt(i)).update();
            }
        }
        // collect is called on every pickup, whether or not the modeB counters change.
        if (GameUtil.hasElements(GameState.overlays)) {
            for (int i = GameState.overlays.size() - 1; i >= 0; i--) {
                ItemPickup pickup;
                if ((pickup = (ItemPickup) GameState.overlays.elementAt(i)).collect(this) && GameState.modeB && GameState.killCount < 9
                        && pickup.y < GameState.spawnLimit) {
                    if (pickup.pickupType == 2) {
                        coins++;
                    } else if (pickup.pickupType == 1) {
                        gems++;
                    }
                }
                if (pickup.isDead()) {
                    GameState.overlays.removeElementAt(i);
                    pickup.release();
                }
            }
            // At 9 kills, pickups more than 20 off either side of the screen are removed.
            if (GameState.modeB && GameState.killCount == 9) {
                Point view = MenuScreen.getCamera();
                for (int i = GameState.overlays.size() - 1; i >= 0; i--) {
                    Actor pickup;
                    if ((pickup = (ItemPickup) GameState.overlays.elementAt(i)).x < view.x - 20 || pickup.x >= view.x + Palette.screenWidth + 20) {
                        pickup.release();
                        GameState.overlays.removeElementAt(i);
                    }
                }
            }
        }
        // GameState.enemies are updated here; in modeB phase 3 they move with the scroll, or with
        // velX while running toward -x.
        if (GameUtil.hasElements(GameState.enemies)) {
            for (int i = GameState.enemies.size() - 1; i >= 0; i--) {
                Actor2 ally;
                (ally = (Actor2) GameState.enemies.elementAt(i)).update();
                if (ally.isDead()) {
                    GameState.enemies.removeElementAt(i);
                    ally.release();
                } else if (GameState.modeB && phase == 3) {
                    int shift = scrollSpeed;
                    if (isFacingLeft() && getState() == 1) {
                        shift = velX;
                    }
                    ally.moveBy(shift, 0);
                }
            }
        }
        // Effects are updated and removed once dead.
        if (GameUtil.hasElements(GameState.effects)) {
            for (int i = GameState.effects.size() - 1; i >= 0; i--) {
                SegmentedEnemy particle;
                (particle = (SegmentedEnemy) GameState.effects.elementAt(i)).update();
                if (particle.isDead()) {
                    particle.release();
                    GameState.effects.removeElementAt(i);
                }
            }
        }
        // Weapon 1 at hit level 3, once a swing has hit: each tailHitList enemy that is alive,
        // unlinked and not immune gets a new EnemyLink, and the list is emptied. During the combo
        // from the second window, aerialHitList enemies that are alive have their links ended and
        // leave the list.
        if (weapon == 1) {
            int frame = animation.getFrame();
            if (GameState.hitCounts[1] == 3 && hitFlag) {
                while (0 < tailHitList.size()) {
                    Actor2 enemy;
                    if ((enemy = (Actor2) tailHitList.elementAt(0)).health > 0 && enemy.getLink() == null && !enemy.isImmune()) {
                        EnemyLink link = new EnemyLink(enemy, true, enemy.y);
                        enemy.setLink(link);
                        GameState.addObject(link);
                    }
                    tailHitList.removeElementAt(0);
                }
            } else if (getState() == 30) {
                if (frame >= hitWindows[weapon][1][0] && GameState.hitCounts[1] == 3 && hitFlag) {
                    for (int i = 0; i < aerialHitList.size(); i++) {
                        Actor2 enemy;
                        if ((enemy = (Actor2) aerialHitList.elementAt(i)).health > 0) {
                            if (enemy.getLink() != null) {
                                enemy.getLink().dying = true;
                                enemy.setLinked(false);
                                enemy.setPartner(null);
                            }
                            aerialHitList.removeElementAt(i);
                            i--;
                        }
                    }
                }
            }
        }
        // Shots at hit level 1 or more when the swing has not hit: weapon 0 fires a
        // ProjectileSprite on frame 4, 56 ahead at mid-box minus 12; weapon 1 a BeamProjectile on
        // frame 2, 36 ahead.
        if (weapon == 0) {
            if ((getState() == 3 || getState() == 10) && animation.getFrame() == 4 && !hitFlag && GameState.hitCounts[0] >= 1) {
                int shotY = y + collisionBox[1] + collisionBox[3] / 2 - 12;
                int dir = facing == 8 ? -1 : 1;
                GameState.addObject(new ProjectileSprite(x + dir * 56, shotY, facing, GameState.hitCounts[0]));
            }
        } else if (weapon == 1 && animation.getFrame() == 2) {
            if ((getState() == 3 || getState() == 10) && GameState.hitCounts[1] >= 1 && !hitFlag) {
                int shotY = y + collisionBox[1] + collisionBox[3] / 2 - 12;
                int dir = facing == 8 ? -1 : 1;
                GameState.addObject(new BeamProjectile(facing, x + dir * 36, shotY, GameState.hitCounts[1]));
            }
        } else if (getState() == 30 && isAnimDone()) {
            // At the end of a combo, a weapon 2 swing at level 3 that hit strikes every hitList
            // enemy with lightning; otherwise the list is only cleared.
            if (weapon == 2 && GameState.hitCounts[2] == 3 && hitFlag) {
                for (int i = hitList.size() - 1; i >= 0; i--) {
                    strikeWithLightning((Actor2) hitList.elementAt(i));
                    hitList.removeElementAt(i);
                }
            } else {
                hitList.removeAllElements();
            }
        }
        // Weapons go 0, 1, 2 and back to 0; the HUD is refreshed and sound 4 plays.
        if (GameScreen.isKeyHeld(65536)) {
            weapon++;
            if (weapon >= 3) {
                weapon = 0;
            }
            GameState.updateHud();
            GameUtil.playSound(4);
        }
        // Air knockback: in free air it turns into the bounce 41 when the animation ends; touching
        // the floor lands (14).
        if (state == 40) {
            if (contactFlags == 0) {
                if (isAnimDone()) {
                    setState((byte) 41);
                }
            } else if ((contactFlags & 4) != 0) {
                setState((byte) 14);
            }
        } else if (getState() == 25) {
            // Hurt endings. Heavy hit: rest state 42 on the floor after the animation. Light hit
            // in the air: landing clears airborne, and the animation end returns to 0 or 8 with a
            // blink. A grounded light hit that loses the floor becomes airborne. Otherwise the
            // animation end returns to idle, or back into the held hurt (hurtMode 4) while
            // grabbed.
            if (hurtMode == 1) {
                if (isAnimDone() && (contactFlags & 4) != 0) {
                    setKnockback((byte) 0);
                    setState((byte) 42);
                    velX = 0;
                }
            } else if (hurtMode == 0 && airborne == 1) {
                if ((contactFlags & 4) != 0) {
                    airborne = 0;
                }
                if (isAnimDone()) {
                    setState(airborne == 0 ? (byte) 0 : (byte) 8);
                    setKnockback((byte) 0);
                    if (flashOnHit) {
                        flashing = true;
                        flashTime = 0;
                    }
                }
            } else if (hurtMode == 0 && airborne == 0 && (contactFlags & 4) == 0) {
                airborne = 1;
            } else if (animation.isFinished()) {
                setState((byte) 0);
                resolveHorizontalCollision();
                velX = 0;
                setKnockback((byte) 0);
                if (grabbed) {
                    setState((byte) 25);
                    hurtMode = 4;
                }
            }
        } else {
            // Ground transitions.
            switch (airborne) {
                case 0: {
                    if (state == 3) {
                        // The basic attack chains into the combo 30 only if it hit something and
                        // the attack key comes within 3 frames of the frame count getFrameCount reports, or
                        // at the end. Otherwise it ends in state 37.
                        boolean nearEnd = !isAnimDone() && animation.getFrame() >= animation.getSheet().getFrameCount(0, animId) - 3;
                        // Example: for an animation of 12 frames, frames 9 and later count as near
                        // the end.
                        boolean done = isAnimDone();
                        boolean attackKey = GameScreen.isKeyDown(2112) || GameScreen.isKeyHeld(2112);
                        if (nearEnd && attackKey) {
                            if (hitFlag) {
                                setState((byte) 30);
                            }
                            break;
                        }
                        if (done && attackKey) {
                            if (hitFlag) {
                                setState((byte) 30);
                                break;
                            }
                            setState((byte) 37);
                            break;
                        }
                        if (done) {
                            setState((byte) 37);
                        }
                        break;
                    }
                    // Landing: stand up when the idle box fits at the current spot, else go to
                    // state 2.
                    if (state == 14) {
                        if (animation.isFinished()) {
                            if (tryMove((byte) 0, x, y)) {
                                setState((byte) 0);
                                resolveHorizontalCollision();
                                velY = 0;
                                velX = 0;
                                setKnockback((byte) 0);
                                break;
                            }
                            setState((byte) 2);
                        }
                        break;
                    }
                    // Combo: idle at the end; from blockLimits[weapon] on (13, 17 or 18) ground
                    // input may cancel it.
                    if (state == 30) {
                        int frame = animation.getFrame();
                        if (isAnimDone()) {
                            setState((byte) 0);
                            resolveHorizontalCollision();
                            break;
                        }
                        if (frame >= blockLimits[weapon]) {
                            handleGroundInput();
                        }
                        break;
                    }
                    // After a basic attack (37): ground input first, then attack again, then idle
                    // at the end.
                    if (state == 37) {
                        velX = 0;
                        if (!handleGroundInput()) {
                            if (GameScreen.isKeyHeld(2112)) {
                                setState((byte) 3);
                                break;
                            }
                            if (isAnimDone()) {
                                setState((byte) 0);
                                resolveHorizontalCollision();
                            }
                        }
                        break;
                    }
                    // State 2: bit 0x10 stands up when the idle box fits; without a direction,
                    // attack leads to 10 and a missing floor to a fall; with a direction, state 7.
                    if (state == 2) {
                        if (tryMove((byte) 0, x, y) && hasInput(16)) {
                            setState((byte) 0);
                            resolveHorizontalCollision();
                            break;
                        }
                        if (!hasInput(2) && !hasInput(8)) {
                            if (GameScreen.isKeyHeld(2112)) {
                                setState((byte) 10);
                                break;
                            }
                            if (!hasFloor()) {
                                setState((byte) 8);
                            }
                            break;
                        }
                        setState((byte) 7);
                        resolveHorizontalCollision();
                        break;
                    }
                    // State 35 repeats while grabbed, else returns to 2; the attack key while
                    // grabbed drops the target.
                    if (state == 35) {
                        velX = 0;
                        if (isAnimDone()) {
                            if (grabbed) {
                                setState((byte) 35);
                            } else {
                                setState((byte) 2);
                            }
                        }
                        if (grabbed && GameScreen.isKeyHeld(2112)) {
                            clearTarget();
                        }
                        break;
                    }
                    // The take-off ends in the jump with knockVelocity as its sideways speed.
                    if (state == 9) {
                        if (animation.isFinished()) {
                            setState((byte) 4);
                            velX = knockVelocity;
                        }
                        break;
                    }
                    if (state == 0 && handleGroundInput()) {
                        break;
                    }
                    // During death a floor contact sets airborne to 1.
                    if (state == 18) {
                        if ((contactFlags & 4) != 0) {
                            airborne = 1;
                        }
                        break;
                    }
                    // Without floor contact a run shifts x by the box offset on its facing side
                    // and syncs lastX before falling; walking, state 2 and idle fall directly.
                    if ((contactFlags & 4) == 0) {
                        if (state == 1) {
                            setState((byte) 8);
                            if (facing == 2) {
                                x -= collisionBox[0];
                                lastX = x;
                            } else {
                                x -= collisionBox[0] + collisionBox[2];
                                lastX = x;
                            }
                            updateBoxes();
                            break;
                        }
                        if (state == 7 || state == 2 || state == 0) {
                            setState((byte) 8);
                            break;
                        }
                    }
                    // A run with no speed left turns into the stop state 11.
                    if (velX == 0 && state == 1) {
                        setState((byte) 11);
                        break;
                    }
                    if (state == 7 && animation.isFinished()) {
                        velX = 0;
                        if (jumpCounter == 0 && fallCounter == 0) {
                            setState((byte) 2);
                        }
                        break;
                    }
                    // A slide with no contact at all leaves the slope: the body moves down by the
                    // box, 20 along the facing, and falls.
                    if (state == 21) {
                        if (contactFlags == 0) {
                            y += collisionBox[1] + collisionBox[3];
                            lastY = y;
                            x += facing == 8 ? -20 : 20;
                            lastX += facing == 8 ? -20 : 20;
                            setState((byte) 8);
                        }
                    }
                    break;
                }
                case 1:
                    // Bounce: in free air the animation end starts a fall drifting 4 against the
                    // facing; any contact starts a fall at once.
                    if (state == 41) {
                        if (contactFlags == 0) {
                            if (isAnimDone()) {
                                setState((byte) 8);
                                velX = (facing == 8 ? 1 : -1) << 2;
                            }
                            break;
                        }
                        setState((byte) 8);
                        break;
                    }
                    // Fall: the floor lands. The attack key after the first frame starts the air
                    // attack on the fall arc, keeping airFrame across setState. A fall right after
                    // a jump may still double jump within hitCount's limit.
                    if (state == 8) {
                        if ((contactFlags & 4) != 0) {
                            velX = 0;
                            setState((byte) 14);
                            break;
                        }
                        if (airFrame > 0 && !attackLocked && GameScreen.isKeyHeld(2112)) {
                            int frame = airFrame;
                            setState((byte) 26);
                            resolveHorizontalCollision();
                            useNormalStep = false;
                            airFrame = frame;
                            break;
                        }
                        if (previousState == 4) {
                            hitCount++;
                            if (hitCount < 4 && !frozen && hasInput(16)) {
                                setState((byte) 12);
                                resolveHorizontalCollision();
                            }
                        }
                        break;
                    }
                    // Air attack on the fall arc: the floor lands; at the animation end it repeats
                    // while the attack key is held, else the fall resumes at the same arc frame.
                    if (!useNormalStep && state == 26) {
                        if ((contactFlags & 4) != 0) {
                            velX = 0;
                            setState((byte) 14);
                            break;
                        }
                        if (isAnimDone()) {
                            if (!attackLocked && GameScreen.isKeyHeld(2112)) {
                                setState((byte) 26);
                                useNormalStep = false;
                                resolveHorizontalCollision();
                                break;
                            }
                            int frame = airFrame;
                            setState((byte) 8);
                            airFrame = frame;
                        }
                        break;
                    }
                    // The double jump ends in a fall on any ceiling or wall contact (mask 0xb).
                    if (state == 12) {
                        if ((contactFlags & 0xb) != 0) {
                            setState((byte) 8);
                            resolveHorizontalCollision();
                        }
                        break;
                    }
                    // Every air state except 4, 5 and 26 on the jump arc.
                    if (state != 4 && state != 5 && (state != 26 || !useNormalStep)) {
                        if (state == 23) {
                            if (velY == 0) {
                                setState((byte) 8);
                                break;
                            }
                            if (contactFlags != 0 && velY == 0 && airFrame > 1 && Palette.hopArc[airFrame] > 0) {
                                setState((byte) 14);
                                velX = 0;
                            }
                            break;
                        }
                        // The rope jump ends in a fall, 12 lower, once velY is 0.
                        if (state == 36) {
                            if (velY == 0) {
                                y += 12;
                                setState((byte) 8);
                                break;
                            }
                            if (contactFlags != 0 && velY == 0 && airFrame > 1 && Palette.ropeJumpArc[airFrame] > 0) {
                                setState((byte) 14);
                                velX = 0;
                            }
                            break;
                        }
                        // At the end of the climb arc the player clings (15) with his box edge
                        // against the wall and lastX one pixel away from the facing side.
                        if (state == 20) {
                            if (airFrame >= Palette.climbArc.length) {
                                setState((byte) 15);
                                if (facing == 2) {
                                    x -= collisionBox[0] + collisionBox[2];
                                    lastX = x - 1;
                                    break;
                                }
                                x -= collisionBox[0];
                                lastX = x + 1;
                            }
                            break;
                        }
                        // Ladder top (16). With no up or side key: down drops below the ladder by
                        // the box height plus 7; key mask 4128 or 1040 gives 38 when it matches
                        // the facing and 39 otherwise; attack gives 33. With a side key he hops
                        // off (23), 20 higher, with pushSpeeds sideways.
                        if (state == 16) {
                            boolean leftHeld = GameScreen.isKeyHeld(128);
                            boolean rightHeld = GameScreen.isKeyHeld(512);
                            if (!GameScreen.isKeyHeld(260) && !rightHeld && !leftHeld) {
                                if (GameScreen.isKeyHeld(16392)) {
                                    y += collisionBox[1] + collisionBox[3];
                                    setState((byte) 8);
                                    y += 7;
                                    lastY = y;
                                    updateBoxes();
                                    break;
                                }
                                if (GameScreen.isKeyActive(4128)) {
                                    if (facing == 2) {
                                        setState((byte) 38);
                                        break;
                                    }
                                    setState((byte) 39);
                                    break;
                                }
                                if (GameScreen.isKeyActive(1040)) {
                                    if (facing == 8) {
                                        setState((byte) 38);
                                        break;
                                    }
                                    setState((byte) 39);
                                    break;
                                }
                                if (GameScreen.isKeyActive(2112)) {
                                    setState((byte) 33);
                                }
                                break;
                            }
                            if (leftHeld) {
                                velX = -Palette.pushSpeeds[0];
                                facing = 8;
                            } else if (rightHeld) {
                                velX = Palette.pushSpeeds[0];
                                facing = 2;
                            }
                            setState((byte) 23);
                            y -= 20;
                            lastY = y + 1;
                            velY = Palette.hopArc[airFrame];
                            break;
                        }
                        // States other than the ladder holds 38 and 39.
                        if (state != 38 && state != 39) {
                            if (state == 15) {
                                // A cling that has slid down onto the floor lands (14) like a
                                // fall; without this a wall beside the floor would hold him.
                                if ((contactFlags & 4) != 0) {
                                    velX = 0;
                                    setState((byte) 14);
                                    break;
                                }
                                // A cling that has lost all contact falls; attack turns it into
                                // 19; at the end of its animation setState replays it.
                                if (contactFlags == 0) {
                                    setState((byte) 8);
                                    resolveHorizontalCollision();
                                    break;
                                }
                                if (GameScreen.isKeyHeld(2112)) {
                                    setState((byte) 19);
                                    break;
                                }
                                if (isAnimDone()) {
                                    setState(getState());
                                }
                                break;
                            }
                            // Cling attack (19): falls without contact; from frame 4 an attack
                            // press restarts it; at the end it returns to 15 on that animation's
                            // last frame; frame 2 spawns the projectile.
                            if (state == 19) {
                                if (contactFlags == 0) {
                                    setState((byte) 8);
                                    resolveHorizontalCollision();
                                    break;
                                }
                                if (animation.getFrame() >= 4 && !isAnimDone()) {
                                    if (GameScreen.isKeyActive(2112)) {
                                        setState((byte) 19);
                                    }
                                    break;
                                }
                                if (isAnimDone()) {
                                    setState((byte) 15);
                                    animation.setFrame(animation.getSheet().getFrameCount(0, animId) - 1);
                                    break;
                                }
                                if (animation.getFrame() == 2) {
                                    spawnProjectile();
                                }
                                break;
                            }
                            if (state != 33 && state != 34) {
                                // A drop (27) that touches the floor moves down by the box height
                                // and falls.
                                if (state == 27) {
                                    if ((contactFlags & 4) != 0) {
                                        y += collisionBox[1] + collisionBox[3];
                                        setState((byte) 8);
                                    }
                                    break;
                                }
                                // Eases toward the hang point by a sixth of the remaining distance
                                // per frame; integer division stops the move within 5 pixels.
                                // Example: x 1400 toward 1460 gives +10.
                                if (state == 31) {
                                    velX = 0;
                                    velY = 0;
                                    x += (-x + climbTargetX) / 6;
                                    y -= (y - climbTargetY) / 6;
                                    if (animation.isFinished()) {
                                        setState((byte) 32);
                                    }
                                    break;
                                }
                                // Held 8 right of and 16 above the hang point, then hangs (22)
                                // exactly on it.
                                if (state == 32) {
                                    velX = 0;
                                    velY = 0;
                                    x = climbTargetX + 8;
                                    y = climbTargetY - 16;
                                    if (animation.isFinished()) {
                                        setState((byte) 22);
                                        x = climbTargetX;
                                        y = climbTargetY;
                                    }
                                    break;
                                }
                                // On stage 0 past x 1438 and at y 275 or less while moving up and
                                // toward +x, the wall jump looks for a hang point and eases there
                                // (31); if none is found the old point stays. Elsewhere the jump
                                // falls after 12 frames.
                                if (state == 29) {
                                    animStep++;
                                    if (GameState.getStageId() == 0 && velX > 0 && velY < 0 && x >= 1438 && y <= 275) {
                                        if (state == 29 && velY < 0 && velX > 0) {
                                            int row = y / Canvas2.tileHeight;
                                            int col = x / Canvas2.tileWidth;
                                            // look for the hanging point up and ahead
                                            search: for (int c = col; c < col + 9; c++) {
                                                // Searches up to 9 columns ahead and 9 rows up for
                                                // tile 1024 and puts the hang point at the middle of
                                                // that column, on the tile's bottom edge.
                                                for (int r = row; r >= row - 8; r--) {
                                                    short tile;
                                                    if ((tile = GameState.tileAt(c, r)) != 0 && tile == 1024) {
                                                        climbTargetX = (c + 1) * Canvas2.tileWidth - Canvas2.tileWidth / 2;
                                                        climbTargetY = (r + 1) * Canvas2.tileHeight;
                                                        System.out.println(new StringBuffer().append("XDest/YDest=  ")
                                                                .append(climbTargetX).append("/").append(climbTargetY).toString());
                                                        break search;
                                                    }
                                                }
                                            }
                                        }
                                        setState((byte) 31);
                                        velX = 0;
                                        velY = 0;
                                        break;
                                    }
                                    if (animStep >= 12) {
                                        setState((byte) 8);
                                    }
                                    break;
                                }
                                // Kick-back (24): from frame 1 a push key, when no kick was used
                                // since landing, wall-jumps (29); the x shifts before and after
                                // setState keep the box's facing-side edge in place while the box
                                // changes. When the animation ends without a push, the player
                                // turns, uses up the kick and clings (15) 3 pixels off the wall.
                                if (state == 24) {
                                    boolean pushDown = GameScreen.isKeyDown(260) || GameScreen.isKeyDown(facing == 2 ? 4640 : 1168);
                                    boolean pushHeld = GameScreen.isKeyHeld(260) || GameScreen.isKeyHeld(facing == 2 ? 4640 : 1168);
                                    if (!ledgeUsed && animation.getFrame() >= 1 && (pushDown || pushHeld)) {
                                        int offset = facing == 2 ? collisionBox[0] : collisionBox[0] + collisionBox[2];
                                        x += offset;
                                        setState((byte) 29);
                                        int back = facing == 2 ? -collisionBox[0] : -(collisionBox[0] + collisionBox[2]);
                                        x += back;
                                        lastX = x;
                                        break;
                                    }
                                    if (animation.isFinished()) {
                                        ledgeUsed = true;
                                        facing = facing == 8 ? (byte) 2 : (byte) 8;
                                        int offset = facing == 8 ? collisionBox[0] : collisionBox[0] + collisionBox[2];
                                        x += offset;
                                        setState((byte) 15);
                                        x -= facing == 8 ? collisionBox[0] + 3 : collisionBox[0] + collisionBox[2] + 3;
                                    }
                                }
                                break;
                            }
                            // Ladder actions 33 and 34: at the end, an attack press repeats them,
                            // a forward key picks 39 and a backward key 38, else 33 leads to 38
                            // and 34 to 39; frame 1 spawns the projectile.
                            if (isAnimDone()) {
                                byte next;
                                if (GameScreen.isKeyActive(2112)) {
                                    next = state;
                                } else {
                                    boolean forward = facing == 2 && GameScreen.isKeyActive(4128) || facing == 8 && GameScreen.isKeyActive(1040);
                                    boolean backward = facing == 8 && GameScreen.isKeyActive(4128) || facing == 2 && GameScreen.isKeyActive(1040);
                                    if (forward) {
                                        next = 39;
                                    } else if (backward) {
                                        next = 38;
                                    } else if (state == 33) {
                                        next = 38;
                                    } else {
                                        next = 39;
                                    }
                                }
                                setState(next);
                                break;
                            }
                            if (animation.getFrame() == 1) {
                                spawnProjectile();
                            }
                            break;
                        }
                        // Ladder holds 38 and 39: attack leads to 33 from 38 and to 34 from 39;
                        // down drops off; 1040 or 4128 switch between 38 and 39 by facing; side
                        // key masks 128 or 512 hop off.
                        if (GameScreen.isKeyActive(2112)) {
                            setState(state == 38 ? (byte) 33 : (byte) 34);
                            break;
                        }
                        boolean leftPressed = GameScreen.isKeyActive(128);
                        boolean rightPressed = GameScreen.isKeyActive(512);
                        if (!GameScreen.isKeyHeld(260) && !rightPressed && !leftPressed) {
                            if (GameScreen.isKeyHeld(16392)) {
                                y += collisionBox[1] + collisionBox[3];
                                setState((byte) 8);
                                y += 7;
                                lastY = y;
                                updateBoxes();
                                break;
                            }
                            if (GameScreen.isKeyHeld(1040)) {
                                if (facing == 2 && state == 38) {
                                    setState((byte) 39);
                                    break;
                                }
                                if (facing == 8 && state == 39) {
                                    setState((byte) 38);
                                }
                                break;
                            }
                            if (GameScreen.isKeyHeld(4128)) {
                                if (facing == 8 && state == 38) {
                                    setState((byte) 39);
                                    break;
                                }
                                if (facing == 2 && state == 39) {
                                    setState((byte) 38);
                                }
                            }
                            break;
                        }
                        if (leftPressed) {
                            velX = -Palette.pushSpeeds[0];
                            facing = 8;
                        } else if (rightPressed) {
                            velX = Palette.pushSpeeds[0];
                            facing = 2;
                        }
                        setState((byte) 23);
                        y -= 20;
                        lastY = y + 1;
                        velY = Palette.hopArc[airFrame];
                        break;
                    }
                    // Jump states that hit a ceiling fall. Adding collisionBox[1] before setState
                    // and taking the new one off after keeps the box top fixed across the
                    // animation change, then 2 pixels lower.
                    if ((contactFlags & 1) != 0) {
                        y += collisionBox[1];
                        setState((byte) 8);
                        y = y - collisionBox[1] + 2;
                        lastY = y - 1;
                        updateBoxes();
                        break;
                    }
                    // When the arc ends: an air attack not yet finished switches to the fall arc
                    // from frame 0; the spring (5) falls 20 lower; a jump or a finished air attack
                    // falls with its box top kept in place.
                    if (state != 5 && airFrame >= Palette.jumpArc.length || state == 5 && airFrame >= Palette.springArc.length) {
                        if (state != 4 && state != 5 && (state != 26 || !isAnimDone())) {
                            useNormalStep = false;
                            airFrame = 0;
                            break;
                        }
                        if (state == 5) {
                            setState((byte) 8);
                            y += 20;
                            lastY = y;
                            updateBoxes();
                            break;
                        }
                        y += collisionBox[1];
                        setState((byte) 8);
                        y -= collisionBox[1];
                        lastY = y;
                        updateBoxes();
                        break;
                    }
                    // The attack key after the first arc frame starts the air attack on the jump
                    // arc, keeping airFrame; from an air attack a new one starts only when the
                    // current animation is done.
                    if (airFrame > 0 && !attackLocked && GameScreen.isKeyHeld(2112)) {
                        if (state != 4 && state != 5) {
                            if (superActionDone()) {
                                int frame = airFrame;
                                setState((byte) 26);
                                resolveHorizontalCollision();
                                useNormalStep = true;
                                airFrame = frame;
                            }
                            break;
                        }
                        int frame = airFrame;
                        setState((byte) 26);
                        useNormalStep = true;
                        airFrame = frame;
                        resolveHorizontalCollision();
                        break;
                    }
                    // A finished air attack falls with its box top kept in place.
                    if (state == 26 && isAnimDone()) {
                        y += collisionBox[1];
                        setState((byte) 8);
                        y -= collisionBox[1];
                        lastY = y;
                        updateBoxes();
                    }
                    break;
                default:
                    break;
            }
        }
        // Falling below the bottom of the map kills at once with DEATH_OUT_OF_MAP.
        if (this.state != 18 && collisionBox != null && y + collisionBox[1] > GameState.canvas.getPixelHeight()) {
            hurt(health);
            deathCause = DEATH_OUT_OF_MAP;
        }
        // The dying flag makes the life loss happen only once. DEATH_OUT_OF_MAP starts dying without
        // waiting for the death animation.
        if (!dying && (isDead() || deathCause == DEATH_OUT_OF_MAP)) {
            dying = true;
            GameState.lives--;
            respawnTimer = 0;
            // Below 0 lives the timeout is stored; otherwise playerStats gets the lives and full
            // health, entry 6 is zeroed when time is up, and counters and names are saved.
            if (GameState.lives < 0) {
                GameState.storeTimeout();
            } else {
                GameScreen.playerStats[7] = GameState.lives;
                GameScreen.playerStats[19] = Param.MAX_HEALTH[GameScreen.scaleIndex];
                if (GameState.timeUp) {
                    GameScreen.playerStats[6] = 0;
                }
                GameState.saveCounters();
                GameScreen.saveNames();
            }
        }
        // After 20 frames: with lives left the stage restarts. Without, all sound stops: a
        // signed-in account past stage 0 that passes confirm(2) continues through
        // restartFromTimeout, other signed-in cases leave with engine state 21, and otherwise
        // confirm(0) either saves names and restarts or leaves the same way. The timer keeps
        // counting, so the check repeats each frame until dying is cleared.
        if (dying) {
            respawnTimer++;
            if (respawnTimer >= 20) {
                if (GameState.lives < 0) {
                    SoundManager.stopAll();
                    if (Account.isSignedIn()) {
                        if (GameState.getStageId() > 0 && Account.isSignedIn() && Account.confirm(2)) {
                            GameState.restartFromTimeout();
                            dying = false;
                            System.out.println(new StringBuffer().append("z: xxxyyuuu").append(GameState.lives).toString());
                        } else {
                            GameState.engine.changeState(21);
                        }
                    } else if (!Account.confirm(0)) {
                        GameState.engine.changeState(21);
                    } else {
                        GameScreen.saveNamesNow();
                        restart();
                    }
                } else {
                    restart();
                }
            }
        }
        // The superclass tile pass runs last, after every movement and state change of the frame.
        updateTiles();
    }

    /**
     * The death counts as done only once the death animation finishes.
     */
    public final boolean isDead() {
        if (getState() == 18 && animation.isFinished()) {
            return true;
        }
        return false;
    }

    /**
     * Flags a pending restart and resets the stage; phase starts at 0 in modeA and 3 in modeB,
     * with no platform attached.
     */
    public final void restart() {
        GameState.restartPending = true;
        dying = false;
        System.out.println(" init_again_game ................");
        if (GameState.modeB) {
            // A bonus restart fills the bridge tiles that startEnding emptied with solid 255.
            for (int i = 0; i < bridgeTiles.length; i++) {
                GameState.setTile(bridgeTiles[i][0], bridgeTiles[i][1], (short) 255);
            }
        }
        GameState.restartStage();
        phase = 0;
        if (GameState.modeB) {
            phase = 3;
        }
        attachMode = 0;
    }

    public final void setTarget(Actor2 target) {
        this.target = target;
    }

    /**
     * Also ends a grab and hands control back through setControlFlags(-1).
     */
    public final void clearTarget() {
        target = null;
        grabbed = false;
        GameState.setControlFlags(-1);
    }

    /**
     * Pushes the body sideways out of solid tiles above the row that holds y, so the floor row
     * never counts. The first pass scans columns from x to the box's right edge and puts the right
     * edge one pixel before a hit tile's column; the second scans from x back to the left edge and
     * puts the left edge one pixel past it. Example: tile width 24, hit at px 130: x = 120 -
     * (collisionBox[0] + collisionBox[2]) - 1.
     */
    private void alignToTile() {
        alignTileW = Canvas2.tileWidth;
        alignTileH = Canvas2.tileHeight;
        alignRow = this.y / alignTileH;
        if (getCollisionBox() != null) {
            int left = x + collisionBox[0];
            int right = x + collisionBox[0] + collisionBox[2] - 1;
            int top = y + collisionBox[1];
            int bottom = y;
            for (int px = x; px / alignTileW <= right / alignTileW; px += alignTileW) {
                for (int py = bottom; py / alignTileH >= top / alignTileH; py -= alignTileH) {
                    if (py / alignTileH < alignRow && GameState.tileAtPixel(px, py) != 0) {
                        x = px / alignTileW * alignTileW - (collisionBox[0] + collisionBox[2]) - 1;
                        break;
                    }
                }
            }
            for (int px = x; px / alignTileW >= left / alignTileW; px -= alignTileW) {
                for (int py = bottom; py / alignTileH >= top / alignTileH; py -= alignTileH) {
                    if (py / alignTileH < alignRow && GameState.tileAtPixel(px, py) != 0) {
                        x = (px / alignTileW + 1) * alignTileW - collisionBox[0] + 1;
                        break;
                    }
                }
            }
        }
    }

    /**
     * Repeats whole passes until one moves nothing. Each pass walks the body's tile rows above its
     * bottom row, looking first right from x and then left for a solid tile. When the run of tiles
     * below the hit is solid, x is pushed clear of that column; when a solid tile remains in the
     * row at the checked spot, y moves to just below the row. Callers ignore the result.
     */
    private boolean resolveHorizontalCollision() {
        if (getCollisionBox() != null) {
            int moved;
            do {
                moved = 0;
                int tileW = Canvas2.tileWidth;
                int tileH = Canvas2.tileHeight;
                int right = this.x + collisionBox[0] + collisionBox[2] - 1;
                int top = y + collisionBox[1];
                int bottom = y + collisionBox[1] + collisionBox[3] - 1;
                if (MenuScreen.cameraLocked && top <= MenuScreen.topBound) {
                    top = MenuScreen.topBound;
                }
                if (bottom >= GameState.canvas.rows - 1) {
                    bottom = GameState.canvas.rows - 2;
                }
                // span is how many tiles below the first hit are read: box height / tile height +
                // 1 on the top row and one less on the next, never under 1. Example: height 48 and
                // tile 24 give 3, then 2.
                int span = 1;
                for (int rowY = top; rowY / tileH < bottom / tileH; rowY += tileH) {
                    int hitX = 0;
                    if (rowY == top) {
                        span = collisionBox[3] / tileH + 1;
                    } else if (rowY == top + tileH) {
                        span = collisionBox[3] / tileH;
                    }
                    span = span <= 1 ? 1 : span;
                    short stackTile = 0;
                    int px = this.x;
                    while (px / tileW <= right / tileW) {
                        short tile = GameState.tileAtPixel(px, rowY);
                        stackTile = 0;
                        if (tile == 0) {
                            px += tileW;
                            continue;
                        }
                        // check whether the obstacle is a full column and not just a step
                        for (int k = 0; k < span + 1 && (airborne != 0 || (rowY + tileH * k) / tileH < bottom / tileH)
                                && (stackTile = GameState.tileAtPixel(px, rowY + tileH * k)) != 0; k++) {}
                        // hitX is where the solid tile was met; stackTile is non-zero when the
                        // tiles read below it were all solid.
                        hitX = px;
                        if (stackTile != 0) {
                            this.x = px / tileW * tileW - (collisionBox[0] + collisionBox[2]) - 1;
                        }
                        moved = 1;
                        break;
                    }
                    if (moved != 0 && GameState.tileAtPixel(hitX - (stackTile == 0 ? 0 : tileW), rowY) != 0) {
                        y = (rowY / tileH + 1) * tileH - collisionBox[1];
                    }
                    if (moved == 0) {
                        int left = this.x + collisionBox[0];
                        int leftHitX = 0;
                        short leftStack = 0;
                        int scanX = this.x - 1;
                        while (scanX / tileW >= left / tileW) {
                            leftStack = 0;
                            if (GameState.tileAtPixel(scanX, rowY) == 0) {
                                scanX -= tileW;
                                continue;
                            }
                            for (int k = 0; k < span && (airborne != 0 || (rowY + tileH * k) / tileH < bottom / tileH)
                                    && (leftStack = GameState.tileAtPixel(scanX, rowY + tileH * k)) != 0; k++) {}
                            if (leftStack != 0) {
                                this.x = (scanX / tileW + 1) * tileW - collisionBox[0] + 1;
                            }
                            leftHitX = scanX;
                            moved = 1;
                            break;
                        }
                        if (moved != 0 && GameState.tileAtPixel(leftHitX + (leftStack == 0 ? 0 : tileW), rowY) != 0) {
                            y = (rowY / tileH + 1) * tileH - collisionBox[1];
                        }
                    }
                    if (moved != 0) {
                        break;
                    }
                }
            } while (moved != 0);
            return false;
        }
        return false;
    }

    /**
     * Turns ground input into a state, in priority order: a direction (take-off 9 with ±6 when
     * 0x10 is also set, else run 1), attack held (3), bit 0x20 (2), bit 0x10 alone (take-off
     * straight up). velX and knockVelocity are cleared first; returns whether a state was set.
     */
    private boolean handleGroundInput() {
        velX = 0;
        knockVelocity = 0;
        if (hasInput(10)) {
            if (hasInput(16)) {
                setState((byte) 9);
                resolveHorizontalCollision();
                knockVelocity = hasInput(2) ? -6 : 6;
            } else {
                setState((byte) 1);
                alignToTile();
            }
            return true;
        }
        if (GameScreen.isKeyHeld(2112)) {
            setState((byte) 3);
            return true;
        }
        if (hasInput(32)) {
            setState((byte) 2);
            return true;
        }
        if (hasInput(16)) {
            setState((byte) 9);
            resolveHorizontalCollision();
            return true;
        }
        return false;
    }

    /**
     * Only living enemies get a ChainStrike, built with the current weapon 2 hit level.
     */
    private static void strikeWithLightning(Actor2 enemy) {
        if (enemy.health > 0) {
            GameState.addObject(new ChainStrike(enemy, GameState.hitCounts[2]));
        }
    }

    /**
     * Finds the slopeZones entry whose tile bounds contain col, row and keeps the box inside it by
     * moving along the 45-degree line: facing 8 pulls back toward -x and down when the right edge
     * passes the zone's right bound, otherwise the left edge is pushed toward +x and down.
     * Example: right edge 990 against bound 984 gives x - 6 and y + 6.
     */
    private void clampToSlope(int col, int row) {
        int tileW = Canvas2.tileWidth;
        int tileH = Canvas2.tileHeight;
        int zone;
        for (zone = 0; zone < slopeZones.length
                && (col < slopeZones[zone][0] / tileW || col > slopeZones[zone][2] / tileW || row < slopeZones[zone][1] / tileH
                || row > slopeZones[zone][3] / tileH); zone++) {}
        if (zone < slopeZones.length) {
            if (facing == 8) {
                int right;
                if ((right = x + getCollisionBox()[0] + getCollisionBox()[2]) > slopeZones[zone][2]) {
                    x -= right - slopeZones[zone][2];
                    y += right - slopeZones[zone][2];
                }
                return;
            }
            int left;
            if ((left = x + getCollisionBox()[0]) < slopeZones[zone][0]) {
                x += slopeZones[zone][0] - left;
                y += slopeZones[zone][0] - left;
            }
        }
    }

    /**
     * Health is gone but the death state has not been entered yet.
     */
    private boolean isOutOfHealth() {
        if (health <= 0 && getState() != 18) {
            return true;
        }
        return false;
    }

    /**
     * Damage dealt: ×100 in debug; the grab finish (28) deals 10000; stage 0 always uses level 3
     * of the weapon's row; state 7 deals 8; otherwise the weapon's row at its hit level. Example:
     * weapon 2 at level 1 deals 12.
     */
    public final int getAttackPower() {
        damageMultiplier = Actor.debugPowerScale ? 100 : 1;
        if (state == 28) {
            return damageMultiplier * 10000;
        }
        if (GameState.getStageId() == 0) {
            return damageMultiplier * damageTable[weapon][3];
        }
        if (getState() == 7) {
            return 8 * damageMultiplier;
        }
        return damageMultiplier * damageTable[weapon][GameState.hitCounts[weapon]];
    }

    /**
     * Handles tiles with bit 0x800 while not hurt, dead or climbing (20), returning the tile when
     * it takes it. From a wall jump (29), or from a cling after one with a push key, the player
     * turns and kicks back (24) 3 pixels clear of the tile. Otherwise he clings (15): outside 15
     * and 19 the facing comes from whether the box's right edge lies in the tile's column, and y
     * drops below any tile on the box's top row; then x moves one pixel inside the tile column's
     * edge on that side.
     */
    private int handleWallTile(int tile) {
        int result = -1;
        if (state != 25 && state != 18) {
            int col = tileCol;
            if (state != 20 && (tile & 0x800) != 0) {
                if (!ledgeUsed && state == 29) {
                    facing = facing == 2 ? (byte) 8 : (byte) 2;
                    setState((byte) 24);
                    if (facing == 8) {
                        x = col * Canvas2.tileWidth - (collisionBox[0] + collisionBox[2]) - 3;
                        lastX = x + 1;
                    } else if (facing == 2) {
                        x = (col + 1) * Canvas2.tileWidth - collisionBox[0] + 3;
                        lastX = x - 1;
                    }
                    return tile;
                }
                boolean pushDown = GameScreen.isKeyDown(260) || GameScreen.isKeyDown(facing == 2 ? 4128 : 1040);
                boolean pushHeld = GameScreen.isKeyHeld(260) || GameScreen.isKeyHeld(facing == 2 ? 4128 : 1040);
                if (!ledgeUsed && previousState == 29 && state == 15 && (pushDown || pushHeld)) {
                    facing = facing == 2 ? (byte) 8 : (byte) 2;
                    setState((byte) 24);
                    if (facing == 8) {
                        x = col * Canvas2.tileWidth - (collisionBox[0] + collisionBox[2]) - 3;
                        lastX = x + 1;
                    } else if (facing == 2) {
                        x = (col + 1) * Canvas2.tileWidth - collisionBox[0] + 3;
                        lastX = x - 1;
                    }
                    velX = 0;
                    return tile;
                }
                result = tile;
                boolean leftSide = isFacingLeft() ? false : true;
                int tileLeft = col * Canvas2.tileWidth;
                int tileRight = (col + 1) * Canvas2.tileWidth;
                if (state == 19) {
                    leftSide = isFacingLeft() ? false : true;
                } else if (15 != state) {
                    int edge;
                    leftSide = (edge = x + collisionBox[0] + collisionBox[2] - 1) >= tileLeft && edge < tileRight;
                    setFacing(leftSide ? (byte) 2 : (byte) 8);
                    setState((byte) 15);
                    int row = (y + collisionBox[1]) / Canvas2.tileHeight;
                    int fromCol = (x + collisionBox[0]) / Canvas2.tileWidth;
                    int toCol = (x + collisionBox[0] + collisionBox[2]) / Canvas2.tileWidth;
                    for (int c = fromCol; c <= toCol; c++) {
                        if (GameState.tileAt(c, row) != 0) {
                            y = (row + 1) * Canvas2.tileHeight - collisionBox[1];
                            lastY = y;
                            break;
                        }
                    }
                }
                updateBoxes();
                if (leftSide) {
                    x = tileLeft + 1;
                    lastX = x - 1;
                } else {
                    x = tileRight - 1;
                    lastX = x + 1;
                }
            }
            return result;
        }
        return -1;
    }

    /**
     * Adds a WalkingEnemy as the thrown object: state 33 places it 20 ahead, 34 20 behind, 19 50
     * behind and 35 higher; the third argument is 0 or GameUtil.halfTempo × 2 by facing.
     */
    private void spawnProjectile() {
        BaseEnemy missile = null;
        if (state == 33) {
            missile = new WalkingEnemy(x + (facing == 8 ? -20 : 20), y + 27, isFacingLeft() ? GameUtil.halfTempo << 1 : 0, (byte) 25, 22, (byte) 1);
        } else if (state == 34) {
            missile = new WalkingEnemy(x + (facing == 8 ? 20 : -20), y + 27, !isFacingLeft() ? GameUtil.halfTempo << 1 : 0, (byte) 25, 22, (byte) 1);
        } else if (state == 19) {
            missile = new WalkingEnemy(x + (facing == 2 ? -50 : 50), y - 35, facing == 8 ? 0 : GameUtil.halfTempo << 1, (byte) 25, 22, (byte) 1);
        }
        GameState.addEnemy(missile);
    }

    /**
     * Clears both hold counters before the superclass stop.
     */
    public final void stop() {
        fallCounter = 0;
        jumpCounter = 0;
        super.stop();
    }

    /**
     * Pauses the animation and drops all input in the same call.
     */
    public final void freezeAnim() {
        if (animation != null) {
            animation.setPaused(true);
            clearInput();
        }
    }

    public final void clearInput() {
        jumpCounter = 0;
        fallCounter = 0;
        jumpPress = 0;
        attackPress = 0;
        inputFlags = 0;
        // velX is kept during scripted modes so the forced movement continues.
        if (actionMode == 0) {
            velX = 0;
        }
    }

    /**
     * True in states 3, 30 and 26.
     */
    public final boolean isSlashing() {
        if (getState() != 3 && getState() != 30 && getState() != 26 && getState() != 3) {
            return false;
        }
        return true;
    }

    /**
     * Applies damage and picks the reaction: death at 0 health; states 2, 7, 35 and 10 go to 35
     * with a blink; ladder states 33, 38, 34, 16 and 39 are thrown 25 against the facing and 40
     * down into 40; airborne goes to 40; grounded goes to 25 keeping the airborne flag. Both
     * speeds end at 0.
     */
    public final void hurt(int damage) {
        super.applyDamage(damage);
        if (health <= 0) {
            setState((byte) 18);
        } else {
            // The climb (20) keeps its box edge: x shifts by the old box offset here and back by
            // the new one below.
            if (getState() == 20) {
                x += facing == 2 ? collisionBox[0] : collisionBox[0] + collisionBox[2];
            }
            if (getState() != 2 && getState() != 7 && getState() != 35 && getState() != 10) {
                byte current;
                if ((current = getState()) == 33 || current == 38 || current == 34 || current == 16 || current == 39) {
                    x += (facing == 2 ? -1 : 1) * 25;
                    y += 40;
                    setState((byte) 40);
                    velY = 0;
                } else if (airborne == 1) {
                    setState((byte) 40);
                } else {
                    byte wasAirborne = airborne;
                    setState((byte) 25);
                    if (wasAirborne == 1) {
                        airborne = 1;
                    }
                }
            } else {
                setState((byte) 35);
                flashing = true;
                flashTime = 0;
            }
            if (previousState == 20) {
                x -= facing == 2 ? collisionBox[0] : collisionBox[0] + collisionBox[2];
                lastX = x;
            }
        }
        velX = 0;
        velY = 0;
    }

    /**
     * Jump arc with its last entry repeated; bit 0x10 during state 4 starts the double jump unless
     * frozen.
     */
    private void stepJumpArc() {
        velY = Palette.jumpArc[airFrame >= Palette.jumpArc.length ? Palette.jumpArc.length - 1 : airFrame];
        airFrame++;
        if (!frozen && state == 4 && hasInput(16)) {
            setState((byte) 12);
            lastY = y + 1;
            velY = 0;
        }
    }

    /**
     * airFrame is clamped after the read, so the next call stays inside the table.
     */
    private void stepFallArc() {
        velY = Palette.fallArc[airFrame];
        airFrame++;
        if (airFrame >= Palette.fallArc.length) {
            airFrame = Palette.fallArc.length - 1;
        }
    }

    /**
     * Collision box from sheet layer 1 of the current animation, mirrored (flag 2) when facing 8;
     * hurt boxes from layer 0 and attack boxes from layer 1 at the world position. In sceneType 0
     * the grab finish (28) uses the hurt boxes as attack boxes.
     */
    public final void updateBoxes() {
        if (animation == null) {
            return;
        }
        collisionBox = null;
        int flip = facing == 8 ? 2 : 0;
        collisionBox = animation.getSheet().computeBox(1, animId, 0, 0, 0, 0, flip, 0, 0);
        super.hurtBoxes = null;
        if (animation.getLayerCount() >= 1) {
            super.hurtBoxes = animation.getBoxes(0, x, y);
        }
        super.attackBoxes = null;
        if (animation.getLayerCount() >= 2) {
            super.attackBoxes = animation.getBoxes(1, x, y);
        }
        if (GameState.sceneType == 0 && state == 28) {
            super.attackBoxes = super.hurtBoxes;
        }
    }

    /**
     * Empties the sprite, overlay and pending lists, then lays out the next wave. The second wave
     * (index 1) moves camera and player to segment 6; odd waves attach the platform, created once
     * at camera.x + GameState.timerBase and y 385.
     */
    private void loadNextWave() {
        if (GameState.sprites != null) {
            while (GameState.sprites.size() > 0) {
                ((Actor2) GameState.sprites.elementAt(0)).release();
                GameState.sprites.removeElementAt(0);
            }
        }
        GameState.disposeAll(GameState.overlays);
        if (GameState.pendingSprites != null) {
            GameState.pendingSprites.removeAllElements();
        }
        Point camera = MenuScreen.getCamera();
        // Example: width 1000 and camera.x 2500 is segment 2, so 4 segments (4000) are added and
        // the camera ends in segment 6; from segment 6 on, a full 6 segments are added.
        if (waveIndex == 1) {
            int segmentWidth = GameState.canvas.getPixelWidth();
            int segments = 6;
            int current;
            if ((current = camera.x / segmentWidth) < 6) {
                segments = 6 - current;
            }
            int shift = segments * segmentWidth;
            camera.x += shift;
            x += shift;
            lastX = x;
        }
        if (waveIndex % 2 == 1) {
            attachMode = 1;
            if (platform == null) {
                platform = new MovingPlatform(this, camera.x + GameState.timerBase, 385, 600);
            }
            platform.update();
        }
        GameState.layoutSegment(waveIndex);
        waveIndex++;
        System.out.println(new StringBuffer().append("L6_Load :: ").append(GameState.sprites.size()).toString());
    }

    public final void drawModeA(Graphics2 g) {
        Point camera = MenuScreen.getCamera();
        int shake = GameState.elapsedFrames % 2 == 0 ? 1 : 0;
        // The same repeating strip as drawModeB, but kept in screen space and wrapped in both
        // directions.
        riverOffset += riverSpeed;
        // Keeps riverOffset between -662 and the screen width; the second copy fills whichever
        // side the strip leaves open.
        if (riverOffset > Palette.screenWidth) {
            riverOffset -= 662;
        } else if (riverOffset + 662 < 0) {
            riverOffset += 662;
        }
        GameState.ladderSprites[3].draw(g, riverOffset, 385 - camera.y + shake);
        if (riverOffset + 662 < Palette.screenWidth) {
            GameState.ladderSprites[3].draw(g, riverOffset + 662, 385 - camera.y + shake);
            return;
        }
        if (riverOffset > 0) {
            GameState.ladderSprites[3].draw(g, riverOffset - 662, 385 - camera.y + shake);
        }
    }

    /**
     * Shows the hint arrow once the player is 300 or more behind furthestX, before the exit. Signs
     * repeat per segment: each is drawn at its offset minus camera.x modulo the segment width when
     * that lands between -50 and the screen width, or when its offset lies before the right edge's
     * offset. Example: width 1000, camera.x 2300: leftOffset 300, so a sign at 360 is drawn at 60.
     */
    public final void drawModeBOverlay(Graphics2 g) {
        int segmentWidth = GameState.canvas.getPixelWidth();
        Point camera = MenuScreen.getCamera();
        if (hintArrow != null && !GameState.exitTriggered && furthestX - x >= 300) {
            hintArrow.draw(g, x - camera.x + 50, y - camera.y - 30);
        }
        int leftOffset = camera.x % segmentWidth;
        int rightOffset = (camera.x + Palette.screenWidth) % segmentWidth;
        for (int i = 0; i < signPositions.length; i++) {
            boolean visible = signPositions[i][0] - leftOffset > -50 && signPositions[i][0] - leftOffset <= Palette.screenWidth;
            boolean wrapped = signPositions[i][0] - rightOffset <= 0;
            if (visible || wrapped) {
                GameState.extraSprite.draw(g, signPositions[i][0] - leftOffset, signPositions[i][1] - camera.y);
            }
        }
    }

    /**
     * Hint arrow at the right edge in phase 3 with the drifting platform, or in phase 4. With no
     * platform attached the cloud restarts at the right edge every cloudInterval calls; it moves
     * left by cloudSpeed per call while at -30 or more.
     */
    public final void drawModeAOverlay(Graphics2 g) {
        Point camera = MenuScreen.getCamera();
        if (hintArrow != null && (phase == 3 && attachMode == 1 || phase == 4)) {
            hintArrow.draw(g, Palette.screenWidth - 60, Palette.screenHeight / 2);
        }
        if (attachMode == 0) {
            cloudTimer++;
            if (cloudTimer >= cloudInterval) {
                cloudTimer = 0;
                cloudX = Palette.screenWidth;
            }
            GameState.ladderSprites[1].draw(g, cloudX, 385 - camera.y);
            GameState.ladderSprites[1].update();
        }
        if (cloudX >= -30) {
            cloudX -= cloudSpeed;
        }
    }

    /**
     * Sets the scripted mode: 3 faces 2 and runs, 4 faces 8 and runs, 5 starts the spring state;
     * other values are only stored.
     */
    public final void setMode(byte mode) {
        this.actionMode = mode;
        if (this.actionMode == 3) {
            setFacing((byte) 2);
            setState((byte) 1);
            return;
        }
        if (this.actionMode == 4) {
            setFacing((byte) 8);
            setState((byte) 1);
            return;
        }
        if (this.actionMode == 5) {
            setState((byte) 5);
        }
    }

    public final byte getAction() {
        return actionMode;
    }

    /**
     * Back to normal play.
     */
    public final void stopMoving() {
        actionMode = 0;
    }

    /** Standing still also ends an auto mode (the walk-in before a stage's trigger dialog). */
    public void resetPose() {
        stopMoving();
        super.resetPose();
    }

    /**
     * After the exit is triggered, places the turret at the first checkpoint within a scroll
     * margin of the screen. When the screen spans two segments and furthestSegment is at least 1,
     * each checkpoint is tried in the camera's left segment before furthestSegment. Example: width
     * 1000, camera.x 1900 spans 1 and 2, so checkpoint 911 maps to 1911. With none near, the
     * turret stays put.
     */
    private void updateCheckpoint() {
        if (GameState.exitTriggered) {
            Point camera = MenuScreen.getCamera();
            int segmentWidth = GameState.canvas.getPixelWidth();
            for (int i = 0; i < checkpointPositions.length; i++) {
                if (furthestSegment >= 1 && camera.x / segmentWidth < (camera.x + Palette.screenWidth) / segmentWidth) {
                    int wrappedX = camera.x / segmentWidth * segmentWidth + checkpointPositions[i][0];
                    if (camera.x - Palette.scrollMargin <= wrappedX && camera.x + Palette.screenWidth + Palette.scrollMargin >= wrappedX) {
                        GameState.turret.x = wrappedX;
                        GameState.turret.y = checkpointPositions[i][1];
                        return;
                    }
                }
                int checkpointX = furthestSegment * segmentWidth + checkpointPositions[i][0];
                if (camera.x - Palette.scrollMargin <= checkpointX && camera.x + Palette.screenWidth + Palette.scrollMargin >= checkpointX) {
                    GameState.turret.x = checkpointX;
                    GameState.turret.y = checkpointPositions[i][1];
                    return;
                }
            }
        }
    }

    /**
     * Empties the bridge tiles, creates the turret at the first checkpoint and moves it near the
     * screen.
     */
    public final void startEnding() {
        for (int i = 0; i < bridgeTiles.length; i++) {
            GameState.setTile(bridgeTiles[i][0], bridgeTiles[i][1], (short) 0);
        }
        GameState.turret = new Turret(checkpointPositions[0][0], checkpointPositions[0][1], (byte) 0);
        updateCheckpoint();
    }

    /**
     * Shifts x and rebuilds the boxes, so later hit tests in the frame use the new place.
     */
    public final void moveBy(int dx, int dy) {
        x += dx;
        y = y;
        updateBoxes();
    }

    /**
     * Moves every enemy within 10 pixels of the screen by dx, except kind 8.
     */
    private static void shiftQueuedSprites(int dx) {
        if (dx != 0 && GameUtil.hasElements(GameState.sprites)) {
            Point camera = MenuScreen.getCamera();
            for (int i = 0; i < GameState.sprites.size(); i++) {
                Actor2 enemy;
                if ((enemy = (Actor2) GameState.sprites.elementAt(i)).kind != 8 && enemy.x >= camera.x - 10
                        && enemy.x <= camera.x + Palette.screenWidth + 10) {
                    enemy.moveBy(dx, 0);
                }
            }
        }
    }

    /**
     * Hurt (25) and stop (11) states, which get no extra push in modeA.
     */
    private boolean isHurtState() {
        if (getState() != 25 && getState() != 11) {
            return false;
        }
        return true;
    }

    /**
     * True once 7 waves are loaded.
     */
    public final boolean allWavesLoaded() {
        if (waveIndex >= 7) {
            return true;
        }
        return false;
    }

    /**
     * The platform is drawn first, so the player appears over it. The blink clock advances here,
     * once per draw, and ends after 32; the animation advances only while visible. On a slope edge
     * the hint arrow is drawn 30 ahead and 40 above.
     */
    public final void draw(Graphics2 g) {
        Point camera = MenuScreen.getCamera();
        if (attachMode != 0 && platform != null) {
            platform.draw(g);
        }
        int transform = 0;
        if ((facing & 8) != 0) {
            transform = 2;
        }
        animation.setTransform(transform);
        if (flashing) {
            flashTime++;
            if (flashTime >= 32) {
                flashing = false;
            }
        }
        if (!hidden) {
            // blink while flashing
            if (!flashing || (GameState.elapsedFrames & 1) == 0) {
                animation.draw(g, x - camera.x, y - camera.y);
            }
            animation.update();
            if (hintArrow != null && getState() == 21 && onSlopeEdge) {
                int dir = facing == 8 ? -1 : 1;
                hintArrow.draw(g, x - camera.x + dir * 30, y - camera.y - 40);
            }
        }
    }

    /**
     * Reads the tile at a pixel for a sweep side (1 left, 2 right, 4 ceiling, 8 floor) and returns
     * what the sweep should treat it as, or -1 for nothing, recording tileCol and tileRow.
     * Negative coordinates clamp to 0.
     */
    private int probeTile(int px, int py, byte side) {
        if (!GameState.modeB && !GameState.modeA) {
            int col = px / Canvas2.tileWidth;
            int row = py / Canvas2.tileHeight;
            if (col < 0) {
                col = 0;
            }
            if (row < 0) {
                row = 0;
            }
            // Normal stages: off the map is empty, rope tiles 8194 pass as they are, a run meets
            // 0x200 tiles as they are, low byte 255 is solid, bit 0x10 is solid only from above,
            // slopes met while rising read as 255 and set slopeBypass, and tiles with both bits of
            // 3 or of 12 set are solid at zero health, empty for ceiling and floor, and a packed
            // value for walls.
            if (col < GameState.canvas.columns && row < GameState.canvas.rows) {
                short tile = GameState.tileAt(col, row);
                tileCol = col;
                tileRow = row;
                if (tile == 8194) {
                    return 8194;
                }
                int result;
                if (tile != 0) {
                    if (state == 1 && (tile & 0x200) != 0) {
                        result = tile;
                    } else if ((tile & 0xff) == 255) {
                        result = 255;
                    } else if ((tile & 0x10) != 0) {
                        if (8 == side) {
                            result = 16;
                        } else {
                            result = -1;
                        }
                    } else if ((tile & 3) != 3 && (tile & 0xc) != 12) {
                        if (tile != 8192 && tile != 16384) {
                            result = tile;
                        } else if ((moveFlags & 1) != 0) {
                            result = 255;
                            slopeBypass = true;
                        } else {
                            result = tile;
                        }
                    } else if (isOutOfHealth()) {
                        result = 255;
                    } else if (2 != side && 1 != side) {
                        result = -1;
                    } else {
                        // Example: column 5, row 3 gives 0x05030010; its low byte 0x10 is what the
                        // cling release after the sweeps tests.
                        result = col << 24 | row << 16 | 0x10;
                    }
                } else {
                    result = -1;
                }
                return result;
            }
            return -1;
        }
        // Special modes: rows clamp into the map, there are no rope, climb, slope or zero-health
        // cases, and walls read as 16.
        short result = -1;
        int col = px / Canvas2.tileWidth;
        int row = py / Canvas2.tileHeight;
        if (col < 0) {
            col = 0;
        }
        if (row < 0) {
            row = 0;
        }
        if (row >= GameState.canvas.rows) {
            row = GameState.canvas.rows - 1;
        }
        short tile = GameState.tileAt(col, row);
        tileCol = col;
        tileRow = row;
        if (tile != 0) {
            if ((tile & 0xff) == 255) {
                result = 255;
            } else if ((tile & 0x10) != 0) {
                if (8 == side) {
                    result = 16;
                } else {
                    result = -1;
                }
            } else if ((tile & 3) != 3 && (tile & 0xc) != 12) {
                result = tile;
            } else if (2 != side && 1 != side) {
                result = -1;
            } else {
                result = 16;
            }
        }
        return result;
    }

    /**
     * Whether the idle-state box fits at px, py: among its rows from just above the bottom up to
     * the top, those passing the row / tileH < py / tileH test are checked for any non-empty tile
     * across the box's columns.
     */
    private boolean tryMove(byte pose, int px, int py) {
        if (!GameState.modeB && !GameState.modeA) {
            int flip = facing == 8 ? 2 : 0;
            short[] box = animation.getSheet().computeBox(1, Palette.stateAnims[0], 0, 0, 0, 0, flip, 0, 0);
            box[0] += px;
            box[1] += py;
            int tileH = Canvas2.tileHeight;
            int bottomRow = (box[1] + box[3]) / Canvas2.tileHeight;
            int topRow = box[1] / Canvas2.tileHeight;
            int leftCol = box[0] / Canvas2.tileWidth;
            int rightCol = (box[0] + box[2]) / Canvas2.tileWidth;
            boolean blocked = false;
            for (int row = bottomRow - 1; row >= topRow; row--) {
                if (row / tileH < py / tileH) {
                    for (int col = leftCol; col <= rightCol; col++) {
                        if (GameState.tileAt(col, row) != 0) {
                            blocked = true;
                            break;
                        }
                    }
                    if (blocked) {
                        break;
                    }
                }
            }
            if (blocked) {
                return false;
            }
            return true;
        }
        int flip = facing == 8 ? 2 : 0;
        short[] box = animation.getSheet().computeBox(1, Palette.stateAnims[0], 0, 0, 0, 0, flip, 0, 0);
        box[0] += px;
        box[1] += py;
        int tileH = Canvas2.tileHeight;
        int bottomRow = (box[1] + box[3]) / Canvas2.tileHeight;
        int topRow = box[1] / Canvas2.tileHeight;
        int leftCol = box[0] / Canvas2.tileWidth;
        int rightCol = (box[0] + box[2]) / Canvas2.tileWidth;
        boolean blocked = false;
        for (int row = bottomRow - 1; row >= topRow; row--) {
            if (row / tileH < py / tileH) {
                for (int col = leftCol; col <= rightCol; col++) {
                    if (GameState.tileAt(col, row) != 0) {
                        blocked = true;
                        break;
                    }
                }
                if (blocked) {
                    break;
                }
            }
        }
        if (blocked) {
            return false;
        }
        return true;
    }

    // returns 0 when the tile is ignored, 1 when it stops the scan and 2 when it blocks normally
    private byte handleTile(int tile) {
        // Decides what a probed tile does, checking in order: death, poison (0x1000, kills and
        // carries on), empty, slope, one-way floor, rope, ladder, hang, climb wall and cling wall.
        // A tile taken by any of these clears collisionEnabled and returns 1, so the sweeps stop
        // snapping.
        if (getState() == 18) {
            collisionEnabled = false;
            return 1;
        }
        // Poison: zero health, death state, box bottom set on the tile row's bottom, motion
        // stopped; the checks below still run.
        if ((tile & 0x1000) != 0) {
            int row = tileRow;
            health = 0;
            setState((byte) 18);
            deathCause = DEATH_POISON;
            y = (row + 1) * Canvas2.tileHeight - (collisionBox[1] + collisionBox[3]);
            stop();
        }
        if (-1 == tile) {
            collisionEnabled = false;
            return 1;
        }
        int slopeResult = -1;
        int lowBits = tile & 0xffff;
        int slope;
        slopeCheck: {
            // Slopes are taken only when not rising and not bypassed. From another state the body
            // first moves down by the box; if its top then reaches the tile's row, the tile is not
            // a slope hit. Otherwise y follows the 45-degree line: for 8192, y = rowTop + (col +
            // 1) × tileW - x. Example: tile size 24, col 10, row 20, x 250: y = 480 + 264 - 250 =
            // 494.
            if (!slopeBypass && (moveFlags & 1) == 0) {
                if (lowBits == 8192 || lowBits == 16384) {
                    slopeResult = tile;
                    int col = tileCol;
                    int row = tileRow;
                    new StringBuffer().append("\u68c0\u67e545\u5ea6\u6ed1\u52a8\u5757\uff1a\uff1aTILE \u4e3a:")
                            .append(col).append("/").append(row).toString();
                    if (21 != state) {
                        y += collisionBox[1] + collisionBox[3];
                        if (y + collisionBox[1] >= row * Canvas2.tileHeight) {
                            slope = -1;
                            break slopeCheck;
                        }
                    }
                    if (lowBits == 8192) {
                        facing = 8;
                        y = row * Canvas2.tileHeight + (col + 1) * Canvas2.tileWidth - x;
                    } else {
                        facing = 2;
                        y = row * Canvas2.tileHeight - col * Canvas2.tileWidth + x;
                    }
                    if (21 != state) {
                        setState((byte) 21);
                        clampToSlope(col, row);
                    }
                }
                slope = slopeResult;
            } else {
                slope = -1;
            }
        }
        if (slope == tile) {
            collisionEnabled = false;
            return 1;
        }
        int platformResult = -1;
        // One-way floor (low byte 16) on the floor sweep: taken only while the box bottom is still
        // above the tile row, stopping the player.
        if ((moveFlags & 4) != 0 && (tile & 0xff) == 16) {
            int row = tileRow;
            if (y + collisionBox[1] + collisionBox[3] < row * Canvas2.tileHeight) {
                platformResult = tile;
                stop();
            }
        }
        if (platformResult == tile) {
            collisionEnabled = false;
            return 1;
        }
        int ropeResult = -1;
        // Rope: any tile with both the 0x2000 and 0x0002 bits catches the player at the tile's
        // top, centred in its column.
        if ((tile & 0x2002) == 8194) {
            int col = tileCol;
            int row = tileRow;
            ropeResult = tile;
            setState((byte) 17);
            if (GameState.waterLayer != null) {
                GameState.waterLayer.advance(true);
            }
            int ropeY = row * Canvas2.tileHeight;
            x = col * Canvas2.tileWidth + Canvas2.tileWidth / 2;
            y = ropeY;
            stop();
        }
        if (ropeResult == tile) {
            collisionEnabled = false;
            return 1;
        }
        int ladderResult = -1;
        int ladder;
        // Ladder (0x100) outside the hurt states: with the box top at or above the tile top the
        // player snaps onto it (state 16 unless already in a ladder action) and the tile is taken;
        // otherwise ladderResult is tile - 1, which returns 0 so the sweep goes past it.
        if (getState() != 25 && getState() != 40) {
            if ((tile & 0xffff & 0x100) == 256) {
                ladderResult = tile - 1;
                int col = tileCol;
                int topY = tileRow * Canvas2.tileHeight;
                if (y + collisionBox[1] <= topY) {
                    x = col * Canvas2.tileWidth + Canvas2.tileWidth / 2;
                    y = topY;
                    ladderResult = tile;
                    if (state != 39 && state != 38 && state != 34 && state != 33) {
                        setState((byte) 16);
                    }
                    stop();
                }
            }
            ladder = ladderResult;
        } else {
            ladder = -1;
        }
        if (ladder == tile) {
            collisionEnabled = false;
            return 1;
        }
        if (ladder == tile - 1) {
            return 0;
        }
        int hangResult = -1;
        // Moving up into a 0x400 tile hangs beneath it (22).
        if ((moveFlags & 1) != 0 && (tile & 0x400) == 1024) {
            hangResult = tile;
            setState((byte) 22);
            y = (tileRow + 1) * Canvas2.tileHeight;
        }
        if (hangResult == tile) {
            collisionEnabled = false;
            return 1;
        }
        int wallResult = -1;
        int wallCol = tileCol;
        // Wall 0x200: a run starts the climb flush with the tile, ending 5 higher with lastY on
        // it; a climb or wall jump with a push key and no kick used yet turns into the kick-back
        // (24), 3 pixels clear from a climb and flush from a wall jump, where the animation
        // restarts at frame 0.
        if (state == 1 && (tile & 0x200) != 0) {
            setState((byte) 20);
            wallResult = tile;
            if (facing == 2) {
                x = wallCol * Canvas2.tileWidth;
                lastX = x - 1;
            } else if (facing == 8) {
                x = (wallCol + 1) * Canvas2.tileWidth;
                lastX = x + 1;
            }
            velY = Palette.climbArc[0];
            y -= 6;
            lastY = ++y;
        } else if (!ledgeUsed && state == 20 && (tile & 0x200) != 0) {
            boolean pushDown = GameScreen.isKeyDown(260) || GameScreen.isKeyDown(facing == 2 ? 1168 : 4640);
            boolean pushHeld = GameScreen.isKeyHeld(260) || GameScreen.isKeyHeld(facing == 2 ? 1040 : 4128);
            if (pushDown || pushHeld) {
                wallResult = tile;
                facing = facing == 2 ? (byte) 8 : (byte) 2;
                setState((byte) 24);
                if (facing == 8) {
                    x = wallCol * Canvas2.tileWidth - (collisionBox[0] + collisionBox[2]) - 3;
                    lastX = x + 1;
                } else if (facing == 2) {
                    x = (wallCol + 1) * Canvas2.tileWidth - collisionBox[0] + 3;
                    lastX = x - 1;
                }
                velX = 0;
            }
        } else if (!ledgeUsed && state == 29 && (tile & 0x200) != 0) {
            boolean pushDown = GameScreen.isKeyDown(260) || GameScreen.isKeyDown(facing == 2 ? 4128 : 1040);
            boolean pushHeld = GameScreen.isKeyHeld(260) || GameScreen.isKeyHeld(facing == 2 ? 4128 : 1040);
            if (pushDown || pushHeld) {
                wallResult = tile;
                facing = facing == 2 ? (byte) 8 : (byte) 2;
                setState((byte) 24);
                animation.setFrame(0);
                if (facing == 8) {
                    x = wallCol * Canvas2.tileWidth - (collisionBox[0] + collisionBox[2]);
                    lastX = x;
                } else if (facing == 2) {
                    x = (wallCol + 1) * Canvas2.tileWidth - collisionBox[0];
                    lastX = x;
                }
                velX = 0;
            }
        }
        if (wallResult == tile) {
            collisionEnabled = false;
            return 1;
        }
        // What is left goes to the cling check; a tile still not taken blocks normally (2).
        if (handleWallTile(tile) == tile) {
            collisionEnabled = false;
            return 1;
        }
        return 2;
    }

    /**
     * Inclusive at both ends; a null range never matches.
     */
    private static boolean inRange(int frame, byte[] range) {
        if (range != null && range[0] <= frame && range[1] >= frame) {
            return true;
        }
        return false;
    }

    /**
     * Frees the static sheet, drops the platform, hit lists and hint arrow, then releases the
     * superclass part.
     */
    public final void release() {
        if (playerSheet != null) {
            playerSheet.release();
            playerSheet = null;
        }
        platform = null;
        if (hitList != null) {
            hitList.removeAllElements();
            hitList = null;
        }
        if (tailHitList != null) {
            tailHitList.removeAllElements();
            tailHitList = null;
        }
        if (aerialHitList != null) {
            aerialHitList.removeAllElements();
            aerialHitList = null;
        }
        if (hintArrow != null) {
            hintArrow.dispose();
            hintArrow = null;
        }
        super.release();
    }

    /**
     * Calls the superclass collides directly.
     */
    private boolean superCollides(int dx, int dy, short[] box) {
        return super.collides(dx, dy, box);
    }

    /**
     * Calls the superclass isAnimDone directly.
     */
    private boolean superActionDone() {
        return super.isAnimDone();
    }
}
