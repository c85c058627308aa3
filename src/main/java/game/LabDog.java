/*
 * A fast patrolling enemy whose updateState runs a cycle of patrol (1), lunge (4) and rest (5).
 * Its speed is set on each tick by state.
 */
package game;

import unnamed.MathUtil;
import unnamed.SpawnPoint;

/**
 * 实验犬, the lab dog (sheet 2, /monster/e7): runs its patrol fast and, when the player is ahead
 * within 120 px and level with it, lunges (state 4), then catches its breath (state 5).
 * Animations: 0 run, 1 lunge, 2 rest, 3 hurt, 4 death.
 */
final class LabDog extends Actor2 {

    public LabDog(PlayerSprite player, SpawnPoint spawn) {
        super(player, spawn);
        kind = 17;
        moveRange = 96;
        setUp(60, 15, 300, 2, (byte) 1);
    }

    public final void setState(byte newState) {
        super.setState(newState);
        showState(newState == 4 ? 1 : newState == 5 ? 2 : newState == 2 || newState == 9 ? 3 : newState == 10 ? 4 : 0,
                newState == 1 || newState == 5);
        if (newState == 1) {
            // Entering patrol sets a goal moveRange (96) px ahead in the facing direction.
            moveTo(x + (facing == 8 ? -moveRange : moveRange), y);
        }
    }

    public final void startHitReaction() {
        setState((byte) 5);
    }

    public final void updateState() {
        stateTicks++;
        switch (state) {
            case 1:
                velX = facing == 8 ? -4 : 4;
                // When canMoveForward reports true, the dog turns around and aims a new goal the
                // other way.
                if (canMoveForward()) {
                    setFacing(facing == 8 ? (byte) 2 : (byte) 8);
                    moveTo(x + (facing == 8 ? -moveRange : moveRange), y);
                }
                int gap = target.x - x;
                // The gap is made positive in the facing direction. Facing left (8) with the
                // player 50 px to the left, gap is -50, so -gap is 50, within 1..120, and the dog
                // lunges.
                if (!passive && !Actor.frozen && (facing == 8 ? -gap : gap) > 0 && (facing == 8 ? -gap : gap) <= 120
                        && MathUtil.abs(target.y - y) <= 40) {
                    setState((byte) 4);
                }
                break;
            case 2:
                stepAnimation();
                break;
            case 4:
                velX = facing == 8 ? -8 : 8;
                // A lunge at 8 px a tick ends when its animation finishes or a wall blocks it.
                if (isAnimDone() || blocked) {
                    setState((byte) 5);
                }
                break;
            case 5:
                velX = 0;
                // After resting frameDivisor ticks it patrols again.
                if (stateTicks >= GameScreen.frameDivisor) {
                    setState((byte) 1);
                }
                break;
            case 9:
                handleHit();
                break;
            case 10:
                handleDeath();
                break;
            default:
                break;
        }
    }
}
