/*
 * Runs a patrolling melee enemy with two variants as a per-tick state machine. updateState
 * advances the current state, updateMovement handles wall contact, patrol pauses and the one-time
 * fall, and setState maps each state to an animation id and a loop flag. In states 1 and 12,
 * updateFacing sets velX through pickRandomSpeed, which reads the state, so setState stores the
 * state before calling it. The isAttacking, isAttackCharging and sprayCount fields link the dash,
 * strike and shooting paths. Within this class only variant 1 passes isInVolleyRange, so only it
 * reaches the shooting states 67, 68 and 71.
 */
package game;

import unnamed.AnimSprite;
import unnamed.SpawnPoint;
import unnamed.RandomUtil;

final class ChaserEnemy extends Actor2 {
        /**
         * Set when a dash toward the target starts and cleared when it ends; canHitTarget is
         * skipped while it is set, and the volley check at the end of updateState requires it.
         */
        private boolean isAttacking = false;
        /**
         * Base dash speed of 4: the dash starts at exactly this value, and while dashing
         * pickRandomSpeed adds a random step to it.
         */
        private static byte attackStep = (byte)GameUtil.identity(4);
        /**
         * Ticks spent in state 0 before updateMovement acts: variant 0 waits a full frameDivisor,
         * variant 1 half of it.
         */
        private static int patrolPauseLong = GameScreen.frameDivisor;
        private static int patrolPauseShort = GameScreen.frameDivisor / 2;
        /**
         * Ticks that state 5 holds before walking resumes, four times frameDivisor.
         */
        private static int recoverFrames = GameScreen.frameDivisor << 2;
        private static short walkDistance = (short)GameUtil.identity(48);
        /**
         * Horizontal reach for canHitTarget, counted ahead in the direction of velX.
         */
        private static short strikeRange = (short)GameUtil.identity(144);
        private static short hopDistance = (short)GameUtil.identity(48);
        /**
         * Volley window for isInVolleyRange: the gap ahead must be more than 64 and at most 160.
         */
        private static short minVolleyDistance = (short)GameUtil.identity(64);
        private static short maxVolleyDistance = (short)GameUtil.identity(160);
        private byte variant;
        /**
         * Cleared when a walk stops at a ledge and set again on recovery, on a hit or when a dash
         * ends; canHitTarget only returns true while it is set.
         */
        private boolean isAttackCharging = true;
        /**
         * Shots fired since the last reload (state 68); a count of exactly 3 forces the reload.
         */
        private int sprayCount;
        /**
         * Static, so it is shared by every instance: raised in initialize and lowered in
         * onDestroy.
         */
        private static int instanceCount = 0;
        private short shotTimer = 0;
        /**
         * Minimum ticks spent in state 67 before the next decision, counted by shotTimer.
         */
        private int shotInterval = 2 * GameScreen.frameDivisor;

        public ChaserEnemy(PlayerSprite player, SpawnPoint spawnPoint, byte variant) {
            super(player, spawnPoint);
            this.hitWidth = 11;
            this.variant = variant;
            // Map codes 11 (baton) and 12 (pistol).
            this.kind = (byte)(11 + variant);
            this.initialize();
            // moveRange is the walk distance 48 in every moveTo offset; wall contact is read from
            // contactFlags in updateMovement.
            this.moveRange = walkDistance;
            this.attackRange = hopDistance;
            // setState(1) already rolls a walking speed; updateFacing below rolls it again after
            // the move point is set.
            this.setState((byte)1);
            // The first walk point is one walk distance ahead, so facing left gives x − 48.
            super.moveTo(this.x + (this.isFacingLeft() ? -1 : 1) * this.moveRange, this.y);
            this.updateFacing();
            this.setCallback(new ChaserEnemyCallback(this));
            this.finishInit();
            this.speedScale <<= 1;
        }

        public final void playHitSound() {
            GameUtil.playSound(6);
        }

        public final void alignToFacing() {
            // Sets the move point one walk distance (48) ahead: facing 8 means leftward, any other
            // value rightward.
            super.moveTo(this.x + (this.facing == 8 ? -1 : 1) * this.moveRange, this.y);
        }

        public final void initialize() {
            // Creates the animation from monster sprite sheet 0 and clears phaseFlag, which
            // re-arms the one-time fall check in updateMovement.
            super.initialize();
            ++instanceCount;
            this.animation = new AnimSprite(GameState.monsterSprite(0));
            this.phaseFlag = 0;
        }

        public final void startHitReaction() {
            // A knock-down (state 9) goes straight to state 10 instead of the hit reaction.
            if (this.getState() == 9) {
                this.setState((byte)10);
                return;
            }

            if (this.atLedge) {
                this.stop();
            }

            // Re-arms the strike check so canHitTarget can return true again after the hit.
            this.isAttackCharging = true;
            this.setState((byte)1);
            // Two walk distances ahead: 96 with moveRange at 48.
            super.moveTo(this.x + this.moveRange * (this.facing == 8 ? -2 : 2), this.y);
        }

        /**
         * In states 1 and 12, rolls a fresh speed toward the facing side. In any other state velX
         * is left alone. It is called every tick in those states, so the speed changes from tick
         * to tick.
         */
        private void updateFacing() {
            if (this.state == 1) {
                this.velX = this.pickRandomSpeed() * (this.facing == 8 ? -1 : 1);
                return;
            }
            if (this.state == 12) {
                this.velX = this.pickRandomSpeed() * (this.facing == 8 ? -1 : 1);
            }

        }

        public final void onRecover() {
            // Starts the wind-up (state 6); when it ends, updateState launches the dash, and
            // isAttacking stays set for the whole dash.
            this.isAttacking = true;
            this.setState((byte)6);
        }

        public final void stopAttack() {
            this.isAttacking = false;
        }

        public final void updateMovement() {
            // Mask 10 tests bits 2 and 8 of contactFlags. With either bit set, or while hit, the
            // enemy turns around instead of running the patrol logic.
            if (!this.isHit && (this.contactFlags & 10) == 0) {
                if (this.state == 0) {
                    int pause = this.variant == 0 ? patrolPauseLong : patrolPauseShort;
                    if (this.frameTimer >= pause) {
                        this.frameTimer = 0;
                        this.isAttacking = false;
                        if (this.atLedge) {
                            this.stop();
                            this.setState((byte)1);
                            this.moveTo(this.x + this.moveRange * (this.facing == 8 ? -2 : 2), this.y);
                        } else if (!this.atLedge) {
                            // A target that overlaps vertically draws a dash. The facing is set
                            // from the relative x first, so the dash heads toward the target.
                            if (this.isTargetInVerticalRange()) {
                                if (this.x >= this.target.x) {
                                    this.facing = 8;
                                } else {
                                    this.facing = 2;
                                }

                                this.isAttacking = true;
                                this.setState((byte)12);
                            } else {
                                this.setState((byte)1);
                                this.moveTo(this.x + this.moveRange * (this.facing == 8 ? -2 : 2), this.y);
                                this.updateFacing();
                            }
                        }
                    }
                }
            } else {
                // Reverses velX and sets a move point two walk distances (96 px) toward the facing
                // side.
                this.stop();
                this.velX = -this.velX;
                this.moveTo(this.x + (this.moveRange << 1) * (this.facing == 8 ? -1 : 1), this.y);
                this.isAttacking = false;
            }

            // Starts a fall at most once per life: state 14 sets phaseFlag to 1, and in this class
            // only initialize clears it. A state 2 showing animation 14, or with hurtMode 2, is
            // exempt. Nothing happens while age is 0.
            if (this.phaseFlag == 0 && this.age > 0 && !this.hasFloor() && (this.getState() != 2 || this.animId != 14 && this.hurtMode != 2)) {
                this.setState((byte)14);
            }

        }

        /**
         * Shifts both x and the moveTo point, which is measured from spawnPos, by dx. lastX and
         * lastY keep the old position.
         */
        public final void moveBy(int dx, int dy) {
            this.lastX = this.x;
            this.lastY = this.y;
            this.x += dx;
            this.y = this.y;
            this.moveTo(this.spawnPos[0] + dx, this.spawnPos[1]);
            this.updateBoxes();
        }

        public final boolean isActionInterruptible() {
            // True for animation ids 0, 1, 3, 4, 5, 6, 9, 10 and 12. False for the ids of states
            // 6, 2, 3, 9, 10 and 14, which are 2, 7, 14, 8, 15 and 16.
            return this.animId == 0 || this.animId == 1 || this.animId == 3 || this.animId == 4 || this.animId == 5 || this.animId == 6 || this.animId == 9 || this.animId == 10 || this.animId == 12;
        }

        public final void updateState() {
            switch(this.state) {
                case 0:
                    // Idle only counts ticks; updateMovement reads frameTimer to end the pause.
                    ++this.frameTimer;
                    this.velX = 0;
                    break;
                case 1:
                    // Rolls a new speed each tick, then zeroes it when blocked.
                    this.updateFacing();
                    if (this.blocked) {
                        this.velX = 0;
                    }

                    // Either a ledge or a zero speed stops the walk in state 5. Only the ledge
                    // also clears isAttackCharging, so no strike is taken until recovery.
                    if (this.atLedge) {
                        this.setState((byte)5);
                        this.isAttackCharging = false;
                        this.velX = 0;
                        this.frameTimer = 0;
                    } else if (this.velX == 0) {
                        this.setState((byte)5);
                        this.velX = 0;
                        this.frameTimer = 0;
                    }

                    // Checked after any switch to state 5 above, and canMoveForward requires state
                    // 1, so resetToSpawn runs only while the walk is still active.
                    if (this.canMoveForward()) {
                        this.resetToSpawn();
                    }
                    break;
                case 2:
                    this.stepAnimation();
                    break;
                case 4:
                    if (this.animation.isFinished()) {
                        // When the strike animation ends with animDone set, animation 4 is
                        // followed by another state-4 strike if nextBounded(100) gives an even
                        // value. setState(4) still sees animDone as true and so picks animation 5.
                        // In all other cases the enemy goes idle.
                        if (this.animDone) {
                            if (this.animId == 4 && RandomUtil.nextBounded(100) % 2 == 0) {
                                this.setState((byte)4);
                            } else {
                                this.setState((byte)0);
                            }

                            this.frameTimer = 0;
                            this.animDone = false;
                            break;
                        }

                        this.setState((byte)0);
                        this.frameTimer = 0;
                    }
                    break;
                case 5:
                    this.velX = 0;
                    ++this.stateTicks;
                    // Holds for recoverFrames ticks, then walks two walk distances (96 px) ahead
                    // and sets isAttackCharging again.
                    if (this.stateTicks >= recoverFrames) {
                        this.stateTicks = 0;
                        super.stop();
                        this.setState((byte)1);
                        this.updateFacing();
                        this.moveTo(this.x + this.moveRange * (this.facing == 8 ? -2 : 2), this.y);
                        if (!this.isAttackCharging) {
                            this.isAttackCharging = true;
                        }
                    }
                    break;
                case 6:
                    this.velX = 0;
                    // After the wind-up the dash starts at exactly attackStep (4). From the next
                    // tick, case 12 replaces velX with 4 plus a random step.
                    if (this.isAnimDone()) {
                        this.setState((byte)12);
                        this.velX = (this.facing == 2 ? 1 : -1) * attackStep;
                    }
                    break;
                case 9:
                    this.handleHit();
                    break;
                case 10:
                    super.handleDeath();
                    break;
                case 12:
                    this.updateFacing();
                    if (this.blocked) {
                        this.velX = 0;
                    }

                    // At a ledge the last step is undone, and the enemy walks toward a point 106
                    // px (2 × 48 + 10) on its facing side.
                    if (this.atLedge) {
                        this.x -= this.velX;
                        super.stop();
                        this.setState((byte)1);
                        this.isAttackCharging = true;
                        super.moveTo(this.x + (this.facing == 8 ? -2 * this.moveRange - 10 : 2 * this.moveRange + 10), this.y);
                        this.isAttacking = false;
                        break;
                    }

                    if (this.isAttacking) {
                        // Dashed past the target: stop and walk back.
                        if (this.velX < 0 && this.x < this.target.x) {
                            super.stop();
                            this.setState((byte)1);
                            this.isAttacking = false;
                            super.moveTo(this.x + (2 * this.moveRange + 10), this.y);
                            break;
                        }

                        // Mirror case while moving right: once x passes target.x, the move point
                        // is set 106 px to the left.
                        if (this.velX > 0 && this.x > this.target.x) {
                            super.stop();
                            this.setState((byte)1);
                            this.isAttacking = false;
                            super.moveTo(this.x + -2 * this.moveRange - 10, this.y);
                        }
                        break;
                    }

                    // Without isAttacking, a dash ends on its first tick and becomes a 106 px
                    // walk.
                    super.stop();
                    this.setState((byte)1);
                    this.moveTo(this.x + (this.facing == 8 ? -2 * this.moveRange - 10 : 2 * this.moveRange + 10), this.y);
                    break;
                case 14:
                    // Falls at a fixed velY of 20 until a floor is found, then goes idle.
                    this.velY = GameUtil.identity(20);
                    if (this.hasFloor()) {
                        this.setState((byte)0);
                    }
                    break;
                case 67:
                    this.velX = 0;
                    ++this.shotTimer;
                    // A shot spawns while the animation shows frame 1, 44 px ahead and 55 px up.
                    // It goes into the object list in modeA and into the overlay list otherwise,
                    // and each spawn counts toward sprayCount.
                    if (this.animation.getFrame() == 1) {
                        int speed = this.facing == 8 ? GameUtil.halfTempo << 1 : 0;
                        WalkingEnemy shot = new WalkingEnemy(this.x + (this.isFacingLeft() ? -1 : 1) * 44, this.y - 55, speed, (byte)3, 25);
                        if (GameState.modeA) {
                            GameState.addObject(shot);
                        } else {
                            GameState.addOverlay(shot);
                        }

                        ++this.sprayCount;
                    }

                    // Decides only after the shot animation is done and shotInterval ticks have
                    // passed. It reloads after 3 shots, fires again while the target is level and
                    // 65–160 px ahead, strikes when the target is level and within 48 px, dashes
                    // when the target is level but farther away, and walks on otherwise.
                    if (this.isAnimDone() && this.shotTimer >= this.shotInterval) {
                        this.shotTimer = 0;
                        if (this.sprayCount == 3) {
                            this.setState((byte)68);
                            break;
                        }

                        if (this.isInVolleyRange()) {
                            this.setState((byte)67);
                            break;
                        }

                        if (this.isTargetInVerticalRange()) {
                            if (this.isTargetInFrontRange()) {
                                this.setState((byte)4);
                                break;
                            }

                            this.setState((byte)12);
                            break;
                        }

                        this.setState((byte)1);
                        this.moveTo(this.x + this.moveRange * (this.facing == 8 ? -2 : 2), this.y);
                    }
                    break;
                case 68:
                    if (this.isAnimDone()) {
                        // The reload clears the shot count, then the enemy fires again if the
                        // target is still in the volley window, or walks on.
                        this.sprayCount = 0;
                        if (this.isInVolleyRange()) {
                            this.setState((byte)67);
                            break;
                        }

                        this.setState((byte)1);
                        this.updateFacing();
                        this.moveTo(this.x + this.moveRange * (this.facing == 8 ? -2 : 2), this.y);
                    }
                    break;
                case 71:
                    this.velX = 0;
                    // The aim animation (state 71) leads into the shot once it ends.
                    if (this.isAnimDone()) {
                        this.setState((byte)67);
                    }
                    break;
                default:
                    break;
            }

            // During a walk or dash with isAttacking set, a target in the volley window stops the
            // enemy so it aims, or reloads once three shots are spent.
            if (this.isAttacking && (this.state == 1 || this.state == 12) && this.isInVolleyRange()) {
                this.velX = 0;
                if (this.sprayCount == 3) {
                    this.setState((byte)68);
                    return;
                }

                this.setState((byte)71);
            }

        }

        public final void resetToSpawn() {
            // Snaps x back to the spawn x (y is unchanged) and pauses in state 5.
            this.x = this.spawnPos[0];
            this.setState((byte)5);
        }

        public final boolean isTargetInVerticalRange() {
            // Vertical overlap of the two collision boxes, with [1] as the top offset and [3] as
            // the height; touching edges count. Example: an own span of 100–140 and a target span
            // of 140–180 overlap.
            return this.y + this.collisionBox[1] <= this.target.y + this.target.collisionBox[1] + this.target.collisionBox[3] && this.y + this.collisionBox[1] + this.collisionBox[3] >= this.target.y + this.target.collisionBox[1];
        }

        public final boolean canHitTarget() {
            // A true result also zeroes velX. The direction comes from velX, and a velX of 0
            // counts as leftward. Example: at x 100 moving right, target.x from 100 to 244 is in
            // reach.
            if (!this.isAttacking) {
                boolean inReach;
                if (this.velX > 0) {
                    inReach = this.target.x >= this.x && this.target.x <= this.x + strikeRange;
                } else {
                    inReach = this.target.x <= this.x && this.target.x + strikeRange >= this.x;
                }

                if (inReach && this.isTargetInVerticalRange() && this.isAttackCharging) {
                    this.velX = 0;
                    return true;
                }
            }

            return false;
        }

        private boolean isInVolleyRange() {
            if (this.isTargetInVerticalRange() && this.variant == 1) {
                // The gap is measured toward the facing side and must be more than 64 and at most
                // 160. With x 300 and facing 8, target.x 200 (gap 100) qualifies, while 240 (gap
                // 60) does not.
                boolean inRangeLeft = this.facing == 8 && this.x - this.target.x <= maxVolleyDistance && this.x - this.target.x > minVolleyDistance;
                boolean inRangeRight = this.facing == 2 && -this.x + this.target.x <= maxVolleyDistance && -this.x + this.target.x > minVolleyDistance;
                if (inRangeLeft || inRangeRight) {
                    return true;
                }
            }

            return false;
        }

        public final boolean isReadyToAttack() {
            return !this.dead && (this.state == 1 || this.state == 5 || this.state == 12);
        }

        private int pickRandomSpeed() {
            // The walking speed is the roll plus 1, the dashing speed is attackStep (4) plus the
            // roll, and every other state gets 0.
            int random = RandomUtil.nextInRange(1, 2);
            if (this.getState() == 1) {
                return random + 1;
            }
            if (this.getState() == 12) {
                return attackStep + random;
            }
            return 0;
        }

        public final boolean isTargetInFrontRange() {
            // Within attackRange (48) ahead on the facing side, inclusive. A target at the same x
            // counts for either facing.
            if (this.facing == 8 && this.x >= this.target.x && this.x - this.target.x <= this.attackRange) {
                return true;
            }
            return this.facing == 2 && this.x <= this.target.x && this.target.x - this.x <= this.attackRange;
        }

        public final boolean canMoveForward() {
            // Limits the base check to state 1.
            return this.state == 1 && super.canMoveForward();
        }

        public final void setState(byte newState) {
            // The state is stored first because updateFacing, called for state 1 below, reads it
            // through pickRandomSpeed.
            super.setState(newState);
            boolean loop = false;
            switch(newState) {
                case 0:
                    this.animId = 6;
                    break;
                case 1:
                    // Looping is on only for states 1, 5 and 12; all other states play their
                    // animation once.
                    loop = true;
                    this.animId = 0;
                    this.updateFacing();
                    break;
                case 2:
                    this.animId = 7;
                    if (this.hurtMode == 1) {
                        this.animId = 14;
                    }
                    break;
                case 3:
                    this.animId = 8;
                    super.resetAnimation();
                    break;
                case 4:
                    // When animDone is set, the follow-up strike animation 5 replaces the opening
                    // animation 4.
                    if (this.animDone) {
                        this.animId = 5;
                        break;
                    }

                    this.animId = 4;
                    break;
                case 5:
                    loop = true;
                    this.animId = 1;
                    break;
                case 6:
                    this.animId = 2;
                    break;
                case 9:
                    this.animId = 8;
                    break;
                case 10:
                    this.animId = 15;
                    break;
                case 12:
                    loop = true;
                    this.animId = 3;
                    break;
                case 14:
                    this.animId = 16;
                    // Marks the fall as taken, so updateMovement does not start it again.
                    this.phaseFlag = 1;
                    break;
                case 67:
                    // Each entry into state 67, including a repeat volley, restarts the wait for
                    // shotInterval.
                    this.shotTimer = 0;
                    this.animId = 9;
                    break;
                case 68:
                    this.animId = 10;
                    break;
                case 71:
                    this.animId = 12;
                    break;
                default:
                    break;
            }

            this.animation.setAnimation(this.animId);
            super.setState(newState);
            this.animation.setLooping(loop);
        }

        public final void onDestroy() {
            super.onDestroy();
            --instanceCount;
        }
}
