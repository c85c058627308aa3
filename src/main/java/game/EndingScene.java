package game;

/**
 * Script of the raft run (stage 7, modeA): once the player has loaded all seven waves and no
 * enemy is left, the run is over: the controls are taken, the player runs on and the stage is
 * cleared (state 23) a second later.
 */
final class EndingScene extends Scene {
    private PlayerSprite player;
    private int ticks;

    public EndingScene(PlayerSprite player) {
        this.player = player;
    }

    public final void update() {
        if (getState() == 0) {
            if (GameState.engine.getState() == 1 && player.allWavesLoaded() && !GameUtil.hasElements(GameState.sprites)) {
                GameState.exitTriggered = true;
                GameState.timerPaused = true;
                GameState.setControlFlags(0);
                player.setMode((byte) 3);
                ticks = 0;
                setState((byte) 1);
            }
        } else if (getState() == 1 && ++ticks >= GameScreen.frameDivisor) {
            GameState.engine.changeState(23);
            setState((byte) 2);
        }
    }

    public final void release() {
        player = null;
    }
}
