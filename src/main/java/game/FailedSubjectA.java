/*
 * A slow melee enemy run by updateState each tick: in idle (0) or walk (1) it checks the player's
 * horizontal gap and height, walks toward him or smashes when close enough. Every switch through
 * setState also picks the animation to show.
 */
package game;

import unnamed.MathUtil;
import unnamed.SpawnPoint;

/**
 * 失败的研究体A, a failed research subject (sheet 3, /monster/e8; animations 0 walk, 1 smash,
 * 2 idle, 3 hurt, 4 death): slow and tough, it lumbers toward the player within 200 px and
 * smashes (state 4) within 40 px. Weapon 0 hurts it three times as much.
 */
final class FailedSubjectA extends Actor2 {

    public FailedSubjectA(PlayerSprite player, SpawnPoint spawn) {
        super(player, spawn);
        kind = 18;
        attackRange = 40;
        element = 0;
        setUp(200, 30, 500, 3, (byte) 0);
    }

    public final void setState(byte newState) {
        super.setState(newState);
        // States map to animations as 1 to 0, 4 to 1, 2 or 9 to 3, 10 to 4, and any other state,
        // idle among them, to 2; the flag is true only for idle and walk.
        showState(newState == 1 ? 0 : newState == 4 ? 1 : newState == 2 || newState == 9 ? 3 : newState == 10 ? 4 : 2,
                newState == 0 || newState == 1);
    }

    public final void startHitReaction() {
        setState((byte) 0);
    }

    public final void updateState() {
        stateTicks++;
        int gap = MathUtil.abs(target.x - x);
        boolean awake = !passive && !Actor.frozen && MathUtil.abs(target.y - y) <= 60;
        switch (state) {
            case 0:
            case 1:
                velX = 0;
                // A smash needs the current state to have lasted frameDivisor ticks. With
                // attackRange 40, a gap of 30 px smashes, 100 px walks at 1 px a tick, and 250 px
                // stops the walk.
                if (awake && gap <= attackRange && stateTicks >= GameScreen.frameDivisor) {
                    setFacing(target.x < x ? (byte) 8 : (byte) 2);
                    setState((byte) 4);
                } else if (awake && gap <= 200 && gap > attackRange) {
                    // Only idle is switched to walk, so an ongoing walk is not set again each
                    // tick.
                    if (state == 0) {
                        setState((byte) 1);
                    }
                    setFacing(target.x < x ? (byte) 8 : (byte) 2);
                    velX = facing == 8 ? -1 : 1;
                } else if (state == 1) {
                    setState((byte) 0);
                }
                break;
            case 2:
                stepAnimation();
                break;
            case 4:
                velX = 0;
                if (isAnimDone()) {
                    setState((byte) 0);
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
