package game;

import unnamed.MathUtil;
import unnamed.SpawnPoint;

/**
 * 失败的研究体B, a failed research subject that only weapon 2 can hurt (sheet 3, /monster/e8,
 * animations 5 walk, 6 spit, 7 idle, 8 hurt, 9 death). It keeps its distance and every two
 * seconds, with the player within 180 px, spits a lobbed blob at him (state 4).
 */
final class FailedSubjectB extends Actor2 {

    public FailedSubjectB(PlayerSprite player, SpawnPoint spawn) {
        super(player, spawn);
        kind = 19;
        element = 2;
        elementOnly = true;
        setUp(120, 20, 500, 3, (byte) 0);
    }

    public final void setState(byte newState) {
        super.setState(newState);
        showState(5 + (newState == 1 ? 0 : newState == 4 ? 1 : newState == 2 || newState == 9 ? 3 : newState == 10 ? 4 : 2),
                newState == 0 || newState == 1);
    }

    public final void startHitReaction() {
        setState((byte) 0);
    }

    public final void updateState() {
        stateTicks++;
        int gap = MathUtil.abs(target.x - x);
        switch (state) {
            case 0:
            case 1:
                velX = 0;
                if (passive || Actor.frozen || gap > 180 || MathUtil.abs(target.y - y) > 60) {
                    break;
                }
                setFacing(target.x < x ? (byte) 8 : (byte) 2);
                if (stateTicks >= 2 * GameScreen.frameDivisor) {
                    setState((byte) 4);
                } else if (gap < 80) {
                    // Too close: backs off.
                    velX = facing == 8 ? 1 : -1;
                }
                break;
            case 2:
                stepAnimation();
                break;
            case 4:
                if (stateTicks == 6) {
                    GameState.addOverlay(new BobbingEnemy(x, y - 40, facing, false, target, 20, MathUtil.abs(target.x - x) / 12));
                }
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
