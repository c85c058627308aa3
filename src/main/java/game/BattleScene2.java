/*
 * Scripts a multi-stage boss encounter as a state machine. runPhase is called once per tick and
 * switches on the inherited getState(), with the byte phase as a sub-step inside state 74. It
 * moves the hero, the attackers, the camera origin and the dialogs from one numbered state to the
 * next. Most states wait for a settled camera, a dialog whose getCurrent() returns -1 or a
 * finished animation, and many use the inherited stateTimer as a tick counter that transitions
 * reset. After the switch, runPhase runs the camera shake step, updateBullets and the
 * counter-attack test. draw renders what the current state shows and also completes the
 * fade-driven states 100 and 103, so both methods must keep running each frame.
 */
package game;

import java.util.Vector;

import unnamed.AnimSprite;
import unnamed.Graphics2;
import unnamed.Image;
import unnamed.MenuScreen;
import unnamed.Point;
import unnamed.ResourceLoader;
import unnamed.SpriteSheet;

final class BattleScene2 extends Scene {
	// Camera anchor points; the last one is also where the first attacker appears
	private short[][] anchors = {{365, 313}, {574, 313}, {576, 336}};
	// Left and right bounds of the fragment sweep
	private short[] bridgePoints = {348, 564};
	// Blast positions of the bomb waves
	private static short[][] updateOffs = {{640, 492}, {512, 372}, {366, 432}, {478, 526}, {300, 468}, {288, 332}, {160, 512}};
	// Per-frame sheet offsets of the bomb sprites
	static final short[] BULLET_OFFSETS_X;
	/**
	 * Together with BULLET_OFFSETS_X this is indexed by a blast's current animation number in
	 * draw, so both need an entry for every animation number used in frameIndices (0 to 3); e.g.
	 * animation 1 is drawn 237 left of and 294 above its blast position.
	 */
	static final short[] BULLET_OFFSETS_Y;
	/**
	 * Splits each dialog state (80, 81, 82) into two steps: false waits for the camera to settle
	 * and opens the dialog, true waits for it to close; states 80 and 81 clear it again on
	 * leaving.
	 */
	private boolean dialogShown;
	/**
	 * Main attacker: created in state 78, dropped in from the top in state 74 where it becomes one
	 * half of a pair with 1200 health, and set to null by releaseSprites in state 97 or unload.
	 */
	private AttackerSprite player;
	/**
	 * Second attacker of the pair, created only when the landing animation in phase 1 ends; null
	 * before that and again after state 75 removes it.
	 */
	private AttackerSprite partner;
	/**
	 * Five attackers built by initEnemies at tick 10 of state 94; null until then, which is why
	 * checks on it test for null.
	 */
	private AttackerSprite[] enemies;
	/**
	 * Animation shown above the hero only while state 81 has its dialog open; disposed when that
	 * dialog closes.
	 */
	private AnimSprite warning;
	/**
	 * Count of bomb waves spawned so far; selects the next gap in spawnTick and, folded back, the
	 * blast position.
	 */
	private int waveIndex = 0;
	// Ticks between two bomb waves
	private short[] spawnTick = {
			4, 8, 16, 8,
			8, 4, 16, 16,
			4, 4, 8, 16,
			8, 8, 4, 4,
			8, 16
	};
	/**
	 * tickCounter value at the last spawned wave; a wave spawns when the gap since then equals
	 * spawnTick[waveIndex] exactly, which works because tickCounter rises by one per tick.
	 */
	private int lastWaveTick = 0;
	// Elapsed ticks of a blast frame at which a follow-up puff is spawned
	private short[] puffTicks = {0, 3, 5, 8};
	/**
	 * Number of enemies released so far in state 94; also the index into startXs and startYs for
	 * the next one.
	 */
	private int enemyCount;
	/**
	 * By release order, the y coordinate given to each enemy in state 94.
	 */
	private short[] startXs;
	/**
	 * By release order, the horizontal velocity (velX) given to each enemy in state 94; all
	 * entries are negative, so each enemy moves toward smaller x.
	 */
	private short[] startYs;
	private PlayerSprite hero;
	/**
	 * stateTimer value when the counter-attack fired; state 94 waits 21 ticks past it, and draw
	 * uses the difference to time the screen flash.
	 */
	private int recordTick;
	/**
	 * Bomb clock for updateBullets: 0 keeps bombs idle, state 87 starts it at 1 and each tick then
	 * raises it.
	 */
	private int tickCounter;
	/**
	 * Set by the counter-attack at the end of runPhase; state 94 needs it before it can move on to
	 * dialog 25.
	 */
	private boolean finished;
	/**
	 * Camera shake clock: 0 means off, state 87 starts it at 1 and runPhase raises it each tick
	 * from then on.
	 */
	private int shakeTicks;
	/**
	 * Lets draw render the bomb blasts; set together with the bomb clock in state 87.
	 */
	private boolean bulletsActive;
	/**
	 * AnimationFrame blasts and their puffs that are still playing; updateBullets adds and removes
	 * them, and draw renders and advances them.
	 */
	private Vector bullets;
	private GameScreen canvas;
	/**
	 * When set, draw renders the explosion sprite at bossX, bossY and advances its animation every
	 * frame.
	 */
	private boolean bossVisible;
	/**
	 * Fixed-point fall accumulator for states 101 and 103; it starts at the Java default 0, since
	 * nothing else assigns it.
	 */
	private int fallSpeed;
	/**
	 * Sub-step 0 to 4 of state 74: wait for the camera, drop in, slide apart, fall and land, then
	 * hand over to the fight.
	 */
	private byte phase;
	/**
	 * Counts ticks in state 83 before the attacker's state 13 gives way to state 32.
	 */
	private int phaseTimer;
	/**
	 * Per-step horizontal moves of the boss flight in state 99, indexed by step count and clamped
	 * to the last entry.
	 */
	private static short[] bossStepX;
	/**
	 * Per-step vertical moves of the same flight; negative entries lift the boss, positive ones
	 * drop it, and the last entry (30) repeats once the steps run past the end.
	 */
	private static short[] bossSwayY;
	/**
	 * Sprite loaded from /npc/n3.dat in state 97 and used for the boss in states 98 to 103; its
	 * animation only advances inside draw.
	 */
	private AnimSprite explosion;
	private int bossX;
	private int bossY;
	/**
	 * Thirteen blast sprites built by loadBombs, one per frameIndices entry; updateBullets spawns
	 * blasts from entries 0 to 6.
	 */
	private AnimSprite[] bulletFrames;
	/**
	 * Starting animation of each bulletFrames entry (0 to 12); entries 7 to 12 hold the animation
	 * that a finished blast at position 0 to 5 switches to, read as frameIndices[index + 7].
	 */
	private short[] frameIndices;
	/**
	 * Sheet and image shared by every blast and puff; both are static and replaced whenever
	 * loadBombs runs.
	 */
	private static SpriteSheet bombData;
	private static Image bombImage;
	/**
	 * Six afterimage sprites used in phases 2 and 3 of state 74; entries 2k and 2k+1 form the k-th
	 * pair, one beside the player and one beside the partner.
	 */
	private AttackerSprite[] fragments;
	/**
	 * Fragments currently moving and drawn; new pairs go in at index 0, and expired ones are
	 * removed while iterating backwards.
	 */
	private Vector fragmentList;
	/**
	 * Number of fragment pairs placed in the current phase (at most 3, one pair per tick); reset
	 * to 0 when phase 3 starts, so that phase places its own three pairs.
	 */
	private byte fragmentCount;
	/**
	 * Phase 2 spacing of the k-th fragment pair ahead of its attacker in the facing direction.
	 */
	private static short[] fragmentSpreadX;
	/**
	 * Phase 3 horizontal offset of the k-th fragment pair in the facing direction.
	 */
	private static short[] fragmentDriftX;
	/**
	 * Phase 3 height of the k-th fragment pair above its attacker.
	 */
	private static short[] fragmentDriftY;

	/**
	 * Second colour of the full-screen flash in draw, alternating with 0.
	 */
	private static final int PAUSE_RETICLE_COLOR = 0xFFFFFF;

	static {
		BULLET_OFFSETS_X = new short[]{
				0, 237, 43, 133
		};
		BULLET_OFFSETS_Y = new short[]{
				0, 294, 218, 300
		};
		bossStepX = new short[]{10, 10, 10, 12, 12};
		bossSwayY = new short[]{-24, -18, -14, -6, 2, 9, 15, 24, 30};
		fragmentSpreadX = new short[]{8, 20, 33};
		fragmentDriftX = new short[]{12, 25, 38};
		fragmentDriftY = new short[]{14, 28, 43};
	}

	/**
	 * Called once, at tick 10 of state 94. Builds the five enemies in state 49 at (0, 0) without
	 * adding them to GameState, since state 94 adds each one when it is released. Also clears the
	 * hero's flashing and the shared Actor.frozen flag.
	 */
	private void initEnemies() {
		this.enemies = new AttackerSprite[5];
		for (int i = 0; i < this.enemies.length; i++) {
			this.enemies[i] = new AttackerSprite(0, 0, (byte) 8);
			this.enemies[i].setState((byte) 49);
		}

		this.hero.flashing = false;
		Actor.frozen = false;
	}

	/**
	 * Called at the end of every runPhase tick, and does nothing until state 87 sets tickCounter
	 * to 1. Waves use only the first 13 spawnTick entries (18 - 5). With lastWaveTick at 1 and the
	 * counter raised to 2 on the first call, wave 0 spawns when the counter reaches 5 (gap 4),
	 * wave 1 at 13 (gap 8) and wave 2 at 29 (gap 16).
	 */
	private void updateBullets() {
		if (this.tickCounter > 0) {
			this.tickCounter++;
			// Spawn waves (up to last few steps)
			if (this.waveIndex < this.spawnTick.length - 5
					&& this.tickCounter - this.lastWaveTick == this.spawnTick[this.waveIndex]) {
				// Blast positions run forward and then back: waveIndex 0 to 6 use positions 0 to
				// 6, and later ones use 12 - waveIndex, so waveIndex 8 gives 4 and the last
				// spawned wave, 12, gives 0.
				int wave = this.waveIndex < updateOffs.length
						? this.waveIndex
						: 2 * (updateOffs.length - 1) - this.waveIndex;
				AnimationFrame b = new AnimationFrame(this, this.bulletFrames[wave],
						updateOffs[wave][0], updateOffs[wave][1], wave);
				this.bullets.addElement(b);
				this.lastWaveTick = this.tickCounter;
				this.waveIndex++;
				GameUtil.playSound(9);
			}

			if (GameUtil.hasElements(this.bullets)) {
				// Iterating from the end lets removeElementAt(i) drop the current entry without
				// skipping others. Puffs appended during the pass sit past the start index, so
				// they are first processed on the next tick.
				for (int i = this.bullets.size() - 1; i >= 0; i--) {
					AnimationFrame b = (AnimationFrame) this.bullets.elementAt(i);
					if (b.sprite.isFinished()) {
						// End of an explosion -> chain or despawn
						boolean chain = b.sprite.getAnimation() == 0
								&& b.index < updateOffs.length - 1;
						// Only a blast still on animation 0 and not at the last position (index 6)
						// chains: it keeps its sprite and switches to frameIndices[index + 7],
						// e.g. index 0 goes to 3 and index 1 to 1. Chained blasts and puffs, whose
						// animation is above 0, are removed when they finish.
						if (chain) {
							int idx = b.index + updateOffs.length;
							b.sprite.setAnimation(this.frameIndices[idx]);
						} else {
							this.bullets.removeElementAt(i);
						}
					} else {
						int elapsed = b.sprite.getElapsed();
						int frame = b.sprite.getAnimation();
						// Puffs come only from frames above 0, at the elapsed tick listed in
						// puffTicks: frame 1 at 3, frame 2 at 5, frame 3 at 8. Each puff copies
						// the blast's animation, position and index onto a new sprite on the same
						// sheet.
						if (frame > 0 && elapsed == this.puffTicks[frame]) {
							AnimSprite puff = new AnimSprite(b.sprite.getSheet());
							puff.setImage(0, bombImage);
							puff.setAnimation(frame);
							// The puff takes group 2 if its source is in group 0, otherwise group
							// 0.
							puff.setSequence(b.sprite.getSequence() == 0 ? 2 : 0);
							AnimationFrame spark = new AnimationFrame(this, puff, b.offsetX, b.offsetY, b.index);
							this.bullets.addElement(spark);
						}
					}
				}
			}
		}
	}

	/**
	 * Only stores the hero, the screen and the fixed tables; the attackers, enemies, fragments,
	 * bombs and explosion are created later by runPhase as the matching state is reached.
	 */
	public BattleScene2(PlayerSprite hero, GameScreen canvas) {
		this.enemyCount = 0;

		this.startXs = new short[]{180, 190, 220, 210, 200};
		this.startYs = new short[]{
				-10, -10, -13, -12, -11
		};

		this.recordTick = 0;
		this.tickCounter = 0;
		this.finished = false;
		this.shakeTicks = 0;
		this.bullets = new Vector<>();
		this.bulletFrames = null;
		this.frameIndices = new short[]{
				0, 0, 0, 0, 0,
				0, 0, 3, 1, 1,
				3, 2, 2
		};
		this.fragmentCount = 0;

		this.hero = hero;
		this.canvas = canvas;
	}

	/**
	 * Advances the scene by one tick. State 0 leads to 77 (hero walks in), 78 (first attacker),
	 * dialogs 80 to 82, the attack in 83 and the fight in 84. Then come 76, the split-pair
	 * sequence 74 and the pair fight 75, and after the engine switch, 85 and the closing chain
	 * from 90 to 103. Each path through a case calls setState at most once before break.
	 */
	public final void runPhase() {
		switch (getState()) {
			case 0:
				// Starting position: the camera is aimed at anchor 0, and state 77 then waits for
				// it to settle.
				GameState.origin.setPosition(this.anchors[0][0], this.anchors[0][1]);
				MenuScreen.follow(GameState.origin);
				setState((byte) 77);
				break;
			case 74:
				if (this.phase == 0) {
					// Wait until the camera has centred at the top
					if (MenuScreen.camera.x == (GameState.stage - Param.VIEW_WIDTH) / 2 && MenuScreen.camera.y == 0) {
						// Reached only when the camera sits exactly at x = (stage - VIEW_WIDTH) /
						// 2 and y 0, e.g. x 280 for a stage 800 wide and a view 240 wide; the
						// attacker then starts at the stage's horizontal centre at y 0.
						this.phase = 1;
						this.player.x = GameState.stage >> 1;
						this.player.y = 0;
						this.player.setState((byte) 27);
					}
					break;
				}
				if (this.phase == 1) {
					if (this.player.getState() == 27) {
						// The attacker falls 10 per tick while the camera origin moves only 8, so
						// the view trails behind it until landing state 28 begins.
						this.player.y += 10;
						GameState.origin.y += 8;
						int landingY = GameUtil.identity(220);
						if (this.player.y >= landingY) {
							this.player.setState((byte) 28);
						}
						break;
					}
					if (this.player.getState() == 28) {
						this.player.y += 3;
						if (this.player.isAnimDone()) {
							// Split the attacker into a pair
							this.player.setFacing((byte) 2);
							// Splitting sets the shared AttackerSprite.pairMode flag and gives the
							// halves 1200 and 800 health and pair indices 2 and 1; the partner
							// copies the player's state and animation time so both play in step.
							this.player.initHealth(1200);
							this.player.pairIndex = 2;
							this.partner = new AttackerSprite(this.player.x, this.player.y, (byte) 8);
							this.partner.setState(this.player.getState());
							this.partner.animation.setElapsed(this.player.animation.getElapsed());
							this.partner.setTarget(this.hero);
							this.partner.initHealth(800);
							this.partner.pairIndex = 1;
							AttackerSprite.pairMode = true;
							this.fragmentList = new Vector<>();
							this.fragments = new AttackerSprite[6];
							for (int i = 0; i < this.fragments.length; i++) {
								this.fragments[i] = new AttackerSprite(0, 0, (byte) 8);
								this.fragments[i].setState((byte) 40);
							}
							this.fragmentCount = 0;
							this.phase = 2;
						}
					}
					break;
				}
				if (this.phase == 2) {
					// The halves slide apart 16 per tick each way; fragments move by their own
					// velX and are dropped once they leave the open span between 398 (348 + 50)
					// and 514 (564 - 50).
					this.player.x -= 16;
					this.partner.x += 16;
					if (GameUtil.hasElements(this.fragmentList)) {
						for (int i = this.fragmentList.size() - 1; i >= 0; i--) {
							Actor fragment = (Creature) this.fragmentList.elementAt(i);
							fragment.x += fragment.velX;
							boolean outside = !(fragment.x > this.bridgePoints[0] + 50 && fragment.x < this.bridgePoints[1] - 50);
							if (outside) {
								this.fragmentList.removeElementAt(i);
							}
						}
					}
					if (this.fragmentCount < 3) {
						// For the first three ticks one fragment pair is placed per tick, ahead of
						// each attacker in its facing direction and with a speed of 16 back the
						// other way; e.g. pair 1 beside a left-facing player at x 430 starts at
						// 430 - 20 = 410 with velX 16.
						this.fragments[2 * this.fragmentCount].x = this.player.x + (this.player.isFacingLeft() ? -1 : 1) * fragmentSpreadX[this.fragmentCount];
						this.fragments[2 * this.fragmentCount].y = this.player.y;
						this.fragments[2 * this.fragmentCount].setFacing(this.player.facing);
						this.fragments[2 * this.fragmentCount].velX = (this.player.isFacingLeft() ? 1 : -1) << 4;
						this.fragmentList.insertElementAt(this.fragments[2 * this.fragmentCount], 0);
						this.fragments[2 * this.fragmentCount + 1].x = this.partner.x + (this.partner.isFacingLeft() ? -1 : 1) * fragmentSpreadX[this.fragmentCount];
						this.fragments[2 * this.fragmentCount + 1].y = this.partner.y;
						this.fragments[2 * this.fragmentCount + 1].setFacing(this.partner.facing);
						this.fragments[2 * this.fragmentCount + 1].velX = (this.partner.isFacingLeft() ? 1 : -1) << 4;
						this.fragmentList.insertElementAt(this.fragments[2 * this.fragmentCount + 1], 0);
						this.fragmentCount++;
					}
					// The player stops at 398 and the partner is snapped to 514; the fall of phase
					// 3 only starts once every fragment has left the span, with both attackers
					// raised by 30.
					if (this.player.x <= this.bridgePoints[0] + 50) {
						this.player.x = this.bridgePoints[0] + 50;
						this.partner.x = this.bridgePoints[1] - 50;
						if (!GameUtil.hasElements(this.fragmentList)) {
							this.fragmentCount = 0;
							this.phase = 3;
							this.player.setState((byte) 29);
							this.player.y -= 30;
							this.partner.setState((byte) 29);
							this.partner.y -= 30;
						}
					}
					break;
				}
				if (this.phase == 3) {
					// Both attackers fall 12 per tick and, while still in state 29, spread 12
					// further apart; fragments share the fall, drift back toward the centre and
					// leave the list when their own animation ends.
					this.partner.y += 12;
					this.player.y += 12;
					if (this.player.getState() == 29) {
						this.player.x -= 12;
						this.partner.x += 12;
					}
					if (GameUtil.hasElements(this.fragmentList)) {
						for (int i = this.fragmentList.size() - 1; i >= 0; i--) {
							Actor fragment = (Creature) this.fragmentList.elementAt(i);
							fragment.y += 12;
							fragment.x += 12 * (fragment.isFacingLeft() ? 1 : -1);
							boolean done = fragment.isAnimDone();
							if (done) {
								this.fragmentList.removeElementAt(i);
							}
						}
					}
					if (this.fragmentCount < 3) {
						// Phase 3 places three new pairs of state-41 fragments trailing up and
						// out; e.g. pair 2 sits 38 out from and 43 above its attacker.
						this.fragments[2 * this.fragmentCount].x = this.player.x + (this.player.isFacingLeft() ? -1 : 1) * fragmentDriftX[this.fragmentCount];
						this.fragments[2 * this.fragmentCount].y = this.player.y - fragmentDriftY[this.fragmentCount];
						this.fragments[2 * this.fragmentCount].setFacing(this.player.facing);
						this.fragments[2 * this.fragmentCount].setState((byte) 41);
						this.fragmentList.insertElementAt(this.fragments[2 * this.fragmentCount], 0);
						this.fragments[2 * this.fragmentCount + 1].x = this.partner.x + (this.partner.isFacingLeft() ? -1 : 1) * fragmentDriftX[this.fragmentCount];
						this.fragments[2 * this.fragmentCount + 1].y = this.partner.y - fragmentDriftY[this.fragmentCount];
						this.fragments[2 * this.fragmentCount + 1].setFacing(this.partner.facing);
						this.fragments[2 * this.fragmentCount + 1].setState((byte) 41);
						this.fragmentList.insertElementAt(this.fragments[2 * this.fragmentCount + 1], 0);
						this.fragmentCount++;
					}
					if (this.player.getState() == 29 && this.player.isAnimDone()) {
						this.player.setState((byte) 30);
						this.player.y += 40;
						this.partner.setState((byte) 30);
						this.partner.y += 40;
					} else if (this.player.y >= 336) {
						this.player.y = 336;
						this.partner.y = 336;
						if (this.player.getState() == 30) {
							this.player.setState((byte) 31);
							this.partner.setState((byte) 31);
						}
					}
					if (this.player.getState() == 31 && this.player.isAnimDone()) {
						this.phase = 4;
						this.player.setState((byte) 20);
						this.partner.setState((byte) 23);
					}
					break;
				}
				// Both halves must finish their phase 4 animation; then the camera returns to the
				// hero, GameState takes over both attackers and the control flags are set to -1.
				if (this.phase == 4 && this.player.isAnimDone() && this.partner.isAnimDone()) {
					MenuScreen.follow(this.hero);
					GameState.addObject(this.partner);
					GameState.addObject(this.player);
					setState((byte) 75);
					GameState.setControlFlags(-1);
				}
				break;
			case 75:
				// The scene waits until both attackers are beaten and their last animation is over,
				// and the hero is not stunned, before the transition starts.
				if (this.player.isAnimDone() && this.player.health <= 0
						&& this.partner.isAnimDone() && this.partner.health <= 0
						&& !this.hero.flashing) {
					// The player sprite is kept in state 19 while the partner is removed; the
					// engine is switched to state 23, and state 85 waits for it to report 22.
					this.player.setState((byte) 19);
					GameState.stayInStage = true;
					GameState.removeEntity(this.partner);
					this.partner = null;
					GameState.engine.changeState(23);
					setState((byte) 85);
					GameState.sprites.removeAllElements();
				}
				break;
			case 76: {
				int centerX = GameState.stage >> 1;
				// Proceeds once the hero is at or past the centre in its facing direction: facing
				// left at x ≤ centre, or facing right at x ≥ centre; until then this state does
				// nothing.
				boolean passedRight = this.hero.isFacingLeft() && centerX >= this.hero.x;
				boolean passedLeft = !this.hero.isFacingLeft() && centerX <= this.hero.x;
				if (!passedRight && !passedLeft) {
					break;
				}
				this.hero.velX = 0;
				this.hero.stopMoving();
				setState((byte) 74);
				this.phase = 0;
				// Aims the camera at the top centre; phase 0 then waits for it to arrive there.
				GameState.origin.setPosition(GameState.stage / 2, 0);
				MenuScreen.follow(GameState.origin);
				break;
			}
			case 77:
				if (MenuScreen.isSettled()) {
					setState((byte) 78);
					// Once the camera settles, the hero is placed at its entry point and walks in
					// with velX 10; state 78 waits for it to reach state 0.
					this.hero.x = (short) GameUtil.identity(280);
					this.hero.y = (short) GameUtil.identity(250);
					this.hero.setMode((byte) 6);
					this.hero.setState((byte) 23);
					this.hero.velX = 10;
				}
				break;
			case 78:
				if (this.hero.getState() == 0) {
					this.hero.stopMoving();
					// The first attacker appears at anchor 2, targeting the hero, while the camera
					// moves to anchor 1 for dialog 1.
					this.player = new AttackerSprite(this.anchors[2][0], this.anchors[2][1], (byte) 8);
					this.player.setState((byte) 19);
					this.player.setTarget(this.hero);
					GameState.origin.setPosition(this.anchors[1][0], this.anchors[1][1]);
					MenuScreen.follow((Actor) null);
					MenuScreen.follow(GameState.origin);
					setState((byte) 80);
					this.dialogShown = false;
				}
				break;
			case 80:
				if (!this.dialogShown) {
					if (MenuScreen.isSettled()) {
						GameState.dialog.show(1);
						setState((byte) 80);
						this.dialogShown = true;
					}
					break;
				}
				// Once getCurrent() returns -1, the camera moves back to anchor 0, and state 81
				// repeats the settle-then-show steps with dialog 7.
				if (GameState.dialog.getCurrent() == -1) {
					GameState.origin.setPosition(this.anchors[0][0], this.anchors[0][1]);
					MenuScreen.follow((Actor) null);
					MenuScreen.follow(GameState.origin);
					setState((byte) 81);
					this.dialogShown = false;
				}
				break;
			case 81:
				if (!this.dialogShown) {
					if (MenuScreen.isSettled()) {
						GameState.dialog.show(7);
						this.dialogShown = true;
						// The warning uses the hero's own sheet with animation 50, and draw places
						// it 40 right of and 50 above the hero.
						this.warning = new AnimSprite(this.hero.animation.getSheet());
						this.warning.setAnimation(50);
					}
					break;
				}
				if (GameState.dialog.getCurrent() == -1) {
					GameState.origin.setPosition(this.anchors[1][0], this.anchors[1][1]);
					MenuScreen.follow((Actor) null);
					MenuScreen.follow(GameState.origin);
					setState((byte) 82);
					this.dialogShown = false;
					GameState.disposeAnim(this.warning);
					this.warning = null;
				}
				break;
			case 82:
				if (!this.dialogShown) {
					if (MenuScreen.isSettled()) {
						this.dialogShown = true;
						GameState.dialog.show(13);
					}
					break;
				}
				// After dialog 13 the attacker enters state 13, and phaseTimer starts counting for
				// state 83.
				if (GameState.dialog.getCurrent() == -1) {
					this.player.setState((byte) 13);
					setState((byte) 83);
					this.phaseTimer = 0;
				}
				break;
			case 83:
				this.phaseTimer++;
				// Seven ticks into state 13 the attacker switches to 32. When that animation ends
				// it becomes a GameState object in state 12, the camera follows the hero and the
				// currently pressed key is passed as control flags.
				if (this.player.getState() == 13 && this.phaseTimer >= 7) {
					this.player.setState((byte) 32);
					break;
				}
				if (this.player.isAnimDone()) {
					this.player.setState((byte) 12);
					GameState.addObject(this.player);
					setState((byte) 84);
					MenuScreen.follow(this.hero);
					GameState.setControlFlags(GameScreen.pressedKey);
				}
				break;
			case 84:
				// The fight ends once the attacker is at 0 health, its animation is over and
				// GameState.effects is empty; until the effects clear, the control flags stay 0.
				if (this.player.health <= 0 && this.player.isAnimDone()) {
					GameState.setControlFlags(0);
					if (!GameUtil.hasElements(GameState.effects)) {
						GameState.sprites.removeAllElements();
						setState((byte) 76);
						boolean rightHalf = this.hero.x > GameState.stage / 2;
						// The hero's mode depends on which half of the stage it stands in (4 on
						// the right, 3 otherwise); state 76 then waits for it to reach the centre.
						this.hero.setMode(rightHalf ? (byte) 4 : (byte) 3);
						GameState.setControlFlags(0);
						MenuScreen.cameraLocked = false;
					}
				}
				break;
			case 85:
				// Waits for the engine switch begun in state 75 to reach state 22, then places the
				// hero facing 2 and idles for 36 ticks in state 90.
				if (GameState.engine.getState() == 22) {
					this.stateTimer = 0;
					setState((byte) 90);
					this.hero.x = (short) GameUtil.identity(660);
					this.hero.y = (short) GameUtil.identity(409);
					this.hero.setFacing((byte) 2);
					this.hero.setState((byte) 0);
				}
				break;
			case 86:
				// After dialog 19 the attacker goes to state 28, which state 94 turns into 45
				// before releasing the enemies.
				if (GameState.dialog.getCurrent() == -1) {
					setState((byte) 94);
					this.stateTimer = 0;
					this.player.setState((byte) 28);
				}
				break;
			case 87:
				if (GameState.dialog.getCurrent() == -1) {
					// Detach the camera but keep its current position
					int viewX = MenuScreen.getCamera().x;
					int viewY = MenuScreen.getCamera().y;
					MenuScreen.follow((Actor) null);
					MenuScreen.camera.x = viewX;
					MenuScreen.camera.y = viewY;
					// From here the shake, the bomb clock (both starting at 1) and the pans of
					// states 95 and 96 run together; loadBombs must run before updateBullets
					// spawns the first wave at counter 5.
					setState((byte) 95);
					this.shakeTicks = 1;
					this.bulletsActive = true;
					this.tickCounter = 1;
					this.lastWaveTick = 1;
					loadBombs();
				}
				break;
			case 88:
				if (GameState.dialog.getCurrent() == -1) {
					// After dialog 31 the attacker takes state 43 and rises off screen in state
					// 97.
					this.player.setState((byte) 43);
					setState((byte) 97);
				}
				break;
			case 89:
				this.bossVisible = true;
				if (GameState.dialog.getCurrent() == -1) {
					// Once dialog 37 closes: the explosion plays animation 2, stateTimer is set to
					// 1 so state 99 first waits 16 ticks, the hero's input is locked and
					// skipUpdate is set on GameState.
					this.explosion.setAnimation(2);
					this.stateTimer = 1;
					this.hero.setInputLock(true);
					GameState.skipUpdate = true;
					setState((byte) 99);
				}
				break;
			case 90:
				this.stateTimer++;
				// After 36 idle ticks the hero walks right at 7 per tick, and state 92 watches for
				// contact.
				if (this.stateTimer >= 36) {
					this.stateTimer = 0;
					this.hero.velX = 7;
					this.hero.setState((byte) 1);
					setState((byte) 92);
				}
				break;
			case 91:
				if (this.stateTimer > 0) {
					this.stateTimer++;
				}
				// stateTimer is 0 on entry and only starts counting once contact flag 8 sets it to
				// 1. The hero must also be stopped (state 0) and 16 ticks must pass after contact
				// before the attacker is placed in state 43.
				if ((this.hero.contactFlags & 8) != 0) {
					this.hero.velX = 0;
					this.stateTimer = 1;
				}
				if (this.hero.getState() == 0) {
					this.hero.setFacing((byte) 2);
					if (this.stateTimer >= 16) {
						this.stateTimer = 0;
						setState((byte) 93);
						this.player.x = (short) GameUtil.identity(756);
						this.player.y = (short) GameUtil.identity(312);
						this.player.setState((byte) 43);
					}
				}
				break;
			case 92:
				if (this.stateTimer > 0) {
					this.stateTimer++;
				}
				// Same pattern with contact flag 2: the hero stops and faces 8, and 16 ticks after
				// the contact it walks back left at 7 per tick into state 91.
				if ((this.hero.contactFlags & 2) != 0) {
					this.hero.velX = 0;
					this.stateTimer = 1;
				}
				if (this.hero.getState() == 0) {
					this.hero.setFacing((byte) 8);
					if (this.stateTimer >= 16) {
						this.stateTimer = 0;
						this.hero.velX = -7;
						this.hero.setState((byte) 1);
						setState((byte) 91);
					}
				}
				break;
			case 93:
				// When the entry animation ends, the attacker faces 8 and idles in state 19;
				// stateTimer, zeroed in state 91, counts 32 ticks of that before dialog 19.
				if (this.player.isAnimDone() && this.player.getState() == 43) {
					this.player.setFacing((byte) 8);
					this.player.setState((byte) 19);
				}
				if (this.player.getState() == 19) {
					this.stateTimer++;
					if (this.stateTimer >= 32) {
						GameState.dialog.show(19);
						setState((byte) 86);
					}
				}
				break;
			case 94:
				if (this.player.isAnimDone() && this.player.getState() == 28) {
					this.player.setState((byte) 45);
				}
				if (this.player.getState() == 45) {
					this.stateTimer++;
					// initEnemies runs once, on the 10th tick of state 45, before the first
					// release at tick 13.
					if (this.stateTimer == 10) {
						initEnemies();
					}
					// Release the next enemy every few ticks
					if (this.stateTimer > 10 && (this.stateTimer - 11) % 9 == 2) {
						// Releases happen where (t - 11) % 9 == 2, i.e. at t 13, 22, 31, 40 and
						// 49. Each enemy starts at x 780 with velY 13 and the y and velX for its
						// slot.
						if (this.enemyCount < this.enemies.length) {
							this.enemies[this.enemyCount].x = (short) GameUtil.identity(780);
							this.enemies[this.enemyCount].y = this.startXs[this.enemyCount];
							this.enemies[this.enemyCount].velX = this.startYs[this.enemyCount];
							this.enemies[this.enemyCount].velY = (short) GameUtil.identity(13);
							GameState.addObject(this.enemies[this.enemyCount]);
							this.enemyCount++;
						}
					}
					// Needs all five released, the counter-attack done and 21 ticks past it.
					// Dialog 25 then opens, state 87 follows and frameDivisor returns from 8 to
					// 16, which ends the screen flash in draw.
					if (this.enemies != null && this.enemyCount >= this.enemies.length && this.finished
							&& this.stateTimer - this.recordTick >= 21) {
						this.stateTimer = 0;
						GameState.dialog.show(25);
						setState((byte) 87);
						GameScreen.frameDivisor = 16;
					}
				}
				break;
			case 95: {
				// Pans left 8 per tick until the left limit, holds there 16 ticks, then pans right
				// in state 96.
				MenuScreen.camera.x -= 8;
				int leftLimit = GameUtil.identity(80);
				if (MenuScreen.camera.x <= leftLimit) {
					MenuScreen.camera.x = leftLimit;
					this.stateTimer++;
					if (this.stateTimer >= 16) {
						this.stateTimer = 0;
						setState((byte) 96);
					}
				}
				break;
			}
			case 96: {
				MenuScreen.camera.x += 8;
				int margin = GameUtil.identity(100);
				// The right stop keeps the margin from the stage's right edge: with a stage 1000
				// wide, a view 240 wide and a margin of 100, camera.x is clamped at 660.
				if (MenuScreen.camera.x + margin + Param.VIEW_WIDTH >= GameState.stage) {
					MenuScreen.camera.x = -margin - Param.VIEW_WIDTH + GameState.stage;
					this.stateTimer++;
					if (this.stateTimer >= 16) {
						this.stateTimer = 0;
						GameState.dialog.show(31);
						setState((byte) 88);
					}
				}
				break;
			}
			case 97:
				this.player.y -= 12;
				// The attacker rises 12 per tick. 16 ticks after it passes 5 above the view top,
				// all attackers are released and the boss explosion is loaded 20 to the left of
				// the hero.
				if (this.player.y <= MenuScreen.camera.y - 5) {
					this.stateTimer++;
					if (this.stateTimer >= 16) {
						this.stateTimer = 0;
						releaseSprites();
						setState((byte) 98);
						SpriteSheet sheet = new SpriteSheet();
						sheet.load("/npc/n3.dat", null, null);
						this.explosion = new AnimSprite(sheet);
						this.explosion.setAnimation(0);
						this.bossX = this.hero.x - 20;
						this.bossY = this.hero.y;
						this.explosion.setSequence(2);
					}
				}
				break;
			case 98:
				this.bossVisible = true;
				// Animation 0 plays first and then 1; draw advances the sprite, so isFinished here
				// reflects frames already drawn. When animation 1 also finishes, dialog 37 opens.
				if (this.explosion.getAnimation() == 0) {
					if (this.explosion.isFinished()) {
						this.explosion.setAnimation(1);
					}
					break;
				}
				if (this.explosion.isFinished()) {
					GameState.dialog.show(37);
					setState((byte) 89);
				}
				break;
			case 99: {
				this.bossVisible = true;
				// A positive timer waits 16 ticks, counted from the 1 set in state 89, then
				// switches to animation 3 and resets the timer to 0 so the next tick starts the
				// flight.
				if (this.stateTimer > 0) {
					this.stateTimer++;
					if (this.stateTimer >= 16) {
						this.stateTimer = 0;
						this.explosion.setAnimation(3);
					}
					break;
				}
				// Negative timer counts the steps of the flight path
				this.stateTimer--;
				// Step n (timer -n) adds bossStepX[n] and bossSwayY[n], clamped to the last entry;
				// index 0 is skipped because the decrement comes first. E.g. step 1 moves by (10,
				// -18), step 4 by (12, 2), and every step from 8 on by (12, 30).
				this.bossX += bossStepX[-this.stateTimer >= bossStepX.length ? bossStepX.length - 1 : -this.stateTimer];
				this.bossY += bossSwayY[-this.stateTimer >= bossSwayY.length ? bossSwayY.length - 1 : -this.stateTimer];
				// Once the boss is 50 below the view's bottom edge, fade mode 2 starts, and draw
				// finishes state 100.
				boolean offScreen = this.bossY >= MenuScreen.camera.y + Param.VIEW_HEIGHT + 50;
				if (offScreen) {
					this.stateTimer = 0;
					GameUtil.setFadeMode(2);
					setState((byte) 100);
				}
				break;
			}
			case 101:
			case 103:
				this.bossVisible = true;
				// Each tick the camera scrolls 10 and the boss 16 to the right while it falls.
				// From fallSpeed 0: +6000 gives 6000, y += 3, leaving 3000; then 9000, y += 5,
				// leaving 4000; then 10000, y += 5, leaving 5000; from then on 11000, y += 6,
				// leaving 5000, a steady 6 per tick.
				MenuScreen.camera.x += 10;
				this.bossX += 16;
				this.fallSpeed += 6000;
				this.bossY += this.fallSpeed / 1800;
				this.fallSpeed -= this.fallSpeed / 1800 * 1000;
				// Only state 101 switches to 103, once the boss reaches the x limit, and it starts
				// fade mode 2; draw then starts the ending.
				if (this.bossX >= GameUtil.identity(360) && 101 == getState()) {
					setState((byte) 103);
					GameUtil.setFadeMode(2);
				}
				break;
			default:
				break;
		}

		// Camera shake
		if (this.shakeTicks > 0) {
			// Even counts move the view down 2 and odd counts move it up 2, so the view shakes by
			// 2 either way each tick.
			this.shakeTicks++;
			MenuScreen.camera.y += ((this.shakeTicks & 1) == 0 ? 1 : -1) << 1;
		}
		updateBullets();

		// Counter-attack once the last released enemy has hit the hero
		Actor2 last;
		// GameState.sprites must hold exactly the five enemies, so the last element is the last
		// one released.
		if (94 == getState() && this.enemies != null && this.enemyCount == this.enemies.length
				&& GameState.sprites.size() == this.enemies.length
				&& (last = (Actor2) GameState.sprites.elementAt(GameState.sprites.size() - 1)).hitFlag
				&& this.hero.getState() == 25 && this.hero.animStep == 0) {
			// The hero turns to face 8 and replays state 25 in mode 1. frameDivisor 8 makes draw
			// flash the screen, recordTick starts the 21-tick wait in state 94, and clearing
			// hitFlag stops this from firing twice for one hit.
			this.hero.setFacing((byte) 8);
			this.hero.setMode((byte) 1);
			this.hero.setState((byte) 25);
			GameScreen.frameDivisor = 8;
			this.recordTick = this.stateTimer;
			GameUtil.playSound(3);
			last.hitFlag = false;
			this.finished = true;
		}
	}

	/**
	 * Called from state 87. Builds the static sheet and image, then thirteen sprites that share
	 * them, each starting on its frameIndices animation.
	 */
	private void loadBombs() {
		bombData = new SpriteSheet();
		bombData.load("/npc/bomb.dat", new int[]{0}, new int[]{0});
		this.bulletFrames = new AnimSprite[13];
		String path = "/monster/e456_1.png";
		bombImage = Image.create(ResourceLoader.load(path));
		for (int i = 0; i < this.bulletFrames.length; i++) {
			this.bulletFrames[i] = new AnimSprite(bombData);
			this.bulletFrames[i].setImage(0, bombImage);
			this.bulletFrames[i].setAnimation(this.frameIndices[i]);
		}
	}

	/**
	 * Removes the player, the partner and all six fragments from GameState and drops the
	 * references; the enemies are only unreferenced here, without a removeEntity call. System.gc
	 * then requests a collection.
	 */
	private void releaseSprites() {
		GameState.removeEntity(this.player);
		this.player = null;
		GameState.removeEntity(this.partner);
		this.partner = null;
		if (this.fragments != null) {
			for (int i = 0; i < this.fragments.length; i++) {
				GameState.removeEntity(this.fragments[i]);
				this.fragments[i] = null;
			}
			this.fragments = null;
		}
		if (this.enemies != null) {
			for (int i = 0; i < this.enemies.length; i++) {
				this.enemies[i] = null;
			}
			this.enemies = null;
		}
		System.gc();
	}

	/**
	 * Releases the bombs, explosion, attackers and warning, and restores frameDivisor to 16 in
	 * case the scene ends while the counter-attack value 8 is set.
	 */
	public final void unload() {
		GameState.disposeData(bombData);
		bombData = null;

		GameState.disposeAnim(explosion);
		explosion = null;

		releaseSprites();
		super.unload();

		GameState.disposeAnim(warning);
		warning = null;

		bombImage = null;

		GameState.disposeAnims(bulletFrames);
		bulletFrames = null;

		bullets = null;

		GameScreen.frameDivisor = 16;
	}

	/**
	 * True only in states 95 to 98: the two camera pans, the attacker leaving and the explosion's
	 * first animations.
	 */
	public final boolean isForeground() {

		return (getState() == 95
				|| getState() == 96
				|| getState() == 97
				|| getState() == 98) != false;
	}

	public final void draw(Graphics2 g) {
		Point view = MenuScreen.getCamera();

		// Within this scene, frameDivisor is 8 only from the counter-attack until dialog 25, so
		// the whole screen flashes then. With d = stateTimer - recordTick, d % 4 of 0 or 1 fills
		// with 0, and 2 or 3 fills with PAUSE_RETICLE_COLOR.
		boolean hitFrame = GameScreen.frameDivisor == 8;
		if (hitFrame) {
			GameUtil.fillScreen(g, ((this.stateTimer - this.recordTick) % 4 < 2) ? 0 : PAUSE_RETICLE_COLOR);
		}

		// Fragments are drawn in list order, so the newest pair (inserted at index 0) is drawn
		// first and older ones over it.
		if (GameUtil.hasElements(this.fragmentList)) {
			for (int i = 0; i < this.fragmentList.size(); i++) {
				AttackerSprite p = (AttackerSprite) this.fragmentList.elementAt(i);
				p.render(g);
			}
		}

		// The scene draws the attacker itself only in the listed states and while the attacker
		// still exists; it is null once state 97 releases it.
		if ((getState() == 79
				|| getState() == 80
				|| getState() == 81
				|| getState() == 82
				|| getState() == 83
				|| getState() == 93
				|| getState() == 86
				|| getState() == 94
				|| getState() == 97
				|| getState() == 95
				|| getState() == 96
				|| getState() == 88
				|| getState() == 74
				|| getState() == 87)
				&& this.player != null) {
			this.player.render(g);
		}
		// The partner is drawn here only during the split sequence; from state 75 on it belongs to
		// GameState.
		if (74 == getState() && this.partner != null) {
			this.partner.render(g);
		}

		if (this.bossVisible) {
			// The boss is drawn relative to the camera and its animation is advanced here, once
			// per drawn frame; the isFinished checks in runPhase depend on this.
			this.explosion.draw(g, this.bossX - view.x, this.bossY - view.y);
			this.explosion.update();
		}

		if (81 == getState() && this.warning != null) {
			this.warning.draw(g,
					this.hero.x + GameUtil.identity(40) - view.x,
					this.hero.y - GameUtil.identity(50) - view.y);
			this.warning.update();
		}

		if (this.bulletsActive && GameUtil.hasElements(this.bullets)) {
			for (int i = this.bullets.size() - 1; i >= 0; i--) {
				AnimationFrame b = (AnimationFrame) this.bullets.elementAt(i);
				int fIdx = b.sprite.getAnimation();
				// Each blast is drawn at its position minus the sheet offset for its current
				// animation and minus the camera, then advanced, so animation changes made by
				// updateBullets show on the next draw.
				b.sprite.draw(g,
						b.offsetX - BULLET_OFFSETS_X[fIdx] - MenuScreen.camera.x,
						b.offsetY - BULLET_OFFSETS_Y[fIdx] - MenuScreen.camera.y);
				b.sprite.update();
			}
		}

		// States 100 and 103 only advance here, once the fade reports mode 2; 100 resets the
		// engine and places the boss for 101, and 103 starts the ending (GameScreen state 11),
		// which leaves the stage to be unloaded on the way back to the menu.
		if (100 == getState() || 103 == getState()) {
			GameUtil.stepFade();
			GameUtil.drawFade(g);
			// When fade mode 2 is reached in state 100: the engine is cleared, control flags
			// become 8, the fade switches to mode 1 and the boss is set to animation 4 at its
			// start for the fall of state 101. In state 103 the screen moves to state 11.
			if (GameUtil.fadeMode == 2) {
				if (100 == getState()) {
					GameState.clearEngine();
					GameState.setControlFlags((byte) 8);
					setState((byte) 101);
					GameUtil.setFadeMode(1);
					this.explosion.setAnimation(4);
					this.bossX = GameUtil.identity(5);
					this.bossY = GameUtil.identity(90);
				} else {
					this.canvas.setState(11);
				}
			}
		}

		if (101 == getState()) {
			// State 101 keeps stepping and drawing the fade that was set to mode 1 above.
			GameUtil.stepFade();
			GameUtil.drawFade(g);
		}
	}
}
