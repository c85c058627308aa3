/*
 * An enemy that, while in state 4, follows a fixed per-frame vertical velocity curve at a constant
 * horizontal speed and damages the player target on contact. The constructor sets the horizontal
 * velocity and enters state 4. Each update advances the curve and moves the enemy, then sweeps its
 * first attack box along the frame's path against the target's hurt boxes. setState picks the
 * animation sequence and then calls updateBoxes, so the boxes always match the current animation.
 * A hit, or losing the active flag, moves it to state 3, after which update does nothing.
 */
package game;

import unnamed.AnimSprite;

final class BobbingEnemy extends Actor2 {

    /**
     * Vertical velocity for each update in turn. After the twelfth update the index clamps to the
     * last entry, so velY stays at 27.
     */
    private static short[] bobOffsets = {-19, -12, -8, -4, -2, 3, 6, 11, 17, 22, 24, 27};
    private short[] scratch;

    public BobbingEnemy(int x, int y, byte direction, boolean flag, PlayerSprite player, int k, int speed) {
        super(x, y, direction);
        scratch = new short[4];
        kind = 20;
        power = 20;
        active = false;
        target = player;
        if (animation == null) {
            // setState below reads animation, so the animation must exist before the state is set.
            animation = new AnimSprite(GameState.loadEffectSprite(4));
        }
        setState((byte) 4);
        // Direction 8 moves left and any other direction moves right: speed 3 gives -3 or 3.
        velX = direction != 8 ? 1 : -1;
        velX *= speed;
    }

    public final void update() {
        if (getState() != 4) {
            return;
        }
        BobbingEnemy bobbingenemy = this;
        if (bobbingenemy.bobIndex >= bobOffsets.length) {
            bobbingenemy.bobIndex = bobOffsets.length - 1;
        }
        bobbingenemy.velY = bobOffsets[bobbingenemy.bobIndex];
        bobbingenemy.bobIndex++;
        applyVelocity();
        updateMovement();
        checkCollisions();
        // An inactive actor that still has health leaves state 4 here, which makes the state check
        // below end this update.
        if (!active && ((Actor) this).health != 0) {
            setState((byte) 3);
        }
        bobbingenemy = this;
        short[][] ms;
        // The hit test is skipped if the state changed above, if the target cannot be hit right
        // now, if this enemy is frozen, or if the target has no hurt boxes.
        if (getState() != 4 || bobbingenemy.target.isUntouchable() || frozen || bobbingenemy.target.hidden || bobbingenemy.target.flashing || (ms = bobbingenemy.target.getHurtBoxes()) == null) {
            return;
        }
        short boxX = bobbingenemy.attackBoxes[0][0];
        short boxY = bobbingenemy.attackBoxes[0][1];
        bobbingenemy.scratch[2] = bobbingenemy.attackBoxes[0][2];
        bobbingenemy.scratch[3] = bobbingenemy.attackBoxes[0][3];
        // Test the box at the midpoint and at the end of this frame's movement.
        for (int i = 1; i <= 2; i++) {
            // Example: lastX 100, x 120 and box offset -5 give 105 at the midpoint and 115 at the
            // end, so a fast move does not jump over a thin hurt box.
            bobbingenemy.scratch[0] = (short) (boxX + bobbingenemy.lastX + (bobbingenemy.x - bobbingenemy.lastX) * i / 2);
            bobbingenemy.scratch[1] = (short) (boxY + bobbingenemy.lastY + (bobbingenemy.y - bobbingenemy.lastY) * i / 2);
            int j = 0;
            while (j < ms.length) {
                if (!GameUtil.overlaps(ms[j], bobbingenemy.scratch)) {
                    j++;
                    continue;
                }
                // Only the first overlapping hurt box deals damage. The state change and hasHit
                // then end both loops.
                int damage = GameScreen.scaleX(bobbingenemy.getAttackPower());
                bobbingenemy.target.hurt(damage);
                bobbingenemy.setState((byte) 3);
                bobbingenemy.hasHit = true;
                break;
            }
            if (bobbingenemy.hasHit) {
                break;
            }
        }

    }

    public final boolean isPersistent() {
        return true;
    }

    public final void updateBoxes() {
        if (animation == null) {
            return;
        }
        collisionBox = null;
        if (attackBoxes != null) {
            for (int i = 0; i < attackBoxes.length; i++) {
                attackBoxes[i] = null;
            }
        }
        attackBoxes = null;
        if (animation.getLayerCount() >= 2) {
            // Boxes are taken at origin (0, 0), so they are offsets from the actor, and update
            // adds the position itself.
            attackBoxes = animation.getBoxes(1, 0, 0);
        }
        if (attackBoxes == null || attackBoxes.length <= 0) {
            return;
        }
        collisionBox = new short[4];
        // The collision box is a copy of the first attack box. With no attack boxes it stays null.
        System.arraycopy(attackBoxes[0], 0, collisionBox, 0, 4);
    }

    public final void setState(byte state) {
        super.setState(state);
        boolean flag = true;
        int i = 2;
        facing = 1;
        // Every state except 3 loops sequence 2. State 3 plays sequence 7 once.
        if (getState() == 3) {
            flag = false;
            i = 7;
        }
        animation.setSequence(i);
        animation.setAnimation(animId);
        animation.setLooping(flag);
        updateBoxes();
    }
}
