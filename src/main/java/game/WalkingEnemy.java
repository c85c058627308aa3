/*
 * An enemy that moves in a straight line at angle k, with its speed and animation chosen by
 * variant and kind. Kind 1 acts on other sprites: checkPickups damages the first sprite its attack
 * box touches and then plays the defeat sequence. Other kinds play that sequence when hasHit is
 * set. In game mode 1 it skips the base update, draws its animation directly and is removed off
 * screen or once the defeat sequence ends; in other modes it uses the BaseEnemy behaviour. Variant
 * 4 builds its own boxes.
 */
package game;

import unnamed.AnimSprite;
import unnamed.Graphics2;
import unnamed.MathUtil;

final class WalkingEnemy extends BaseEnemy {

    private byte variant = 0;

    public WalkingEnemy(int i, int j, int k, byte variantType, int type) {
        // kind defaults to 8.
        this(i, j, k, variantType, type, (byte) 8);
    }

    public WalkingEnemy(int i, int j, int k, byte variantType, int type, byte kind) {
        super(i, j, k);
        this.kind = kind;
        variant = variantType;
        setFacing((byte) 2);
        // Faces 8 when angle k lies between halfTempo and three times halfTempo; otherwise it
        // faces 2.
        if (k >= GameUtil.halfTempo && k <= GameUtil.halfTempo * 3) {
            setFacing((byte) 8);
        }
        WalkingEnemy walkingenemy = this;
        if (walkingenemy.animation == null) {
            walkingenemy.animation = new AnimSprite(GameState.loadEffectSprite(4));
        }
        // The variant block below replaces this sequence for variants 0 to 4, so sequence 11 only
        // remains for other variants.
        if (walkingenemy.kind == 1) {
            walkingenemy.animation.setSequence(11);
            walkingenemy.animation.setAnimation(0);
            walkingenemy.animation.setLooping(true);
        }
        if (walkingenemy.variant == 0) {
            walkingenemy.animation.setSequence(0);
            walkingenemy.animation.setAnimation(0);
            walkingenemy.animation.setLooping(true);
        } else if (walkingenemy.variant == 1) {
            walkingenemy.animation.setSequence(1);
            walkingenemy.animation.setAnimation(0);
            walkingenemy.animation.setLooping(true);
        } else if (walkingenemy.variant == 2) {
            walkingenemy.animation.setSequence(4);
            walkingenemy.animation.setAnimation(0);
            walkingenemy.animation.setLooping(true);
        } else if (walkingenemy.variant == 4) {
            walkingenemy.animation.setSequence(8);
            walkingenemy.animation.setAnimation(0);
            walkingenemy.animation.setLooping(true);
        } else if (walkingenemy.variant == 3) {
            walkingenemy.animation.setSequence(10);
            walkingenemy.animation.setAnimation(0);
            walkingenemy.animation.setLooping(true);
        }
        walkingenemy.updateBoxes();
        // Speed is 7 by default and for variant 2, 9 for variant 1 and 14 for variant 3. Kind 1
        // overrides all of these with 12.
        int speed = 7;
        if (variant == 1) {
            speed = 9;
        } else if (variant == 2) {
            speed = 7;
        } else if (variant == 3) {
            speed = 14;
        }
        if (this.kind == 1) {
            speed = 12;
        }
        // Per-update movement, split by the cosine and sine of angle k.
        moveX = speed * MathUtil.cos(k);
        moveY = speed * MathUtil.sin(k);
        power = type;
    }

    public final void updateIfActive() {
        // In game mode 1 the base update is skipped.
        if (GameState.gameMode != 1) {
            super.updateIfActive();
            return;
        }
    }

    public final void draw(Graphics2 g) {
        if (GameState.gameMode != 1) {
            super.draw(g);
            return;
        }
        // Draws at the raw x, y and advances the animation once per draw.
        if (animation != null) {
            animation.draw(g, x, y);
            animation.update();
        }
    }

    public final void onDefeat() {
        // Only kind 1 uses the base defeat. Other kinds reset their path, enter state 3 and play
        // sequence 6 once.
        if (kind == 1) {
            super.onDefeat();
            return;
        } else {
            resetPath();
            setState((byte) 3);
            animation.setSequence(6);
            animation.setAnimation(0);
            animation.setLooping(false);
            return;
        }
    }

    public final void checkPickups() {
        if (kind == 1) {
            // Tests only the first attack box against every hurt box of each sprite except kind 6.
            // The first sprite hit takes power damage and the scan stops.
            if (!dead && getState() != 3 && attackBoxes != null && GameUtil.hasElements(GameState.sprites)) {
                for (int i = 0; i < GameState.sprites.size(); i++) {
                    Actor2 sprite;
                    if ((sprite = (Actor2) GameState.sprites.elementAt(i)).kind != 6 && sprite.getHurtBoxes() != null) {
                        for (int j = 0; j < sprite.hurtBoxes.length; j++) {
                            if (GameUtil.overlaps(attackBoxes[0], sprite.hurtBoxes[j])) {
                                hasHit = true;
                                sprite.takeDamage(power);
                                break;
                            }
                        }

                        if (hasHit) {
                            setState((byte) 3);
                            animation.setSequence(6);
                            animation.setAnimation(0);
                            animation.setLooping(false);
                            break;
                        }
                    }
                }

            }
            // Kind 1 is marked dead once GameState no longer reports it as near the player.
            if (!dead && !GameState.isNearPlayer(x, y)) {
                dead = true;
            }
            return;
        }
        // Other kinds switch to the defeat sequence once per hit: hitState 3 prevents a repeat,
        // and hasHit is cleared.
        if (hitState != 3 && hasHit) {
            animation.setSequence(6);
            animation.setAnimation(0);
            animation.setLooping(false);
            hitState = 3;
            hasHit = false;
        }
    }

    public final boolean isDead() {
        if (GameState.gameMode != 1) {
            return super.isDead();
        }
        // In game mode 1 it is removed when the defeat sequence has ended, or when its position
        // leaves the range 0 to screenWidth by 0 to screenHeight.
        if ((hitState == 3 && isAnimDone()) || x < 0 || y < 0 || x > Palette.screenWidth || y > Palette.screenHeight) {
            return true;
        } else {
            return false;
        }
    }

    public final void updateBoxes() {
        if (variant == 4) {
            if (animation == null) {
                return;
            }
            collisionBox = null;
            if (hurtBoxes != null) {
                for (int i = 0; i < hurtBoxes.length; i++) {
                    hurtBoxes[i] = null;
                }

                hurtBoxes = null;
            }
            if (animation.getLayerCount() >= 1) {
                // Layer 0 boxes are taken at the current position, so they are in world
                // coordinates.
                hurtBoxes = animation.getBoxes(0, x, y);
            }
            if (hurtBoxes != null) {
                if (hurtBoxes.length > 0) {
                    collisionBox = new short[4];
                    System.arraycopy(hurtBoxes[0], 0, collisionBox, 0, 4);
                }
                // Keep the box relative to the enemy's position.
                if (collisionBox != null) {
                    // Example: a first box at (105, 40) with the enemy at (100, 30) gives a
                    // collision box at offset (5, 10).
                    collisionBox[0] -= x;
                    collisionBox[1] -= y;
                }
            }
        } else {
            super.updateBoxes();
        }
    }
}
