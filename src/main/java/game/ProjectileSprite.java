/*
 * Moves a projectile in a straight horizontal line and damages other sprites it overlaps. Its tier
 * sets speed, damage and flight animation. Each update in state 23 moves it, rebuilds its hit box
 * and tests that box against every listed sprite's hurt boxes except kinds 6, 20, 2 and 8. A hit
 * switches it to state 24, whose animation must end before it is marked dead. It also dies after
 * travelling 256 px or when GameState.isNearPlayer rejects its position.
 */
package game;

import unnamed.AnimSprite;
import unnamed.Graphics2;
import unnamed.MathUtil;

final class ProjectileSprite extends Actor2 {
	private byte tier = 0;
	/**
	 * Indexed by tier, so tier must be 0..3. Tier 1 hits for 8 and moves 9 px per tick.
	 */
	private static byte[] tierImpact = { 0, 8, 12, 16 };
	private static byte[] tierEffectRange = { 0, 9, 9, 9 };
	private int originX;

	public ProjectileSprite(int x, int y, byte direction, byte tier) {
		super(x, y, direction);
		this.tier = tier;
		kind = 2;
		if (animation == null)
			animation = new AnimSprite(GameState.loadEffectSprite(5));
		stateTicks = 0;
		int orientation = 0;
		if (this.facing == 8)
			orientation = 2;
		animation.setTransform(orientation);
		setState((byte) 23);
		originX = x;
		power = tierImpact[this.tier];
	}

	/**
	 * Replaces the base setState. Flight uses animation tier - 1 and loops; state 24 plays
	 * animation 3 once so that isAnimDone can end it.
	 */
	public final void setState(byte state) {
		stateTicks = 0;
		this.state = state;
		animation.setDelay(1);
		motionLocked = 1;
		boolean horizontal = true;
		int animFrame = tier - 1;
		if (state == 24) {
			animFrame = 3;
			horizontal = false;
		}
		animation.setAnimation(animFrame);
		animation.setLooping(horizontal);
	}

	public final boolean isDead() {
		if (dead || !GameState.isNearPlayer(x, y))
			return true;
		else
			return false;
	}

	public final void update() {
		if (getState() == 23) {
			// Facing 2 moves toward larger x; any other facing moves toward smaller x.
			velX = (facing != 2 ? -1 : 1) * tierEffectRange[tier];
			super.applyVelocity();
			updateBoxes();
			int box;
			if (GameUtil.hasElements(GameState.sprites)) {
				for (int index = 0; index < GameState.sprites
						.size(); index++) {
					Actor2 possibleTarget;
					if ((possibleTarget = (Actor2) GameState.sprites
							.elementAt(index)).kind == 6
							|| possibleTarget.kind == 20
							|| possibleTarget.kind == 2
							|| possibleTarget.kind == 8)
						continue;
					short segments[][] = possibleTarget.getHurtBoxes();
					if (hurtBoxes != null
							&& segments != null)
						for (box = 0; box < segments.length; box++)
							if (GameUtil.overlaps(
									hurtBoxes[0],
									segments[box])) {
								// Kind 39 takes no damage or knockback but still counts as a hit,
								// so the projectile stops. Targets with armor 0 take triple
								// damage.
								if (possibleTarget.kind != 39) {
									possibleTarget.setReaction((byte) 1);
									possibleTarget.setKnockback(-1);
									possibleTarget.setFacing(isFacingLeft() ? (byte) 2
											: (byte) 8);
									possibleTarget.takeDamage(getAttackPower()
											* (possibleTarget.armor == 0 ? 3 : 1));
								}
								hasHit = true;
							}

				}
				// Checked after the whole scan, so every sprite overlapped in this tick is damaged
				// before the projectile turns into its impact.
				if (hasHit)
					setState((byte) 24);
			}
			if (MathUtil.abs(x - originX) >= 256) {
				dead = true;
				return;
			}
		} else if (isAnimDone()) {
			dead = true;
			return;
		}
	}

	public final void updateBoxes() {
		// Drops the previous tick's boxes first, so stale boxes are never tested after the frame
		// changes.
		if (hurtBoxes != null) {
			for (int i = 0; i < hurtBoxes.length; i++)
				hurtBoxes[i] = null;
			hurtBoxes = null;
		}
		// Hit boxes come from layer 1 only. With fewer layers hurtBoxes stays null and nothing can
		// be hit.
		if (animation.getLayerCount() >= 2)
			hurtBoxes = animation.getBoxes(1, x,
					y);
	}

	public final void render(Graphics2 g) {
		super.render(g);
	}

}
