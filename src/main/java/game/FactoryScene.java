package game;

/**
 * Script of the factory stage (5). Reaching the lowest hall, x from 1032 and y from 1028 on,
 * stops the timer and takes the controls: the player runs right and the stage is cleared two
 * seconds later (state 23). After the stats (state 22) the stage ends (state 17).
 */
final class FactoryScene extends Scene {
    private PlayerSprite player;
    private int ticks;

    public FactoryScene(PlayerSprite player) {
        this.player = player;
    }

    public final void update() {
        if (GameState.engine.getState() == 22) {
            if (getState() != 3) {
                setState((byte) 3);
                GameState.engine.changeState(17);
            }
            return;
        }
        if (getState() == 0 && player.x >= 1032 && player.y >= 1028) {
            GameState.timerPaused = true;
            GameState.exitTriggered = true;
            GameState.setControlFlags(0);
            player.setMode((byte) 3);
            setState((byte) 1);
        } else if (getState() == 1 && ++ticks >= 2 * GameScreen.frameDivisor) {
            player.stopMoving();
            player.setInputLock(true);
            GameState.engine.changeState(23);
            setState((byte) 2);
        }
    }

    public final void release() {
        player = null;
    }
}
