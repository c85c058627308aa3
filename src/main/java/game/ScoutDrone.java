package game;

import unnamed.MathUtil;
import unnamed.SpawnPoint;

/**
 * 侦察机A/B/C, the scout drones (sheet 4, /monster/e456; animations variant * 4 + 0 fly, 1 attack,
 * 2 hurt, 3 death). They fly their patrol at the spawn height, bobbing, and need no floor. When
 * the player is within 160 px across, A dives at him and climbs back, B fires a straight shot
 * ahead and C a shot slanting down at him, every two seconds.
 */
final class ScoutDrone extends Actor2 {
    private byte variant;

    public ScoutDrone(PlayerSprite player, SpawnPoint spawn, byte variant) {
        super(player, spawn);
        this.variant = variant;
        kind = (byte) (14 + variant);
        moveRange = 120;
        baseY = y;
        setUp(40, 12, 200, 4, (byte) 1);
    }

    /** Drones fly. */
    public final void applyGravity() {
    }

    public final void setState(byte newState) {
        super.setState(newState);
        showState(variant * 4 + (newState == 4 || newState == 12 ? 1 : newState == 2 || newState == 9 ? 2 : newState == 10 ? 3 : 0),
                newState == 1 || newState == 12);
        if (newState == 1) {
            moveTo(x + (facing == 8 ? -moveRange : moveRange), baseY);
        }
    }

    public final void startHitReaction() {
        setState((byte) 1);
    }

    public final void updateState() {
        stateTicks++;
        switch (state) {
            case 1:
                velX = facing == 8 ? -2 : 2;
                velY = (stateTicks & 16) == 0 ? 1 : -1;
                if (y < baseY - 8 || y > baseY + 8) {
                    velY = y < baseY ? 2 : -2;
                }
                if (canMoveForward() || blocked) {
                    setFacing(facing == 8 ? (byte) 2 : (byte) 8);
                    moveTo(x + (facing == 8 ? -moveRange : moveRange), baseY);
                }
                if (!passive && !Actor.frozen && stateTicks >= 2 * GameScreen.frameDivisor && MathUtil.abs(target.x - x) <= 160) {
                    setFacing(target.x < x ? (byte) 8 : (byte) 2);
                    setState(variant == 0 ? (byte) 12 : (byte) 4);
                }
                break;
            case 2:
                stepAnimation();
                break;
            case 4:
                velX = 0;
                velY = 0;
                if (stateTicks == 4) {
                    int angle = facing == 8 ? GameUtil.halfTempo << 1 : 0;
                    if (variant == 2) {
                        angle = facing == 8 ? GameUtil.halfTempo * 3 / 2 : GameUtil.halfTempo / 2;
                    }
                    GameState.addOverlay(new WalkingEnemy(x, y, angle, (byte) 1, 20));
                }
                if (isAnimDone()) {
                    setState((byte) 1);
                }
                break;
            case 12:
                // The dive: down toward the player, then back up to the patrol height.
                velX = facing == 8 ? -4 : 4;
                velY = stateTicks <= 12 ? 4 : -4;
                if (stateTicks > 12 && y <= baseY) {
                    y = baseY;
                    setState((byte) 1);
                }
                break;
            case 9:
                velY = 0;
                if (isAnimDone()) {
                    setState(health > 0 ? (byte) 1 : (byte) 10);
                }
                break;
            case 10:
                velX = 0;
                velY = 0;
                handleDeath();
                break;
            default:
                break;
        }
    }
}
