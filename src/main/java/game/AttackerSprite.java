/*
 * Runs one enemy as a state machine keyed by byte state codes. Each update applies velocity,
 * advances the current state in runStateMachine, lets decideAttack choose a melee, mid-range or
 * shooting action while in state 12, and finally checks maybeRetreat. setState is the single way
 * into a state: it resets stateTicks, motionLocked and the hit flags and picks the animation, so
 * any velocity a state needs is written after calling it. Counters such as waitLimit, nextState,
 * strikeCount, tapCount and idleCount carry data from one state to the next. The static hardMode
 * is shared by every instance and is cleared in dispose.
 */
package game;

import unnamed.AnimSprite;
import unnamed.Canvas2;
import unnamed.Graphics2;
import unnamed.MathUtil;
import unnamed.MenuScreen;
import unnamed.Point;
import unnamed.RandomUtil;
import unnamed.SpriteSheet;

final class AttackerSprite extends Actor2 {
	/**
	 * Trail copy offsets used in render, read from the end, so copy 0 sits 8 px away and copy 3
	 * sits 32 px away; the array length (4) also caps burstLevel.
	 */
	private static short[] trailOffsets = { 32, 24, 16, 8 };
	/**
	 * Both cooldowns are computed once, when the class loads, from GameScreen.frameDivisor, so
	 * later changes to that value are not seen.
	 */
	private static int normalCooldown = (4 * GameScreen.frameDivisor) / 2;
	private static int hardCooldown = 2 * GameScreen.frameDivisor;
	public static boolean hardMode = false;
	/**
	 * Index 0 is the melee reach; indexes 1 and 2 bound the shooting band, 110 to 144 px of
	 * horizontal distance.
	 */
	private static short[] attackRanges = { 64, 110, 144 };
	public byte phase;
	private int waitLimit = 0;
	private byte strikeCount = 0;
	private byte dodgeCount = 0;
	private byte maxDodges = 0;
	private int shotSpeed = 0;
	private int shotTilt = 0;
	/**
	 * Set when a shot starts outside phase 1 and cleared by states 2, 20 and 21; while it is set,
	 * decideAttack starts no new shooting sequence.
	 */
	private boolean committed = false;
	/**
	 * Number of trail copies drawn in states 24 and 46, kept between 0 and 4 by adjustRamp.
	 */
	private byte burstLevel = 0;
	/**
	 * Second animation on the same sheet, used only for the trail copies, so the trail can play
	 * its own animation alongside the body.
	 */
	private AnimSprite effects;
	private static short[] jumpRise = { -26, -21, -16, -12, -8, -4 };
	private static short[] fallSpeeds = { 4, 8, 14, 18, 23, 28 };
	private static short[] slideSpeeds = { 9, 8, 7, 6, 5, 4, 3, 2, 1, 0 };
	static {
		short[] riseTable = { -30, -21, -16, -10, -5, -3 };
		short[] fallTable = { 3, 5, 10, 16, 21, 30 };
		short[] stepTable = { 4, 3, 2, 1 };
	}
	private static short[] lungeSpeeds = { 3, 4, 5, 6, 7, 8, 9 };
	// x positions that decide the facing after reappearing beside the target
	private static short[] landingMarks = { 204, 770, 267, 335, 410, 510, 575, 626 };
	private byte idleCount = 0;
	private byte tapCount = 0;
	private int swerveCount = 0;
	/**
	 * aiMode is not read here. The actor starts in state 19.
	 */
	public AttackerSprite(int x, int y, byte aiMode) {
		super(x, y, (byte) 8);
		kind = 38;
		SpriteSheet sheet = GameState.loadEffectSprite(2);
		animation = new AnimSprite(sheet);
		effects = new AnimSprite(sheet);
		setState((byte) 19);
		super.initHealth(600);
		armor = -2;
		scoreValue = 5000;
	}

	/**
	 * Contact damage by state: state 49 deals none, and states with no entry of their own fall
	 * back to 30.
	 */
	public final int getAttackPower() {
		if (getState() == (byte) 49)
			return 0;
		if (getState() == (byte) 20)
			return 60;
		else if (getState() == (byte) 21)
			return 40;
		else if (getState() == (byte) 22)
			return 50;
		else if (getState() == (byte) 46)
			return 90;
		else
			return 30;
	}

	private boolean tryEvade() {
		// True when a random value from nextInRange ends in a digit below 8, which is roughly
		// eight cases in ten.
		boolean roll = RandomUtil.nextInRange(0, 12222) % 10 < 8 ? true : false;
		// Evades only while the target is attacking, and never while frozen.
		if (!frozen && roll && target.isAttacking()) {
			setState((byte) 36);
			return true;
		} else
			return false;
	}

	public final boolean isReady() {
		if (getState() == (byte) 12)
			return true;
		else
			return false;
	}

	public final boolean isHurt() {
		if (getState() == (byte) 33 || getState() == (byte) 43)
			return true;
		else
			return false;
	}

	/**
	 * Allows a shot only outside phase 2 and only when the horizontal gap is within 110..144. With
	 * a vertical gap of 40 or less, the path must also be clear; a larger vertical gap needs no
	 * path check.
	 */
	private boolean canStrike() {
		if (phase == 2)
			return false;
		int dx = MathUtil.abs(x - target.x);
		if (dx < attackRanges[1] || dx > attackRanges[2])
			return false;
		int dy = MathUtil.abs(y - target.y);
		boolean flag = dy <= 40 ? true : false;
		return flag && isPathClear() || !flag ? true : false;
	}

	public final boolean isDead() {
		return false;
	}

	/**
	 * Acts only in state 12 and tries the options in a fixed order, stopping at the first one that
	 * applies. A distance of 64 or less with a clear path gives state 20, 65..96 gives state 21,
	 * and 110..144 gives a shot. For example, dx 80 gives state 21, while dx 100 falls between the
	 * bands and nothing happens.
	 */
	public final void decideAttack() {
		boolean flag = false;
		if (!isReady())
			return;
		// The pair is true when the actor faces away from the target. Facing 2 is the value chosen
		// when the target has the larger x.
		boolean behindLeft = x > target.x && facing == 2;
		boolean behindRight = x < target.x && facing == 8;
		flag = phase != 1 && (behindRight || behindLeft) ? true : false;
		if (flag) {
			setState((byte) 18);
			stop();
			waitLimit = 3;
			return;
		}
		// Phase 1 skips the turn, melee and mid-range options, which leaves only shooting.
		flag = phase != 1
				&& MathUtil.abs(x - target.x) <= attackRanges[0]
				&& isPathClear() ? true : false;
		if (flag) {
			if (!tryEvade())
				setState((byte) 20);
			return;
		}
		flag = !frozen && phase != 1
				&& MathUtil.abs(x - target.x) > attackRanges[0]
				&& MathUtil.abs(x - target.x) <= 96;
		if (flag) {
			if (!tryEvade())
				setState((byte) 21);
			return;
		}
		flag = !committed && !frozen && canStrike();
		if (flag) {
			if (phase == 1)
				stop();
			setFacing(x < target.x ? (byte) 2 : (byte) 8);
			setState((byte) 23);
			aimShot();
			dodgeCount = 0;
			// Caps the number of shots in a row, counted in state 23: hard mode fires once, normal
			// mode up to three times.
			maxDodges = (byte) (hardMode ? 1 : 3);
		}
	}

	/**
	 * A target within 20 px vertically gets a level shot at speed 8. Otherwise the speed is 6 with
	 * tilt 4, negated when the target is higher. The speed is then negated when the target is to
	 * the left.
	 */
	private void aimShot() {
		int dy = MathUtil.abs(target.y - y);
		shotSpeed = 6;
		shotTilt = 4;
		if (dy <= 20) {
			shotSpeed = 8;
			shotTilt = 0;
		} else if (target.y - y < 0)
			shotTilt = -shotTilt;
		if (target.x < x)
			shotSpeed = -shotSpeed;
	}

	/**
	 * A true flag grows the trail by one copy up to 4; a false flag shrinks it by one down to 0.
	 * For example, from 3, two true calls give 4 and then 4 again.
	 */
	private void adjustRamp(boolean flag) {
		if (flag) {
			burstLevel++;
			if (burstLevel < trailOffsets.length)
				return;
			else
				burstLevel = (byte) trailOffsets.length;
		} else {
			burstLevel--;
			burstLevel = burstLevel <= 0 ? (byte) 0 : burstLevel;
		}
	}

	public final void render(Graphics2 g) {
		if (getState() == (byte) 24 || 46 == getState()) {
			if ((facing & 2) != 0)
				effects.setTransform(2);
			else
				effects.setTransform(0);
			Point original = MenuScreen.getCamera();
			if (burstLevel > 0)
				for (int i = 0; i < burstLevel; i++) {
					int side = isFacingLeft() ? 1 : -1;
					// Copies go on the side given by isFacingLeft (+1) or the other side (-1).
					// With burstLevel 2 the offsets are 8 and 16 times that sign.
					int offset = side
							* trailOffsets[trailOffsets.length - 1
									- i];
					effects.draw(g, x - original.x + offset, y
							- original.y);
					// Advances the effect animation once per drawn copy, so a longer trail steps
					// it faster.
					effects.update();
				}

		}
		super.render(g);

	}

	/**
	 * setState zeroes velX for state 34, so the speeds must be set after it.
	 */
	private void startDive() {
		setState((byte) 34);
		velX = 2 * (isFacingLeft() ? -1 : 1);
		velY = jumpRise[0];
	}

	/**
	 * Every state change passes through here. Fields not touched by a case keep their old values,
	 * except those reset at the top and bottom.
	 */
	public final void setState(byte newState) {
		super.setState(newState);
		stateTicks = 0;
		boolean flipAnim = false;
		motionLocked = 0;
		switch (newState) {
		case 2: // '\002'
			animId = 16;
			// States 2, 20 and 21 clear the shooting commitment. State 2 also counts the incoming
			// hit type, which runStateMachine's case 2 uses later.
			committed = false;
			if (hitType == 2)
				tapCount++;
			else if (hitType == 1)
				idleCount++;
			break;

		case 9: // '\t'
			animId = 17;
			break;

		case 13: // '\r'
			animId = 9;
			swerveCount = 0;
			flipAnim = true;
			break;

		case 18: // '\022'
			animId = 0;
			flipAnim = true;
			break;

		case 19: // '\023'
			animId = 1;
			flipAnim = true;
			break;

		case 12: // '\f'
			animId = 3;
			flipAnim = true;
			break;

		case 20: // '\024'
			animId = 4;
			committed = false;
			break;

		case 21: // '\025'
			animId = 5;
			committed = false;
			break;

		case 22: // '\026'
			animId = 6;
			motionLocked = 1;
			break;

		case 23: // '\027'
			animId = 7;
			velX = 0;
			if (phase != 1)
				committed = true;
			break;

		case 24: // '\030'
			animId = 8;
			effects.setAnimation(23);
			break;

		case 26: // '\032'
			animId = 10;
			motionLocked = 1;
			break;

		case 27: // '\033'
			animId = 11;
			effects.setAnimation(29);
			motionLocked = 1;
			break;

		case 28: // '\034'
			animId = 12;
			break;

		case 29: // '\035'
			animId = 13;
			motionLocked = 1;
			break;

		case 30: // '\036'
			animId = 14;
			motionLocked = 1;
			break;

		// Sets nextState here, so a caller that wants another follow-up, as case 43 does, must
		// assign nextState after setState.
		case 32: // ' '
			animId = 18;
			nextState = 24;
			break;

		case 33: // '!'
			velX = 0;
			velY = 0;
			animId = 19;
			motionLocked = 1;
			break;

		case 34: // '"'
		case 47: // '/'
			velX = 0;
			animId = 20;
			motionLocked = 1;
			if (newState == 47) {
				nextState = 29;
			}
			break;

		case 36: // '$'
			animId = 22;
			motionLocked = 1;
			velX = 0;
			break;

		case 37: // '%'
			animId = 23;
			break;

		case 38: // '&'
			animId = 24;
			break;

		case 40: // '('
			animId = 26;
			break;

		case 41: // ')'
			animId = 27;
			break;

		case 42: // '*'
			animId = 28;
			break;

		case 43: // '+'
			animId = 29;
			motionLocked = 1;
			break;

		case 44: // ','
			animId = 30;
			break;

		case 45: // '-'
			animId = 32;
			flipAnim = true;
			break;

		case 46: // '.'
			animId = 34;
			effects.setAnimation(24);
			break;

		case 31: // '\037'
			animId = 15;
			velX = 0;
			nextState = 12;
			break;

		case 49:
			animId = 36;
			motionLocked = 1;
			break;

		default:
			break;
		}
		// flipAnim is passed as the looping flag, so only the states that set it repeat their
		// animation; the others end and report isAnimDone.
		animation.setAnimation(animId);
		animation.setLooping(flipAnim);
		updateBoxes();
		// Only states 26 and 27 are invulnerable. update also sets the flag each tick in state 49.
		invulnerable = false;
		if (getState() == 27 || getState() == 26) {
			invulnerable = true;
		}
		hasHit = false;
		contacted = false;
	}

	public final void update() {
		if (!active)
			return;
		if (getState() == (byte) 49)
			invulnerable = true;
		updateBoxes();
		// With no motion lock, velY is forced to 5 each tick, so the per-state code only has to
		// override it.
		if (motionLocked == (byte) 0)
			velY = 5;
		applyVelocity();
		runStateMachine();
		decideAttack();
		maybeRetreat();
	}

	/**
	 * When the actor is unlocked and bit 4 of contactFlags is clear, outside states 26 and 27, it
	 * switches to the falling state 30 and releases the camera. States 22 and 30 wait for that
	 * same bit before landing.
	 */
	public final void maybeRetreat() {
		if (motionLocked == (byte) 0
				&& (contactFlags & 4) == 0
				&& getState() != (byte)26 && getState() != (byte)27) {
			setState((byte) 30);
			MenuScreen.cameraLocked = false;
		}
	}

	public final void startPursuit() {
		setState((byte) 9);
		stop();
	}

	/**
	 * Both difficulties wait in state 18 for waitLimit ticks before returning to state 12.
	 */
	private void beginCooldown() {
		setState((byte) 18);
		if (hardMode)
			waitLimit = hardCooldown;
		else
			waitLimit = normalCooldown;
	}

	public final void runStateMachine() {
		// A type-1 hit counts toward idleCount and wipes the tap streak; hitType is cleared so the
		// same hit is not counted again next tick.
		if (hitType == 1) {
			idleCount++;
			hitType = 0;
			tapCount = 0;
		}
		byte state = getState();
		// Any attack state wipes both hit counters, so only hits taken while not attacking build
		// up to the state 33 reaction.
		boolean flag = state == (byte) 20 || state == (byte) 21
				|| state == (byte) 22 || state == (byte) 46;
		if (flag) {
			tapCount = 0;
			idleCount = 0;
		}
		switch (getState()) {
		case 2: // '\002'
			velX = 0;
			if (!isAnimDone())
				break;
			// Phase 1 reacts only to two taps and otherwise goes straight back to state 12; it
			// skips the burst and swerve choices below.
			if (phase == 1) {
				if (tapCount >= 2) {
					setState((byte) 33);
					tapCount = 0;
					return;
				}
				stop();
				setState((byte) 12);
				return;
			}
			if (idleCount >= 2 && phase != 1) {
				setState((byte) 33);
				return;
			}
			// Normal mode only: at 20 percent health or less, about half the time. With maxHealth
			// 600 the limit is 120.
			flag = !hardMode && health <= (20 * maxHealth) / 100
					&& RandomUtil.nextInRange(0, 112233) % 10 < 5;
			if (flag) {
				velX = 0;
				setFacing(x <= target.x ? (byte) 2 : (byte) 8);
				setState((byte) 32);
				MenuScreen.cameraLocked = true;
				// Locks the camera to the current screen for the burst. The lock is released when
				// state 46 ends its third run, or by maybeRetreat.
				MenuScreen
						.setBounds(MenuScreen.camera.x,
								MenuScreen.camera.y,
								MenuScreen.camera.x
										+ Palette.screenWidth,
								MenuScreen.camera.y
										+ Palette.screenHeight);
				strikeCount = 0;
			} else {
				// When contacted, outside phase 1, about four times in ten the actor swerves into
				// state 13; otherwise it waits 16 ticks in state 18.
				flag = phase != 1 && contacted
						&& RandomUtil.nextBounded(10000) % 10 < 4;
				if (flag)
					setState((byte) 13);
				else {
					setState((byte) 18);
					waitLimit = 16;
				}
			}
			break;

		case 12: // '\f'
			// Speed is 7 plus a small random jitter, toward the facing, and zero while frozen.
			int jitter = RandomUtil.nextInRange(-1, 2);
			velX = (facing != 2 ? -1 : 1) * (7 + jitter);
			if (frozen)
				velX = 0;
			// Contact bit 8 while facing 8, or bit 2 while facing 2, starts a dive.
			if ((contactFlags & 8) != 0 && facing == 8) {
				startDive();
			} else if ((contactFlags & 2) != 0 && facing == 2) {
				startDive();
			}
			// In phase 1 the actor turns around at x 100 and x 800.
			if (phase == 1) {
				boolean nearLeftEdge = x <= GameUtil.identity(100) ? true : false;
				if (nearLeftEdge) {
					setFacing((byte) 2);
					return;
				}
				boolean nearRightEdge = x >= GameUtil.identity(800) ? true : false;
				if (nearRightEdge) {
					setFacing((byte) 8);
					return;
				}
			}
			break;

		case 13: // '\r'
			velX = 0;
			if (contacted) {
				velX = 2 * (isFacingLeft() ? 1 : -1);
				if (hitType == 2)
					swerveCount++;
			}
			// stateTicks counts ticks in a row with the target not attacking: 0 goes to 1, then 2,
			// then 3, which returns the actor to state 12. Any target attack along the way resets
			// the count to 0.
			if (stateTicks > 0) {
				stateTicks++;
				if (stateTicks >= 3) {
					setState((byte) 12);
					return;
				}
				if (target.isAttacking())
					stateTicks = 0;
			} else if (!target.isAttacking() && stateTicks == 0)
				stateTicks = 1;
			if (swerveCount >= 8)
				setState((byte) 32);
			contacted = false;
			break;

		case 18: // '\022'
			velX = 0;
			stateTicks++;
			// The wait ends facing the target, so a turn wait does not start again at once.
			if (stateTicks >= waitLimit) {
				setFacing(x < target.x ? (byte) 2 : (byte) 8);
				setState((byte) 12);
				return;
			}
			break;

		case 20: // '\024'
			velX = 0;
			if (isAnimDone()) {
				beginCooldown();
				return;
			}
			break;

		case 21: // '\025'
			velX = 0;
			if (isAnimDone()) {
				beginCooldown();
				return;
			}
			break;

		case 22: // '\026'
			// The speed comes from lungeSpeeds and rises each tick, holding at the last entry, 9,
			// once the index reaches 6. The lunge lasts until bit 4 is set.
			velX = (isFacingLeft() ? -1 : 1) * lungeSpeeds[stateTicks];
			velY = 14;
			stateTicks++;
			stateTicks = stateTicks >= lungeSpeeds.length ? lungeSpeeds.length - 1
					: stateTicks;
			if ((contactFlags & 4) != 0) {
				setState((byte) 31);
				return;
			}
			break;

		case 43: // '+'
			velY = 10;
			if ((contactFlags & 4) != 0 && isAnimDone()) {
				if (phase == 1) {
					setState((byte) 18);
					waitLimit = 4;
				} else {
					setState((byte) 32);
					// Overrides the follow-up of 24 that setState(32) just stored, so this burst
					// intro leads to state 20 instead.
					nextState = 20;
				}
				return;
			}
			break;

		case 24: // '\030'
			// The trail grows only while neither contact bit 2 nor bit 8 is set and the actor is
			// not stalled.
			flag = (contactFlags & 0xa) == 0 && !stalled;
			adjustRamp(flag);
			velX = 10 * (isFacingLeft() ? -1 : 1);
			if (isAnimDone()) {
				setState((byte) 46);
				return;
			}
			break;

		case 46: // '.'
			flag = (contactFlags & 0xa) == 0 && !stalled;
			adjustRamp(flag);
			// Slows from 9 down to 0. The index stops at the last entry, so the actor comes to
			// rest once the slide has run its course.
			velX = slideSpeeds[stateTicks] * (isFacingLeft() ? -1 : 1);
			stateTicks++;
			stateTicks = stateTicks > slideSpeeds.length - 1 ? slideSpeeds.length - 1
					: stateTicks;
			if (isAnimDone()) {
				// Each burst run is state 24 followed by state 46. After the third run the actor
				// returns to state 12 and frees the camera.
				strikeCount++;
				if (strikeCount >= 3) {
					setState((byte) 12);
					MenuScreen.cameraLocked = false;
					return;
				}
				burstLevel = 0;
				stop();
				setState((byte) 24);
				// velX is written last so the next run starts at full speed on its first tick.
				velX = 10 * (isFacingLeft() ? -1 : 1);
				return;
			}
			break;

		case 26: // '\032'
			if (isAnimDone()) {
				setState((byte) 27);
				return;
			}
			break;

		case 27: // '\033'
			velY = -30;
			return;
		case 32: // ' '
		case 31: // '\037'
			velX = 0;
			if (isAnimDone()) {
				setState(nextState);
				return;
			}
			break;

		case 33: // '!'
			stateTicks++;
			// After 16 ticks in phase 1, the actor reappears 110 px from the target at a fixed y.
			// It lands on the right of the target when the target is in the left half of the
			// stage, and on the left otherwise.
			if (stateTicks >= 16 && phase == 1) {
				boolean dive = target.x <= GameState.stage / 2 ? true : false;
				x = target.x + (dive ? 1 : -1) * attackRanges[1];
				y = (short) GameUtil.identity(306);
				setFacing(x > target.x ? (byte) 8 : (byte) 2);
				setState((byte) 43);
				return;
			}
			if (stateTicks >= 16) {
				// A target between the bands, for example at x 220, keeps the target's own facing.
				// A target at x 300 falls within 267..335 and gets facing 2.
				byte newDirection = target.facing;
				// The checks run in order. Index 1 (770) is tested second, so any target at or
				// beyond it picks facing 2 before the later bands are tried.
				if (target.x <= landingMarks[0]) {
					newDirection = 8;
				} else if (target.x >= landingMarks[1]) {
					newDirection = 2;
				} else if (target.x >= landingMarks[2]
						&& target.x <= landingMarks[3]) {
					newDirection = 2;
				} else if (target.x > landingMarks[3]
						&& target.x <= landingMarks[4]) {
					newDirection = 8;
				} else if (target.x >= landingMarks[5]
						&& target.x <= landingMarks[6]) {
					newDirection = 2;
				} else if (target.x > landingMarks[6]
						&& target.x <= landingMarks[7]) {
					newDirection = 8;
				}
				setFacing(newDirection);
				// Places the actor 20 px from the target, on the side chosen by isFacingLeft, then
				// drops into state 43.
				x = target.x + (isFacingLeft() ? 1 : -1) * 20;
				y = target.y;
				setState((byte) 43);
				return;
			}
			break;

		case 34: // '"'
			// Rises through the six jumpRise speeds one per tick, then switches to the falling
			// state 30 starting at fallSpeeds[0].
			if (stateTicks >= jumpRise.length) {
				setState((byte) 30);
				velX = 2 * (isFacingLeft() ? -1 : 1);
				velY = fallSpeeds[0];
			} else {
				velY = jumpRise[stateTicks];
				velX = 2 * (isFacingLeft() ? -1 : 1);
			}
			stateTicks++;
			break;

		case 36: // '$'
			velY = -17;
			stateTicks++;
			if (stateTicks >= 8) {
				setState((byte) 22);
				return;
			}
			break;

		case 30: // '\036'
			// The tick count is raised before indexing, so inside this state the speeds start at
			// fallSpeeds[1]: ticks 1, 2, 3 give 8, 14, 18, capped at 28.
			stateTicks++;
			if ((contactFlags & 4) != 0) {
				setState((byte) 31);
				return;
			}
			stateTicks = stateTicks >= fallSpeeds.length ? fallSpeeds.length - 1
					: stateTicks;
			velY = fallSpeeds[stateTicks];
			velX = 2 * (isFacingLeft() ? -1 : 1);
			break;

		case 23: {
			if (isAnimDone()) {
				// Each finished shot counts toward maxDodges. In normal mode it repeats while
				// canStrike holds and the count is under 3.
				dodgeCount++;
				if (canStrike() && dodgeCount < maxDodges) {
					setFacing(x < target.x ? (byte) 2 : (byte) 8);
					setState((byte) 23);
					aimShot();
					return;
				}
				beginCooldown();
				return;
			}
			// Fires on animation frame 7, 100 px ahead of the actor. Tilted shots start 24 px
			// higher when aimed up or 32 px lower when aimed down.
			if (animation.getFrame() == 7) {
				int shotX = x + (facing != 8 ? 1
						: -1) * 100;
				int shotY = y - 36;
				if (shotTilt < 0)
					shotY -= 24;
				else if (shotTilt > 0)
					shotY += 32;
				Projectile projectile = new Projectile(shotX, shotY, facing,
						shotSpeed, shotTilt);
				GameState.addObject(projectile);
			}
			break;
		}

		case 47: // '/'
			velY = -3;
			if (isAnimDone()) {
				// Once the animation ends, the actor moves up 40 and records that height as baseY
				// before entering the stored next state.
				y -= GameUtil.identity(40);
				baseY = y;
				setState(nextState);
				return;
			}
			break;
		}
	}
	public final void dispose() {
		if (effects != null)
			effects = null;
		super.dispose();
		// Resets the shared difficulty so the next instance starts in normal mode.
		hardMode = false;
	}
	/**
	 * Fails unless both actors are within 10 px vertically, then scans tile columns across the
	 * horizontal span between them; any non-zero tile blocks the path.
	 */
	private boolean isPathClear() {
		if (y < target.y - 10 || y > target.y + 10)
			return false;
		int left = x <= target.x ? x : target.x;
		int right = x <= target.x ? target.x : x;
		int startCol = left / Canvas2.tileWidth;
		int endCol = right / Canvas2.tileWidth;
		int startRow = (y + frameSize()[1]) / Canvas2.tileHeight;
		int endRow = y / Canvas2.tileHeight;
		for (int col = startCol; col <= endCol; col++)
			for (int row = startRow; row < endRow; row++)
				if (GameState.tileAt(col, row) != 0)
					return false;

		return true;
	}
}
