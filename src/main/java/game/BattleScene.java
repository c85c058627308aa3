/*
 * Runs one rhythm battle screen. loadStep pulls a stage's tracks, sprites and images one resource
 * per call, and start and resetStage prepare a run. tick and paint then drive a numbered state
 * through fade-in, intro slide, dialog, optional tutorial, play, exit slide and results. During
 * play the current Track is updated and drawn each tick, while onHit, onMiss and nextStage change
 * the combo, rating counts, life gauge and current track. tickStep, stepLength and pixelScale
 * derive from the current track's tempo and convert between track time, ticks and pixels.
 * stageIndex, hitCounts and resultScores are static, so all instances share them.
 */
package game;

import unnamed.Account;
import unnamed.AnimSprite;
import unnamed.Canvas2;
import unnamed.Controller;
import unnamed.Graphics2;
import unnamed.Image;
import unnamed.InputState;
import unnamed.LeaderboardScreen;
import unnamed.MathUtil;
import unnamed.MenuScreen;
import unnamed.ResourceLoader;
import unnamed.SoundManager;
import unnamed.SpriteSheet;
import unnamed.Track;

/**
 * loadStep and loadProgress serve loading; start, tick, paint, pause and leave are the remaining
 * Screen callbacks, and all of them act on the instance fields below.
 */
public final class BattleScene implements com.sega.mobile.framework.Screen {
    /**
     * Key masks tested in order by pressedKeyIndex, whose result is compared with a lane number;
     * updateInputFlags uses the same three masks for the three button slots.
     */
    private static final int[] KEY_CODES = { 1040, 2112, 4128 };
    /**
     * Scene phase used by tick and paint: 1 fade-in, 2 intro slide, 3 dialog, 4 tutorial, 5 play,
     * 6 gauge emptied, 7 exit slide, 8 fade-out, 10 stats panel, 11 retry-or-quit prompt, 12 music
     * prompt, 13 pause, 15 leaderboard.
     */
    private int state;
    private int loadIndex;
    private String topText;
    private String bottomText;
    /**
     * Highest comboCount reached; onHit and nextStage raise it, and state 7 scores it at 200 per
     * combo.
     */
    private int maxCombo;
    /**
     * Set to 0 right after a scoring hit, then raised by one per updateCounters call up to 3;
     * drawScore uses it as the frame for digits that just changed.
     */
    private int hitRating;
    /**
     * Per-tick advance in track time, 64000 divided by the current tempo; with tempo 120 it is
     * 533. nextStage recomputes it for each new track.
     */
    private int tickStep;
    /**
     * Four ticks' worth of track time (tickStep shifted left by two); onHit divides timing errors
     * by it, and drawNote uses it to time the dash animation.
     */
    private int stepLength;
    private static String rewardText = null;
    /**
     * 0 picks the left option of the music prompt, 1 the right one.
     */
    private int menuSelection = 0;
    private String[] menuItems = { "该模式需要您配合", "音乐的节奏", "是否打开背景音乐?" };
    public static final String[] RESULT_LABELS = { "最大连击", "完美击杀", "优秀击杀", "一般击杀" };
    /**
     * [0] is the combo score and [1] to [3] the per-rating scores, written when the exit slide
     * ends.
     */
    public static int[] resultScores = new int[5];
    private int retryCount = 0;
    /**
     * Number of tracks per stage; loadStep sizes the tracks array from it, and nextStage stops
     * advancing at the last one.
     */
    private static int[] trackCounts = { 3, 3, 3 };
    /**
     * Per-stage index into StageData.resourcePaths, passed as the second path to every Track.load
     * call for that stage.
     */
    private static int[] trackNameIds = { 25, 26, 27 };
    private int[] extraIds = new int[0];
    /**
     * One counter per afterimage of the attack pose; -1 means idle, otherwise the frame shown,
     * counting up to the attack duration.
     */
    private int[] flashFrames;
    /**
     * Frame of the current attack pose, counting from 0 (set by onHit) up to attackDurations minus
     * one; -1 when not attacking, which makes drawPlayer show the idle pose.
     */
    private int attackFrame;
    /**
     * Slide in track time, used by the intro (from -200 up to 0) and the exit slide (from 0 past
     * 800); drawPlayer turns it into pixels through anchorScale and pixelScale.
     */
    private int slideX;
    /**
     * Intro appearance counter; -1 hides the appearance sprite, otherwise tick counts it up to 6
     * and drawPlayer shows that frame of animation 12.
     */
    private int introCounter;
    /**
     * Life gauge from 0 to 100, starting at 30; hits raise it, misses lower it by 10, and -1 marks
     * that the depletion animation has started in state 6.
     */
    private int gauge;
    /**
     * Index within tracks of the track now playing; because it is static, resetStage must zero it.
     */
    private static int stageIndex = 0;
    private Track[] tracks;
    /**
     * 3000000 divided by the first track's tempo; x * 800 / pixelScale turns track time into
     * timeLeft units, and a * offset / pixelScale turns it into pixels.
     */
    private int pixelScale;
    /**
     * Tutorial clock, starting at 1000 and falling each tick; each tutorial note sits timeLeft
     * minus its noteSpawnX away from the hit point.
     */
    private int timeLeft;
    /**
     * Track time accumulated in state 6; it decides when that state ends and shifts the notes
     * drawn in it.
     */
    private int elapsedTicks;
    /**
     * Counts per rating: [0] best, [1] second, [2] third, [3] misses.
     */
    private static int[] hitCounts;
    /**
     * Set by onMiss; drawPlayer draws one tinted frame and then clears it.
     */
    private boolean flashActive;
    /**
     * Set to 0 when a hit raises the tens digit of hitTotal, then counted up to 2 by
     * updateCounters; while it is below 2, drawScore shows the combo burst frame.
     */
    private int comboEffect;
    private AnimSprite playerSprite;
    private AnimSprite noteSprite;
    private Image[] effectImages;
    private AnimSprite hudSprite;
    private AnimSprite scoreSprite;
    private int hitTotal;
    private Image backgroundImage;
    private Image signImage;
    private AnimSprite stageSprite;
    private Image cloudImage;
    /**
     * Tick counter compared against the periods in bgTickRates.
     */
    private int bgFrame;
    private int comboCount;
    /**
     * Background tile scroll, wrapped into 0 up to the image width and height.
     */
    private int bgOffsetX;
    private int bgOffsetY;
    /**
     * Scroll of the stage 2 ground strip, moving 9 px left per tick and kept within -661 to 0;
     * drawBackground draws two copies 662 px apart.
     */
    private int scrollOffset;
    /**
     * Alternates between 0 and 1 on each stage 2 tick and picks the overlay frame.
     */
    private int layerFlip;
    /**
     * Stage 2 overlay scroll, moving 20 px left per tick and kept within -3839 to 0.
     */
    private int layerOffset;
    /**
     * Per stage, how many background tiles to draw across and down; drawBackground also draws one
     * extra row and column at index -1 to cover the gap that the scroll offset opens.
     */
    private static int[][] tileCounts = { { 1, 1 }, { 2, 4 }, { 1, 1 } };
    /**
     * Per stage, for x then y: {period in ticks, pixels added each period}. Stage 1 drifts 2 px
     * left and 1 px down every tick; the other stages stay still.
     */
    private static int[][][] bgTickRates = { { { 1, 0 }, { 1, 0 } }, { { 1, -2 }, { 1, 1 } }, { { 1, 0 }, { 1, 0 } } };
    /**
     * Intro pause timer, with 64 added per tick to match frameInterval; -1 when not running.
     */
    private int timedEventTick;
    private int previousState;
    private int animFrame;
    /**
     * Attack pose chosen by onHit from the lane (lane 0 gives 1, lane 1 gives 0, lane 2 gives 2);
     * it indexes attackSprites and attackDurations.
     */
    private int hitKind;
    /**
     * True while a tutorial note waits at the hit point for its key; the background, animations
     * and clock are frozen meanwhile.
     */
    private boolean attackActive;
    /**
     * Next tutorial note, from 0 to 3.
     */
    private int noteIndex;
    private AnimSprite targetSprite;
    /**
     * Per-stage animation ids for the player: the idle pose, the attack overlay and one attack
     * pose per hitKind; attackDurations gives each attack's frame count.
     */
    private static int[] playerSpriteIds = { 5, 5, 0 };
    private static int[] attackSpriteIds = { 11, 11, 10 };
    private static int[][] attackSprites = { { 7, 8, 9 }, { 7, 8, 9 }, { 2, 3, 4 } };
    private static int[][] attackDurations = { { 4, 4, 4 }, { 4, 4, 4 }, { 4, 4, 4 } };
    /**
     * Per-stage base position of the player sprite.
     */
    private static int[][] playerPos = { { 50, 50 }, { 44, 291 }, { 40, 200 } };
    /**
     * Opacity of each of the three afterimages, weakest first.
     */
    private static int[] layerAlphas = { 32, 64, 128 };
    /**
     * Per stage and per ghost, the offset of the trailing ghosts drawn while slideX is not zero.
     */
    private static int[][][] effectOffsets = { { { -14, -24 }, { -12, -21 }, { -8, -14 } },
            { { -24, 14 }, { -21, 12 }, { -14, 8 } }, { { -28, 0 }, { -24, 0 }, { -16, 0 } } };
    /**
     * Per-stage offset of the intro appearance sprite from playerPos.
     */
    private static int[][] playerOffsets = { { 50, 15 }, { 15, -50 }, { 15, -50 } };
    /**
     * Per-stage note animations and cycle lengths for idle, dash and hit; each frame is picked by
     * the tick count modulo the cycle.
     */
    private static int[] idleSpriteIds = { 2, 2, 0 };
    private static int[] dashSpriteIds = { 3, 3, 1 };
    private static int[] hitSpriteIds = { 5, 5, 4 };
    private static int[] idleCycles = { 6, 6, 6 };
    private static int[] dashCycles = { 6, 6, 6 };
    private static int[] hitCycles = { 5, 5, 5 };
    /**
     * Per stage, the x and y pixels moved per pixelScale units of offset; stage 2 moves only
     * horizontally, at half a pixel per timeLeft unit.
     */
    private static int[][] anchorScale = { { 200, 346 }, { 346, -200 }, { 400, 0 } };
    /**
     * Per-stage fixed pixel shift added to every note position.
     */
    private static int[][] anchorOffsets = { { -6, 50 }, { 50, 35 }, { 14, 50 } };
    /**
     * Rating shown on the hit marker: 0 to 2 for the three hit ratings, 3 for none.
     */
    private int pulseLevel;
    private int pulseFrame;
    /**
     * Ring of three rising rating labels, each with a level (3 means empty) and a frame; ringIndex
     * points at the newest.
     */
    private int[] pulseLevels;
    private int[] pulseFrames;
    private int ringIndex;
    /**
     * Per label frame index from 0 to 7: the sprite frame, the pixels risen and the opacity.
     */
    private static int[] pulseFrameTable = { 0, 1, 2, 3, 4, 4, 4, 4, 4 };
    private static int[] pulseRise = { 0, 0, 2, 4, 6, 8, 10, 12 };
    private static int[] pulseAlphas = { 255, 255, 225, 200, 175, 150, 125, 100, 75 };
    /**
     * Per button slot: 0 or 1 while its pressed animation plays, 2 at rest; resetStage sets 3,
     * which also shows the rest frame.
     */
    private int[] buttonTimers;
    /**
     * {resting animation, pressed animation} per button slot.
     */
    private static int[][] buttonSpriteIds = { { 0, 1 }, { 2, 3 }, { 4, 5 } };
    /**
     * Per-stage screen position of each of the three buttons.
     */
    private static int[][][] buttonPos = { { { 40, 256 }, { 96, 240 }, { 152, 256 } },
            { { 41, 60 }, { 97, 44 }, { 153, 60 } }, { { 41, 39 }, { 97, 23 }, { 153, 39 } } };
    /**
     * Lagging gauge level; it falls by one per tick toward gauge but jumps up at once, so a loss
     * shows as a shrinking band.
     */
    private int gaugeDisplay;
    private AnimSprite gaugeSprite;
    private Image titleImage;
    private Image nameImage;
    private AnimSprite dialogSprite;
    private int spareCounter = 0;
    /**
     * Dialog panel slide step: 5 is fully off screen and 0 fully in; counted down on entry and up
     * on exit.
     */
    private int phaseCounter;
    private boolean textDone;
    /**
     * Dialog lines per stageId; the "<n>" marker is not shown as text but clears the box for a new
     * page.
     */
    private String[][] dialogLines = { { "！！有埋伏？", "<n>", "别小看人了！", "来吧！！" },
            { "！！是援兵吗？", "怎么来得那么快？" },
            { "来吧！让你们尝", "尝鬼影刀的厉害！" } };
    /**
     * Typing cursor: the current line, the first line of the page, the characters shown, the
     * upward scroll (-1 when not scrolling) and the hold timer.
     */
    private int lineIndex;
    private int lineStart;
    private int charIndex;
    private int lineScroll;
    private int charDelay;
    /**
     * Per-stage position of the hit marker; notes, target, hit effect and labels are all placed
     * relative to it.
     */
    private static int[][] drawPos = { { 88, 78 }, { 66, 219 }, { 65, 151 } };
    /**
     * Dialog step: 1 while panels slide in, 2 while typing and waiting, 3 while sliding out, 0
     * when done.
     */
    private int subPhase;
    private int stageId;
    private boolean[] hitFlags;
    /**
     * Tutorial notes indexed by noteIndex: distance from start in timeLeft units, lane key, length
     * in ticks before the hit point where the note stops, target animation and button slot.
     */
    private static int[] noteSpawnX = { 600, 400, 200 };
    private static byte[] trackLanes = { 0, 2, 1 };
    private static int[] noteLengths = { 4, 2, 0 };
    private static int[] noteSpriteRows = { 8, 9, 2 };
    private static int[] comboSlots = { 0, 2, 1 };
    private static int[] targetOffset = { 42, -28 };
    /**
     * True when the tutorial (state 4) runs before play.
     */
    private boolean autoStart;
    private Image bonusImage;
    /**
     * Bonus display counter: 0 before the 100th hit, 1 to 41 while shown, higher once the display
     * is over.
     */
    private int rewardStep;
    private int rewardAlpha;
    /**
     * Fade steps for the bonus tint, as percentages of 255 subtracted after each of the first
     * shown frames.
     */
    private static int[] scoreTable;
    /**
     * Coins granted at 100 hits: [0] in debugMode, [1] otherwise.
     */
    private static int[] coinRewards;

    static {
        scoreTable = new int[] { 0, 30, 15, 10, 5, 4, 3, 2, 1, 0 };
        coinRewards = new int[] { 5, 10 };
    }

    @Override
    public final int frameInterval() {
        return 64;
    }

    @Override
    public final void start() {
        this.pulseFrame = 0;
        hitCounts = new int[4];
        this.buttonTimers = new int[3];
        // Marks battle mode in the shared GameState; leave sets it back to 0.
        GameState.gameMode = 3;
        resetStage();
        // Takes one fade step now, after resetStage has chosen fade mode 1.
        GameUtil.stepFade();
    }

    @Override
    public final void leave() {
        // Resets sound enablement from musicOn and the level from the volume setting, undoing the
        // volume-0 enable that the music prompt may have made.
        SoundManager.setMusicOn(GameScreen.musicOn);
        GameUtil.setVolumeLevel(GameScreen.volumeIndex);
        GameScreen.loader = null;
        this.bonusImage = null;
        this.tracks = null;
        // Each sprite is released and its field nulled, so the null checks skip it on any later
        // leave.
        if (this.playerSprite != null) {
            this.playerSprite.release();
            this.playerSprite = null;
        }
        if (this.noteSprite != null) {
            this.noteSprite.release();
            this.noteSprite = null;
        }
        if (this.effectImages != null) {
            for (int i = this.effectImages.length - 1; i >= 0; i--) {
                this.effectImages[i] = null;
            }
            this.effectImages = null;
        }
        if (this.hudSprite != null) {
            this.hudSprite.release();
            this.hudSprite = null;
        }
        if (this.scoreSprite != null) {
            this.scoreSprite.release();
            this.scoreSprite = null;
        }
        if (this.gaugeSprite != null) {
            this.gaugeSprite.release();
            this.gaugeSprite = null;
        }
        this.backgroundImage = null;
        this.signImage = null;
        if (this.stageSprite != null) {
            this.stageSprite.release();
            this.stageSprite = null;
        }
        if (this.targetSprite != null) {
            this.targetSprite.release();
            this.targetSprite = null;
        }
        this.cloudImage = null;
        this.titleImage = null;
        this.nameImage = null;
        if (this.dialogSprite != null) {
            this.dialogSprite.release();
            this.dialogSprite = null;
        }
        // Requests collection once the large images are dropped.
        System.gc();
        // In debugMode, also restarts music 0 and reloads the title images.
        if (GameScreen.debugMode) {
            GameUtil.playMusic(0, true);
            GameScreen.instance.loadTitleImages();
        }
        // Clears the flag that the constructor set.
        GameScreen.sceneReady = false;
        GameState.gameMode = 0;
    }

    @Override
    public final void pause() {
        showPauseMenu();
    }

    private void showPauseMenu() {
        // Sound stops on every pause path.
        SoundManager.stopAll();
        // Pausing during play goes straight to the retry-or-quit prompt. Other states save
        // themselves in previousState and show the plain pause screen, and pausing again while
        // already paused changes nothing.
        if (this.state == 5) {
            this.state = 11;
        } else if (this.state != 11 && this.state != 13) {
            this.previousState = this.state;
            this.state = 13;
            this.bottomText = "";
            this.topText = "";
        }
    }

    @Override
    public final void paint(Graphics2 g) {
        // Each frame clears the 240x320 screen and then draws the state's layers back to front;
        // any exception, such as one caused by an asset that failed to load, ends that frame
        // silently.
        try {
            g.setColor(16777215);
            g.fillRect(0, 0, 240, 320);
            switch (this.state) {
                case 1:
                    drawBackground(g);
                    drawOverlay(g);
                    GameUtil.drawFade(g);
                    break;
                case 2:
                    drawBackground(g);
                    drawPlayer(g);
                    drawOverlay(g);
                    break;
                case 3:
                    drawBackground(g);
                    drawPlayer(g);
                    drawOverlay(g);
                    this.dialogSprite.setAnimation(0);
                    // With phaseCounter 5 the lower panel sits 90 px below the screen and the left
                    // panel 180 px to the left; at 0 both are in place. For example, phaseCounter
                    // 2 puts them 36 px down and 72 px left.
                    this.dialogSprite.draw(g, 0, 320 + ((90 * this.phaseCounter) / 5));
                    this.dialogSprite.setAnimation(1);
                    this.dialogSprite.draw(g, 0 - ((180 * this.phaseCounter) / 5), 320);
                    g.drawImage(this.titleImage, 0 - ((this.titleImage.getHeight() * this.phaseCounter) / 5), 320, 36);
                    if (this.subPhase == 2) {
                        // Clip windows keep the name tag and the two text lines inside the dialog
                        // box; lines scrolled above y 263 or below y 313 are cut off.
                        g.setClip(67, 244, 59, 14);
                        g.drawImage(this.nameImage, 96, 230, 17);
                        g.setClip(85, 263, 140, 50);
                        String[] lines = this.dialogLines[this.stageId];
                        g.setFont(0);
                        g.setColor(0);
                        // On a page's first line only the typed part is drawn, at y 288. On later
                        // lines the previous line sits at 288 and the line being typed at 313, and
                        // both are lifted by lineScroll during a scroll.
                        if (this.lineIndex == this.lineStart) {
                            g.drawString(lines[this.lineIndex].substring(0, this.charIndex), 85, 288, 36);
                        } else {
                            g.drawString(lines[this.lineIndex - 1], 85, 288 - (this.lineScroll == -1 ? 0 : this.lineScroll), 36);
                            g.drawString(lines[this.lineIndex].substring(0, this.charIndex), 85, 313 - (this.lineScroll == -1 ? 0 : this.lineScroll), 36);
                        }
                        if (!this.textDone) {
                            // "<n>" starts a fresh page of dialog text
                            if (lines[this.lineIndex].equals("<n>")) {
                                this.lineScroll = -1;
                                int next = this.lineIndex + 1;
                                this.lineIndex = next;
                                this.lineStart = next;
                                this.charIndex = 0;
                            }
                            // Typing advances one character per paint. A finished first line of a
                            // page starts a scroll at once, while a finished later line first
                            // waits for charDelay; on the last line the text is marked done
                            // instead.
                            if (lines[this.lineIndex] == null || lines[this.lineIndex].length() <= 0 || this.charIndex >= lines[this.lineIndex].length()) {
                                if (this.lineIndex == this.lineStart && this.lineScroll == -1) {
                                    if (this.lineIndex < lines.length - 1) {
                                        this.lineScroll = 0;
                                    } else {
                                        this.textDone = true;
                                    }
                                } else {
                                    // With 64 added per paint, a finished line holds for 16 paints
                                    // before 1000 is reached.
                                    this.charDelay += 64;
                                }
                            } else {
                                this.charIndex++;
                            }
                            if (this.charDelay >= 1000) {
                                this.charDelay = 0;
                                if (this.lineIndex < lines.length - 1) {
                                    this.lineScroll = 0;
                                } else {
                                    this.textDone = true;
                                }
                            }
                            if (this.lineScroll != -1) {
                                this.lineScroll += 5;
                                if (this.lineScroll >= 25) {
                                    this.lineScroll = -1;
                                    this.lineIndex++;
                                    this.charIndex = 0;
                                }
                            }
                        }
                        g.setClip(0, 0, 240, 320);
                        break;
                    }
                    break;
                case 4:
                    drawBackground(g);
                    drawPlayer(g);
                    drawHitArea(g);
                    // Each tutorial note is drawn at its distance (timeLeft minus noteSpawnX)
                    // converted to track time; offset and hitOffset are the same value, and
                    // dashing is off.
                    for (int i3 = 0; i3 < 3; i3++) {
                        drawNote(g, ((this.timeLeft - noteSpawnX[i3]) * this.pixelScale) / 800, trackLanes[i3], this.hitFlags[i3], ((this.timeLeft - noteSpawnX[i3]) * this.pixelScale) / 800, false);
                    }
                    // While a note waits, the target prompt is drawn at a fixed offset from the
                    // hit marker.
                    if (this.attackActive) {
                        this.targetSprite.draw(g, drawPos[this.stageId][0] + targetOffset[0], drawPos[this.stageId][1] + targetOffset[1]);
                    }
                    drawEffect(g);
                    drawHitArea(g);
                    drawScore(g);
                    drawGauge(g);
                    drawOverlay(g);
                    break;
                case 5:
                    drawBackground(g);
                    // During play the current track draws its own layer over the background.
                    this.tracks[stageIndex].draw(g);
                    drawPlayer(g);
                    drawEffect(g);
                    drawHitArea(g);
                    drawScore(g);
                    drawGauge(g);
                    drawOverlay(g);
                    drawBonus(g);
                    break;
                case 6:
                    drawBackground(g);
                    this.tracks[stageIndex].draw(g);
                    drawPlayer(g);
                    drawScore(g);
                    drawGauge(g);
                    drawOverlay(g);
                    break;
                case 7:
                    drawBackground(g);
                    drawPlayer(g);
                    drawOverlay(g);
                    drawBonus(g);
                    break;
                case 8:
                    drawBackground(g);
                    drawOverlay(g);
                    GameUtil.drawFade(g);
                    break;
                case 10:
                    drawBackground(g);
                    GameStateMachine.drawStatsPanel(g);
                    g.setColor(16777215);
                    break;
                case 11:
                case 13:
                    g.setColor(16777215);
                    g.fillRect(0, 0, 240, 320);
                    g.setFont(0);
                    g.setColor(0);
                    // State 11 shows texts[39] with the footer labels set in tick; state 13 adds
                    // texts[10] below it.
                    g.drawString(GameScreen.texts[39], 120, 136, 17);
                    if (this.state == 13) {
                        g.drawString(GameScreen.texts[10], 120, 184, 17);
                    }
                    g.setColor(0);
                    break;
                case 12:
                    drawBackground(g);
                    drawPlayer(g);
                    GameStateMachine.drawBackdrop(g);
                    if (1 == GameStateMachine.gamePhase) {
                        g.setFont(0);
                        g.setColor(16777215);
                        for (int i4 = 0; i4 < this.menuItems.length; i4++) {
                            g.drawString(this.menuItems[i4], 120, 110 + (i4 * 22), 17);
                        }
                        int y = 110 + (22 * this.menuItems.length) + 25;
                        g.drawString(GameScreen.texts[9], 80, y, 17);
                        g.drawString(GameScreen.texts[13], 160, y, 17);
                        // A 24 px box centred on the chosen option, at x 68 for menuSelection 0
                        // and x 148 for 1.
                        g.drawRect(120 + (40 * (this.menuSelection == 0 ? -1 : 1)) - 12, y - 2, 24, 24);
                    }
                    GameStateMachine.advancePanelFrame();
                    g.setColor(16777215);
                    break;
                case 15:
                    drawBackground(g);
                    LeaderboardScreen.drawScreen(g);
                    break;
                default:
                    break;
            }
            g.setColor(this.state == 11 ? 0 : 16777215);
            g.setFont(0);
            if (this.topText != null) {
                g.drawString(this.topText, 0, 320, 36);
            }
            if (this.bottomText != null) {
                g.drawString(this.bottomText, 240, 320, 40);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Needs playerSprite, tracks, hitCounts and buttonTimers to exist; start() allocates the last two
     * first. stageIndex is static, so it must be reset here.
     */
    private void resetStage() {
        this.flashFrames = new int[3];
        for (int i = 0; i < 3; i++) {
            this.flashFrames[i] = -1;
        }
        this.playerSprite.setAnimation(playerSpriteIds[this.stageId]);
        this.playerSprite.setLooping(true);
        this.attackFrame = -1;
        this.hitRating = 3;
        this.comboEffect = 2;
        stageIndex = 0;
        // Timing is rebuilt from the first track; with tempo 120 this gives pixelScale 25000,
        // tickStep 533 and stepLength 2132.
        this.pixelScale = 3000000 / this.tracks[stageIndex].getTempo();
        this.tickStep = (64 * 1000) / this.tracks[stageIndex].getTempo();
        this.stepLength = this.tickStep << 2;
        for (int i2 = 0; i2 < hitCounts.length; i2++) {
            hitCounts[i2] = 0;
        }
        this.maxCombo = 0;
        this.comboCount = 0;
        this.hitTotal = 0;
        // The gauge and its lagging display both start at 30 of 100.
        this.gauge = 30;
        this.gaugeDisplay = 30;
        for (int i3 = 0; i3 < 3; i3++) {
            // A value of 3 leaves every button at rest until it is pressed.
            this.buttonTimers[i3] = 3;
        }
        this.pulseLevel = 3;
        this.pulseLevels = new int[3];
        this.pulseFrames = new int[3];
        this.ringIndex = 0;
        for (int i4 = 0; i4 < 3; i4++) {
            this.pulseLevels[i4] = 3;
        }
        this.flashActive = false;
        // Fade mode 1 with state 1 runs the fade-in; tick leaves state 1 once the fade mode
        // reaches 0.
        GameUtil.setFadeMode(1);
        this.state = 1;
        this.topText = null;
        this.bottomText = null;
        // Setting rewardStep to 0 lets the 100-hit bonus trigger again in this run.
        this.rewardStep = 0;
    }

    @Override
    public final void tick() {
        // An exception thrown inside a state's step ends that tick early; changes made before it
        // stay.
        try {
            switch (this.state) {
                case 1:
                    advanceBackground();
                    scrollStageTwo();
                    GameUtil.stepFade();
                    // Stays in state 1 until the fade finishes, then sets up the intro slide.
                    if (GameUtil.fadeMode != 0) {
                        return;
                    }
                    this.animFrame = 0;
                    this.slideX = -200;
                    this.introCounter = -1;
                    this.timedEventTick = -1;
                    this.state = 2;
                    return;
                case 2:
                    advanceBackground();
                    updateEnemies();
                    scrollStageTwo();
                    // Slides the player in from -200; with tickStep 533 a single tick passes 0,
                    // and the slide is clamped to 0 before the pause timer starts.
                    if (this.slideX < 0) {
                        this.slideX += this.tickStep;
                    }
                    if (this.slideX >= 0 && this.timedEventTick == -1) {
                        this.slideX = 0;
                        this.timedEventTick = 0;
                    }
                    // The pause timer adds 64 per tick until it passes 2000, which takes 32 ticks,
                    // then starts the appearance count.
                    if (this.timedEventTick != -1) {
                        this.timedEventTick += 64;
                        if (this.timedEventTick > 2000) {
                            this.introCounter = 0;
                            this.timedEventTick = -1;
                        }
                    }
                    // The appearance counter is raised in the same tick it is set, and when it
                    // reaches 6 the dialog begins with the panels fully out.
                    if (this.introCounter != -1) {
                        this.introCounter++;
                        if (this.introCounter == 6) {
                            this.introCounter = -1;
                            this.phaseCounter = 5;
                            this.subPhase = 1;
                            this.state = 3;
                            return;
                        }
                        return;
                    }
                    return;
                case 3:
                    advanceBackground();
                    updateEnemies();
                    // Panel slide-in over 5 ticks, then text typing in paint, then a wait for key
                    // 2112 once textDone is set, then slide-out over 5 ticks.
                    switch (this.subPhase) {
                        case 1:
                            this.phaseCounter--;
                            if (this.phaseCounter == 0) {
                                this.lineIndex = 0;
                                this.lineStart = 0;
                                this.charIndex = 0;
                                this.textDone = false;
                                this.subPhase = 2;
                                this.lineScroll = -1;
                                break;
                            }
                            break;
                        case 2:
                            if (this.textDone && InputState.isPressed(2112)) {
                                this.phaseCounter = 0;
                                this.subPhase = 3;
                                break;
                            }
                            break;
                        case 3:
                            this.phaseCounter++;
                            if (this.phaseCounter == 5) {
                                this.subPhase = 0;
                                break;
                            }
                            break;
                        default:
                            break;
                    }
                    scrollStageTwo();
                    // Dialog finished: resets the tutorial clock and notes, then either asks about
                    // music (state 12) or starts the stage.
                    if (this.subPhase == 0) {
                        this.timeLeft = 1000;
                        this.attackActive = false;
                        this.noteIndex = 0;
                        this.hitFlags = new boolean[3];
                        for (int i2 = 0; i2 < 3; i2++) {
                            this.hitFlags[i2] = false;
                        }
                        if (!GameScreen.musicOn) {
                            this.state = 12;
                            GameStateMachine.resetPhase();
                            return;
                        } else {
                            enterStage();
                            return;
                        }
                    } else {
                        return;
                    }
                case 4:
                    // While a tutorial note waits, background, animations and gauge stay frozen;
                    // only the input flags and the target sprite move.
                    if (!this.attackActive) {
                        advanceBackground();
                        updateEnemies();
                        updateFrames();
                        updateCounters();
                        updateGauge();
                        scrollStageTwo();
                    }
                    updateInputFlags();
                    if (!this.attackActive) {
                        // Moves the clock by tickStep*800/pixelScale, which is about 17 at any
                        // tempo (533*800/25000 = 17), so the tutorial lasts about 59 ticks plus
                        // the waits.
                        this.timeLeft -= (this.tickStep * 800) / this.pixelScale;
                        // the tutorial note waits for its key once it reaches the hit point
                        if (this.noteIndex < 3 && this.timeLeft - noteSpawnX[this.noteIndex] - noteLengths[this.noteIndex] * this.tickStep * 800 / this.pixelScale <= 0 && !this.hitFlags[this.noteIndex]) {
                            // Example with tempo 120: note 0 is 4 ticks long, 4*533*800/25000 =
                            // 68, so it stops once timeLeft is 668 or less; note 2 has length 0
                            // and stops at 200.
                            this.attackActive = true;
                            this.targetSprite.setAnimation(noteSpriteRows[this.noteIndex]);
                            this.targetSprite.setLooping(true);
                        }
                    } else {
                        this.targetSprite.update();
                        // Only the key whose index equals the note's lane counts; other keys are
                        // ignored and the note keeps waiting.
                        if (pressedKeyIndex() == trackLanes[this.noteIndex]) {
                            this.hitFlags[this.noteIndex] = true;
                            // The timing passed is the note's length in ticks times tickStep, so
                            // at any tempo onHit rates note 0 in category 4, note 1 in category 2
                            // and note 2 in category 0.
                            onHit(noteLengths[this.noteIndex] * this.tickStep, trackLanes[this.noteIndex]);
                            this.buttonTimers[comboSlots[this.noteIndex]] = 0;
                            this.noteIndex++;
                            this.attackActive = false;
                        }
                    }
                    // When the clock runs out, the real track starts.
                    if (this.timeLeft <= 0) {
                        this.tracks[stageIndex].start();
                        this.state = 5;
                        return;
                    }
                    return;
                case 5:
                    // Normal play: animations and gauge advance before the track update at the
                    // end, and updateEnemies moves to state 6 once the gauge is empty.
                    advanceBackground();
                    updateEnemies();
                    updateFrames();
                    updateInputFlags();
                    updateCounters();
                    updateGauge();
                    scrollStageTwo();
                    this.tracks[stageIndex].update();
                    // Key 2 during play opens the retry-or-quit prompt through showPauseMenu.
                    if (InputState.isPressed(2)) {
                        showPauseMenu();
                    }
                    this.topText = null;
                    this.bottomText = GameScreen.texts[39];
                    return;
                case 6:
                    advanceBackground();
                    // Gauge emptied: waits until the elapsed track time converts to more than 1000
                    // timeLeft units, about 59 ticks, then starts the exit slide.
                    if (this.state == 6 && (this.elapsedTicks * 800) / this.pixelScale > 1000) {
                        this.elapsedTicks = 0;
                        this.state = 7;
                    }
                    this.elapsedTicks += this.tickStep;
                    updateEnemies();
                    updateCounters();
                    updateGauge();
                    scrollStageTwo();
                    return;
                case 7:
                    advanceBackground();
                    updateEnemies();
                    scrollStageTwo();
                    // Exit slide from slideX 0 at 1.5 tickStep per tick; with tickStep 533 it
                    // passes 800 on the second tick.
                    this.slideX += (this.tickStep * 3) / 2;
                    if (this.slideX > 800) {
                        this.state = 10;
                        GameStateMachine.resetPhase();
                        SoundManager.stopAll();
                        // Example: 10 best, 5 second and 2 third ratings with a max combo of 12
                        // score 800 + 250 + 60 + 2400 = 3510.
                        resultScores[1] = hitCounts[0] * 80;
                        resultScores[2] = hitCounts[1] * 50;
                        resultScores[3] = hitCounts[2] * 30;
                        resultScores[0] = this.maxCombo * 200;
                        int total = resultScores[0] + resultScores[1] + resultScores[2] + resultScores[3];
                        // Outside debugMode the total is added to playerStats[8] and saved; in
                        // debugMode it goes into rankScores[1] instead.
                        if (!GameScreen.debugMode) {
                            GameScreen.playerStats[8] += total;
                            GameScreen.saveNames();
                            GameState.statsBuffer[4] = total;
                            return;
                        }
                        GameState.statsBuffer[4] = total;
                        // Inserts the total before the first entry it equals or beats, shifting
                        // the lower entries and their rankFlags down one and dropping the last.
                        // Example: {500, 300, 100} with a total of 300 becomes {500, 300, 300}.
                        int i4 = 0;
                        while (true) {
                            if (i4 < GameScreen.rankScores[1].length) {
                                if (total >= GameScreen.rankScores[1][i4]) {
                                    if (i4 <= GameScreen.rankScores[1].length - 1) {
                                        for (int length = GameScreen.rankScores[1].length - 1; length > i4; length--) {
                                            GameScreen.rankScores[1][length] = GameScreen.rankScores[1][length - 1];
                                            GameScreen.rankFlags[length] = GameScreen.rankFlags[length - 1];
                                        }
                                    }
                                    GameScreen.rankScores[1][i4] = total;
                                    GameScreen.rankFlags[i4] = this.stageId;
                                    GameScreen.saveRankings();
                                    return;
                                }
                                i4++;
                            } else {
                                return;
                            }
                        }
                    } else {
                        return;
                    }
                case 8:
                    // Stops any playing sound and shows GameScreen on the first tick of state 8.
                    if (SoundManager.isPlaying()) {
                        SoundManager.stopAll();
                    }
                    ResourceLoader.showScreen(GameScreen.instance);
                    return;
                case 10:
                    this.topText = GameScreen.texts[27];
                    this.bottomText = null;
                    // The stats panel waits for key 2113 in phase 1 to move to phase 2. Once
                    // GameStateMachine reports phase 3, signed-in players outside debugMode see
                    // the leaderboard first, and everyone else goes straight to the fade-out.
                    if (GameStateMachine.gamePhase == 1) {
                        if (InputState.isPressed(2113)) {
                            GameStateMachine.gamePhase = 2;
                            return;
                        }
                        return;
                    } else if (GameStateMachine.gamePhase == 3) {
                        if (!GameScreen.debugMode && Account.isSignedIn()) {
                            this.state = 15;
                            this.topText = null;
                            this.bottomText = null;
                            return;
                        }
                        goToResult();
                        return;
                    } else {
                        return;
                    }
                case 11:
                    this.bottomText = "退出挑战";
                    this.topText = "重新挑战";
                    // Key 2 quits to GameScreen; key 2113 retries from the fade-in with the same
                    // tracks.
                    if (InputState.isPressed(2)) {
                        ResourceLoader.showScreen(GameScreen.instance);
                        return;
                    } else if (InputState.isPressed(2113)) {
                        this.retryCount++;
                        resetStage();
                        GameUtil.stepFade();
                        // each retry starts with a third of the previous gauge
                        this.gauge = 30;
                        // Retry 1 gives a gauge of 10, retry 2 gives 3 and retry 3 gives 1; retry
                        // 4 would give 0, which is raised to 1.
                        for (int i5 = 0; i5 < this.retryCount; i5++) {
                            this.gauge /= 3;
                        }
                        this.gauge = this.gauge <= 0 ? 1 : this.gauge;
                        this.gaugeDisplay = this.gauge;
                        return;
                    } else {
                        return;
                    }
                case 12:
                    this.topText = GameScreen.texts[27];
                    this.bottomText = null;
                    if (1 == GameStateMachine.gamePhase) {
                        // Key 5168 toggles between the two options, and key 2113 confirms.
                        if (InputState.isPressed(5168)) {
                            this.menuSelection = this.menuSelection == 0 ? 1 : 0;
                            return;
                        } else if (InputState.isPressed(2113)) {
                            // Option 0 also sets the shared musicOn flag, so the choice outlasts
                            // the scene; option 1 leaves the flag false.
                            if (this.menuSelection == 0) {
                                GameScreen.musicOn = true;
                                SoundManager.setMusicOn(true);
                            } else {
                                SoundManager.setMusicOn(true);
                                SoundManager.setLevel(0);
                            }
                            this.topText = null;
                            this.bottomText = null;
                            GameStateMachine.gamePhase = 2;
                            return;
                        } else {
                            return;
                        }
                    } else if (3 == GameStateMachine.gamePhase) {
                        enterStage();
                        return;
                    } else {
                        return;
                    }
                case 13:
                    this.topText = null;
                    this.bottomText = null;
                    if (!InputState.isPressed(-1) && !(null != null & ((Controller) null).isActive())) {
                        return;
                    }
                    // Returns to the state saved by showPauseMenu.
                    this.state = this.previousState;
                    return;
                case 15:
                    // The leaderboard receives playerStats[8] and the state of keys 1 and 2; a
                    // true result moves on to the fade-out.
                    int coins = GameScreen.playerStats[8];
                    if (LeaderboardScreen.handleInput(coins, InputState.isPressed(1), InputState.isPressed(2))) {
                        goToResult();
                        return;
                    }
                    return;
                default:
                    return;
            }
        } catch (Exception e) {
        }
    }

    private void enterStage() {
        // The tutorial starts the track itself when its clock runs out; otherwise play begins now.
        if (this.autoStart) {
            this.state = 4;
            return;
        }
        this.tracks[stageIndex].start();
        this.state = 5;
    }

    private void goToResult() {
        this.slideX = 0;
        this.state = 8;
        GameUtil.setFadeMode(2);
    }

    public final void nextStage() {
        // Advances to the next track and rebuilds tickStep and stepLength for its tempo. After the
        // last track it records the combo and starts the exit slide; with 3 tracks, the call made
        // while stageIndex is 2 ends play.
        if (stageIndex < this.tracks.length - 1) {
            stageIndex++;
            this.tickStep = (64 * 1000) / this.tracks[stageIndex].getTempo();
            this.stepLength = this.tickStep << 2;
            this.tracks[stageIndex].start();
            return;
        }
        if (this.maxCombo < this.comboCount) {
            this.maxCombo = this.comboCount;
        }
        this.elapsedTicks = 0;
        this.state = 7;
    }

    public final int pressedKeyIndex() {
        // Returns the index of the first pressed mask in KEY_CODES, or -1 if none is pressed; when
        // several are pressed, the lowest index wins.
        for (int i = 0; i < KEY_CODES.length; i++) {
            if (InputState.isPressed(KEY_CODES[i])) {
                return i;
            }
        }
        return -1;
    }

    public final void drawNote(Graphics2 g, int offset, byte lane, boolean hit, int hitOffset, boolean dashing) {
        // Puts the lane's image into frame slot 0 of noteSprite: lane 0 uses effectImages[1], lane
        // 1 uses effectImages[0] and lane 2 uses effectImages[2].
        switch (lane) {
            case 0:
                this.noteSprite.setImage(0, this.effectImages[1]);
                break;
            case 1:
                this.noteSprite.setImage(0, this.effectImages[0]);
                break;
            case 2:
                this.noteSprite.setImage(0, this.effectImages[2]);
                break;
            default:
                break;
        }
        // On stage 0, notes are drawn with transform 7, the same one drawPlayer applies on that
        // stage.
        switch (this.stageId) {
            case 0:
                this.noteSprite.setTransform(7);
                break;
            default:
                break;
        }
        // Skips notes whose distance, offset*800/pixelScale, is -200 or less (well past) or 800 or
        // more (not yet close).
        if (((offset * 800) / this.pixelScale) <= -200 || ((offset * 800) / this.pixelScale) >= 800) {
            return;
        }
        // In state 6 the notes keep drifting by the elapsed track time.
        if (this.state == 6) {
            offset -= this.elapsedTicks;
        }
        if (!hit) {
            // With dashing set, the dash animation is used until the note is about 10 ticks past
            // the hit point (one 4-tick step plus dashCycles of 6); after that, or when dashing is
            // off, the idle animation is used.
            if (dashing && ((-(offset + this.stepLength)) / this.tickStep) < dashCycles[this.stageId]) {
                this.noteSprite.setAnimation(dashSpriteIds[this.stageId]);
                // Frames use ((n % c) + c) % c, so negative tick counts still give 0 to c-1; for
                // example, n = -3 and c = 6 give frame 3.
                this.noteSprite.setFrame(((((-(offset + this.stepLength)) / this.tickStep) % dashCycles[this.stageId]) + dashCycles[this.stageId]) % dashCycles[this.stageId]);
                // The position is drawPos plus the offset scaled by anchorScale/pixelScale plus
                // anchorOffsets; on stage 2 with tempo 120, an offset of 2125 (68 timeLeft units)
                // lands at x 65 + 34 + 14 = 113.
                this.noteSprite.draw(g, drawPos[this.stageId][0] + ((anchorScale[this.stageId][0] * offset) / this.pixelScale) + anchorOffsets[this.stageId][0], drawPos[this.stageId][1] + ((anchorScale[this.stageId][1] * offset) / this.pixelScale) + anchorOffsets[this.stageId][1]);
                return;
            }
            this.noteSprite.setAnimation(idleSpriteIds[this.stageId]);
            this.noteSprite.setFrame((((offset / this.tickStep) % idleCycles[this.stageId]) + idleCycles[this.stageId]) % idleCycles[this.stageId]);
            this.noteSprite.draw(g, drawPos[this.stageId][0] + ((anchorScale[this.stageId][0] * offset) / this.pixelScale) + anchorOffsets[this.stageId][0], drawPos[this.stageId][1] + ((anchorScale[this.stageId][1] * offset) / this.pixelScale) + anchorOffsets[this.stageId][1]);
        } else if (((-hitOffset) / this.tickStep) < hitCycles[this.stageId]) {
            this.noteSprite.setAnimation(hitSpriteIds[this.stageId]);
            this.noteSprite.setFrame((((-hitOffset) / this.tickStep % hitCycles[this.stageId]) + hitCycles[this.stageId]) % hitCycles[this.stageId]);
            this.noteSprite.draw(g, drawPos[this.stageId][0] + ((anchorScale[this.stageId][0] * offset) / this.pixelScale) + anchorOffsets[this.stageId][0], drawPos[this.stageId][1] + ((anchorScale[this.stageId][1] * offset) / this.pixelScale) + anchorOffsets[this.stageId][1]);
        }
    }

    /**
     * Exposes stepLength, which is four ticks of track time.
     */
    public final int getScrollStep() {
        return this.stepLength;
    }

    public final void onMiss() {
        // A miss breaks the combo, counts in hitCounts[3], costs 10 gauge (clamped at 0) and tints
        // the player for one frame; starting from 30, three misses empty the gauge, and the next
        // updateEnemies moves play to state 6.
        this.comboCount = 0;
        hitCounts[3] = hitCounts[3] + 1;
        this.gauge -= 10;
        if (this.gauge < 0) {
            this.gauge = 0;
        }
        this.flashActive = true;
    }

    public final void onHit(int timing, int kind) {
        // timing error in quarters of a step picks the rating
        int error = MathUtil.abs(timing);
        // During play a hit also feeds the combo, hitTotal and gauge; in the tutorial only the
        // rating counts and labels change.
        if (this.state != 4) {
            this.comboCount++;
            if (this.maxCombo < this.comboCount) {
                this.maxCombo = this.comboCount;
            }
            this.hitTotal++;
            this.hitRating = 0;
            // This is true when the tens digit grows, as at hitTotal 20 (2 > 1), but not at 100,
            // where the tens digit wraps from 9 to 0.
            if (this.hitTotal > 1 && (this.hitTotal / 10) % 10 > ((this.hitTotal - 1) / 10) % 10) {
                this.comboEffect = 0;
            }
            // Restarts the marker pulse and takes the next label slot in the three-slot ring.
            this.pulseFrame = 0;
            this.ringIndex++;
            this.ringIndex %= 3;
            this.pulseFrames[this.ringIndex] = 0;
            // (error*4)/stepLength equals error/tickStep rounded down, so the rating is the error
            // in whole ticks: 0 ticks gives +2 gauge, 1 tick gives +1, and 2 or 3 ticks give no
            // gain. With tickStep 533, an error of 600 counts as 1 tick.
            if (((error << 2) / this.stepLength) == 0) {
                this.gauge += 2;
                hitCounts[0] = hitCounts[0] + 1;
                this.pulseLevel = 2;
                this.pulseLevels[this.ringIndex] = 2;
            } else if (((error << 2) / this.stepLength) == 1) {
                this.gauge++;
                this.pulseLevel = 1;
                this.pulseLevels[this.ringIndex] = 1;
                hitCounts[1] = hitCounts[1] + 1;
            } else if (((error << 2) / this.stepLength) == 2 || ((error << 2) / this.stepLength) == 3) {
                this.gauge = this.gauge;
                hitCounts[2] = hitCounts[2] + 1;
                this.pulseLevel = 0;
                this.pulseLevels[this.ringIndex] = 0;
            }
        } else {
            this.pulseFrame = 0;
            this.ringIndex++;
            this.ringIndex %= 3;
            this.pulseFrames[this.ringIndex] = 0;
            if (((error << 2) / this.stepLength) == 0) {
                hitCounts[0] = hitCounts[0] + 1;
                this.pulseLevel = 2;
                this.pulseLevels[this.ringIndex] = 2;
            } else if (((error << 2) / this.stepLength) == 1) {
                this.pulseLevel = 1;
                this.pulseLevels[this.ringIndex] = 1;
                hitCounts[1] = hitCounts[1] + 1;
            } else if (((error << 2) / this.stepLength) == 2 || ((error << 2) / this.stepLength) == 4 || ((error << 2) / this.stepLength) == 3) {
                hitCounts[2] = hitCounts[2] + 1;
                this.pulseLevel = 0;
                this.pulseLevels[this.ringIndex] = 0;
            }
        }
        // Caps the gauge at 100.
        if (this.gauge > 100) {
            this.gauge = 100;
        }
        switch (kind) {
            case 0:
                this.hitKind = 1;
                break;
            case 1:
                this.hitKind = 0;
                break;
            case 2:
                this.hitKind = 2;
                break;
            default:
                break;
        }
        // Starts the attack pose at frame 0; updateEnemies then advances it and the afterimages.
        this.attackFrame = 0;
        this.playerSprite.setLooping(false);
    }

    public BattleScene(int stageId, boolean autoStart) {
        // Only records the stage and the tutorial choice; the assets come from loadStep.
        this.rewardStep = 0;
        this.rewardAlpha = 0;
        this.stageId = stageId;
        this.loadIndex = 0;
        this.autoStart = autoStart;
        // Marks a scene as active until leave clears the flag.
        GameScreen.sceneReady = true;
    }

    @Override
    public final boolean loadStep() {
        // The first call also sizes the track and effect-image arrays, prepares the stage 2 menu
        // backdrop and loads the bonus image, then goes on to load entry 0.
        if (this.loadIndex == 0) {
            this.tracks = new Track[trackCounts[this.stageId]];
            this.effectImages = new Image[3];
            if (this.stageId == 2) {
                MenuScreen.init(new Canvas2(), 240, 320);
                try {
                    MenuScreen.load("/stage6");
                } catch (Exception e) {
                }
            }
            if (this.bonusImage == null) {
                this.bonusImage = Image.create(ResourceLoader.load("/100kill/ui/100.png"));
            }
        }
        // Returns true once every entry in the stage's load order has been handled.
        if (this.loadIndex >= StageData.loadOrders[this.stageId].length) {
            return true;
        }
        // A failed resource is skipped silently: its field stays null and loadIndex still
        // advances.
        try {
            int resourceId = StageData.loadOrders[this.stageId][this.loadIndex];
            String path = StageData.resourcePaths[resourceId];
            // Ids 0, 3 and 6 all fill track slot 0; ids 1, 4 and 7 fill slot 1; ids 2, 5 and 8
            // fill slot 2.
            switch (resourceId) {
                case 0:
                case 3:
                case 6:
                    // Each track receives the stage's shared name resource and this scene.
                    this.tracks[0] = Track.load(path, StageData.resourcePaths[trackNameIds[this.stageId]], this);
                    break;
                case 1:
                case 4:
                case 7:
                    this.tracks[1] = Track.load(path, StageData.resourcePaths[trackNameIds[this.stageId]], this);
                    break;
                case 2:
                case 5:
                case 8:
                    this.tracks[2] = Track.load(path, StageData.resourcePaths[trackNameIds[this.stageId]], this);
                    break;
                case 9:
                case 10:
                    SpriteSheet spriteSheet = new SpriteSheet();
                    spriteSheet.load(path, null, null);
                    this.stageSprite = new AnimSprite(spriteSheet);
                    break;
                case 11:
                    SpriteSheet spriteSheet2 = new SpriteSheet();
                    spriteSheet2.load(path, null, null);
                    this.stageSprite = new AnimSprite(spriteSheet2);
                    break;
                case 12:
                    SpriteSheet spriteSheet3 = new SpriteSheet();
                    spriteSheet3.load(path, null, null);
                    this.playerSprite = new AnimSprite(spriteSheet3);
                    break;
                case 13:
                    SpriteSheet spriteSheet4 = new SpriteSheet();
                    spriteSheet4.load(path, null, this.extraIds);
                    this.noteSprite = new AnimSprite(spriteSheet4);
                    break;
                case 14:
                    this.effectImages[0] = Image.create(ResourceLoader.load(path));
                    break;
                case 15:
                    this.effectImages[1] = SpriteLoader.loadSprite(path);
                    break;
                case 16:
                    this.effectImages[2] = SpriteLoader.loadSprite(path);
                    break;
                case 17:
                    SpriteSheet spriteSheet5 = new SpriteSheet();
                    spriteSheet5.load(path, null, null);
                    this.hudSprite = new AnimSprite(spriteSheet5);
                    break;
                case 18:
                    SpriteSheet spriteSheet6 = new SpriteSheet();
                    spriteSheet6.load(path, null, null);
                    this.scoreSprite = new AnimSprite(spriteSheet6);
                    break;
                case 19:
                    SpriteSheet spriteSheet7 = new SpriteSheet();
                    spriteSheet7.load(path, null, this.extraIds);
                    this.gaugeSprite = new AnimSprite(spriteSheet7);
                    // Replaces the gauge sheet's first image slot with resource 28.
                    this.gaugeSprite.setImage(0, Image.create(ResourceLoader.load(StageData.resourcePaths[28])));
                    break;
                case 20:
                case 23:
                case 24:
                    this.backgroundImage = Image.create(ResourceLoader.load(path));
                    // On stage 1 the background is cut down to a 240x130 image holding source rows
                    // 45 to 174.
                    if (this.stageId == 1) {
                        Image scaled = Image.createBlank(240, 130);
                        Graphics2 graphics = scaled.getGraphics();
                        graphics.drawImage(this.backgroundImage, 0, -45, 0);
                        this.backgroundImage = null;
                        this.backgroundImage = scaled;
                        break;
                    }
                    break;
                case 21:
                    this.signImage = Image.create(ResourceLoader.load(path));
                    break;
                case 22:
                    this.cloudImage = Image.create(ResourceLoader.load(path));
                    break;
                case 32:
                    this.titleImage = Image.create(ResourceLoader.load(path));
                    break;
                case 33:
                    this.nameImage = Image.create(ResourceLoader.load(path));
                    break;
                case 34:
                    SpriteSheet spriteSheet8 = new SpriteSheet();
                    spriteSheet8.load(path, null, this.extraIds);
                    this.dialogSprite = new AnimSprite(spriteSheet8);
                    break;
                case 35:
                    SpriteSheet spriteSheet9 = new SpriteSheet();
                    spriteSheet9.load(path, null, null);
                    this.targetSprite = new AnimSprite(spriteSheet9);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
        }
        // Each call handles one entry, and the caller keeps calling until true is returned.
        this.loadIndex++;
        return false;
    }

    @Override
    public final int loadProgress() {
        // Percentage of entries handled; for example, 12 of 30 gives 40.
        if (this.loadIndex < StageData.loadOrders[this.stageId].length) {
            return (this.loadIndex * 100) / StageData.loadOrders[this.stageId].length;
        }
        return 100;
    }

    private void drawBonus(Graphics2 g) {
        // a coin reward is granted once the hit count reaches 100
        if (this.hitTotal == 100 && this.rewardStep == 0) {
            this.rewardStep = 1;
            this.rewardAlpha = 255;
            GameScreen.addCoins(GameScreen.debugMode ? coinRewards[0] : coinRewards[1]);
        }
        // The bonus is shown for rewardStep 1 to 41, that is, 41 paints after the 100th hit, and
        // only in the paint of states 5 and 7.
        if (this.bonusImage != null && this.rewardStep >= 1 && this.rewardStep <= 41) {
            g.saveState();
            // Tint levels for the first nine paints are 255, 217, 192, 180, 170, 163, 158, 156 and
            // 156; later paints are untinted.
            if (this.rewardStep <= 9) {
                g.setTint(this.rewardAlpha, this.rewardAlpha, this.rewardAlpha);
            }
            g.drawImage(this.bonusImage, 120, 160, 3);
            g.restoreState();
            this.rewardStep++;
            if (this.rewardStep <= 9) {
                this.rewardAlpha -= (scoreTable[this.rewardStep] * 255) / 100;
            }
            g.setColorRGB(255, 204, 0);
            g.setFont(0);
            // The amount shown matches the coins granted above.
            rewardText = "" + (GameScreen.debugMode ? coinRewards[0] : coinRewards[1]) + "个金币奖励";
            g.stringWidth(rewardText);
            // Drawing each text twice, 1 px apart, gives a bolder stroke.
            g.drawString("恭喜！！阁下获得了", 120, 0, 17);
            g.drawString("恭喜！！阁下获得了", 121, 0, 17);
            g.drawString(rewardText, 120, 22, 17);
            g.drawString(rewardText, 121, 22, 17);
        }
    }

    private void advanceBackground() {
        // The stage 2 strip scrolls 9 px per tick; for example, -657 becomes -666 % 662 = -4.
        this.scrollOffset -= 9;
        this.scrollOffset %= 662;
        this.bgFrame++;
        // Every stage uses a period of 1, so the deltas apply on each tick.
        if (this.bgFrame % bgTickRates[this.stageId][0][0] == 0) {
            this.bgOffsetX += bgTickRates[this.stageId][0][1];
        }
        if (this.bgFrame % bgTickRates[this.stageId][1][0] == 0) {
            this.bgOffsetY += bgTickRates[this.stageId][1][1];
        }
        // Adding the size before % keeps the offsets non-negative: with a width of 240, 0 - 2
        // wraps to 238.
        this.bgOffsetX = (this.bgOffsetX + this.backgroundImage.getWidth()) % this.backgroundImage.getWidth();
        this.bgOffsetY = (this.bgOffsetY + this.backgroundImage.getHeight()) % this.backgroundImage.getHeight();
        // The stage sprite advances once per tick here.
        this.stageSprite.update();
    }

    private void drawBackground(Graphics2 g) {
        // Tiles start at index -1 so that the copy before the scrolled offset fills the gap; stage
        // 1 draws 3 columns by 5 rows.
        for (int i = -1; i < tileCounts[this.stageId][0]; i++) {
            for (int i2 = -1; i2 < tileCounts[this.stageId][1]; i2++) {
                g.drawImage(this.backgroundImage, this.bgOffsetX + (i * this.backgroundImage.getWidth()), this.bgOffsetY + (i2 * this.backgroundImage.getHeight()), 20);
            }
        }
        switch (this.stageId) {
            case 0:
                // Stage 0 draws a sign strip repeated along the bottom edge, six cloud slices and
                // then the stage sprite.
                g.drawImage(this.signImage, 0, 320, 36);
                for (int x = this.signImage.getWidth(); x < 240; x += this.signImage.getWidth()) {
                    g.drawImage(this.signImage, x, 320, 36);
                }
                for (int i3 = 0; i3 < 6; i3++) {
                    g.drawRegion(this.cloudImage, 0, i3 * 33, i3 * 33, 53, 0, 0, i3 * 53, 20);
                }
                this.stageSprite.draw(g, 0, 0);
                return;
            case 1:
                this.stageSprite.draw(g, 0, 320);
                return;
            case 2:
                // Stage 2 draws the menu backdrop (mode 0 while a tutorial note waits, 2
                // otherwise), then the ground strip twice, 662 px apart.
                MenuScreen.draw(g, (this.state != 4 || !this.attackActive) ? 2 : 0);
                this.stageSprite.setSequence(2);
                this.stageSprite.setAnimation(1);
                this.stageSprite.setFrame(0);
                this.stageSprite.draw(g, this.scrollOffset, 320);
                this.stageSprite.draw(g, this.scrollOffset + 662, 320);
                return;
            default:
                return;
        }
    }

    private void scrollStageTwo() {
        if (this.stageId == 2) {
            // Only stage 2 uses the moving overlay.
            this.layerFlip++;
            this.layerFlip = (this.layerFlip + 2) % 2;
            this.layerOffset -= 20;
            this.layerOffset %= 3840;
        }
    }

    private void drawOverlay(Graphics2 g) {
        if (this.stageId == 2) {
            // Draws the stage 2 overlay above the other layers, with the frame chosen by
            // layerFlip.
            this.stageSprite.setSequence(1);
            this.stageSprite.setAnimation(0);
            this.stageSprite.setFrame(this.layerFlip);
            this.stageSprite.draw(g, this.layerOffset + 240, 320);
        }
    }

    private void updateEnemies() {
        // Advances the player's idle frame (0 to 5), the afterimage counters and the attack frame;
        // this is also where an empty gauge ends play.
        this.animFrame++;
        this.animFrame %= 6;
        for (int i = 0; i < 3; i++) {
            if (this.flashFrames[i] != -1) {
                this.flashFrames[i] = this.flashFrames[i] + 1;
                if (this.flashFrames[i] >= attackDurations[this.stageId][this.hitKind]) {
                    this.flashFrames[i] = -1;
                }
            }
        }
        // each afterimage starts one frame after the one in front of it
        for (int i2 = 0; i2 < 3; i2++) {
            // Slot 2 starts when the attack reaches frame 1, slot 1 when slot 2 reaches 1 and slot
            // 0 when slot 1 reaches 1, each compared after this tick's increments.
            if (i2 == 2) {
                if (this.attackFrame == 1) {
                    this.flashFrames[2] = 0;
                }
            } else if (this.flashFrames[i2 + 1] == 1) {
                this.flashFrames[i2] = 0;
            }
        }
        // With a duration of 4, the attack shows frames 0 to 3 and then returns to idle.
        if (this.attackFrame != -1) {
            this.attackFrame++;
            if (this.attackFrame >= attackDurations[this.stageId][this.hitKind]) {
                this.attackFrame = -1;
            }
        }
        // If the gauge empties during play, the attack is dropped and the scene switches to state
        // 6.
        if (this.state == 5 && this.gauge <= 0) {
            this.attackFrame = -1;
            this.state = 6;
            this.elapsedTicks = 0;
        }
        this.playerSprite.update();
    }

    private void drawPlayer(Graphics2 g) {
        // Draws the intro appearance frame on top of the normal pose while introCounter runs.
        if (this.introCounter != -1) {
            this.playerSprite.setAnimation(12);
            this.playerSprite.setFrame(this.introCounter);
            this.playerSprite.draw(g, playerPos[this.stageId][0] + playerOffsets[this.stageId][0], playerPos[this.stageId][1] + playerOffsets[this.stageId][1]);
        }
        switch (this.stageId) {
            case 0:
                this.playerSprite.setTransform(7);
                break;
            default:
                break;
        }
        // When not attacking, draws the idle pose, adding three fading ghosts while sliding or one
        // tinted frame after a miss.
        if (this.attackFrame == -1) {
            this.playerSprite.setAnimation(playerSpriteIds[this.stageId]);
            this.playerSprite.setFrame(this.animFrame);
            if (this.slideX != 0) {
                g.saveState();
                for (int i = 0; i < 3; i++) {
                    g.setAlpha(layerAlphas[i]);
                    // Ghost positions add effectOffsets and slideX converted to pixels; on stage
                    // 2, a slideX of -200 with a pixelScale of 25000 shifts them by -3 px.
                    this.playerSprite.draw(g, playerPos[this.stageId][0] + effectOffsets[this.stageId][i][0] + ((this.slideX * anchorScale[this.stageId][0]) / this.pixelScale), playerPos[this.stageId][1] + effectOffsets[this.stageId][i][1] + ((this.slideX * anchorScale[this.stageId][1]) / this.pixelScale));
                }
                g.restoreState();
                this.playerSprite.draw(g, playerPos[this.stageId][0] + ((this.slideX * anchorScale[this.stageId][0]) / this.pixelScale), playerPos[this.stageId][1] + ((this.slideX * anchorScale[this.stageId][1]) / this.pixelScale));
                return;
            } else if (this.flashActive) {
                g.saveState();
                g.setTint(200, 200, 200);
                this.playerSprite.draw(g, playerPos[this.stageId][0], playerPos[this.stageId][1]);
                g.restoreState();
                this.flashActive = false;
                return;
            } else {
                this.playerSprite.draw(g, playerPos[this.stageId][0], playerPos[this.stageId][1]);
                return;
            }
        }
        // When attacking, draws each running afterimage at its opacity, then the current attack
        // frame and the overlay animation.
        g.saveState();
        for (int i2 = 0; i2 < 3; i2++) {
            if (this.flashFrames[i2] != -1) {
                g.setAlpha(layerAlphas[i2]);
                this.playerSprite.setAnimation(attackSprites[this.stageId][this.hitKind]);
                this.playerSprite.setFrame(this.flashFrames[i2]);
                this.playerSprite.draw(g, playerPos[this.stageId][0], playerPos[this.stageId][1]);
            }
        }
        g.restoreState();
        if (this.flashActive) {
            g.saveState();
            g.setTint(200, 200, 200);
            this.playerSprite.setAnimation(attackSprites[this.stageId][this.hitKind]);
            this.playerSprite.setFrame(this.attackFrame);
            this.playerSprite.draw(g, playerPos[this.stageId][0], playerPos[this.stageId][1]);
            this.playerSprite.setAnimation(attackSpriteIds[this.stageId]);
            this.playerSprite.setFrame(this.animFrame);
            this.playerSprite.draw(g, playerPos[this.stageId][0], playerPos[this.stageId][1]);
            g.restoreState();
            this.flashActive = false;
            return;
        }
        this.playerSprite.setAnimation(attackSprites[this.stageId][this.hitKind]);
        this.playerSprite.setFrame(this.attackFrame);
        this.playerSprite.draw(g, playerPos[this.stageId][0], playerPos[this.stageId][1]);
        this.playerSprite.setAnimation(attackSpriteIds[this.stageId]);
        this.playerSprite.setFrame(this.animFrame);
        this.playerSprite.draw(g, playerPos[this.stageId][0], playerPos[this.stageId][1]);
    }

    private void updateFrames() {
        // The marker pulse shows frames 0 to 2 and clears to level 3 on the tick after reaching 2;
        // each label runs frames 0 to 7 and then empties.
        if (this.pulseFrame < 2) {
            this.pulseFrame++;
        } else {
            this.pulseLevel = 3;
        }
        for (int i = 0; i < 3; i++) {
            if (this.pulseFrames[i] < 7) {
                this.pulseFrames[i]++;
            } else {
                this.pulseLevels[i] = 3;
            }
        }
    }

    private void drawEffect(Graphics2 g) {
        // The hit marker shows the resting image at level 3, otherwise the rating's animation (1 +
        // level) at pulseFrame.
        this.hudSprite.setSequence(0);
        if (this.pulseLevel == 3) {
            this.hudSprite.setAnimation(0);
            this.hudSprite.setFrame(0);
        } else {
            this.hudSprite.setAnimation(1 + this.pulseLevel);
            this.hudSprite.setFrame(this.pulseFrame);
        }
        this.hudSprite.draw(g, drawPos[this.stageId][0], drawPos[this.stageId][1]);
        // rising rating labels, oldest first
        for (int i = 0; i < 3; i++) {
            // With ringIndex 1 the slots are visited as 2, 0, 1, so the newest label is drawn last
            // and ends up on top.
            int slot = (this.ringIndex + 1 + i) % 3;
            if (this.pulseLevels[slot] != 3) {
                this.hudSprite.setSequence(1);
                // Labels use animations 12 to 14, rising and fading as their frame advances.
                this.hudSprite.setAnimation(14 - this.pulseLevels[slot]);
                this.hudSprite.setFrame(pulseFrameTable[this.pulseFrames[slot]]);
                g.saveState();
                g.setAlpha(pulseAlphas[this.pulseFrames[slot]]);
                this.hudSprite.draw(g, drawPos[this.stageId][0] + 58, drawPos[this.stageId][1] - pulseRise[this.pulseFrames[slot]]);
                g.restoreState();
            }
        }
    }

    private void updateInputFlags() {
        // Pressed-button timers count 0, then 1, then rest at 2; outside the tutorial a key press
        // restarts its slot at 0.
        for (int i = 0; i < 3; i++) {
            if (this.buttonTimers[i] < 2) {
                this.buttonTimers[i] = this.buttonTimers[i] + 1;
            }
        }
        // In the tutorial a button lights only on a correct hit, which tick sets.
        if (this.state != 4) {
            if (InputState.isPressed(1040)) {
                this.buttonTimers[0] = 0;
            }
            if (InputState.isPressed(2112)) {
                this.buttonTimers[1] = 0;
            }
            if (InputState.isPressed(4128)) {
                this.buttonTimers[2] = 0;
            }
        }
    }

    private void drawHitArea(Graphics2 g) {
        // Each button shows its pressed animation at frame 0 or 1 while its timer is below 2, and
        // its resting frame otherwise.
        for (int i = 0; i < 3; i++) {
            if (this.buttonTimers[i] < 2) {
                this.scoreSprite.setAnimation(buttonSpriteIds[i][1]);
                this.scoreSprite.setFrame(this.buttonTimers[i]);
            } else {
                this.scoreSprite.setAnimation(buttonSpriteIds[i][0]);
                this.scoreSprite.setFrame(0);
            }
            this.scoreSprite.draw(g, buttonPos[this.stageId][i][0], buttonPos[this.stageId][i][1]);
        }
    }

    private void updateCounters() {
        // Both counters saturate: hitRating at 3 and comboEffect at 2.
        if (this.hitRating < 3) {
            this.hitRating++;
        }
        if (this.comboEffect < 2) {
            this.comboEffect++;
        }
    }

    private void drawScore(Graphics2 g) {
        // Draws the counter frame at x 195, then the digits right to left, 16 px apart, starting
        // at x 179.
        this.hudSprite.setSequence(1);
        this.hudSprite.setAnimation(0);
        this.hudSprite.setFrame(0);
        this.hudSprite.draw(g, 195, 27);
        int value = this.hitTotal;
        int previous = this.hitTotal - 1;
        int x = 195;
        // The combo burst overlays the counter frame for two ticks after each new ten.
        if (this.comboEffect < 2) {
            this.hudSprite.setAnimation(11);
            this.hudSprite.setFrame(this.comboEffect);
            this.hudSprite.draw(g, 195, 27);
        }
        // digits from the right; only changed digits animate
        do {
            x -= 16;
            this.hudSprite.setAnimation(1 + value % 10);
            // Unchanged digits rest on frame 3, while changed ones animate with hitRating. From 20
            // to 21 only the ones digit animates; at hitTotal 0 the lone 0 animates because
            // previous is -1.
            this.hudSprite.setFrame(value % 10 == previous % 10 ? 3 : this.hitRating);
            this.hudSprite.draw(g, x, 27);
            value /= 10;
            previous /= 10;
        } while (value > 0);
    }

    private void updateGauge() {
        // The display falls one unit per tick toward the real gauge and jumps up at once.
        if (this.gaugeDisplay > this.gauge) {
            this.gaugeDisplay--;
        } else if (this.gaugeDisplay < this.gauge) {
            this.gaugeDisplay = this.gauge;
        }
        // In state 6, once both values reach 0, the depletion animation starts and gauge becomes
        // -1; after that the sprite advances each tick.
        if (this.state == 6) {
            if (this.gauge == 0 && this.gaugeDisplay == 0) {
                this.gaugeSprite.setAnimation(3);
                this.gaugeSprite.setLooping(false);
                this.gaugeSprite.setFrame(0);
                this.gauge = -1;
            } else if (this.gauge == -1) {
                this.gaugeSprite.update();
            }
        }
    }

    private void drawGauge(Graphics2 g) {
        // Once depletion has started, only that animation is drawn, and only until it finishes.
        if (this.state == 6 && this.gauge == -1) {
            if (!this.gaugeSprite.isFinished()) {
                this.gaugeSprite.draw(g, 0, 0);
                return;
            }
            return;
        }
        this.gaugeSprite.setAnimation(0);
        this.gaugeSprite.draw(g, 0, 0);
        // Each layer is clipped to an 80 px column at x 7 starting at y 11 and filled from the
        // bottom, so a gauge of 30 gives a clip from y 67 that is 24 px tall. The lagging layer is
        // drawn first and the real level over it.
        g.setClip(7, 11 + ((80 * (100 - this.gaugeDisplay)) / 100), 4, 80 - ((80 * (100 - this.gaugeDisplay)) / 100));
        this.gaugeSprite.setAnimation(2);
        this.gaugeSprite.draw(g, 0, 0);
        g.setClip(7, 11 + ((80 * (100 - this.gauge)) / 100), 4, 80 - ((80 * (100 - this.gauge)) / 100));
        this.gaugeSprite.setAnimation(1);
        this.gaugeSprite.draw(g, 0, 0);
        g.setClip(0, 0, 240, 320);
    }
}
