package game;

/**
 * Flags that outlive a single screen.
 */
public final class GameFlags {
    /**
     * GameScreen state to return to once a step load (state 8) has handed over to its scene: 3,
     * the game.
     */
    public static int pendingState;
}
