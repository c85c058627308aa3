/*
 * Keeps one in-play stage as static state and drives it: tickStage loads a stage one step per
 * call, onTick then advances the clock, updates enemies and checks the stage's exit condition each
 * frame, and draw paints backgrounds, map, actors, HUD, scene and dialog. Progress that must
 * outlive a death or restart is written into GameScreen.playerStats (persistStats, saveCounters,
 * storeTimeout, the time-up path) and read back by restoreStats each time resetStageVars runs.
 * Shared Vectors such as sprites, enemyQueue, overlays and stageObjects are filled here and by the
 * add methods, and releaseStageAssets and unloadStage dispose them. Behavior per stage is picked
 * by switches on stageId.
 */
package game;

import java.util.Vector;

import unnamed.Account;
import unnamed.AnimSprite;
import unnamed.Canvas2;
import unnamed.Graphics2;
import unnamed.Image;
import unnamed.InputState;
import unnamed.MenuScreen;
import unnamed.Point;
import unnamed.ResourceLoader;
import unnamed.SoundManager;
import unnamed.SpawnInfo;
import unnamed.SpawnPoint;
import unnamed.SpriteSheet;

/**
 * All members are static, so only one stage is live at a time and every caller sees the same lists
 * and counters. stageId must be set (setStageId or tryAdvanceStage) before tickStage,
 * resetStageVars or currentTimeLimit read it, since it indexes tables directly.
 */
public final class GameState implements Param {
    /**
     * Pixel width of the loaded map, set by loadStage from canvas.getPixelWidth().
     */
    public static int stage;
    /**
     * Actors updated and drawn this frame. On normal stages updateCollisions empties it every
     * frame and refills it with the enemyQueue actors near the view. On stages with modeA, modeB
     * or skipSpawn it owns its actors directly, and dead ones are removed right after their
     * update.
     */
    public static Vector sprites;
    /**
     * Collected keys as Integer values. persistStats folds them into a bitmask in playerStats[17],
     * so a key recorded twice still ends as one bit, and allKeysPresent tests exit conditions
     * against this list.
     */
    private static Vector flagList = new Vector();
    /**
     * Rebuilt by restoreStats from the same saved key bits as flagList, but spawnWave reads it by
     * spawn index, so a spawn point whose index matches a saved key bit never spawns.
     */
    private static boolean[] flagSet = new boolean[32];
    /**
     * Indexed by item spawn and saved as a bitmask in playerStats[18]. spawnRandomItems leaves out
     * completed items, except those of type 3, which come back already in state 26.
     */
    public static boolean[] completedFlags = new boolean[32];
    /**
     * Saved object states as packed ints, object id in the upper 16 bits and state in the lower
     * 16, as buildStageObjects unpacks them. persistStats stores the count in playerStats[23] and
     * the values from playerStats[24] on.
     */
    private static Vector itemIds = new Vector();
    /**
     * SegmentedEnemy instances from addEffect; draw passes their x and y through GameUtil.toPixels
     * before the view test.
     */
    public static Vector effects;
    /**
     * Level of each of the three characters, indexed 0 to 2; advanceHitLevel raises it to at most
     * 3, HUD frame 6 + level shows it, and saveCounters keeps it in playerStats[9] to [11].
     */
    public static byte[] hitCounts = new byte[3];
    private static Vector overlayActors;
    private static Vector spriteActors;
    public static Vector enemies;
    public static Image[] soulImages;
    /**
     * An Actor at (0,0); releaseStageAssets puts it back at (0,0) on each release.
     */
    public static Actor origin = new Actor(0, 0);
    /**
     * One entry per spawn point, set once the point has spawned in this attempt. resetStageVars
     * nulls it, so spawnWave sizes it again to the current map's spawn count.
     */
    private static boolean[] spawnedFlags;
    /**
     * Stage clock frames counted while timerPaused is clear. The time left is currentTimeLimit() -
     * frameOffset, and reaching 0 starts the time-up path in onTick. Saved in playerStats[6].
     */
    public static int frameOffset;
    /**
     * Counts every onTick call, paused or not; loadStage and resetStageVars reset it.
     */
    public static int elapsedFrames;
    /**
     * Frames left on the clock when computeStats runs (it is kept when skipSpawn is set);
     * computeStats turns it into the time bonus.
     */
    public static int score = 0;
    /**
     * scoreA, scoreC and scoreB are stage-local parts fed by the addScore methods; each amount
     * also goes into totalScore, and computeStats copies the parts into statsBuffer.
     */
    private static int scoreA;
    private static int scoreC;
    private static int scoreB;
    /**
     * Kills this stage, kept at 9 or less by incrementKills; stage 1 opens its exit at 3 and stage
     * 6 starts its ending at 9.
     */
    public static byte killCount;
    public static boolean running;
    /**
     * Character whose level-up animation hudSprites[3] is playing, or -1 when none; while it is 0
     * or more, draw shows that animation in place of the normal HUD sprites.
     */
    private static int hitSlot = -1;
    /**
     * Progress toward the next level per character; advanceHitLevel and onHit reset it to 0 on a
     * level-up, and draw scales it into a bar up to 36 px wide.
     */
    private static int[] hitProgress = new int[3];
    /**
     * Starts the blinking level-up banner in draw, which clears it again once the low bits of
     * blinkCounter reach 20.
     */
    private static boolean showHitEffect = false;
    /**
     * Set by restartFromTimeout before it reloads a boat stage; tickStage step 1 clears it.
     */
    public static boolean restartPending = false;
    /**
     * High byte holds the character that leveled up (advanceHitLevel stores b << 8), low seven
     * bits count banner frames. Example: character 2 gives 512; draw picks banner row (512 &
     * 0x7f00) >> 8 = 2 and stops the banner 20 frames later, at 532.
     */
    private static short blinkCounter = 0;
    /**
     * Props, gates, lifts and triggers built by buildStageObjects for stages 4 and 5; advanceFrame
     * keeps them over a restart when skipSpawn was set.
     */
    public static Vector stageObjects;
    public static Vector stageObjectIndex;
    public static Vector pendingSprites = new Vector();
    /**
     * Sheet loaded from /monster/DYO.dat the first time stage objects are built and kept until
     * unloadStage.
     */
    public static SpriteSheet dyoSheet = null;
    /**
     * Current stage; -1 until setStageId or tryAdvanceStage sets it. It indexes stageTimes and
     * drives many switches, so it has to be 0 to 9 while a stage runs.
     */
    private static byte stageId = -1;
    /**
     * Map of the loaded stage (tiles, spawns, item spawns, skill data); loadStage replaces it and
     * clearEngine nulls it.
     */
    public static Canvas2 canvas;
    /**
     * ItemPickup instances; spawnRandomItems rebuilds it, layoutSegment and spawnWaveEntries
     * append to it, and draw shows only those near the view.
     */
    public static Vector overlays;
    /**
     * Map file suffix per stage index; entries 6 and 7 are swapped, so loadStage(6) reads /stage7
     * and loadStage(7) reads /stage6.
     */
    private static String[] stageNames = {"0", "1", "2", "3", "4", "5", "7", "6", "8", "9"};
    static GameStateMachine engine = null;
    /**
     * Five HUD sprites sharing /p/sword.dat, built at load step 14 on on-foot stages only; the
     * level, character and level-up code index into it.
     */
    private static AnimSprite[] hudSprites;
    private static Image hudIcon;
    /**
     * 30 slots; load step 14 fills 0, 1, 3 and 4 from /gui/no_ images and 5 to 9 from /gui/t_
     * images, and slot 2 stays null.
     */
    public static Image[] hudImages = null;
    /**
     * Health bar sprites from /gui/u.dat; [0] is clipped to draw the health and lag bars, [1] and
     * [3] are drawn whole.
     */
    private static AnimSprite[] barSprites;
    /**
     * Index last passed to loadStage; draw shifts the map down 48 px when it is 8.
     */
    private static int loadedStage = 0;
    /**
     * On-foot stages create player and boat stages 3 and 8 create boat; activeActor returns
     * whichever is set, player first.
     */
    public static PlayerSprite player = null;
    public static BoatSprite boat = null;
    /**
     * TrunkIntroScreen placed on stage 0 at the pixel position of tile (28, 4); updateCollisions
     * updates it and draw paints it over the map.
     */
    public static TrunkIntroScreen waterLayer = null;
    private static Image stageBackground;
    private static Image foregroundImage;
    private static Image tileImage;
    /**
     * Scroll offset of the single repeated tileImage strip drawn on stage 3; draw moves it left 1
     * px per frame while scrollEnabled and resets it to 0 after one full image width.
     */
    private static int bgScrollX;
    /**
     * Looping animation from /stage4_bg.dat on stages 4 and 5, drawn and advanced every frame in
     * draw.
     */
    private static AnimSprite backgroundLayer;
    /**
     * Loading step counter: tickStage increments it once per call and picks its step by it,
     * tryAdvanceStage resets it to 0, and progressPercent reports it against 20 steps.
     */
    public static int updateCount;
    /**
     * Base paths for loadEffectSprite, so valid indices are 0 to 6 even though effectSheets has 9
     * slots.
     */
    private static String[] resourcePaths = {"/monster/e456", "/i/item", "/monster/dragon", "/monster/snake", "/monster/f",
            "/ef/effect", "/d/Arrow"};
    private static SpriteSheet[] effectSheets;
    /**
     * modeA marks stage 7 and modeB stage 6: tileAt wraps on them, spawnWave leaves spawning to
     * layoutSegment and spawnWaveEntries, and draw uses the looped map renderers.
     */
    public static boolean modeA;
    public static boolean modeB;
    /**
     * Out-of-map checkpoints as [x, y, w, h]: set 0 for on-foot stages other than 2, set 1 for
     * stage 2. findColumn reads only x and width, and the matching index picks the point in
     * respawnPoints.
     */
    private static int[][][] spawnRects = {{{167, 432, 120, 48}, {287, 432, 120, 48}, {672, 432, 120, 48},
            {804, 432, 132, 48}, {1248, 432, 132, 48}, {1380, 432, 132, 48}, {1848, 432, 132, 48}, {1980, 432, 132, 48}},
            {{96, 2256, 552, 48}}};
    private static int[][][] respawnPoints = {{{144, 326}, {432, 400}, {632, 400}, {964, 400}, {1212, 400}, {1540, 400},
            {1808, 400}, {1980, 350}}, {{300, 2170}}};
    /**
     * Poison pool areas [x, y, w, h]; revivePlayer uses set 0 on stage 4 and set 1 elsewhere, each
     * paired index for index with hazardPoints.
     */
    private static int[][][] hazardRects = {{{48, 1296, 432, 48}, {624, 1872, 552, 48}},
            {{552, 336, 408, 48}, {600, 1104, 576, 48}}};
    private static int[][][] hazardPoints = {{{148, 1150}, {975, 1700}}, {{980, 230}, {822, 1010}}};
    /**
     * Areas searched with findCell after a hammer death, paired with bossPoints; a position inside
     * none of them sends the player to bossPoints[0] at (519, 205).
     */
    private static int[][] bossRects = {{187, 182, 285, 101}, {1227, 192, 184, 76}, {970, 596, 464, 117}};
    private static int[][] bossPoints = {{519, 205}, {1195, 215}, {1430, 625}};
    /**
     * Slope area for slope deaths; with one entry findColumn always returns 0, so every slope
     * death revives at trapPoints[0] = (619, 1016).
     */
    private static int[][] trapRects = {{390, 0, 190, 0}};
    private static int[][] trapPoints = {{619, 1016}};
    /**
     * Set by tickStage when no saved x exists, so the stage starts at its own start point; stages
     * 6 and 7 force it true.
     */
    public static boolean isRetry;
    /**
     * Image from /gui/c.png, loaded once at load step 16.
     */
    public static Image overlayImage;
    /**
     * 20 slots, but loadMonsterSprite only fills indices below monsterCodes.length (6);
     * monsterSprite returns null for a sheet that has not been loaded.
     */
    private static SpriteSheet[] monsterSheets = new SpriteSheet[20];
    private static String[] monsterCodes = {"e01", "e3", "e7", "e8", "e456", "icon"};
    /**
     * Five sprites from /L/S6.dat built by initLevelSprites for stages 6 and 7; clearEngine
     * releases them.
     */
    public static AnimSprite[] ladderSprites;
    public static SpriteSheet ladderSheet;
    public static AnimSprite extraSprite;
    /**
     * Passed to MenuScreen.drawScrolled when drawing stage 7.
     */
    public static int viewOffset = 0;
    /**
     * Set on stage 9. While set, updateCollisions no longer rebuilds sprites from enemyQueue,
     * addObject writes straight to sprites, computeStats keeps score, and advanceFrame keeps the
     * stage objects.
     */
    public static boolean skipSpawn;
    /**
     * Spare lives, at most 9 through incrementLives; onTick lowers it on time-up, and a value
     * below 0 makes the time-up path store the run as over and handleTimeout ask before
     * continuing.
     */
    public static byte lives = 0;
    /**
     * Set when stage 4 resumes from a saved position and by markDirty; resetStageVars clears it.
     */
    public static boolean needsReload = false;
    /**
     * Stops frameOffset while true. On time-up onTick copies it into timerPausedPrev before
     * forcing it true, and revivePlayer puts the copied value back.
     */
    public static boolean timerPaused = false;
    public static boolean timerPausedPrev = false;
    /**
     * Stage 6's exit check reads turret.y once the ending has started, so it must be set by then;
     * releaseStageAssets disposes it.
     */
    public static Turret turret = null;
    /**
     * Set once the stage exit is reached; from then on onTick waits for the exit walk or climb to
     * finish before changing to state 23.
     */
    public static boolean exitTriggered = false;
    /**
     * While above 0, draw calls GameStateMachine.drawBackground and counts it up, ending at 32.
     */
    public static int shakeTimer = 0;
    /**
     * Result values from computeStats: [0] scoreA, [1] scoreB, [2] scoreC, [3] time bonus, [4]
     * stage sum, [5] time bonus plus totalScore capped at 999999999.
     */
    public static int[] statsBuffer = new int[10];
    /**
     * Health saved in playerStats[19]; when above 0 it replaces the active actor's health once the
     * camera is set, and it seeds the lagging health bar.
     */
    private static int pendingTimeLimit = 0;
    /**
     * Saved position from playerStats[15] and [16]; a saved x of 0 counts as no saved position, so
     * the stage starts at its fixed start point.
     */
    private static int spawnX = 0;
    private static int spawnY = 0;
    /**
     * Score across stages, saved in playerStats[8]; draw caps the shown value at 999999999.
     */
    public static int totalScore = 0;
    /**
     * Offset from camera.x at which layoutSegment places a new segment: one view width plus 200 px
     * to the right of the camera.
     */
    static final int timerBase = Param.VIEW_WIDTH + GameUtil.identity(200);
    /**
     * Enemy id groups for spawnWaveEntries; call i uses group i % 4, so call 5 places ids 1 and
     * 15.
     */
    private static byte[][] spawnGroups = {{4, 8, 16}, {1, 15}, {5, 6, 7, 10}, {2, 12, 13, 14}};
    /**
     * Enemy ids for which isDropType answers true.
     */
    private static byte[] dropTypes = {0, 17, 18, 21, 22, 23, 26, 27, 28, 19, 20, 24, 25};
    /**
     * Item spawns with y below 200 are the ones spawnWaveEntries repeats in its later copies.
     */
    static final short spawnLimit = (short) GameUtil.identity(200);
    /**
     * All live enemies of a normal stage, near or far; spawnEnemy appends, and updateCollisions
     * disposes the dead ones and copies the near ones into sprites.
     */
    public static Vector enemyQueue = null;
    /**
     * 0 for on-foot stages, 1 for boat stages 3 and 8, whose world RiverStage sets up, updates and
     * draws.
     */
    public static byte sceneType = 0;
    /**
     * Stage script chosen by createScene; advanceFrame and releaseStageAssets dispose it.
     */
    private static Scene scene;
    /**
     * Cleared by setPaused(true). While clear and no skill bar is active, onTick runs the full
     * world update and exit checks; otherwise it polls input and updates the player, updating
     * enemies only when flagT is set.
     */
    private static boolean notPaused = false;
    public static boolean skipUpdate = false;
    /**
     * Set when the clock reaches 0; restartStage then restarts the whole stage instead of reviving
     * in place. resetStageVars clears it.
     */
    public static boolean timeUp = false;
    /**
     * Exit areas [x, y, w, h]: 0 for stage 1, 1 for stage 2, 2 for stage 4.
     */
    private static short[][] exitZones = {{2265, 264, 30, 30}, {352, 286, 30, 30}, {1136, 1710, 30, 30}};
    /**
     * Key sets: all of [0] open stage 2's exit and the same ids get a 430 px move range on stage
     * 2; all of [1] open stage 4's exit and set questComplete.
     */
    private static int[][] zoneIds = {{6, 7, 8, 9}, {3, 5}};
    /**
     * When set, enemies keep updating on onTick's input path while no skill bar is active.
     */
    private static boolean flagT = false;
    /**
     * bgOffsetA to bgOffsetD are the offsets of the four parallax strips on stages 7, 8 and 9;
     * resetScrollTimers zeroes them.
     */
    private static int bgOffsetA;
    private static int bgOffsetB;
    private static int bgOffsetC;
    private static int bgOffsetD;
    /**
     * The stage 3 strip moves only while this is set.
     */
    public static boolean scrollEnabled = true;
    /**
     * Extra downward shift of stage 2's bottom tile row above the horizon: it grows 2 px per frame
     * while the player moves left, shrinks 2 px otherwise, never goes below 0, and is 0 while the
     * player's action is 0.
     */
    private static int tiltOffset = 0;
    /**
     * Skill bar for the active actor, built by refreshSkillBar when the map has skill data; while
     * active it holds onTick on the input path.
     */
    public static Settings settings;
    public static boolean endingSeen = false;
    /**
     * Scratch digits for the HUD; a value of 10 selects the cell right after 0 to 9 in a digit
     * strip.
     */
    private static int[] digitBuffer = new int[5];
    /**
     * Lagging value of the health bar; draw moves it a fifth of the way toward current health each
     * frame and snaps it to health once within 4.
     */
    private static int timerValue = 0;
    /**
     * Hides hudIcon next to the kill counter when set.
     */
    public static boolean iconHidden = false;
    /**
     * True on stages 1 and 6; draw shows the kill counter, and load step 14 picks /i/item_0.png
     * for hudIcon over /i/item_5.png, but only when hudIcon is first loaded.
     */
    private static boolean isHardMode = false;
    /**
     * Without hard mode, shows a 26x22 part of hudIcon beside the score.
     */
    public static boolean showSkill = false;
    /**
     * Time limit in minutes per stage id; currentTimeLimit multiplies it by 60 and
     * GameScreen.frameDivisor.
     */
    private static byte[] stageTimes = {3, 3, 3, 3, 3, 5, 4, 5, 3, 3, 3};
    /**
     * totalScore as it was when storeTimeout zeroed the saved score.
     */
    public static int lastTotalScore = 0;
    public static boolean drawHud = true;
    /**
     * While above 0, draw shows hudImages[6] and counts it up to 20.
     */
    private static int flashTimer = 0;
    /**
     * Reused each frame for layer-2 actors, which draw paints after the player.
     */
    private static Vector drawList = new Vector();
    /**
     * 3 while the rhythm challenge (BattleScene) runs, 0 otherwise. 1 would pick the challenge
     * shop and stats tables.
     */
    public static int gameMode = 0;
    /**
     * The dialog runner that the stage scripts and GameStateMachine share, and its portrait image.
     */
    public static Dialog dialog = new Dialog();
    public static Image battleSprite;
    /**
     * GameStateMachine sets this when its fades start.
     */
    public static boolean transitioning;
    /**
     * Set by the stage 9 scene when its win fades out, so the fade-in returns to the stage
     * (state 22) instead of play state 1.
     */
    public static boolean stayInStage;
    /**
     * Stage 6 starts hanging at y 88; after its opening dialog the player drops 70 px.
     */
    public static boolean pendingDrop;
    /**
     * Stage 4: keys 3 and 5 are collected, so the quest NPC wakes.
     */
    public static boolean questComplete;
    public static boolean encounterPending;
    public static boolean actionPressed;
    public static boolean busy;
    public static boolean eventActive;
    /**
     * The hint the panel shows last (SpriteOverlay sets it); the stage 0 scene waits for hint 126.
     */
    public static SpawnInfo pendingSprite;

    /**
     * Levels up character by one and clears its progress. A character outside 0 to 2 is ignored.
     * HUD frame 10 + character is the character tile and 6 + level the level tile.
     */
    public static void onHit(byte character) {
        if (character >= 0 && character <= 2) {
            hitCounts[character]++;
            // The HUD is changed only once hudSprites is loaded and only for the character in use;
            // other characters just gain the level.
            if (hudSprites != null && character == player.getCharacter()) {
                if (hudSprites[2] != null) {
                    hudSprites[2].setAnimation(character + 10);
                }
                if (hudSprites[1] != null) {
                    hudSprites[1].setAnimation(6 + hitCounts[character]);
                }
            }
            hitProgress[character] = 0;
        }
    }

    /**
     * Lists are created on first use because releaseStageAssets sets them to null; draw paints
     * them through drawActors, which also disposes and drops dead entries.
     */
    public static void addSprite(Actor actor) {
        if (spriteActors == null) {
            spriteActors = new Vector();
        }
        spriteActors.addElement(actor);
    }

    public static void addOverlay(Actor actor) {
        if (overlayActors == null) {
            overlayActors = new Vector();
        }
        overlayActors.addElement(actor);
    }

    public static void addEnemy(Actor2 actor2) {
        if (enemies == null) {
            enemies = new Vector();
        }
        enemies.addElement(actor2);
    }

    /**
     * Walks from the end so removing a dead actor does not shift one not yet visited; dead actors
     * are disposed, live ones drawn.
     */
    private static void drawActors(Graphics2 graphics2, Vector vector) {
        if (GameUtil.hasElements(vector)) {
            for (int size = vector.size() - 1; size >= 0; size--) {
                Actor actor = (Actor) vector.elementAt(size);
                if (actor.isDead()) {
                    actor.dispose();
                    vector.removeElementAt(size);
                } else {
                    actor.draw(graphics2);
                }
            }
        }
    }

    public static void addEffect(SegmentedEnemy segmentedEnemy) {
        if (effects == null) {
            effects = new Vector();
        }
        effects.addElement(segmentedEnemy);
    }

    /**
     * Appends with no duplicate check; persistStats turns the list into bits, so a key recorded
     * twice still counts once.
     */
    public static void recordKey(int key) {
        if (flagList == null) {
            flagList = new Vector();
        }
        flagList.addElement(new Integer(key));
    }

    /**
     * Searches first so each packed id/state value is stored once; the same object with a
     * different state is a different value and is still added.
     */
    public static void addFlag(int i) {
        boolean found = false;
        for (int i2 = 0; i2 < itemIds.size(); i2++) {
            if (((Integer) itemIds.elementAt(i2)).intValue() == i) {
                found = true;
                break;
            }
        }
        if (!found) {
            // Builds the Integer from i's decimal string, giving a value equal to i.
            itemIds.addElement(Integer.valueOf(new StringBuffer().append("").append(i).toString()));
        }
    }

    public static void setRunning(boolean flag) {
        running = flag;
    }

    public static void addScoreA(int i) {
        // The amount goes through GameScreen.scaleY before being added to both scoreA and
        // totalScore; addScoreB and addScoreC work the same way for their parts.
        int scaleY = GameScreen.scaleY(i);
        scoreA += scaleY;
        totalScore += scaleY;
    }

    public static void incrementLives() {
        // A count past 9 is cut back to 9, so lives never exceeds 9.
        lives = (byte) (lives + 1);
        lives = lives >= 9 ? (byte) 9 : lives;
    }

    public static void markDirty(boolean z) {
        // Sets needsReload whatever z is.
        needsReload = true;
    }

    public static void addScoreB(int i) {
        int scaleY = GameScreen.scaleY(i);
        scoreB += scaleY;
        totalScore += scaleY;
    }

    public static void incrementKills() {
        // A count past 9 is cut back to 9.
        killCount = (byte) (killCount + 1);
        killCount = killCount >= 9 ? (byte) 9 : killCount;
    }

    public static void addScoreC(int i) {
        int scaleY = GameScreen.scaleY(i);
        scoreC += scaleY;
        totalScore += scaleY;
    }

    public static void advanceHitLevel(byte b) {
        // Adds one to the character's progress. Below level 3, once progress reaches
        // Param.LEVEL_THRESHOLDS[b][level + 1], progress restarts at 0 and the level rises; e.g.
        // at level 1 with a level-2 threshold of T, the T-th call makes it level 2.
        hitProgress[b] = hitProgress[b] + 1;
        if (hitCounts[b] + 1 <= 3 && hitProgress[b] >= Param.LEVEL_THRESHOLDS[b][hitCounts[b] + 1]) {
            hitProgress[b] = 0;
            hitCounts[b] = (byte) (hitCounts[b] + 1);
            // Stores the character in the high byte and zeroes the frame count for the banner that
            // draw shows.
            blinkCounter = (short) (b << 8);
            // HUD sprites switch only for the character in use, and hudSprites must be loaded
            // then, since it is indexed directly.
            if (b == player.getCharacter()) {
                showHitEffect = true;
                hitSlot = b;
                hudSprites[1].setAnimation(6 + hitCounts[b]);
                hudSprites[1].setLooping(false);
                hudSprites[3].setAnimation((b * 2) + 1);
            }
        }
    }

    /**
     * Returns the position of i in iconFrames. An id that is not found also returns 0, the same as the
     * first entry.
     */
    public static byte indexOfStage(int i) {
        byte b = 0;
        for (int i2 = 0; i2 < GameStateMachine.iconFrames.length; i2++) {
            if (i == GameStateMachine.iconFrames[i2]) {
                b = (byte) i2;
                break;
            }
        }
        return b;
    }

    /**
     * Returns the id that follows stageId in iconFrames. When stageId is last or absent, it returns
     * the first id.
     */
    public static byte nextStageId() {
        byte nextId = GameStateMachine.iconFrames[0];
        for (int i = 0; i < GameStateMachine.iconFrames.length - 1; i++) {
            if (stageId == GameStateMachine.iconFrames[i]) {
                nextId = GameStateMachine.iconFrames[i + 1];
                break;
            }
        }
        return nextId;
    }

    /**
     * Also sets GameScreen.level and fastMode as a side effect when the next stage is found in
     * costSpeedTable (the stages a rhythm course comes before).
     */
    private static boolean canAdvanceStage() {
        byte nextStageId = nextStageId();
        // With GameScreen.finishRequested set the table is not searched, so the result is false
        // and callers go straight to the next stage.
        if (!GameScreen.finishRequested) {
            for (int i = 0; i < GameStateMachine.costSpeedTable.length; i++) {
                if (GameStateMachine.costSpeedTable[i] == nextStageId) {
                    GameScreen.level = i;
                    GameScreen.fastMode = true;
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isFinalStage() {
        // True only when no rhythm course is due and the id after stageId is 4; since it calls
        // canAdvanceStage, it may also set GameScreen.level and fastMode.
        int i = 0;
        boolean canAdvanceStage = canAdvanceStage();
        if (!canAdvanceStage) {
            if (nextStageId() == 4) {
                i = 1;
            }
        } else if (!canAdvanceStage) {
            i = 1;
        }
        return i != 0;
    }

    public static boolean tryAdvanceStage() {
        int i = 0;
        // Frees the current stage and sets updateCount to 0, so the next tickStage calls load
        // again from step 1. When a rhythm course is due stageId stays and false is returned;
        // otherwise stageId moves on, finishRequested is cleared and true is returned.
        unloadStage();
        updateCount = 0;
        boolean canAdvanceStage = canAdvanceStage();
        if (!canAdvanceStage) {
            stageId = nextStageId();
            GameScreen.finishRequested = false;
        }
        if (!canAdvanceStage) {
            i = 1;
        }
        return i != 0;
    }

    public static boolean isNearPlayer(int x, int y) {
        // Tests against the camera view widened by VIEW_MARGIN_X and VIEW_MARGIN_Y on each side,
        // not against the player; e.g. x at camera.x - VIEW_MARGIN_X still counts, one pixel
        // further left does not.
        if (x - MenuScreen.camera.x > Param.VIEW_MARGIN_X + Param.VIEW_WIDTH) {
            return false;
        }
        if (x - MenuScreen.camera.x < -Param.VIEW_MARGIN_X) {
            return false;
        }
        if (y - MenuScreen.camera.y > Param.VIEW_MARGIN_Y + Param.VIEW_HEIGHT) {
            return false;
        }
        if (y - MenuScreen.camera.y < -Param.VIEW_MARGIN_Y) {
            return false;
        }
        return true;
    }

    public static void spawnEnemy(Actor2 actor2) {
        // A null actor, which createEnemy returns for an unknown name, is dropped. enemyQueue must
        // already exist; resetStageVars creates it.
        if (actor2 != null) {
            // On stage 2 the enemies whose id is in zoneIds[0] get a 430 px move range before
            // queuing.
            if (stageId == 2) {
                for (int i = 0; i < zoneIds[0].length; i++) {
                    if (actor2.id == zoneIds[0][i]) {
                        actor2.moveRange = (short) GameUtil.identity(430);
                        break;
                    }
                }
            }
            enemyQueue.addElement(actor2);
        }
    }

    /**
     * On looping stages everything spawns at once, only when spawnAll is set. Otherwise each point
     * spawns once per attempt when it comes near the view. Points whose index is set in flagSet
     * never spawn.
     */
    private static void spawnWave(boolean spawnAll) {
        if (canvas.spawns != null) {
            if (modeA || modeB) {
                if (spawnAll) {
                    for (int i = 0; i < canvas.spawns.length; i++) {
                        SpawnPoint spawnPoint = canvas.spawns[i];
                        if (spawnPoint != null) {
                            // Each point's index is set to its position in canvas.spawns before
                            // createEnemy reads the point.
                            spawnPoint.index = (short) i;
                            spawnEnemy(createEnemy(spawnPoint));
                        }
                    }
                }
                return;
            }
            if (spawnedFlags == null) {
                spawnedFlags = new boolean[canvas.spawns.length];
            }
            for (int i2 = 0; i2 < canvas.spawns.length; i2++) {
                SpawnPoint spawnPoint2 = canvas.spawns[i2];
                // A point is skipped when its saved flag is set, it is null, or it already spawned
                // this attempt; spawnedFlags is set only once the point is near the view, so far
                // points are tried again each frame.
                if (!flagSet[i2] && spawnPoint2 != null && !spawnedFlags[i2]) {
                    spawnPoint2.index = (short) i2;
                    if (isNearPlayer(spawnPoint2.x, spawnPoint2.y)) {
                        spawnedFlags[i2] = true;
                        Actor2 createEnemy = createEnemy(spawnPoint2);
                        // On stage 0, enemies with ids 5, 6 and 7 start passive.
                        if (stageId == 0 && createEnemy != null && (createEnemy.id == 5 || createEnemy.id == 6 || createEnemy.id == 7)) {
                            createEnemy.passive = true;
                        }
                        spawnEnemy(createEnemy);
                    }
                }
            }
        }
    }

    private static byte monsterTypeCode(String name) {
        // Matches the spawn point's name exactly; each known name maps to a code from 11 to 19,
        // and any other name gives 0, for which createEnemy returns null.
        int i = 0;
        if (name.equals("手枪警卫")) {
            i = 12;
        } else if (name.equals("失败的研究体A")) {
            i = 18;
        } else if (name.equals("失败的研究体B")) {
            i = 19;
        } else if (name.equals("警棍警卫")) {
            i = 11;
        } else if (name.equals("机关枪警卫")) {
            i = 13;
        } else if (name.equals("侦察机A")) {
            i = 14;
        } else if (name.equals("侦察机B")) {
            i = 15;
        } else if (name.equals("侦察机C")) {
            i = 16;
        } else if (name.equals("实验犬")) {
            i = 17;
        }
        return (byte) i;
    }

    private static Actor2 createEnemy(SpawnPoint spawnPoint) {
        byte monsterTypeCode = monsterTypeCode(spawnPoint.name);
        Actor2 actor2 = null;
        // Codes sharing a class pass a variant byte: 11 and 12 give ChaserEnemy variants 0 and 1,
        // and 14, 15 and 16 give ScoutDrone variants 0, 1 and 2.
        switch (monsterTypeCode) {
            case 11:
            case 12:
                byte b = 0;
                if (monsterTypeCode == 12) {
                    b = 1;
                }
                actor2 = new ChaserEnemy(player, spawnPoint, b);
                break;
            case 13:
                actor2 = new ShooterEnemy(player, spawnPoint);
                break;
            case 14:
            case 15:
            case 16:
                b = 0;
                if (monsterTypeCode == 15) {
                    b = 1;
                } else if (monsterTypeCode == 16) {
                    b = 2;
                }
                actor2 = new ScoutDrone(player, spawnPoint, b);
                break;
            case 17:
                actor2 = new LabDog(player, spawnPoint);
                break;
            case 18:
                actor2 = new FailedSubjectA(player, spawnPoint);
                break;
            case 19:
                actor2 = new FailedSubjectB(player, spawnPoint);
                break;
            default:
                break;
        }
        return actor2;
    }

    public static void setEngine(GameStateMachine gameStateMachine) {
        engine = gameStateMachine;
    }

    public static void refreshSkillBar() {
        // The previous skill bar is always released first, so a map without skill data leaves
        // settings null.
        if (settings != null) {
            settings.release();
            settings = null;
        }
        if (canvas != null && canvas.skillData != null) {
            settings = new Settings(activeActor());
        }
    }

    private static void initHud() {
        // Only on-foot stages have hudSprites. Each sprite goes back to sequence 0: [0] animation
        // character * 2, [1] level tile 6 + level, [2] character tile 10 + character, [3]
        // animation 1, the value advanceHitLevel uses for character 0, and [4] frame 13.
        if (sceneType == 0) {
            hudSprites[0].setSequence(0);
            hudSprites[0].setAnimation(player.getCharacter() * 2);
            hudSprites[0].setDelay(2);
            hudSprites[1].setSequence(0);
            hudSprites[1].setAnimation(6 + hitCounts[player.getCharacter()]);
            hudSprites[2].setSequence(0);
            hudSprites[2].setAnimation(10 + player.getCharacter());
            hudSprites[2].setDelay(2);
            hudSprites[3].setSequence(0);
            hudSprites[3].setAnimation(1);
            hudSprites[3].setDelay(2);
            hudSprites[4].setSequence(0);
            hudSprites[4].setAnimation(13);
        }
    }

    public static void updateHud() {
        // After a character change [0] moves to sequence 1 with animation character; when that
        // finishes, draw sets sequence 0 and animation character * 2. The other sprites take the
        // new character's tiles.
        hudSprites[0].setSequence(1);
        hudSprites[0].setAnimation(player.getCharacter());
        hudSprites[2].setAnimation(10 + player.getCharacter());
        hudSprites[1].setAnimation(6 + hitCounts[player.getCharacter()]);
        hudSprites[4].setAnimation(13 + player.getCharacter());
    }

    public static void loadStage(byte index) {
        // Creates a fresh Canvas2 and lets MenuScreen fill it from /stage plus the stageNames
        // suffix, with index -1 reading /stage3a. Errors while loading are caught and dropped, so
        // the code after it runs on whatever the canvas then holds.
        loadedStage = index;
        canvas = new Canvas2();
        MenuScreen.init(canvas, Param.VIEW_WIDTH, Param.VIEW_HEIGHT);
        try {
            if (index == -1) {
                MenuScreen.load("/stage3a");
            } else {
                MenuScreen.load(new StringBuffer().append("/stage").append(stageNames[index]).toString());
            }
        } catch (Exception e) {
        }
        stage = canvas.getPixelWidth();
        elapsedFrames = 0;
    }

    public static int progressPercent() {
        // Assumes 20 loading steps: step 10 gives 50 and step 20 gives 100.
        return (updateCount * 100) / 20;
    }

    /**
     * On normal stages sprites is rebuilt every frame from enemyQueue, so the object joins the
     * queue there to last.
     */
    public static void addObject(Object obj) {
        if (sprites == null) {
            sprites = new Vector();
        }
        (!modeB && !modeA && !skipSpawn && enemyQueue != null ? enemyQueue : sprites).addElement(obj);
    }

    public static void removeEntity(Object obj) {
        if (sprites != null) {
            sprites.removeElement(obj);
        }
    }

    public static SpriteSheet loadEffectSprite(int i) {
        // Sheets are cached per index and loaded from resourcePaths[i] plus .dat on first request;
        // an index outside resourcePaths gives null, and unloadStage releases the cache.
        if (effectSheets == null) {
            effectSheets = new SpriteSheet[9];
        }
        if (i < 0 || i >= resourcePaths.length) {
            return null;
        }
        if (effectSheets[i] == null) {
            effectSheets[i] = new SpriteSheet();
            effectSheets[i].load(new StringBuffer().append(resourcePaths[i]).append(".dat").toString(), null, null);
        }
        return effectSheets[i];
    }

    public static void loadSoulImages() {
        // Loads /i/soul0.png to /i/soul2.png only once; unloadStage clears them.
        if (soulImages == null) {
            soulImages = new Image[3];
            for (int i = 0; i < soulImages.length; i++) {
                soulImages[i] = Image.create(ResourceLoader.load(new StringBuffer().append("/i/soul").append(i).append(".png").toString()));
            }
        }
    }

    private static void resetStageState() {
        // Repositions the actors for a restart without loading anything. fresh is true when no
        // saved x exists, which picks the stage's fixed start point over the saved one.
        boolean fresh = spawnX == 0 && spawnX == 0;
        MenuScreen.resetCamera();
        // -1 sets every control bit; stage 0 narrows them again below.
        setControlFlags(-1);
        switch (stageId) {
            case 0:
                player.setPosition(GameUtil.identity(-30), GameUtil.identity(886));
                player.initialize();
                waterLayer.initialize();
                player.setFacing((byte) 8);
                player.setFrozen(true);
                setControlFlags(4130);
                player.setMode((byte) 3);
                break;
            case 1:
                if (fresh) {
                    player.setPosition(GameUtil.identity(40), GameUtil.identity(331));
                } else {
                    player.setPosition(spawnX, spawnY);
                }
                player.initialize();
                timerPaused = false;
                break;
            case 2:
                if (fresh) {
                    player.setPosition(GameUtil.identity(36), GameUtil.identity(2112));
                    player.setState((byte) 8);
                } else {
                    player.setPosition(spawnX, spawnY);
                }
                player.initialize();
                bgScrollX = 0;
                timerPaused = false;
                break;
            case 3:
                // Boat stages put the boat at (30, 142) and bring it back to life; stage 8 also
                // zeroes the parallax offsets.
                boat.setPosition(30, 142);
                bgScrollX = 0;
                timerPaused = false;
                boat.revive();
                break;
            case 4:
                if (fresh) {
                    player.setPosition(GameUtil.identity(36), GameUtil.identity(0));
                    timerPaused = false;
                } else {
                    player.setPosition(spawnX, spawnY);
                }
                player.initialize();
                // Resuming stage 4 from a saved point marks it for reload, as tickStage does on
                // first load.
                if (!fresh) {
                    needsReload = true;
                }
                break;
            case 5:
                if (fresh) {
                    player.setPosition(GameUtil.identity(30), GameUtil.identity(240));
                    timerPaused = false;
                    player.initialize();
                    break;
                }
                player.setPosition(spawnX, spawnY);
                player.initialize();
                // A stage 5 resume puts the player in state 2 unless skipSpawn is set.
                if (!skipSpawn) {
                    player.setState((byte) 2);
                }
                break;
            case 6:
                // Stages 6 and 7 set modeB or modeA again because resetStageVars, run just before,
                // clears both.
                modeB = true;
                player.setPosition(GameUtil.identity(100), GameUtil.identity(140));
                player.initialize();
                timerPaused = false;
                break;
            case 7:
                modeA = true;
                player.setPosition(GameUtil.identity(70), 164);
                player.initialize();
                player.setState((byte) 8);
                timerPaused = false;
                break;
            case 8:
                boat.setPosition(30, 142);
                boat.revive();
                resetScrollTimers();
                timerPaused = false;
                break;
            case 9:
                // Stage 9 keeps the player's x but puts him at y 168 and pulls him 16 px right or
                // 20 px left when he is at either end; the score and clock restart.
                player.y = GameUtil.identity(168);
                if (player.x <= GameUtil.identity(96)) {
                    player.x += GameUtil.identity(16);
                } else if (player.x >= GameUtil.identity(818)) {
                    player.x -= GameUtil.identity(20);
                }
                player.initialize();
                player.setState((byte) 8);
                player.entering = true;
                player.enterStep = 0;
                score = 0;
                timerPaused = true;
                break;
            default:
                break;
        }
        if (player != null) {
            MenuScreen.follow(player);
            MenuScreen.setCameraFree(false);
        }
        MenuScreen.update();
        // Saved health, when present, replaces whatever health the actor was reset to.
        if (pendingTimeLimit > 0) {
            activeActor().health = pendingTimeLimit;
        }
    }

    /**
     * Returns the first rect whose range from its x to x + width contains x, both ends inclusive.
     * Rects sharing an edge (287 in set 0) resolve to the earlier one. When nothing matches or the
     * table is null it returns 0, so the parallel point tables are always indexed validly.
     */
    private static int findColumn(int x, int[][] rects) {
        if (rects != null) {
            for (int i = 0; i < rects.length; i++) {
                if (x >= rects[i][0] && x <= rects[i][0] + rects[i][2]) {
                    return i;
                }
            }
        }
        return 0;
    }

    /**
     * Works like findColumn, but the range from its y to y + height must contain y as well. Returns
     * 0 when nothing matches.
     */
    private static int findCell(int x, int y, int[][] rects) {
        if (rects != null) {
            for (int i = 0; i < rects.length; i++) {
                if (x >= rects[i][0] && x <= rects[i][0] + rects[i][2] && y >= rects[i][1] && y <= rects[i][1] + rects[i][3]) {
                    return i;
                }
            }
        }
        return 0;
    }

    /**
     * Puts a dead actor back in play. On-foot stages move the player to a checkpoint chosen by
     * cause of death. The other stages (3, 8) reset the boat to (50,160) with saved health.
     */
    public static void revivePlayer() {
        System.out.println("r e v i v e..........................");
        // onFoot picks the player branch below; stage 7 first sets y 115 and then falls through to
        // the other on-foot stages.
        boolean onFoot = false;
        switch (stageId) {
            case 7:
                player.y = GameUtil.identity(115);
                // falls through
            case 0:
            case 1:
            case 2:
            case 4:
            case 5:
                onFoot = true;
                break;
            case 6:
                onFoot = true;
                break;
            case 9:
                player.y = GameUtil.identity(168);
                if (player.x <= GameUtil.identity(96)) {
                    player.x += GameUtil.identity(16);
                } else if (player.x >= GameUtil.identity(818)) {
                    player.x -= GameUtil.identity(20);
                }
                onFoot = true;
                break;
            default:
                break;
        }
        if (onFoot) {
            // Out-of-map deaths look up the checkpoint column by x. Example on stage 1: x 300
            // misses 167 to 287 but lies in 287 to 407, index 1, so the player returns at (432,
            // 400).
            if (player.deathCause == player.DEATH_OUT_OF_MAP) {
                System.out.println(new StringBuffer().append(" ^^^^掉出地图^^^^坐标【").append(player.x).append("/").append(player.y).append("】").toString());
                int set = stageId == 2 ? 1 : 0;
                int index = findColumn(player.x, spawnRects[set]);
                player.x = respawnPoints[set][index][0];
                player.y = respawnPoints[set][index][1];
                System.out.println(new StringBuffer().append(" 复活后坐标【").append(player.x).append("/").append(player.y).append("】").toString());
            } else if (player.deathCause == player.DEATH_SHOCK) {
                System.out.println(" ^^^^被电死^^^^ ");
            } else if (player.deathCause == player.DEATH_HAMMER) {
                System.out.println(new StringBuffer().append(" ^^^^被锤子 ^^^^坐标【").append(player.x).append("/").append(player.y).append("】").toString());
                // Hammer deaths use the area around the position; no match means bossPoints[0].
                int index = findCell(player.x, player.y, bossRects);
                System.out.println(new StringBuffer().append("id = ").append(index).toString());
                player.x = bossPoints[index][0];
                player.y = bossPoints[index][1];
                System.out.println(new StringBuffer().append(" 复活后坐标【").append(player.x).append("/").append(player.y).append("】").toString());
            } else if (player.deathCause == player.DEATH_POISON) {
                System.out.println(" ^^^^走到 毒池 ^^^^ ");
                // Example on stage 5: (700, 1120) lies in set 1's second area, x 600 to 1176 and y
                // 1104 to 1152, so the player returns at (822, 1010).
                int set = stageId == 4 ? 0 : 1;
                int index = findCell(player.x, player.y, hazardRects[set]);
                player.x = hazardPoints[set][index][0];
                player.y = hazardPoints[set][index][1];
                System.out.println(new StringBuffer().append(" 复活后坐标【").append(player.x).append("/").append(player.y).append("】").toString());
            } else if (player.deathCause == player.DEATH_SLOPE) {
                System.out.println(" ^^^^  摔死掉在斜坡上。^^^^ ");
                int index = findColumn(player.x, trapRects);
                player.x = trapPoints[index][0];
                player.y = trapPoints[index][1];
                System.out.println(new StringBuffer().append(" 复活后坐标【").append(player.x).append("/").append(player.y).append("】").toString());
            } else if (player.deathCause == player.DEATH_FALL) {
                System.out.println(" ^^^^  摔死 。。。^^^^ ");
                // A plain fall only lifts the player 30 px.
                player.y -= 30;
            }
            System.out.println(new StringBuffer().append("主角坐标:").append(player.x).append("/").append(player.y).toString());
            // Health comes from playerStats[19], the value saved by the last persist or time-up.
            player.health = GameScreen.playerStats[19];
            player.revive();
            player.setFlash((byte) 2);
            player.setState((byte) 8);
        } else {
            // Boat stages put the boat back at (50, 160) in state 7 with respawning set and
            // moveRange 0.
            boat.y = 160;
            boat.x = 50;
            boat.setState((byte) 7);
            boat.respawning = true;
            boat.moveRange = 0;
            boat.health = GameScreen.playerStats[19];
        }
        // Restores the pause state onTick saved before the time-up forced the clock to stop.
        timerPaused = timerPausedPrev;
    }

    /**
     * Brings the player back after a death: a time-up restarts the stage (advanceFrame restores
     * the saved counters, so the clock starts again); any other death revives him by its cause.
     */
    public static void restartStage() {
        if (timeUp) {
            advanceFrame();
        } else {
            revivePlayer();
        }
    }

    public static void advanceFrame() {
        // Stage 9 restarts in place: saved stats come back and actors reset, while its sprites,
        // queue and scene stay as they are.
        if (stageId == 9) {
            restoreStats();
            resetStageState();
            barSprites[1].setAnimation(0);
            initHud();
            return;
        }
        // Other stages throw away all actors and the scene before resetting.
        disposeAll(sprites);
        sprites = null;
        disposeAll(enemyQueue);
        enemyQueue = null;
        if (scene != null) {
            scene.dispose();
            scene = null;
        }
        // skipSpawn is read before resetStageVars clears it; when it was set, the stage objects
        // and their states survive the restart.
        boolean keepObjects = skipSpawn;
        resetStageVars();
        resetStageState();
        // Item pickups are rebuilt on normal stages only; looping stages place their items per
        // segment.
        if (!modeB && !modeA) {
            spawnRandomItems();
        }
        if (sceneType == 0) {
            if (!keepObjects) {
                disposeAll(stageObjects);
                buildStageObjects();
            }
        } else {
            // Boat stages rebuild their world through RiverStage.
            RiverStage.setup(engine, stageId);
        }
        // The skill bar and scene are rebuilt around the reset actors, and the health bar frame
        // and HUD return to their first frames.
        refreshSkillBar();
        createScene();
        barSprites[1].setAnimation(0);
        initHud();
        System.gc();
    }

    public static void saveCounters() {
        // Slots 9 to 11 hold each character's level and 12 to 14 its progress; restoreStats reads
        // the same slots.
        for (int i = 0; i <= 2; i++) {
            GameScreen.playerStats[i + 9] = hitCounts[i];
            GameScreen.playerStats[i + 12] = hitProgress[i];
        }
    }

    public static void persistStats() {
        // Slot map: 6 clock, 7 lives, 8 totalScore, 15 and 16 position, 17 key bits, 18
        // completed-item bits, 19 health, 20 kills, 23 item count, 24 onward the packed object
        // states.
        GameScreen.playerStats[7] = lives;
        GameScreen.playerStats[8] = totalScore;
        GameScreen.playerStats[6] = frameOffset;
        saveCounters();
        GameScreen.playerStats[15] = activeActor().x;
        GameScreen.playerStats[16] = activeActor().y;
        int i2 = 0;
        // Keys become bits, e.g. keys 3 and 5 give 8 | 32 = 40.
        if (GameUtil.hasElements(flagList)) {
            for (int i3 = 0; i3 < flagList.size(); i3++) {
                i2 |= 1 << ((Integer) flagList.elementAt(i3)).intValue();
            }
        }
        GameScreen.playerStats[17] = i2;
        GameScreen.playerStats[19] = activeActor().health;
        i2 = 0;
        for (int i = 0; i < completedFlags.length; i++) {
            if (completedFlags[i]) {
                i2 |= 1 << i;
            }
        }
        GameScreen.playerStats[18] = i2;
        GameScreen.playerStats[20] = killCount;
        i2 = itemIds.size();
        GameScreen.playerStats[23] = i2;
        // Slots 24 to 30 are cleared first, so a shorter list leaves no values from an earlier
        // save there.
        for (int i = 24; i < 31; i++) {
            GameScreen.playerStats[i] = 0;
        }
        if (i2 > 0) {
            for (int i = 0; i < i2; i++) {
                GameScreen.playerStats[i + 24] = ((Integer) itemIds.elementAt(i)).intValue();
            }
        }
        GameScreen.saveNames();
    }

    public static void tickStage() {
        // Each call runs one step, picked by the incremented updateCount, so loading is spread
        // over many calls; steps past 16 only run System.gc().
        updateCount++;
        // True when no saved x exists; several stages below use it to choose their start point.
        isRetry = spawnX == 0 && spawnX == 0;
        switch (updateCount) {
            case 1:
                // Step 1 frees the previous stage's actors and images and resets per-stage
                // variables, which also restores the saved stats.
                releaseStageAssets();
                stageBackground = null;
                System.gc();
                resetStageVars();
                restartPending = false;
                return;
            case 2:
                return;
            case 3:
                return;
            case 4:
                // Step 4 loads the map for stageId and clears Actor's pause and freeze flags.
                loadStage(stageId);
                Actor.paused = false;
                Actor.frozen = false;
                return;
            case 5:
                // Step 5 creates the player or boat and the stage images; sceneType becomes 1 only
                // for boat stages 3 and 8.
                sceneType = 0;
                setControlFlags(GameScreen.pressedKey);
                switch (stageId) {
                    case 0:
                        player = new PlayerSprite(GameUtil.identity(-30), GameUtil.identity(886));
                        stageBackground = Image.create(ResourceLoader.load("/stage0_bg.png"));
                        // Stage 0 writes tile 8194 at column 28, row 4 and places waterLayer at
                        // that tile's pixel position.
                        canvas.tiles[28][4] = 8194;
                        waterLayer = new TrunkIntroScreen(28 * Canvas2.tileWidth, 4 * Canvas2.tileHeight);
                        player.setFacing((byte) 8);
                        player.setFrozen(true);
                        setControlFlags(4130);
                        player.setMode((byte) 3);
                        break;
                    case 1:
                        // A fresh start on stage 1 begins left of the map with 20 intro frames and
                        // a paused clock; a resume starts at the saved position.
                        if (isRetry) {
                            player = new PlayerSprite(GameUtil.identity(-40), GameUtil.identity(130));
                            player.setState((byte) 8);
                            player.introTimer = 20;
                            timerPaused = true;
                        } else {
                            player = new PlayerSprite(spawnX, spawnY);
                        }
                        stageBackground = Image.create(ResourceLoader.load("/stage1_bg.png"));
                        break;
                    case 2:
                        if (isRetry) {
                            player = new PlayerSprite(GameUtil.identity(-60), GameUtil.identity(2160));
                            player.setMode((byte) 3);
                            timerPaused = true;
                        } else {
                            player = new PlayerSprite(spawnX, spawnY);
                        }
                        stageBackground = Image.create(ResourceLoader.load("/stage1_bg.png"));
                        foregroundImage = Image.create(ResourceLoader.load("/stage3_bg0.png"));
                        tileImage = Image.create(ResourceLoader.load("/stage3_bg1.png"));
                        bgScrollX = 0;
                        break;
                    case 3:
                        sceneType = 1;
                        boat = new BoatSprite(-60, 142);
                        stageBackground = Image.create(ResourceLoader.load("/stage3_bg0.png"));
                        tileImage = Image.create(ResourceLoader.load("/stage3_bg1.png"));
                        bgScrollX = 0;
                        break;
                    case 4:
                        loadStageBackground(4);
                        if (isRetry) {
                            player = new PlayerSprite(GameUtil.identity(36), 0);
                            player.setState((byte) 8);
                            timerPaused = true;
                        } else {
                            player = new PlayerSprite(spawnX, spawnY);
                        }
                        if (!isRetry) {
                            needsReload = true;
                        }
                        break;
                    case 5:
                        loadStageBackground(4);
                        canvas.tiles[30][5] = 8194;
                        if (isRetry) {
                            player = new PlayerSprite(GameUtil.identity(30), GameUtil.identity(233));
                            player.setState((byte) 8);
                            break;
                        }
                        player = new PlayerSprite(spawnX, spawnY);
                        // A stage 5 resume at or beyond (1032, 1028) pauses the clock; other
                        // resumes put the player in state 2.
                        if (spawnX >= 1032 && spawnY >= 1028) {
                            timerPaused = true;
                            break;
                        }
                        player.setState((byte) 2);
                        break;
                    case 6:
                        // Stage 6 sets modeB, counts as a fresh start and builds the ladder
                        // sprites, which also overwrites one tile row.
                        modeB = true;
                        isRetry = true;
                        player = new PlayerSprite(GameUtil.identity(168), GameUtil.identity(88));
                        player.setState((byte) 22);
                        pendingDrop = true;
                        initLevelSprites();
                        break;
                    case 7:
                        // Stage 7 sets modeA, loads its parallax images, builds the ladder sprites
                        // and starts with the clock paused.
                        modeA = true;
                        player = new PlayerSprite(-10, 264);
                        stageBackground = Image.create(ResourceLoader.load("/stage8_bg.png"));
                        tileImage = Image.create(ResourceLoader.load("/stage8.png"));
                        resetScrollTimers();
                        initLevelSprites();
                        player.setMode((byte) 3);
                        timerPaused = true;
                        isRetry = true;
                        break;
                    case 8:
                        sceneType = 1;
                        stageBackground = Image.create(ResourceLoader.load("/stage8_bg.png"));
                        tileImage = Image.create(ResourceLoader.load("/stage8.png"));
                        resetScrollTimers();
                        boat = new BoatSprite(-60, 142);
                        break;
                    case 9:
                        stageBackground = Image.create(ResourceLoader.load("/stage8_bg.png"));
                        tileImage = Image.create(ResourceLoader.load("/stage8.png"));
                        resetScrollTimers();
                        // Stage 9 sets skipSpawn so its sprites are kept directly, and leaves only
                        // the fixed control bits.
                        skipSpawn = true;
                        setControlFlags(0);
                        player = new PlayerSprite(GameUtil.identity(-40), GameUtil.identity(80));
                        player.setMode((byte) 1);
                        score = 0;
                        timerPaused = true;
                        break;
                    default:
                        break;
                }
                return;
            case 6:
                // Step 6 makes the camera follow the player, or frees it on boat stages, and
                // applies saved health.
                if (player != null) {
                    MenuScreen.follow(player);
                    MenuScreen.setCameraFree(false);
                } else {
                    MenuScreen.follow((Actor) null);
                    MenuScreen.setCameraFree(true);
                }
                MenuScreen.update();
                if (pendingTimeLimit > 0) {
                    activeActor().health = pendingTimeLimit;
                    return;
                }
                break;
            case 7:
                // Step 7 builds stage objects or the river world and finishes sound loading, then
                // falls into the default gc.
                if (sceneType == 0) {
                    buildStageObjects();
                } else {
                    RiverStage.setup(engine, stageId);
                }
                SoundManager.finishLoading();
                // falls through
            default:
                System.gc();
                break;
            case 8:
                // Step 8 loads effect sheet 2 on stage 9 only.
                if (stageId == 9) {
                    loadEffectSprite(2);
                }
                System.gc();
                return;
            case 9:
                // Step 9 loads the monster sheet each spawn name needs; unknown names give -1,
                // which loadMonsterSprite ignores, and a loaded sheet is not loaded again. Sheet 5
                // is added on every on-foot stage but 9.
                if (sceneType == 0) {
                    if (canvas.spawns != null) {
                        for (int i = 0; i < canvas.spawns.length; i++) {
                            int sheetIndex;
                            switch (monsterTypeCode(canvas.spawns[i].name)) {
                                case 7:
                                case 14:
                                case 15:
                                case 16:
                                    sheetIndex = 4;
                                    break;
                                case 11:
                                case 12:
                                    sheetIndex = 0;
                                    break;
                                case 13:
                                    sheetIndex = 1;
                                    break;
                                case 17:
                                    sheetIndex = 2;
                                    break;
                                case 18:
                                case 19:
                                    sheetIndex = 3;
                                    break;
                                default:
                                    sheetIndex = -1;
                                    break;
                            }
                            loadMonsterSprite(sheetIndex);
                        }
                    }
                    if (stageId != 9) {
                        loadMonsterSprite(5);
                    }
                }
                System.gc();
                return;
            case 10:
                // Step 10 loads effect sheet 5 on on-foot stages and sheet 4 on every stage but 9.
                if (sceneType == 0) {
                    loadEffectSprite(5);
                }
                if (stageId != 9) {
                    loadEffectSprite(4);
                    return;
                }
                break;
            case 11:
                // Steps 11 and 12 both call Settings.loadResources and loadImages while a skill
                // bar exists.
                refreshSkillBar();
                if (settings != null) {
                    Settings.loadResources();
                    Settings.loadImages();
                    return;
                }
                break;
            case 12:
                if (settings != null) {
                    Settings.loadResources();
                    Settings.loadImages();
                    return;
                }
                break;
            case 13:
                // Step 13 loads the item sheet when the map has item spawns.
                if (canvas.itemSpawns != null && canvas.itemSpawns.length > 0) {
                    loadEffectSprite(1);
                    return;
                }
                break;
            case 14:
                // Step 14 places items except on looping stages and stage 9, loads the HUD images,
                // bars and icon once, and rebuilds hudSprites on every on-foot load.
                if (!modeB && !modeA && stageId != 9) {
                    spawnRandomItems();
                }
                if (hudImages == null) {
                    hudImages = new Image[30];
                    for (int i = 0; i < 5; i++) {
                        if (i != 2) {
                            hudImages[i] = Image.create(ResourceLoader.load(new StringBuffer().append("/gui/no_").append(i).append(".png").toString()));
                        }
                    }
                    for (int i = 5; i < 10; i++) {
                        hudImages[i] = Image.create(ResourceLoader.load(new StringBuffer().append("/gui/t_").append(i - 5).append(".png").toString()));
                    }
                }
                if (barSprites == null) {
                    barSprites = new AnimSprite[4];
                    SpriteSheet barSheet = new SpriteSheet();
                    barSheet.load("/gui/u.dat", null, null);
                    for (int i = 0; i < barSprites.length; i++) {
                        barSprites[i] = new AnimSprite(barSheet);
                    }
                    barSprites[0].setAnimation(0);
                    barSprites[1].setAnimation(0);
                    barSprites[2].setAnimation(2);
                    barSprites[2].setLooping(true);
                    barSprites[3].setAnimation(3);
                    barSprites[3].setDelay(2);
                }
                if (hudIcon == null) {
                    if (isHardMode) {
                        hudIcon = Image.create(ResourceLoader.load("/i/item_0.png"));
                    } else {
                        hudIcon = Image.create(ResourceLoader.load("/i/item_5.png"));
                    }
                }
                if (sceneType == 0) {
                    SpriteSheet swordSheet = new SpriteSheet();
                    swordSheet.load("/p/sword.dat", null, null);
                    hudSprites = new AnimSprite[5];
                    for (int i = 0; i < hudSprites.length; i++) {
                        hudSprites[i] = new AnimSprite(swordSheet);
                    }
                    initHud();
                }
                return;
            case 15:
                // Step 15 loads /au/1.wav to /au/4.wav.
                System.gc();
                for (int i = 1; i != 5; i++) {
                    SoundManager.load(new StringBuffer().append("/au/").append(i).append(".wav").toString());
                }
                return;
            case 16:
                // Step 16 creates the scene, which on stage 4 needs the stageObjects built in step
                // 7, and loads /gui/c.png once.
                createScene();
                if (overlayImage == null) {
                    overlayImage = Image.create(ResourceLoader.load("/gui/c.png"));
                    return;
                }
                break;
        }
    }

    private static void loadMonsterSprite(int i) {
        // Negative indices, indices past monsterCodes and sheets already loaded are skipped.
        if (i >= 0 && i < monsterCodes.length && monsterSheets[i] == null) {
            monsterSheets[i] = new SpriteSheet();
            monsterSheets[i].load(new StringBuffer().append("/monster/").append(monsterCodes[i]).append(".dat").toString(), null, null);
        }
    }

    public static void unloadMonsters() {
        // Releases and clears all 20 slots, loaded or not.
        for (int i = 0; i < monsterSheets.length; i++) {
            disposeData(monsterSheets[i]);
            monsterSheets[i] = null;
        }
        System.gc();
    }

    public static SpriteSheet monsterSprite(int i) {
        return monsterSheets[i];
    }

    public static Actor activeActor() {
        if (player != null) {
            return player;
        }
        if (boat != null) {
            return boat;
        }
        return null;
    }

    private static void spawnRandomItems() {
        // overlays is dropped first, so a map without item spawns ends with no pickups.
        overlays = null;
        if (canvas.itemSpawns != null && canvas.itemSpawns.length > 0) {
            overlays = new Vector();
            for (int i = 0; i < canvas.itemSpawns.length; i++) {
                // Completed items are left out unless of type 3; those come back already in state
                // 26.
                if (!completedFlags[i] || (completedFlags[i] && canvas.itemSpawns[i].type == 3)) {
                    ItemPickup pickup = new ItemPickup(canvas.itemSpawns[i].type, canvas.itemSpawns[i].x, canvas.itemSpawns[i].y, i);
                    if (completedFlags[i]) {
                        pickup.setState((byte) 26);
                    }
                    overlays.addElement(pickup);
                }
            }
        }
    }

    private static void initLevelSprites() {
        // Overwrites one tile row with 255 across the whole map: y 264 on stage 7 and y 288
        // otherwise, divided by Canvas2.tileHeight.
        int row = (modeA ? 264 : 288) / Canvas2.tileHeight;
        for (int i = 0; i < canvas.tiles.length; i++) {
            canvas.tiles[i][row] = 255;
        }
        ladderSheet = new SpriteSheet();
        ladderSheet.load("/L/S6.dat", null, null);
        ladderSprites = new AnimSprite[5];
        // Sprites 0 and 1 use animations 0 and 1, sprites 2 to 4 share animation 2 at frames 0 to
        // 2; sprite 1 is then put back to frame 0 and set looping.
        for (int i2 = 0; i2 < ladderSprites.length; i2++) {
            ladderSprites[i2] = new AnimSprite(ladderSheet);
            ladderSprites[i2].setAnimation(i2 >= 2 ? 2 : i2);
            ladderSprites[i2].setFrame(i2 >= 2 ? i2 - 2 : i2);
        }
        ladderSprites[1].setFrame(0);
        ladderSprites[1].setLooping(true);
        // Stage 6 also gets extraSprite on animation 3 of the same sheet.
        if (modeB) {
            extraSprite = new AnimSprite(ladderSheet);
            extraSprite.setAnimation(3);
        }
    }

    private static void resetStageVars() {
        // Creates missing actor lists and clears per-attempt state. It must run after stageId is
        // set, since hard mode and the clock pause depend on it, and it ends in restoreStats, so
        // saved slots override values zeroed here, e.g. killCount comes back from slot 20.
        if (enemyQueue == null) {
            enemyQueue = new Vector();
        }
        if (sprites == null) {
            sprites = new Vector();
        }
        shakeTimer = 0;
        skipUpdate = false;
        spawnedFlags = null;
        skipSpawn = false;
        setPaused(true);
        scrollEnabled = true;
        frameOffset = 0;
        elapsedFrames = 0;
        score = 0;
        scoreA = 0;
        scoreC = 0;
        scoreB = 0;
        killCount = 0;
        // Shop items 8 and 9 last one stage.
        Actor.debugPowerScale = false;
        Actor.debugInvincible = false;
        running = true;
        timerValue = Param.MAX_HEALTH[GameScreen.scaleIndex];
        drawHud = true;
        iconHidden = false;
        isHardMode = false;
        needsReload = false;
        if (stageId == 1 || stageId == 6) {
            isHardMode = true;
        }
        tiltOffset = 0;
        exitTriggered = false;
        stayInStage = false;
        pendingDrop = false;
        pendingSprite = null;
        questComplete = false;
        hitSlot = -1;
        showHitEffect = false;
        modeA = false;
        modeB = false;
        completedFlags = null;
        itemIds.removeAllElements();
        showSkill = false;
        // The clock starts paused on stages 0 and 9.
        timerPaused = stageId == 0 || stageId == 9;
        timeUp = false;
        statsBuffer = null;
        statsBuffer = new int[10];
        restoreStats();
    }

    private static void restoreStats() {
        // Reads back what persistStats and saveCounters wrote; spawnX, spawnY and pendingTimeLimit
        // then decide where and with how much health the next start happens.
        frameOffset = GameScreen.playerStats[6];
        hitCounts[0] = (byte) GameScreen.playerStats[9];
        hitCounts[1] = (byte) GameScreen.playerStats[10];
        hitCounts[2] = (byte) GameScreen.playerStats[11];
        hitProgress[1] = GameScreen.playerStats[13];
        hitProgress[2] = GameScreen.playerStats[14];
        hitProgress[0] = GameScreen.playerStats[12];
        lives = (byte) GameScreen.playerStats[7];
        totalScore = GameScreen.playerStats[8];
        pendingTimeLimit = GameScreen.playerStats[19];
        // A saved health of 0 counts as none, so the lag bar starts at full health.
        timerValue = pendingTimeLimit == 0 ? Param.MAX_HEALTH[GameScreen.scaleIndex] : pendingTimeLimit;
        spawnX = GameScreen.playerStats[15];
        spawnY = GameScreen.playerStats[16];
        int keyBits = GameScreen.playerStats[17];
        if (flagList != null) {
            flagList.removeAllElements();
        }
        flagSet = null;
        flagSet = new boolean[32];
        // Each set bit i of slot 17 adds key i to flagList and marks flagSet[i]; e.g. 40 restores
        // keys 3 and 5.
        if (keyBits > 0) {
            for (int i2 = 0; i2 < flagSet.length; i2++) {
                if ((keyBits & (1 << i2)) != 0) {
                    flagList.addElement(Integer.valueOf(new StringBuffer().append("").append(i2).toString()));
                    flagSet[i2] = true;
                }
            }
        }
        killCount = (byte) GameScreen.playerStats[20];
        completedFlags = null;
        completedFlags = new boolean[32];
        int completedBits = GameScreen.playerStats[18];
        if (completedBits > 0) {
            for (int i4 = 0; i4 < completedFlags.length; i4++) {
                if ((completedBits & (1 << i4)) != 0) {
                    completedFlags[i4] = true;
                }
            }
        }
        int count = GameScreen.playerStats[23];
        itemIds.removeAllElements();
        if (count > 0) {
            // Packed states are read from slots 24 to 23 + count.
            for (int i4 = 1; i4 <= count; i4++) {
                itemIds.addElement(Integer.valueOf(new StringBuffer().append("").append(GameScreen.playerStats[i4 + 23]).toString()));
            }
        }
    }

    public static void computeStats() {
        // With skipSpawn clear, score becomes the frames left on the clock.
        if (!skipSpawn) {
            score = currentTimeLimit() - frameOffset;
        }
        statsBuffer[4] = killCount;
        statsBuffer[0] = scoreA;
        statsBuffer[2] = scoreC;
        statsBuffer[1] = scoreB;
        // Time bonus: GameScreen.scaleY(20) per whole second left; e.g. 90 s left gives 90 *
        // scaleY(20).
        statsBuffer[3] = GameScreen.scaleY(20) * (score / GameScreen.frameDivisor);
        // [4] ends as the sum of the three parts and the time bonus.
        statsBuffer[4] = scoreA + scoreC + scoreB + statsBuffer[3];
        statsBuffer[5] = statsBuffer[3] + totalScore;
        if (statsBuffer[5] >= 999999999) {
            statsBuffer[5] = 999999999;
        }
    }

    /**
     * Places a segment of a looping stage. A segment is 18 tiles wide, so segment 1 takes spawns
     * from x 18*TILE_WIDTH to 36*TILE_WIDTH. Each spawn is moved relative to camera.x + timerBase,
     * with 80 px more on odd segments.
     */
    public static void layoutSegment(int segment) {
        Point camera = MenuScreen.getCamera();
        // Segment bounds in map pixels; a spawn exactly on a shared edge falls in both neighboring
        // segments.
        int startX = (segment * 18) * Canvas2.tileWidth;
        int endX = ((segment + 1) * 18) * Canvas2.tileWidth;
        int baseX = camera.x + timerBase;
        // Even segments turn on wrapMode and bound the camera from its current x to 400 px past
        // the new segment; odd ones re-attach the camera to the player but keep camera.x.
        if (segment % 2 == 0) {
            MenuScreen.wrapMode = true;
            MenuScreen.setBounds(camera.x, 0, camera.x + timerBase + 18 * Canvas2.tileWidth + 400, canvas.getPixelHeight());
        } else {
            MenuScreen.wrapMode = false;
            int cameraX = MenuScreen.camera.x;
            MenuScreen.follow((Actor) null);
            MenuScreen.follow(player);
            MenuScreen.camera.x = cameraX;
        }
        int i6;
        int shift;
        if (canvas.spawns != null) {
            for (i6 = 0; i6 < canvas.spawns.length; i6++) {
                SpawnPoint spawnPoint = canvas.spawns[i6];
                if (spawnPoint.x >= startX && spawnPoint.x <= endX) {
                    spawnPoint.index = (short) i6;
                    if (segment % 2 == 0) {
                        shift = baseX;
                    } else {
                        shift = baseX + GameUtil.identity(80);
                    }
                    // The spawn x is moved into place only while createEnemy reads it and then
                    // moved back, so canvas.spawns keeps map coordinates for the next segment.
                    spawnPoint.x -= startX;
                    spawnPoint.x += shift;
                    Actor2 createEnemy = createEnemy(spawnPoint);
                    spawnPoint.x += startX;
                    spawnPoint.x -= shift;
                    if (createEnemy == null) {
                        continue;
                    }
                    // Enemies of odd segments face 8.
                    if (segment % 2 == 1) {
                        createEnemy.setFacing((byte) 8);
                    }
                    addObject(createEnemy);
                }
            }
        }
        if (canvas.itemSpawns != null) {
            for (i6 = 0; i6 < canvas.itemSpawns.length; i6++) {
                if (canvas.itemSpawns[i6].x >= startX && canvas.itemSpawns[i6].x <= endX) {
                    // Pickups are new objects, so they keep their shifted x.
                    Actor pickup = new ItemPickup(canvas.itemSpawns[i6].type, canvas.itemSpawns[i6].x, canvas.itemSpawns[i6].y, i6);
                    if (segment % 2 == 0) {
                        shift = baseX;
                    } else {
                        shift = baseX + GameUtil.identity(80);
                    }
                    pickup.x -= startX;
                    pickup.x += shift;
                    ItemPickup pickup2 = (ItemPickup) pickup;
                    if (overlays == null) {
                        overlays = new Vector();
                    }
                    overlays.addElement(pickup2);
                }
            }
        }
    }

    public static boolean isDropType(Actor2 actor2) {
        // False when sprites is empty, even for a listed id.
        if (actor2 == null || !GameUtil.hasElements(sprites)) {
            return false;
        }
        for (int i = 0; i < dropTypes.length; i++) {
            if (actor2.id == dropTypes[i]) {
                return true;
            }
        }
        return false;
    }

    public static void spawnWaveEntries(int i) {
        // Rebuilds enemyQueue from every spawn point (spawnWave(true) creates them only on modeA
        // or modeB stages), then puts those of group i % 4 into play, each moved i map widths to
        // the right.
        if (enemyQueue != null) {
            enemyQueue.removeAllElements();
        }
        spawnWave(true);
        if (GameUtil.hasElements(enemyQueue) && sprites == null) {
            sprites = new Vector();
        }
        int length = spawnGroups.length;
        for (int i4 = 0; i4 < spawnGroups[i % length].length; i4++) {
            for (int i2 = 0; i2 < enemyQueue.size(); i2++) {
                Actor2 actor2 = (Actor2) enemyQueue.elementAt(i2);
                if (actor2.id == spawnGroups[i % length][i4]) {
                    actor2.x += i * canvas.getPixelWidth();
                    addObject(actor2);
                }
            }
        }
        // Copy 0 also adds every enemy at y 288 or more and places the items as usual.
        if (i == 0) {
            for (int i5 = 0; i5 < enemyQueue.size(); i5++) {
                Actor2 actor22 = (Actor2) enemyQueue.elementAt(i5);
                if (actor22.y >= 288) {
                    addObject(actor22);
                }
            }
            spawnRandomItems();
            return;
        }
        // Later copies repeat the items with y below spawnLimit while killCount is under 9,
        // skipping type 2 once the player has 30 coins and type 1 once he has 6 gems; overlays
        // must exist, which call 0 ensures when the map has items.
        if (killCount < 9) {
            for (int i6 = 0; i6 < canvas.itemSpawns.length; i6++) {
                if (canvas.itemSpawns[i6].y < spawnLimit) {
                    byte type = canvas.itemSpawns[i6].type;
                    if ((player.coins < 30 || type != 2) && (player.gems < 6 || type != 1)) {
                        ItemPickup pickup = new ItemPickup(canvas.itemSpawns[i6].type, canvas.itemSpawns[i6].x + (i * canvas.getPixelWidth()), canvas.itemSpawns[i6].y, i6);
                        overlays.addElement(pickup);
                    }
                }
            }
        }
    }

    private static void buildStageObjects() {
        // Object tables for stages 4 and 5; other stages build nothing. Column 0 is the kind.
        // Kinds 30, 33, 35 and 34 take x, y and an id (33 and 35 add a byte in column 3); 31 and
        // 37 take three values and an id in column 5; 32 reads columns 1 to 4 and 7 with its id in
        // 5; 36 takes a link id in 5.
        int[][] iArr = null;
        if (stageId == 4) {
            iArr = new int[][]{{30, 876, 1320, 2, 99}, {30, 396, 398, 2, 100}, {30, 396, 552, 2, 101},
                    {30, 242, 888, 2, 103}, {30, 396, 960, 2, 104}, {30, 900, 1440, 2, 105}, {30, 876, 1644, 2, 106},
                    {30, 1020, 1344, 8, 107}, {35, 660, 1033, 2, 108}, {32, 570, 1072, 8, 366, 109, 108, 2},
                    {36, 48, 1070, 2, 110, 109}, {30, 264, 1200, 2, 120}, {30, 796, 1644, 2, 121},
                    {30, 716, 1644, 2, 122}};
        } else if (stageId == 5) {
            iArr = new int[][]{{33, 216, 244, 2, 100}, {33, 288, 244, 8, 101}, {33, 360, 244, 2, 102},
                    {33, 1272, 244, 8, 104}, {33, 1008, 652, 8, 105}, {33, 1080, 652, 2, 106}, {33, 1152, 652, 8, 107},
                    {33, 1224, 652, 2, 108}, {33, 1296, 652, 8, 109}, {31, 1704, 240, 648, 0, 111},
                    {31, 624, 648, 864, 1, 112}, {36, 1800, 86, 8, 110, 111}, {36, 620, 507, 2, 113, 112},
                    {34, 1704, 252, 116}, {34, 1704, 396, 117}, {34, 1704, 540, 118}, {34, 624, 659, 119},
                    {34, 624, 827, 120}, {32, 584, 280, 2, 684, 125, -1, 3}, {32, 843, 280, 8, 929, 126, -1, 3},
                    {37, 1045, 239, 2, 108, 127}, {37, 1153, 239, 2, 108, 128}, {37, 1496, 239, 8, 108, 129},
                    {37, 1013, 648, 2, 111, 130}, {37, 1251, 648, 8, 112, 131}, {37, 719, 1032, 8, 120, 132},
                    {37, 960, 1032, 8, 120, 133}};
        }
        if (iArr != null) {
            // The sheet is loaded once and kept until unloadStage.
            if (dyoSheet == null) {
                dyoSheet = new SpriteSheet();
                dyoSheet.load("/monster/DYO.dat", null, null);
            }
            // Existing lists are emptied and reused rather than replaced.
            if (stageObjects == null) {
                stageObjects = new Vector();
                stageObjectIndex = new Vector();
            } else {
                stageObjects.removeAllElements();
                stageObjectIndex.removeAllElements();
            }
            for (int i = 0; i < iArr.length; i++) {
                int kind = iArr[i][0];
                Actor actor = null;
                if (kind == 30) {
                    actor = new StageProp(iArr[i][1], iArr[i][2]);
                    actor.setId(iArr[i][4]);
                } else if (kind == 32) {
                    actor = new Gate(iArr[i][1], iArr[i][2], (byte) iArr[i][3], iArr[i][4], (byte) iArr[i][7]);
                    actor.setId(iArr[i][5]);
                } else if (kind == 36) {
                    actor = new PlayerCreature(iArr[i][1], iArr[i][2], (byte) iArr[i][3]);
                    actor.setId(iArr[i][4]);
                    // A kind-36 creature links to the object with the id in column 5, searched
                    // among those built so far, so its target must come earlier in the table, e.g.
                    // 110 links to gate 109.
                    Actor findActorByType = findActorByType(stageObjects, iArr[i][5]);
                    if (findActorByType != null) {
                        actor.link(findActorByType);
                    }
                } else if (kind == 35) {
                    actor = new ScriptActor(iArr[i][1], iArr[i][2], (byte) iArr[i][3]);
                    actor.setId(iArr[i][4]);
                } else if (kind == 33) {
                    actor = new StageBlock(iArr[i][1], iArr[i][2], (byte) iArr[i][3]);
                    actor.setId(iArr[i][4]);
                } else if (kind == 31) {
                    actor = new Lift(iArr[i][1], iArr[i][2], iArr[i][3], iArr[i][4] != 0);
                    actor.setId(iArr[i][5]);
                } else if (kind == 34) {
                    actor = new StageMarker(iArr[i][1], iArr[i][2]);
                    actor.setId(iArr[i][3]);
                } else if (kind == 37) {
                    actor = new StageTrigger(iArr[i][1], iArr[i][2], (byte) iArr[i][3], iArr[i][4]);
                    actor.setId(iArr[i][5]);
                }
                // A saved value whose upper half equals this object's id sets its state; e.g. (108
                // << 16) | 3 puts object 108 in state 3.
                if (itemIds.size() > 0) {
                    for (int i3 = 0; i3 < itemIds.size(); i3++) {
                        int saved = ((Integer) itemIds.elementAt(i3)).intValue();
                        // the upper half holds the object id, the lower half its saved state
                        if ((saved & 0x7fff0000) == actor.id << 16) {
                            actor.setState((byte) (saved & 0xffff));
                            break;
                        }
                    }
                }
                if (actor != null) {
                    stageObjects.addElement(actor);
                }
            }
        }
    }

    private static Actor findActorByType(Vector vector, int i) {
        // Returns the first actor whose id is i, or null.
        if (vector == null || vector.size() == 0) {
            return null;
        }
        for (int i2 = 0; i2 < vector.size(); i2++) {
            Actor actor = (Actor) vector.elementAt(i2);
            if (actor.id == i) {
                return actor;
            }
        }
        return null;
    }

    private static void loadStageBackground(int i) {
        // Always reads /stage4_bg.dat (stageNames[4]) and loops it as backgroundLayer.
        SpriteSheet spriteSheet = new SpriteSheet();
        spriteSheet.load(new StringBuffer().append("/stage").append(stageNames[4]).append("_bg.dat").toString(), null, null);
        backgroundLayer = new AnimSprite(spriteSheet);
        backgroundLayer.setLooping(true);
    }

    public static void setStageId(int id) {
        stageId = (byte) id;
    }

    public static boolean hitsAnySprite(short x, short y, short width, short height) {
        // Tests the box against each sprite's collision box moved to the sprite's position; actors
        // of kind 1 and those without a box are skipped.
        if (sprites == null || sprites.size() < 1) {
            return false;
        }
        for (int size = sprites.size() - 1; size >= 0; size--) {
            Actor actor = (Actor) sprites.elementAt(size);
            if (actor.kind != 1 && actor.collisionBox != null && GameUtil.overlaps(x, y, width, height, (short) (actor.x + actor.collisionBox[0]), (short) (actor.y + actor.collisionBox[1]), actor.collisionBox[2], actor.collisionBox[3])) {
                return true;
            }
        }
        return false;
    }

    private static void updateCollisions() {
        int i;
        Actor2 actor2;
        // Normal stages: sprites is emptied, new enemies near the view are spawned, dead queue
        // entries are disposed, and live ones near the view go back into sprites. Far enemies stay
        // queued but are neither updated nor drawn.
        if (!modeB && !modeA && !skipSpawn) {
            sprites.removeAllElements();
            spawnWave(false);
            for (i = enemyQueue.size() - 1; i >= 0; i--) {
                actor2 = (Actor2) enemyQueue.elementAt(i);
                if (actor2.isDead()) {
                    enemyQueue.removeElementAt(i);
                    actor2.dispose();
                } else if (isNearPlayer(actor2.x, actor2.y)) {
                    sprites.addElement(actor2);
                }
            }
        }
        if (GameUtil.hasElements(sprites)) {
            // From the end so removal is safe; on looping stages and with skipSpawn, dead sprites
            // are removed right after their update.
            for (i = sprites.size() - 1; i >= 0; i--) {
                actor2 = (Actor2) sprites.elementAt(i);
                actor2.update();
                if ((modeB || modeA || skipSpawn) && actor2.isDead()) {
                    sprites.removeElementAt(i);
                    actor2.dispose();
                }
            }
        }
        if (GameUtil.hasElements(overlayActors)) {
            for (i = overlayActors.size() - 1; i >= 0; i--) {
                ((Actor) overlayActors.elementAt(i)).update();
            }
        }
        if (waterLayer != null) {
            waterLayer.update();
        }
    }

    private static void updateEngineLayer() {
        // Updates the player, or the boat when no player exists.
        if (activeActor() != null) {
            activeActor().update();
        }
    }

    public static int getStageId() {
        return stageId;
    }

    public static short tileAtPixel(int x, int y) {
        // Integer division turns pixels into a tile column and row.
        return tileAt(x / Canvas2.tileWidth, y / Canvas2.tileHeight);
    }

    public static short tileAt(int i, int i2) {
        // Normal stages return 255 outside the map. Looping stages wrap: with 40 columns, column
        // -1 becomes 39 and 85 becomes 5; a column below -40 stays negative after one addition and
        // gives 0.
        if (!modeB && !modeA) {
            if (i >= 0 && i < canvas.columns && i2 >= 0 && i2 < canvas.rows) {
                return canvas.tiles[i][i2];
            }
            return 255;
        }
        if (i < 0) {
            i += canvas.columns;
        }
        int column = i % canvas.columns;
        if (i2 < 0) {
            i2 += canvas.rows;
        }
        int row = i2 % canvas.rows;
        if (column >= 0 && row >= 0) {
            return canvas.tiles[column][row];
        }
        return 0;
    }

    public static boolean stepBoat() {
        // Only advances the skill bar and always returns false.
        if (settings != null) {
            settings.update();
        }
        return false;
    }

    public static int encodeFlags(int i) {
        // Each set input bit ORs in a fixed group of output bits; e.g. input 5 (bits 1 and 4)
        // gives 260 | 1040 = 1300.
        int i2 = 0;
        if ((i & 4) != 0) {
            i2 = 1040;
        }
        if ((i & 8) != 0) {
            i2 |= 4128;
        }
        if ((i & 1) != 0) {
            i2 |= 260;
        }
        if ((i & 2) != 0) {
            i2 |= 16392;
        }
        if ((i & 256) != 0) {
            i2 |= 2112;
        }
        if ((i & 64) != 0) {
            i2 |= 8192;
        }
        if ((i & 16) != 0) {
            i2 |= 128;
        }
        if ((i & 128) != 0) {
            i2 |= 32768;
        }
        if ((i & 32) != 0) {
            i2 |= 512;
        }
        if ((i & 512) != 0) {
            i2 |= 65536;
        }
        return i2;
    }

    public static void setTile(int column, int row, short tile) {
        // Both coordinates wrap with %, so column equal to canvas.columns writes column 0.
        if (canvas != null && canvas.tiles != null) {
            canvas.tiles[column % canvas.columns][row % canvas.rows] = tile;
        }
    }

    public static void setControlFlags(int i) {
        // Bits 2 and 0x20000 are always kept, so setControlFlags(0) gives 0x20002 and -1 gives all
        // bits.
        GameScreen.keyMask = i | 2 | 0x20000;
    }

    private static void createScene() {
        // Picks the scene for stageId; stage 4 needs the kind-35 ScriptActor in stageObjects, and
        // stages 1, 6 and 8 get no scene, leaving scene as it was.
        int i = 0;
        Actor actor;
        if (stageId == 2) {
            scene = new NpcEncounter(engine, player);
        } else if (stageId == 0) {
            scene = new IntroScene(player);
        } else if (stageId == 5) {
            scene = new FactoryScene(player);
        } else if (stageId == 3) {
            scene = new RiverScene();
        } else if (stageId == 4) {
            actor = null;
            while (i < stageObjects.size()) {
                actor = (Actor) stageObjects.elementAt(i);
                if (actor.kind == 35) {
                    break;
                }
                i++;
            }
            if (actor != null) {
                scene = new ScriptedSequence(player, (ScriptActor) actor);
            }
        } else if (stageId == 9) {
            scene = new BattleScene2(player, engine.canvas);
        } else if (modeA) {
            scene = new EndingScene(player);
        }
    }

    public static void setPaused(boolean paused) {
        notPaused = !paused;
    }

    public static void onTick() {
        // One frame. The clock counts only while timerPaused is clear; the scene, dialog and skill
        // bar update every frame.
        elapsedFrames++;
        if (!timerPaused) {
            frameOffset++;
            // Time-up: the engine moves to state 32 and one life is spent; below 0 the run is
            // stored as over, otherwise lives are saved with full health and the clock reset.
            if (currentTimeLimit() - frameOffset <= 0) {
                timeUp = true;
                engine.changeState(32);
                lives = (byte) (lives - 1);
                if (lives < 0) {
                    storeTimeout();
                } else {
                    GameScreen.playerStats[7] = lives;
                    GameScreen.playerStats[19] = Param.MAX_HEALTH[GameScreen.scaleIndex];
                    if (timeUp) {
                        GameScreen.playerStats[6] = 0;
                    }
                    saveCounters();
                    GameScreen.saveNames();
                }
                // The pause state is kept for revivePlayer, then the clock stops and every actor,
                // stage object and river actor gets onDeath.
                timerPausedPrev = timerPaused;
                timerPaused = true;
                if (player != null) {
                    player.onDeath();
                }
                if (boat != null) {
                    boat.onDeath();
                }
                if (GameUtil.hasElements(sprites)) {
                    for (int i = 0; i < sprites.size(); i++) {
                        ((Actor) sprites.elementAt(i)).onDeath();
                    }
                }
                if (GameUtil.hasElements(enemies)) {
                    for (int i2 = 0; i2 < enemies.size(); i2++) {
                        ((Actor) enemies.elementAt(i2)).onDeath();
                    }
                }
                if (GameUtil.hasElements(stageObjects)) {
                    for (int i3 = 0; i3 < stageObjects.size(); i3++) {
                        ((Actor) stageObjects.elementAt(i3)).onDeath();
                    }
                }
                if (GameUtil.hasElements(RiverStage.actors)) {
                    for (int i4 = 0; i4 < RiverStage.actors.size(); i4++) {
                        ((Actor) RiverStage.actors.elementAt(i4)).onDeath();
                    }
                }
            }
        }
        if (scene != null) {
            scene.update();
        }
        dialog.update();
        if (settings != null) {
            settings.update();
            settings.animate();
        }
        // Full update path: world, active actor, then the exit check for stages 1, 2, 4 and 6
        // while the engine is in state 1.
        if (!notPaused && (settings == null || !settings.isActive())) {
            if (!skipUpdate) {
                if (sceneType == 0) {
                    updateCollisions();
                } else {
                    RiverStage.update();
                }
                updateEngineLayer();
                if (engine.getState() == 1) {
                    switch (stageId) {
                        case 1:
                            // Stage 1: once the exit is reached, the player walks in action 3
                            // until within 20 px of the map's right edge, then input locks and
                            // state 23 follows. Before that, 3 kills cap the count at 3 and open
                            // exit zone 0.
                            if (exitTriggered && player.getAction() == 3) {
                                if (player.x >= canvas.getPixelWidth() - 20) {
                                    player.stopMoving();
                                    player.setInputLock(true);
                                    engine.changeState(23);
                                }
                                return;
                            }
                            if (killCount >= 3) {
                                killCount = 3;
                                playerTouchesRegion(exitZones[0]);
                                return;
                            }
                            break;
                        case 2:
                            // Stage 2: after the exit is reached, state 23 follows once the
                            // player's action is 0. Before that, all keys of zoneIds[0] open exit
                            // zone 1, and touching it stops the player.
                            if (exitTriggered) {
                                if (player.getAction() == 0) {
                                    engine.changeState(23);
                                    return;
                                }
                                break;
                            }
                            if (allKeysPresent(zoneIds[0])) {
                                boolean touched = playerTouchesRegion(exitZones[1]);
                                if (touched) {
                                    player.stopMoving();
                                    player.introTimer = 0;
                                }
                                return;
                            }
                            break;
                        case 4:
                            // Stage 4 works like stage 1 with a 40 px margin; all keys of
                            // zoneIds[1] set questComplete and open exit zone 2.
                            if (exitTriggered && player.getAction() == 3) {
                                if (player.x >= canvas.getPixelWidth() - 40) {
                                    player.stopMoving();
                                    player.setInputLock(true);
                                    engine.changeState(23);
                                }
                                return;
                            }
                            if (allKeysPresent(zoneIds[1])) {
                                questComplete = true;
                                playerTouchesRegion(exitZones[2]);
                                return;
                            }
                            break;
                        case 6:
                            // Stage 6: 9 kills start the ending. Then, in action 0, the player's
                            // mode becomes 5 once his box top reaches the checkpoint value of the
                            // turret's floor; in other actions, reaching y 0 changes to state 23
                            // and moves him to y -100.
                            if (!exitTriggered) {
                                if (killCount >= 9) {
                                    killCount = 9;
                                    exitTriggered = true;
                                    player.startEnding();
                                    return;
                                }
                                break;
                            }
                            if (player.getAction() == 0) {
                                int floor;
                                // Finds the first checkpoint row from index 1 whose y equals
                                // turret.y.
                                for (floor = 1; floor < player.checkpointPositions.length && turret.y != player.checkpointPositions[floor][1]; floor++) {
                                }
                                if (player.y + player.getCollisionBox()[1] <= player.checkpointValues[floor]) {
                                    player.setMode((byte) 5);
                                }
                                return;
                            }
                            if (player.y + player.collisionBox[1] <= 0) {
                                engine.changeState(23);
                                player.y = -100;
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
            return;
        }
        // Input path: input is polled and handled, enemies update only while flagT is set and no
        // skill bar is active, and a player in action 3 is stopped.
        InputState.poll();
        if (player != null) {
            player.updateInput();
        }
        if (!skipUpdate) {
            if (flagT && (settings == null || !settings.isActive())) {
                if (sceneType == 0) {
                    updateCollisions();
                } else {
                    RiverStage.update();
                }
            }
            updateEngineLayer();
            if (player != null && player.getAction() == 3) {
                player.stopMoving();
            }
        }
    }

    /**
     * Every key in keys must be in flagList. An empty flagList gives false even when keys is empty.
     */
    private static boolean allKeysPresent(int[] keys) {
        if (GameUtil.hasElements(flagList)) {
            for (int key : keys) {
                boolean found = false;
                for (int i = 0; i < flagList.size(); i++) {
                    if (key == ((Integer) flagList.elementAt(i)).intValue()) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    private static boolean playerTouchesRegion(short[] region) {
        if (player.getAction() == 0 && player != null && player.getCollisionBox() != null) {
            // Works on a copy of the collision box moved to the player's position, so the player's
            // own array stays unchanged.
            short[] box = new short[4];
            System.arraycopy(player.getCollisionBox(), 0, box, 0, box.length);
            box[0] += player.x;
            box[1] += player.y;
            if (GameUtil.overlaps(box, region)) {
                // On contact the player switches to mode 3, control bits drop to the fixed ones
                // and exitTriggered is set.
                player.setMode((byte) 3);
                setControlFlags(0);
                exitTriggered = true;
                return true;
            }
        }
        return false;
    }

    public static void setFlagT(boolean enabled) {
        flagT = enabled;
    }

    public static void pauseSprites() {
        setSpritesPaused(true);
    }

    private static void setSpritesPaused(boolean paused) {
        // Only on-foot stages; pauses or resumes each sprite's animation.
        if (sceneType == 0 && sprites != null) {
            for (int size = sprites.size() - 1; size >= 0; size--) {
                ((Actor) sprites.elementAt(size)).animation.setPaused(paused);
            }
        }
    }

    public static void resumeSprites() {
        setSpritesPaused(false);
    }

    public static void clearSprites() {
        // Disposes every actor in both lists and nulls them; resetStageVars creates them again.
        disposeAll(sprites);
        sprites = null;
        disposeAll(enemyQueue);
        enemyQueue = null;
    }

    public static void disposeAll(Vector vector) {
        // From the end so removal does not skip entries; null entries are left in the Vector.
        if (GameUtil.hasElements(vector)) {
            for (int size = vector.size() - 1; size >= 0; size--) {
                Actor actor = (Actor) vector.elementAt(size);
                if (actor != null) {
                    actor.dispose();
                    vector.removeElementAt(size);
                }
            }
        }
    }

    public static void clearImages(Image[] imageArr) {
        // Nulls each slot but keeps the array.
        if (imageArr != null) {
            int length = imageArr.length;
            while (true) {
                length--;
                if (length >= 0) {
                    imageArr[length] = null;
                } else {
                    return;
                }
            }
        }
    }

    public static void disposeAnim(AnimSprite animSprite) {
        if (animSprite != null) {
            animSprite.release();
        }
    }

    public static void disposeData(SpriteSheet spriteSheet) {
        if (spriteSheet != null) {
            spriteSheet.release();
        }
    }

    public static void disposeSprite(Actor actor) {
        if (actor != null) {
            actor.dispose();
        }
    }

    public static void disposeAnims(AnimSprite[] animSpriteArr) {
        if (animSpriteArr != null) {
            int length = animSpriteArr.length;
            while (true) {
                length--;
                if (length >= 0) {
                    disposeAnim(animSpriteArr[length]);
                } else {
                    return;
                }
            }
        }
    }

    public static void clearStageObjects() {
        disposeAll(stageObjects);
    }

    private static void releaseStageAssets() {
        // Frees what belongs to one attempt: actors, scene, turret, images and per-stage lists.
        // Loaded sheets, HUD sprites and the skill bar stay until unloadStage.
        disposeAll(overlays);
        overlays = null;
        clearSprites();
        RiverStage.release();
        disposeSprite(boat);
        boat = null;
        disposeSprite(player);
        player = null;
        disposeSprite(waterLayer);
        waterLayer = null;
        stageBackground = null;
        foregroundImage = null;
        tileImage = null;
        disposeAnim(backgroundLayer);
        backgroundLayer = null;
        disposeAll(stageObjects);
        if (pendingSprites != null) {
            pendingSprites.removeAllElements();
        }
        if (stageObjectIndex != null) {
            stageObjectIndex.removeAllElements();
        }
        disposeAll(overlayActors);
        overlayActors = null;
        disposeAll(spriteActors);
        spriteActors = null;
        disposeAll(enemies);
        enemies = null;
        disposeAll(effects);
        effects = null;
        disposeSprite(scene);
        scene = null;
        disposeSprite(turret);
        turret = null;
        if (origin != null) {
            origin.setPosition(0, 0);
        }
        System.gc();
    }

    public static void releaseSettings() {
        if (settings != null) {
            settings.release();
            settings = null;
        }
    }

    public static void unloadStage() {
        // Full teardown: map and ladder sprites, stage actors, sprite sheets, HUD and skill bar;
        // afterwards the control bits go back to GameScreen.pressedKey.
        clearEngine();
        releaseStageAssets();
        disposeData(dyoSheet);
        dyoSheet = null;
        clearImages(soulImages);
        soulImages = null;
        unloadMonsters();
        if (effectSheets != null) {
            for (int i = 0; i < effectSheets.length; i++) {
                disposeData(effectSheets[i]);
                effectSheets[i] = null;
            }
            effectSheets = null;
        }
        disposeAnims(hudSprites);
        hudSprites = null;
        clearImages(hudImages);
        hudImages = null;
        disposeAnims(barSprites);
        barSprites = null;
        hudIcon = null;
        releaseSettings();
        endingSeen = false;
        setControlFlags(GameScreen.pressedKey);
    }

    public static void clearEngine() {
        // Releases the map renderer and drops the canvas and the ladder sprites of stages 6 and 7.
        MenuScreen.release();
        canvas = null;
        disposeAnims(ladderSprites);
        ladderSprites = null;
        disposeAnim(extraSprite);
        extraSprite = null;
        disposeData(ladderSheet);
        ladderSheet = null;
    }

    // draws the image repeatedly across the view starting at offsetX and returns the wrapped offset
    private static int drawTiledStrip(Graphics2 g, Image image, int unusedX, int srcY, int width, int height, int offsetX, int y) {
        // One copy at offsetX, then copies one width apart until x passes the view. Example: width
        // 240 and offsetX -240 returns 0, keeping each offset within one width while callers
        // subtract their speed.
        g.drawRegion(image, 0, srcY, width, height, 0, offsetX, y, 0);
        for (int x = offsetX; x < Param.VIEW_WIDTH; x += width) {
            g.drawRegion(image, 0, srcY, width, height, 0, x + width, y, 0);
        }
        if (offsetX + width <= 0) {
            offsetX += width;
        }
        return offsetX;
    }

    private static void resetScrollTimers() {
        bgOffsetD = 0;
        bgOffsetC = 0;
        bgOffsetB = 0;
        bgOffsetA = 0;
    }

    private static void drawTileRow(Graphics2 g, int x, int y, int anchor) {
        // Anchored with 36 at (x, y); a second copy follows when the first ends inside the view.
        GameUtil.drawSprite(g, tileImage, x, y, 36);
        if (x + tileImage.getWidth() < Param.VIEW_WIDTH) {
            GameUtil.drawSprite(g, tileImage, x + tileImage.getWidth(), y, 36);
        }
    }

    public static void draw(Graphics2 g) {
        // Boat stages and normal stages prepare the plain map renderer, looping stages the looped
        // one.
        if (sceneType == 1) {
            MenuScreen.prepareNormal();
        } else if (!modeB && !modeA) {
            MenuScreen.prepareNormal();
        } else {
            MenuScreen.prepareLoop();
        }
        try {
            // Stage 2 has a horizon at y 300. Above it the background is clipped to below the
            // horizon, then foreground and bottom tile row are drawn; past column 20 the
            // background slides left and the foreground and tile row come in from the right;
            // elsewhere only the background shows.
            if (stageId == 2) {
                int horizon = GameUtil.identity(300);
                if (MenuScreen.getCamera().y <= horizon) {
                    if (MenuScreen.getCamera().y + Param.VIEW_HEIGHT - horizon >= 0) {
                        g.setClip(0, horizon - MenuScreen.getCamera().y, Param.CANVAS_WIDTH, Param.CANVAS_HEIGHT);
                        GameUtil.drawSprite(g, stageBackground, 0, horizon - MenuScreen.getCamera().y - 80, 0);
                        g.setClip(0, 0, Param.CANVAS_WIDTH, Param.CANVAS_HEIGHT);
                        if (player.velX < 0) {
                            tiltOffset += 2;
                        } else {
                            tiltOffset -= 2;
                        }
                        tiltOffset = tiltOffset < 0 ? 0 : tiltOffset;
                        if (player.getAction() == 0) {
                            tiltOffset = 0;
                        }
                        g.drawImage(foregroundImage, 0, 0, 0);
                        drawTileRow(g, 0, tiltOffset + Param.VIEW_HEIGHT, 36);
                    } else {
                        g.drawImage(foregroundImage, 0, 0, 0);
                        drawTileRow(g, 0, Param.VIEW_HEIGHT, 36);
                    }
                } else if (MenuScreen.getCamera().x + Param.VIEW_WIDTH >= 20 * Canvas2.tileWidth) {
                    // shift is how far the view's right edge is past column 20, in pixels.
                    int shift = MenuScreen.getCamera().x + Param.VIEW_WIDTH - 20 * Canvas2.tileWidth;
                    g.drawImage(stageBackground, -shift, 0, 0);
                    g.drawImage(foregroundImage, Param.VIEW_WIDTH - shift, 0, 0);
                    drawTileRow(g, Param.VIEW_WIDTH - shift, Param.VIEW_HEIGHT, 36);
                } else {
                    GameUtil.drawSprite(g, stageBackground, 0, 0, 0);
                }
            } else {
                if (stageBackground != null) {
                    g.drawImage(stageBackground, 0, 0, 0);
                }
                if (tileImage != null) {
                    if (stageId != 8 && stageId != 7) {
                        if (stageId == 9) {
                            // Stage 9 parallax: strips B, C and D scroll 4, 11 and 16 px per
                            // frame; D is drawn at three heights sharing one offset.
                            bgOffsetB = drawTiledStrip(g, tileImage, 0, 49, 264, 26, bgOffsetB, 200) - 4;
                            bgOffsetC = drawTiledStrip(g, tileImage, 0, 75, 312, 48, bgOffsetC, 226) - 11;
                            drawTiledStrip(g, tileImage, 0, 123, 360, 15, bgOffsetD, 274);
                            drawTiledStrip(g, tileImage, 0, 123, 360, 15, bgOffsetD, 289);
                            bgOffsetD = drawTiledStrip(g, tileImage, 0, 123, 360, 15, bgOffsetD, 304) - 16;
                        } else {
                            // Stage 3: the strip sits on the view's bottom edge and repeats to the
                            // right.
                            int tileWidth = tileImage.getWidth();
                            g.drawImage(tileImage, bgScrollX, Param.VIEW_HEIGHT - tileImage.getHeight(), 0);
                            for (int x = bgScrollX; x + tileWidth < Param.VIEW_WIDTH; x += tileWidth) {
                                g.drawImage(tileImage, x + tileWidth, Param.VIEW_HEIGHT - tileImage.getHeight(), 0);
                            }
                            if (bgScrollX + tileWidth <= 0) {
                                bgScrollX = 0;
                            } else if (scrollEnabled) {
                                bgScrollX--;
                            }
                        }
                    } else {
                        // Stages 7 and 8: strip A scrolls 2 px per frame (on stage 7 only while
                        // the player's facing is not 1), B 6, C 16 and D 25.
                        bgOffsetA = drawTiledStrip(g, tileImage, 0, 0, 240, 49, bgOffsetA, 181);
                        if (stageId == 7) {
                            if (player.facing != 1) {
                                bgOffsetA -= 2;
                            }
                        } else {
                            bgOffsetA -= 2;
                        }
                        bgOffsetB = drawTiledStrip(g, tileImage, 0, 49, 264, 26, bgOffsetB, 230) - 6;
                        bgOffsetC = drawTiledStrip(g, tileImage, 0, 75, 312, 48, bgOffsetC, 256) - 16;
                        bgOffsetD = drawTiledStrip(g, tileImage, 0, 123, 360, 15, bgOffsetD, 304) - 25;
                    }
                }
            }
            if (stageId == 2 && scene != null) {
                scene.draw(g);
            }
            if (backgroundLayer != null) {
                backgroundLayer.draw(g, 0, 0);
                backgroundLayer.update();
            }
            // Stage 7 draws a scrolled map, stage 6 a looped one, boat stages their river world,
            // and other stages the map with a 48 px drop when loadedStage is 8.
            if (modeA) {
                MenuScreen.drawScrolled(g, viewOffset);
                if (player != null) {
                    player.drawModeA(g);
                }
            } else if (modeB) {
                MenuScreen.drawLooped(g);
                if (player != null) {
                    player.drawModeB(g);
                }
            } else if (sceneType == 1) {
                RiverStage.draw(g);
            } else {
                int mapY = 0;
                if (loadedStage == 8) {
                    mapY = 48;
                }
                MenuScreen.drawMap(g, 0, mapY);
                if (stageId == 5) {
                    MenuScreen.drawOverlay(g);
                }
            }
        } catch (Exception e) {
        }
        if (waterLayer != null) {
            waterLayer.draw(g);
        }
        // Scenes not in the foreground are drawn under the actors, except on stages 0, 2 and 5;
        // the others are drawn after the HUD.
        boolean sceneDrawnEarly = scene != null && stageId != 0 && stageId != 5 && stageId != 2 && !scene.isForeground();
        if (sceneDrawnEarly) {
            scene.draw(g);
        }
        drawList.removeAllElements();
        if (sceneType == 1) {
            RiverStage.drawOverlay(g);
            if (boat != null) {
                boat.draw(g);
            }
        } else {
            if (stageObjects != null && stageObjects.size() > 0) {
                for (int i = 0; i < stageObjects.size(); i++) {
                    Actor actor = (Actor) stageObjects.elementAt(i);
                    // Layer-2 actors are held back and drawn after the player, the others at once.
                    if (actor.getLayer() == 2) {
                        drawList.addElement(actor);
                    } else {
                        actor.draw(g);
                    }
                }
            }
            if (GameUtil.hasElements(sprites)) {
                for (int i = sprites.size() - 1; i >= 0; i--) {
                    Actor actor = (Actor) sprites.elementAt(i);
                    if (actor.getLayer() == 2) {
                        drawList.addElement(actor);
                    } else {
                        actor.draw(g);
                    }
                }
            }
            if (player != null) {
                player.draw(g);
            }
            if (drawList != null && drawList.size() > 0) {
                for (int i = drawList.size() - 1; i >= 0; i--) {
                    ((Actor) drawList.elementAt(i)).draw(g);
                }
            }
        }
        // The extra actor lists, pickups and effects near the view go on top.
        drawActors(g, overlayActors);
        drawActors(g, spriteActors);
        drawActors(g, enemies);
        if (GameUtil.hasElements(overlays)) {
            for (int i = 0; i < overlays.size(); i++) {
                Actor pickup = (ItemPickup) overlays.elementAt(i);
                if (isNearPlayer(pickup.x, pickup.y)) {
                    pickup.draw(g);
                }
            }
        }
        if (GameUtil.hasElements(effects)) {
            for (int i = 0; i < effects.size(); i++) {
                SegmentedEnemy effect = (SegmentedEnemy) effects.elementAt(i);
                if (isNearPlayer(GameUtil.toPixels(effect.x), GameUtil.toPixels(effect.y))) {
                    effect.draw(g);
                }
            }
        }
        if (modeA && player != null) {
            player.drawModeAOverlay(g);
        }
        if (stageId != 5) {
            MenuScreen.drawOverlay(g);
        }
        if (modeB) {
            player.drawModeBOverlay(g);
        }
        if (drawHud) {
            if (sceneType == 0 && running) {
                if (hudSprites != null) {
                    // The level-up animation replaces the normal HUD sprites until it finishes.
                    if (hitSlot >= 0) {
                        hudSprites[3].draw(g, 0, Param.VIEW_HEIGHT);
                        hudSprites[3].update();
                        if (hudSprites[3].isFinished()) {
                            hitSlot = -1;
                        }
                    } else {
                        hudSprites[0].draw(g, 0, Param.VIEW_HEIGHT);
                        hudSprites[0].update();
                        // A finished sequence-1 animation turns back into sequence 0 with
                        // animation frame * 2.
                        if (hudSprites[0].getSequence() == 1 && hudSprites[0].isFinished()) {
                            int frame = hudSprites[0].getAnimation();
                            hudSprites[0].setSequence(0);
                            hudSprites[0].setAnimation(frame * 2);
                        }
                        int character = player.getCharacter();
                        // Below level 3 the character tile is clipped to a bar 36 px wide at full
                        // progress; e.g. progress 5 of a threshold of 10 shows 18 px.
                        if (hitCounts[character] < 3) {
                            int progressWidth = 36 * hitProgress[character] / Param.LEVEL_THRESHOLDS[character][hitCounts[character] + 1];
                            g.setClip(20, Param.VIEW_HEIGHT - 5, progressWidth, 6);
                        }
                        hudSprites[2].draw(g, 0, Param.VIEW_HEIGHT);
                        hudSprites[2].update();
                        g.setClip(0, 0, Param.CANVAS_WIDTH, Param.CANVAS_HEIGHT);
                        hudSprites[1].draw(g, 0, Param.VIEW_HEIGHT);
                        hudSprites[1].update();
                        hudSprites[4].draw(g, 0, Param.VIEW_HEIGHT);
                        hudSprites[4].update();
                    }
                }
                if (showHitEffect) {
                    blinkCounter++;
                    // The banner blinks on 500 ms halves of the system clock; its row comes from
                    // the character stored in blinkCounter's high byte.
                    if (System.currentTimeMillis() / 500L % 2L == 0L) {
                        g.setColor(16777215);
                        int slot = (blinkCounter & 0x7f00) >> 8;
                        g.drawRegion(hudImages[5], 0, slot * 21, 38, 21, 0, Param.HUD_X, 104, 24);
                        g.drawRegion(hudImages[5], 0, 63, 38, 21, 0, Param.HUD_X, 104, 20);
                        g.drawRegion(hudImages[5], 0, 84, 38, 21, 0, Param.HUD_X + 38, 104, 20);
                    }
                    if ((blinkCounter & 0x7f) >= 20) {
                        blinkCounter = 0;
                        showHitEffect = false;
                    }
                }
                if (shakeTimer > 0) {
                    GameStateMachine.drawBackground(g);
                    if (++shakeTimer >= 32) {
                        shakeTimer = 0;
                    }
                }
                if (flashTimer > 0) {
                    if (++flashTimer >= 20) {
                        flashTimer = 0;
                    }
                    g.drawImage(hudImages[6], Param.HUD_X, 65, 17);
                }
            }
            int digitX = 0;
            // Example: 95 seconds left gives minutes 1 and seconds 35, so digitBuffer holds 0, 1,
            // 10, 3, 5.
            int remaining = currentTimeLimit() - frameOffset;
            if (!timerPaused && remaining >= 0) {
                int seconds = remaining / GameScreen.frameDivisor;
                int secondPart = seconds % 60;
                int minutes = seconds / 60;
                int minutePart = minutes % 60;
                digitBuffer[0] = minutePart / 10;
                digitBuffer[1] = minutePart % 10;
                digitBuffer[2] = 10;
                digitBuffer[3] = secondPart / 10;
                digitBuffer[4] = secondPart % 10;
                digitX = -14 + Param.HUD_X;
                // Drawing starts at index 1, so the tens digit of the minutes is not shown.
                for (int i = 1; i < 5; i++) {
                    if (hudImages != null) {
                        g.drawRegion(hudImages[0], digitBuffer[i] * 7, 0, 7, 7, 0, digitX + 7 * (i - 1), 40, 20);
                    }
                }
            }
            if (stageId > 0) {
                // Digits are drawn from the right; e.g. 305 draws 5, then 0, then 3 at 9 px steps.
                int shownScore = totalScore >= 999999999 ? 999999999 : totalScore;
                digitX = Param.CANVAS_WIDTH - 4;
                int rest = shownScore;
                do {
                    int digit = rest % 10;
                    rest /= 10;
                    g.drawRegion(hudImages[1], digit * 9, 0, 9, 11, 0, digitX, 2, 24);
                    digitX -= 9;
                } while (rest > 0);
            }
            if (isHardMode) {
                // The target (3, or 9 on stage 6) is drawn rightmost, then cell 10, then the kill
                // count to its left.
                int rightX = Param.CANVAS_WIDTH - 4;
                digitBuffer[0] = 3;
                if (modeB) {
                    digitBuffer[0] = 9;
                }
                digitBuffer[1] = 10;
                digitBuffer[2] = killCount % 10;
                // A count of 10 or more is cut back to 9 here too.
                if (killCount >= 10) {
                    killCount = 9;
                    digitBuffer[1] = 10;
                    digitBuffer[2] = killCount % 10;
                }
                for (int i = 0; i < 3; i++) {
                    g.drawRegion(hudImages[4], digitBuffer[i] * 11, 0, 11, 12, 0, rightX - i * 11, 23, 24);
                }
                if (!iconHidden) {
                    g.drawRegion(hudIcon, 0, 0, 20, 21, 0, rightX - 33 - 8 + 6, 34, 40);
                }
            } else if (showSkill) {
                g.drawRegion(hudIcon, 0, 0, 26, 22, 0, digitX - 6, 38, 40);
            }
            int lagWidth = 0;
            // The active actor must exist whenever the HUD is drawn.
            int health = activeActor().health;
            if (health > 0) {
                // the lagging part of the health bar shrinks towards the current health
                if (timerValue > health + 4) {
                    // Example: lag 80 and health 50 become 74, then 70, and so on until within 4,
                    // when the lag snaps to 50.
                    timerValue -= (timerValue - health) / 5;
                    timerValue = timerValue < health + 4 ? health : timerValue;
                    lagWidth = timerValue * 83 / Param.MAX_HEALTH[GameScreen.scaleIndex];
                }
                barSprites[1].draw(g, 0, 0);
                barSprites[1].update();
                if (timerValue > health) {
                    g.setClip(50, 13, lagWidth, 5);
                    barSprites[0].setFrame(2);
                    barSprites[0].draw(g, 0, 0);
                    g.setClip(0, 0, Param.CANVAS_WIDTH, Param.CANVAS_HEIGHT);
                }
                // Full health fills 83 px from x 50; e.g. half health fills 41 px.
                g.setClip(50, 13, health * 83 / Param.MAX_HEALTH[GameScreen.scaleIndex], 5);
                barSprites[0].setFrame(1);
                barSprites[0].draw(g, 0, 0);
                g.setClip(0, 0, Param.CANVAS_WIDTH, Param.CANVAS_HEIGHT);
                // Lives show as cell 10 followed by lives % 10.
                if (lives >= 0) {
                    digitBuffer[0] = 10;
                    digitBuffer[1] = lives % 10;
                    for (int i = 0; i < 2; i++) {
                        g.drawRegion(hudImages[3], digitBuffer[i] * 11, 0, 11, 12, 0, 46 + i * 11, 33, 20);
                    }
                }
            } else {
                // At 0 health the bar switches once to frame 3 and plays it without looping.
                if (barSprites[0].getFrame() != 3) {
                    barSprites[0].setFrame(3);
                    barSprites[0].setLooping(false);
                }
                barSprites[0].draw(g, 0, 0);
                barSprites[0].update();
            }
            barSprites[3].draw(g, Param.CANVAS_WIDTH, 0);
            barSprites[3].update();
        }
        // Foreground scenes are drawn above the HUD; stage 2's scene was already drawn with its
        // background.
        if (scene != null && !sceneDrawnEarly && stageId != 2) {
            scene.draw(g);
        }
        if (settings != null) {
            settings.draw(g);
        }
        dialog.draw(g);
    }

    public static int currentTimeLimit() {
        // Example: stage 5 has 5 minutes, so the limit is 300 * GameScreen.frameDivisor frames.
        return stageTimes[stageId] * 60 * GameScreen.frameDivisor;
    }

    public static void storeTimeout() {
        // Stores a run that is out of lives: lives 0, full health, clock 0, and score 0 after
        // totalScore is kept in lastTotalScore.
        GameScreen.playerStats[7] = 0;
        GameScreen.playerStats[19] = Param.MAX_HEALTH[GameScreen.scaleIndex];
        GameScreen.playerStats[8] = totalScore;
        lastTotalScore = totalScore;
        GameScreen.playerStats[8] = 0;
        GameScreen.playerStats[6] = 0;
        saveCounters();
        GameScreen.saveNames();
    }

    public static void restartFromTimeout() {
        System.out.println(" set_TimeOutLater.................");
        // Saves the remaining lives with full health, clearing the clock after a time-up, and
        // returns to state 1. A player restarts through player.restart; a boat stage is reloaded
        // through advanceFrame with restartPending set.
        GameScreen.playerStats[7] = lives;
        GameScreen.playerStats[19] = Param.MAX_HEALTH[GameScreen.scaleIndex];
        if (timeUp) {
            GameScreen.playerStats[6] = 0;
        }
        saveCounters();
        GameScreen.saveNames();
        engine.changeState(1);
        if (player != null) {
            player.restart();
        } else if (boat != null) {
            restartPending = true;
            advanceFrame();
        }
    }

    /**
     * Runs when the player is out of lives. When lives is still 0 or more, play restarts directly.
     * Otherwise play continues only if the applicable Account.confirm call succeeds, and
     * anything else leads to state 21.
     */
    public static void handleTimeout() {
        if (lives < 0) {
            // On stage 0 or with a signed-in account, only a successful confirm(2) on a later
            // stage continues; everything else goes to state 21.
            if (stageId <= 0 || Account.isSignedIn()) {
                if (stageId > 0 && Account.isSignedIn() && Account.confirm(2)) {
                    restartFromTimeout();
                    return;
                }
                engine.changeState(21);
                return;
            } else if (Account.confirm(0)) {
                GameScreen.saveNamesNow();
            } else {
                engine.changeState(21);
                return;
            }
        }
        restartFromTimeout();
    }
}
