package game;

/**
 * The decisions of an enemy, run by Actor2.update once per tick while the enemy is not hurt.
 */
interface Actor2Callback {

    void update();
}
