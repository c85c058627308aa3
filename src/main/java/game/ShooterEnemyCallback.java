package game;

import unnamed.MathUtil;

/**
 * Machine-gun guard: opens fire on a target in reach, turns round to one behind it, and stops
 * firing once the target has left.
 */
final class ShooterEnemyCallback implements Actor2Callback {

    private final ShooterEnemy enemy;

    public ShooterEnemyCallback(ShooterEnemy enemy) {
        this.enemy = enemy;
    }

    public void update() {
        if (!enemy.isReadyToAttack()) {
            return;
        }
        if (enemy.canHitTarget()) {
            enemy.onRecover();
            return;
        }
        PlayerSprite target = enemy.target;
        boolean behind = enemy.facing == 8 ? target.x > enemy.x : target.x < enemy.x;
        if (behind && enemy.isTargetInVerticalRange() && MathUtil.abs(target.x - enemy.x) <= enemy.attackRange) {
            enemy.setFacing(enemy.facing == 8 ? (byte) 2 : (byte) 8);
            enemy.onTurnEnd();
            return;
        }
        enemy.stopAttack();
    }
}
