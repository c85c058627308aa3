package game;

import unnamed.MathUtil;

/**
 * Guard with a baton or a pistol: strikes a target in front reach, winds up and dashes at a target
 * within strike range, and turns to face a target behind it at the same height.
 */
final class ChaserEnemyCallback implements Actor2Callback {

    private final ChaserEnemy enemy;

    public ChaserEnemyCallback(ChaserEnemy enemy) {
        this.enemy = enemy;
    }

    public void update() {
        if (!enemy.isReadyToAttack()) {
            return;
        }
        PlayerSprite target = enemy.target;
        boolean behind = enemy.facing == 8 ? target.x > enemy.x : target.x < enemy.x;
        if (behind && enemy.getState() != 12 && enemy.isTargetInVerticalRange()
                && MathUtil.abs(target.x - enemy.x) <= enemy.attackRange * 2) {
            enemy.setFacing(enemy.facing == 8 ? (byte) 2 : (byte) 8);
            enemy.alignToFacing();
            return;
        }
        if (enemy.isTargetInFrontRange() && enemy.isTargetInVerticalRange()) {
            enemy.stop();
            enemy.setState((byte) 4);
            enemy.stopAttack();
            return;
        }
        if (enemy.getState() != 12 && enemy.canHitTarget()) {
            enemy.onRecover();
        }
    }
}
