package game;

import unnamed.AnimSprite;

/**
 * Weapon 1's ice at level 3 on an enemy its basic attack hit: animation 11 of effect sheet 5
 * (/ef/effect), looping on the enemy at the height it was hit. The enemy is frozen in place and
 * takes 4 damage every half second for three seconds, until it dies or the player's combo
 * breaks the ice (dying); then it moves again. The ice's damage is not a hit: it leaves the
 * enemy's hit shield alone, so the player's attacks still land on the frozen enemy.
 */
final class EnemyLink extends Actor2 {
    private Actor2 enemy;

    public EnemyLink(Actor2 enemy, boolean linked, int y) {
        super(enemy.x, y, (byte) 2);
        kind = 1;
        this.enemy = enemy;
        enemy.setLinked(linked);
        enemy.setAwake(false);
        animation = new AnimSprite(GameState.loadEffectSprite(5));
        animation.setAnimation(11);
        animation.setLooping(true);
    }

    public final void update() {
        if (dead) {
            return;
        }
        x = enemy.x;
        age++;
        if (age % (GameScreen.frameDivisor / 2) == 0) {
            enemy.applyDamage(4);
        }
        if (dying || enemy.health <= 0 || enemy.isDead() || age >= 3 * GameScreen.frameDivisor) {
            if (enemy.getLink() == this) {
                enemy.setLinked(false);
            }
            enemy.setAwake(true);
            enemy = null;
            dead = true;
        }
    }
}
