/*
 * Runs a ranged enemy that never moves as a per-tick state machine. updateState zeroes velX every
 * tick and advances the timers, while setState picks the animation and, on entering state 4, fires
 * a shot at once. While idle, the enemy cycles between states 82 and 81 on idleTimer.
 * chooseNextAction picks either a normal shot or, now and then, the special attack 83, and three
 * shots force the cooldown state 79. turnedBack links onRecover, onTurnEnd and the retreat state
 * 80, and the static instanceCount is raised in initialize and lowered in onDestroy.
 */
package game;

import unnamed.AnimSprite;
import unnamed.SpawnPoint;
import unnamed.MathUtil;
import unnamed.RandomUtil;

final class ShooterEnemy extends Actor2 {
        private static int instanceCount = 0;
        /**
         * Set on the first recovery or after a turn, and cleared when the retreat state 80 ends;
         * it decides whether onRecover plays state 6 first.
         */
        private boolean turnedBack;
        private int idleTimer;
        /**
         * Ticks since the last special attack; chooseNextAction needs at least attackInterval of
         * them.
         */
        private int stepCounter;
        private static int idleLimit = 5 * GameScreen.frameDivisor;
        private int shotCount;
        /**
         * Minimum gap between special attacks, 4 × frameDivisor + 6 ticks.
         */
        private static int attackInterval = 4 * GameScreen.frameDivisor + 6;
        private static int retreatLimit = 3 * GameScreen.frameDivisor;

        public ShooterEnemy(PlayerSprite player, SpawnPoint spawnPoint) {
            super(player, spawnPoint);
            this.hitWidth = 13;
            this.kind = 13;
            // moveRange 0, together with velX being forced to 0 each tick, keeps the enemy in
            // place; attackRange 144 sets its reach.
            this.moveRange = 0;
            this.attackRange = 144;
            this.initialize();
            this.setState((byte)82);
            this.setCallback(new ShooterEnemyCallback(this));
            this.finishInit();
        }

        public final void playHitSound() {
            GameUtil.playSound(6);
        }

        public final boolean isTargetInVerticalRange() {
            // A window from 40 px above to 20 px below its own y: with y 200, the target must be
            // at 160–220.
            return this.target.y >= this.y - 40 && this.target.y <= this.y + 20;
        }

        private boolean isTargetInReach() {
            boolean inReach;
            if (this.facing == 2) {
                // Reach extends attackRange (144) ahead on the facing side, and the target must
                // also be in the vertical window.
                inReach = this.target.x >= this.x && this.target.x <= this.x + this.attackRange;
            } else {
                inReach = this.target.x <= this.x && this.target.x + this.attackRange >= this.x;
            }

            return inReach && this.isTargetInVerticalRange();
        }

        public final boolean isTargetInFrontRange() {
            if (this.facing == 8 && this.x >= this.target.x && this.x - this.target.x <= this.attackRange) {
                return true;
            }
            return this.facing == 2 && this.x <= this.target.x && this.target.x - this.x <= this.attackRange;
        }

        public final boolean isReadyToAttack() {
            // Also true in state 4 once the shot animation has finished.
            return !this.dead && (this.state == 5 || this.state == 82 || this.state == 80 || this.state == 4 && this.isAnimDone());
        }

        public final void stopAttack() {
            // A shot in progress turns into the retreat state once the target has left reach.
            if (this.getState() == 4 && !this.isTargetInReach()) {
                this.setState((byte)80);
            }
        }

        public final boolean canHitTarget() {
            // No hit is signalled while a shot is in progress.
            if (this.state == 4) {
                return false;
            }
            return this.isTargetInReach();
        }

        public final boolean isActionInterruptible() {
            // True for the animation ids of states 81, 82, 4, 80, 83 and 79; false for states 0,
            // 2, 3, 6, 9 and 10.
            return this.animId == 0 || this.animId == 3 || this.animId == 6 || this.animId == 7 || this.animId == 9 || this.animId == 8;
        }

        public final void updateState() {
            this.velX = 0;
            // Counts every tick in every state; only chooseNextAction resets it.
            ++this.stepCounter;
            switch(this.getState()) {
                case 2:
                    super.stepAnimation();
                    break;
                case 4:
                    ++this.frameTimer;
                    if (this.isAnimDone()) {
                        // Three shots lead to the cooldown; otherwise the next action waits until
                        // frameTimer reaches 6.
                        if (this.shotCount >= 3) {
                            this.setState((byte)79);
                            return;
                        }

                        if (this.frameTimer >= 6) {
                            this.chooseNextAction();
                            return;
                        }
                    }
                    break;
                case 6:
                    if (this.isAnimDone()) {
                        this.chooseNextAction();
                        return;
                    }
                    break;
                case 9:
                    this.handleHit();
                    return;
                case 10:
                    super.handleDeath();
                    return;
                case 79:
                    if (this.isAnimDone()) {
                        // Cooldown runs only after the cooldown animation ends. From then
                        // stateTicks counts ticks, and 48 of them return the enemy to idle.
                        this.shotCount = 0;
                        ++this.stateTicks;
                    }

                    if (this.stateTicks >= 48) {
                        this.setState((byte)82);
                        return;
                    }
                    break;
                case 80:
                    ++this.frameTimer;
                    // The retreat lasts retreatLimit (3 × frameDivisor) ticks and allows the state
                    // 6 step in onRecover again.
                    if (this.frameTimer >= retreatLimit) {
                        this.turnedBack = false;
                        this.setState((byte)82);
                        return;
                    }
                    break;
                case 81:
                    if (this.isAnimDone()) {
                        this.stop();
                        this.setState((byte)82);
                        return;
                    }
                    break;
                case 82:
                    ++this.idleTimer;
                    // Idle gives way to state 81 every idleLimit (5 × frameDivisor) ticks, and
                    // state 81 returns to idle when its animation ends.
                    if (this.idleTimer >= idleLimit) {
                        this.idleTimer = 0;
                        this.setState((byte)81);
                        return;
                    }
                    break;
                case 83:
                    if (this.animation.getFrame() == 5) {
                        // Spawns the special shot on frame 5, 12 px toward the facing side and 54
                        // px up. Its last argument is the horizontal distance divided by 12, so
                        // 120 px gives 10. It goes to the overlay list unless modeA or modeB is
                        // set.
                        int shotX = this.x + (this.facing == 8 ? 1 : -1) * -12;
                        int shotY = this.y - 54;
                        int distance = MathUtil.abs(this.target.x - this.x) / 12;
                        BobbingEnemy shot = new BobbingEnemy(shotX, shotY, this.facing, false, this.target, 20, distance);
                        if (!GameState.modeA && !GameState.modeB) {
                            GameState.addOverlay(shot);
                        } else {
                            GameState.addObject(shot);
                        }
                    }

                    if (this.isAnimDone()) {
                        this.chooseNextAction();
                        return;
                    }
                    break;
                default:
                    break;
            }

        }

        public final void startHitReaction() {
            this.setState((byte)6);
        }

        public final void initialize() {
            super.initialize();
            ++instanceCount;
            this.animation = new AnimSprite(GameState.monsterSprite(1));
            this.phaseFlag = 0;
        }

        public final void onRecover() {
            // The first recovery plays the state 6 animation; later ones go straight to the next
            // action.
            if (!this.turnedBack) {
                this.turnedBack = true;
                this.setState((byte)6);
                return;
            }
            this.chooseNextAction();
        }

        public final void onTurnEnd() {
            this.chooseNextAction();
            this.turnedBack = true;
        }

        // Usually shoots again; at a distance it occasionally switches to the special attack.
        private void chooseNextAction() {
            int nextState = 4;
            // State 83 needs a gap over 80 px, attackInterval ticks since the last special,
            // skipSpawn clear, and nextBounded(54321) % 5 equal to 1.
            if (MathUtil.abs(this.x - this.target.x) > 80 && this.stepCounter >= attackInterval && !GameState.skipSpawn && RandomUtil.nextBounded(54321) % 5 == 1) {
                nextState = 83;
                this.stepCounter = 0;
            }

            // Entering state 4 fires a shot inside setState.
            this.setState((byte)nextState);
        }

        public final void onDestroy() {
            --instanceCount;
            super.onDestroy();
        }

        public final void setState(byte newState) {
            // stateTicks restarts on every transition, including re-entering the same state.
            this.stateTicks = 0;
            super.setState(newState);
            boolean loop = false;
            switch(newState) {
                case 0:
                    this.animId = 1;
                    loop = true;
                    break;
                case 2:
                    this.animId = 10;
                    if (this.hurtMode == 1) {
                        this.animId = 12;
                    }
                    break;
                case 3:
                    this.animId = 11;
                    break;
                case 4: {
                    this.animId = 6;
                    // Fires on entry, 20 px toward the facing side and 30 px up. The speed
                    // argument is twice halfTempo when facing 8 and 0 otherwise. Each entry raises
                    // shotCount, which updateState checks to start the cooldown.
                    int speed = this.facing == 8 ? GameUtil.halfTempo << 1 : 0;
                    WalkingEnemy shot = new WalkingEnemy(this.x + (this.facing == 8 ? -20 : 20), this.y - 30, speed, (byte)3, 25);
                    // The shot goes into the overlay list only when modeA, skipSpawn and modeB are
                    // all clear.
                    if (!GameState.modeA && !GameState.skipSpawn && !GameState.modeB) {
                        GameState.addOverlay(shot);
                    } else {
                        GameState.addObject(shot);
                    }

                    ++this.shotCount;
                    break;
                }
                case 6:
                    this.animId = 4;
                    break;
                case 9:
                    this.animId = 11;
                    break;
                case 10:
                    this.animId = 13;
                    break;
                case 79:
                    this.animId = 8;
                    break;
                case 80:
                    this.animId = 7;
                    break;
                case 81:
                    this.animId = 0;
                    break;
                case 82:
                    this.animId = 3;
                    loop = true;
                    break;
                case 83:
                    this.animId = 9;
                    break;
                default:
                    break;
            }

            // animDone is cleared on every transition.
            this.animDone = false;
            this.animation.setAnimation(this.animId);
            this.animation.setLooping(loop);
        }
}
