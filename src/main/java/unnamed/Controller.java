package unnamed;

/**
 * The key pad as one controller. BattleScene's pause screen resumes on a new key press or while
 * the controller is active, that is while any key is held down.
 */
public final class Controller {
    public static boolean isActive() {
        return InputState.isHeld(-1);
    }
}
