/*
 * Drives a rival car enemy, with 700 health and a score of 3000, through a byte-coded state
 * machine. setState picks the animation and looping for each state and clears frameIndex,
 * lockCount and hardMode. update applies velocity and runs the current state. Idle (0x00) counts
 * stateTicks up to stateTimer and then walks (0x0c), where tryStrike chooses an attack by
 * distance. Attacks return to idle with a delay. After the hit state 0x02, chooseNextAction
 * chooses among a far-side relocation that leads to a shooting sequence, a reposition, a strike,
 * or idling. Bullets fired in state 0x53 are tracked in spawnedBullets and removed once the newest
 * has expired.
 */
package game;

import java.util.Vector;
import unnamed.AnimSprite;
import unnamed.Graphics2;
import unnamed.MathUtil;
import unnamed.MenuScreen;
import unnamed.RandomUtil;
import unnamed.SpriteSheet;

final class RivalCar extends Actor2 {
	/**
	 * getSpeed maps 0x54 to 50, 0x4f to 120 and 0x4e to 80. Any other state uses index 0, which
	 * also gives 50.
	 */
	private short[] speedTable;

	private int stateTimer;
	private boolean passedFlag;
	/**
	 * Horizontal speed for each update in state 0x02, falling from 4 to 1. stepAccel holds the
	 * last entry once the table runs out.
	 */
	private byte[] accelTable;

	private Vector spawnedBullets;
	/**
	 * Counts updates while any bullet is tracked. When it reaches 6, the newest bullet is checked
	 * on each update until it is removed, which resets the count.
	 */
	private int hitCounter;
	/**
	 * 1 normally, or 3 once health is at or below 20% of max (140 of 700).
	 */
	private byte requiredBullets;
	private byte spawnIndex;
	private static int idleDelay;
	private static int lockedDelay;
	private static int retryDelay;
	private byte missCount;
	private byte dodgeCount;
	/**
	 * 0 means no relocation yet. It is set to 1 on a relocation and then grows on every update,
	 * and chooseNextAction refuses another relocation while it is between 1 and 159.
	 */
	private int evadeTimer;

	/**
	 * State entered from 0x5b once the camera has settled.
	 */
	private byte pendingState;

	public final int getSpeed() {
		int off = 0;

		if (this.getState() == 0x54)
			off = 0;
		else if (this.getState() == 0x4f)
			off = 1;
		else if (this.getState() == 0x4e)
			off = 2;

		return this.speedTable[off];
	}

	protected final void clampVertical() {
		// Keeps vertical speed within -50..50.
		if (this.velY > 50)
			this.velY = 50;
		else if (this.velY < -50)
			this.velY = -50;
	}

	public RivalCar(int x, int y, byte facing, PlayerSprite player) {
		super(x, y, (byte) 8);

		this.speedTable = new short[]{ 50, 120, 80 };
		this.stateTimer = 0;
		this.passedFlag = false;
		this.accelTable = new byte[]{ 4, 4, 3, 3, 2, 2, 1, 1 };
		this.spawnedBullets = new Vector();
		this.hitCounter = 0;
		this.missCount = 0;
		this.dodgeCount = 0;
		this.evadeTimer = 0;

		this.hitWidth = 40;
		this.target = player;

		SpriteSheet sheet = GameState.loadEffectSprite(3);
		if (this.animation == null) {
			this.animation = new AnimSprite(sheet);
		}

		// update has no case for 0x51, so the car stays in this state until another caller changes
		// it.
		this.setState((byte) 0x51);

		super.initHealth(700);

		this.armor = -2;
		scoreValue = 3000;
	}

	public final boolean isActive() {
		return this.active;
	}

	public final void update() {
		// Only counts once a relocation has started. From 1 it takes 159 updates to reach 160,
		// when relocation is allowed again.
		if (this.evadeTimer > 0)
			++this.evadeTimer;

		this.applyVelocity();

		switch (this.getState()) {
			case 0x00: {
				this.velX = 0;

				++this.stateTicks;

				// Each path into 0x00 assigns stateTimer right after setState, so the idle length
				// is chosen by the state that led here.
				if (this.stateTicks >= this.stateTimer)
					this.setState((byte) 0x0c);
				break;
			}
			case 0x02: {
				this.stepAccel();
				break;
			}
			case 0x03: {
				this.velX = 0;
				break;
			}
			case 0x0c: {
				// Walks at 6 in the facing direction (0x08 gives -6) and stops while blocked.
				// tryStrike only acts in this state.
				this.velX = (this.isFacingLeft() ? -1 : 1) * 6;

				if (this.blocked)
					this.velX = 0;
				break;
			}
			case 0x4c: {
				this.updateMovement();

				if (this.isAnimDone()) {
					this.setState((byte) 0x00);
					this.stateTimer = 2;
				}

				break;
			}
			case 0x4d: {
				this.updateMovement();

				if (this.isAnimDone()) {
					// frameIndex counts updates on which the animation reports done. At 32 the car
					// jumps beside the player.
					++this.frameIndex;

					if (this.frameIndex >= 32) {
						int absRandom = RandomUtil.nextInt();
						int direction;
						int offset;

						if (absRandom % 2 == 0)
							direction = -1;
						else
							direction = 1;

						// Chooses a side at random and a distance between 32 and 64.
						offset = direction * RandomUtil.nextInRange(32, 64);

						if (offset < 0) {
							// If the landing spot would fall within 60 of the edge, the car is
							// mirrored to the player's other side. For example, with target.x 100,
							// leftBound 0 and offset -40, 60 <= 60 gives x = 140 and facing 0x08,
							// toward the player.
							if (this.target.x + offset <= MenuScreen.leftBound + GameUtil.identity(60)) {
								this.x = this.target.x - offset;
								this.setFacing((byte) 0x08);
							} else {
								this.x = this.target.x + offset;
								this.setFacing((byte) 0x02);
							}
						} else {
							if (this.target.x + offset >= MenuScreen.rightBound - GameUtil.identity(60)) {
								this.x = this.target.x - offset;
								this.setFacing((byte) 0x02);
							} else {
								this.x = this.target.x + offset;
								this.setFacing((byte) 0x08);
							}
						}

						this.setState((byte) 0x4c);
					}
				}

				break;
			}
			case 0x4e: {
				this.velX = 0;

				if (this.isAnimDone()) {
					if (this.isTargetBehind())
						this.faceTarget();

					this.setState((byte) 0x00);
					this.stateTimer = retryDelay;

					if (hardMode)
						this.stateTimer = lockedDelay;
				}

				break;
			}
			case 0x4f: {
				this.velX = 0;

				// The last frame can last several updates, so passedFlag makes the 52-unit advance
				// happen only once. With the 20 from 0x55 and the 12 below, the whole lunge moves
				// 84 forward.
				if (!this.passedFlag && this.animation.getFrame() == this.animation.getSheet().getFrameCount(0, this.animId) - 1) {
					this.x += GameUtil.identity(52) * (this.isFacingLeft() ? -1 : 1);
					this.passedFlag = true;
				}

				if (this.isAnimDone()) {
					this.x += GameUtil.identity(12) * (this.isFacingLeft() ? -1 : 1);
					this.setState((byte) 0x4e);
				}

				break;
			}
			case 0x52: {
				if (this.isAnimDone()) {
					this.setState((byte) 0x53);
					this.spawnIndex = 0;

					if (this.health <= this.maxHealth * 20 / 100)
						this.requiredBullets = 3;
					else
						this.requiredBullets = 1;
				}

				break;
			}
			case 0x53: {
				// Fires while the animation shows frame 1, and each bullet advances spawnIndex.
				if (this.animation.getFrame() == 1) {
					int offset = 0;

					if (this.requiredBullets > 1) {
						int minOffset = 0;
						int maxOffset = 0;
						int direction = 0;

						// In a volley, bullet i aims between 26*i and 26*(i+1) from the player, on
						// a random side. For example, i = 2 gives 52 to 78.
						minOffset = this.spawnIndex * 26;
						maxOffset = (this.spawnIndex + 1) * 26;
						offset = RandomUtil.nextInRange(minOffset, maxOffset);

						if (RandomUtil.nextInRange(-1000, 1000) <= 0)
							direction = -1;
						else
							direction = 1;

						offset *= direction;
					}

					// Spawns 54 ahead of the car in its facing direction and 70 above it.
					Bullet bullet = new Bullet(this.x + -54 * (this.facing == 0x08 ? 1 : -1), this.y - 70, this.facing, this.target.x + offset, this.target.y);

					// Only the last bullet of a volley, or the single shot, is attached to the
					// car.
					if (this.requiredBullets > 1) {
						if (this.spawnIndex == this.requiredBullets - 1)
							bullet.attachTo(this);
					} else {
						if (this.spawnIndex == 0)
							bullet.attachTo(this);
					}

					GameState.addObject(bullet);
					++this.spawnIndex;
					this.spawnedBullets.addElement(bullet);
				}

				if (this.isAnimDone()) {
					++this.frameIndex;

					// Once every bullet is out the car idles. Otherwise, after the animation has
					// reported done on 3 updates, 0x53 restarts, and setState resets frameIndex.
					if (this.spawnIndex >= this.requiredBullets) {
						this.setState((byte) 0x00);
						this.stateTimer = idleDelay;
					} else if (this.frameIndex >= 3)
						this.setState((byte) 0x53);
				}

				break;
			}
			case 0x54: {
				this.velX = 0;

				if (this.isAnimDone()) {
					if (this.isTargetBehind())
						this.faceTarget();

					this.setState((byte) 0x00);
					this.stateTimer = idleDelay;
				}

				break;
			}
			case 0x55: {
				this.velX = 0;

				if (this.isAnimDone()) {
					this.x += GameUtil.identity(20) * (this.isFacingLeft() ? -1 : 1);
					this.setState((byte) 0x4f);
					this.passedFlag = false;
				}

				break;
			}
			case 0x56: {
				if (this.isAnimDone())
					this.setState((byte) 0x52);
				break;
			}
			case 0x57: {
				this.updateMovement();

				if (this.isAnimDone()) {
					// Relocates to the half away from the player, 50 in from that bound, facing
					// inward. The camera pans to the new spot, and 0x5b keeps the car hidden until
					// the camera settles, after which it goes on to 0x56 and then to shooting.
					if (this.target.x < (MenuScreen.leftBound + MenuScreen.rightBound) / 2) {
						this.setFacing((byte) 0x08);
						this.x = MenuScreen.rightBound - 50;
					} else {
						this.setFacing((byte) 0x02);
						this.x = MenuScreen.leftBound + 50;
					}

					GameState.origin.setPosition(this.x, this.y);
					MenuScreen.follow(GameState.origin);
					this.setState((byte) 0x5b);
					this.pendingState = 0x56;
				}

				break;
			}
			case 0x5b: {
				if (MenuScreen.isSettled())
					this.setState(this.pendingState);
				break;
			}
		}

		if (this.spawnedBullets.size() > 0) {
			this.hitCounter++;

			if (this.hitCounter >= 6) {
				Bullet bullet = (Bullet) this.spawnedBullets.elementAt(this.spawnedBullets.size() - 1);
				boolean singleDead = false;
				boolean volleyDead = false;

				if (this.requiredBullets == 1)
					singleDead = bullet.isExpired();
				// A volley's newest bullet is only checked once every bullet has been fired.
				if (this.requiredBullets > 1 && this.spawnIndex >= this.requiredBullets)
					volleyDead = bullet.isExpired();

				if (singleDead || volleyDead) {
					bullet.onRemoved();
					this.spawnedBullets.removeElementAt(this.spawnedBullets.size() - 1);
					this.hitCounter = 0;
				}
			}
		}
	}

	public final void stepAccel() {
		// Clamps the index so the speed holds at the table's last value.
		if (this.frameIndex >= this.accelTable.length)
			this.frameIndex = this.accelTable.length - 1;

		this.velX = this.accelTable[this.frameIndex] * (this.facing == 0x08 ? 1 : -1);
		++this.frameIndex;

		if (super.isAnimDone()) {
			this.landed = false;
			this.frameIndex = 0;

			// A car with no health goes to the death state instead of choosing an action.
			if (this.health <= 0) {
				this.setState((byte) 0x03);
				return;
			}

			this.chooseNextAction();
		}
	}

	public final void dispose() {
		if (this.spawnedBullets != null) {
			this.spawnedBullets.removeAllElements();
			this.spawnedBullets = null;
		}
	}

	public final void chooseNextAction() {
		boolean evade = false;

		// outside the cooldown and at low health, sometimes relocate to the far side
		if (!(this.evadeTimer < 160 && this.evadeTimer != 0) && this.health <= this.maxHealth * 60 / 100 && RandomUtil.nextInt() % 2 == 1)
			evade = true;

		// Relocation also unpauses GameState, sets flag T, clears blocked, and reactivates the
		// active actor if it exists and is inactive.
		if (evade) {
			this.evadeTimer = 1;
			this.setState((byte) 0x57);
			GameState.setPaused(false);
			GameState.setFlagT(true);
			this.blocked = false;

			if (GameState.activeActor() == null || GameState.activeActor().active)
				return;

			GameState.activeActor().active = true;
			return;
		}

		// Three counted dodges take priority over four counted misses.
		if (this.dodgeCount >= 3) {
			this.dodgeCount = 0;
			this.setState((byte) 0x4d);
			this.blocked = false;
			return;
		}

		if (this.missCount >= 4) {
			this.missCount = 0;
			this.setState((byte) 0x4e);
			return;
		}

		// The default outcome is a 10-tick idle.
		this.stateTimer = 10;
		this.setState((byte) 0x00);
	}

	public final boolean canAttack() {
		return !this.stunned && this.getState() == 0x0c;
	}

	public final void tryStrike() {
		if (!this.canAttack())
			return;

		// If the player is behind, the car waits 3 ticks and turns instead of striking.
		if (this.isTargetBehind()) {
			this.setState((byte) 0x00);
			this.faceTarget();
			this.stateTimer = 3;
			return;
		}

		// Distance bands. Not blocked and within (96,152] goes to 0x55. Not blocked and within
		// (72,96] goes to 0x4e. Otherwise a distance beyond 72 does nothing. Within 72, it uses
		// 0x54 if the player's lockCount is 0, else 0x4e.
		if (!this.blocked && MathUtil.abs(this.x - this.target.x) > 96 && MathUtil.abs(this.x - this.target.x) <= 152) {
			this.setState((byte) 0x55);
			return;
		}

		if (this.blocked || !(MathUtil.abs(this.x - this.target.x) > 72 && MathUtil.abs(this.x - this.target.x) <= 96)) {
			if (MathUtil.abs(this.x - this.target.x) > 72)
				return;

			if (this.target.lockCount == 0) {
				this.setState((byte) 0x54);
				return;
			}
		}

		// Reached both from the (72,96] band and at close range when lockCount is nonzero. For
		// example, a distance of 80 while not blocked lands here.
		this.setState((byte) 0x4e);
	}

	public final void onRemoved() {
		// Returns the camera to the player and pauses GameState.
		MenuScreen.follow(this.target);
		GameState.setPaused(true);
	}

	public final void setState(byte state) {
		boolean loop = false;

		// Cleared before every state change, because many states use frameIndex as a fresh
		// counter.
		this.frameIndex = 0;
		super.setState(state);

		switch (state) {
			case 0x00: {
				this.animId = 0x02;
				loop = true;
				break;
			}
			case 0x02: {
				this.animId = 0x0a;

				// Each entry into the hit state counts hitType 2 as a miss and hitType 1 as a
				// dodge, for chooseNextAction.
				if (this.hitType == 2)
					this.missCount++;
				else if (this.hitType == 1)
					this.dodgeCount++;

				break;
			}
			case 0x03: {
				this.animId = 0x0b;
				this.onDeath();
				break;
			}
			case 0x0c: {
				this.animId = 0x03;
				loop = true;
				break;
			}
			case 0x4c:
			case 0x56: {
				this.velX = 0;
				this.animId = 0x07;
				break;
			}
			case 0x4d:
			case 0x57:
			case 0x5e: {
				this.animId = 0x06;
				break;
			}
			case 0x4e: {
				this.animId = 0x14;
				this.resetCounters();
				break;
			}
			case 0x4f: {
				this.animId = 0x13;
				this.resetCounters();
				break;
			}
			case 0x50: {
				this.animId = 0x01;
				break;
			}
			case 0x51: {
				this.animId = 0x00;
				break;
			}
			case 0x52: {
				this.animId = 0x08;
				this.resetCounters();
				break;
			}
			case 0x53: {
				this.animId = 0x09;
				break;
			}
			case 0x54: {
				this.animId = 0x04;
				this.resetCounters();
				break;
			}
			case 0x55: {
				this.animId = 0x05;
				this.resetCounters();
				break;
			}
			case 0x59: {
				this.animId = 0x0c;
				loop = true;
				break;
			}
		}

		// Every state change clears hardMode and lockCount and applies the new animation and
		// looping.
		this.hardMode = false;
		this.animation.setAnimation(this.animId);
		this.animation.setLooping(loop);
		this.lockCount = 0;
	}

	/**
	 * Turns round to face the player.
	 */
	private void faceTarget() {
		// A player on the left gives 0x08, facing -x. At equal x the car faces +x.
		this.setFacing(this.x > this.target.x ? (byte) 0x08 : (byte) 0x02);
	}

	private void resetCounters() {
		this.dodgeCount = 0;
		this.missCount = 0;
	}

	/**
	 * True when the player lies behind the car, on the side it faces away from (0x02 faces +x,
	 * 0x08 faces -x). Equal x gives false.
	 */
	private boolean isTargetBehind() {
		boolean away = false;
		boolean toward = false;

		if (this.x > this.target.x && this.facing == 0x02)
			away = true;

		if (this.x < this.target.x && this.facing == 0x08)
			toward = true;

		if (!toward && !away)
			return false;

		return true;
	}

	public final void draw(Graphics2 g) {
		// Hidden while in 0x5b, during the camera pan after a relocation.
		if (this.getState() != 0x5b)
			super.draw(g);
	}

	static {
		// All three delays are the same, 2 * GameScreen.frameDivisor.
		RivalCar.idleDelay = 2 * GameScreen.frameDivisor;
		RivalCar.lockedDelay = 2 * GameScreen.frameDivisor;
		RivalCar.retryDelay = 2 * GameScreen.frameDivisor;
	}
}
