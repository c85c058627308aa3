package game;

import unnamed.AnimSprite;
import unnamed.Graphics2;
import unnamed.Image;
import unnamed.MenuScreen;
import unnamed.Point;
import unnamed.SpriteSheet;

/**
 * A little scene to run when a level loaded.
 */
final class IntroScene extends Scene {

    private PlayerSprite player;
    private AnimSprite animation;
    private boolean loaded = false;
    /**
     * Number of ticks spent in state 23 before the scene posts event 17.
     */
    private int maxTicks = 2 * GameScreen.frameDivisor;
    private boolean flashing = false;

    public IntroScene(PlayerSprite player) {
        this.player = player;
    }

    @Override
    public final void update() {
        if (getState() == 0) {
            // The sheet is built once, the first time the player is inside this area. loaded stays
            // false until then, and nothing is drawn.
            if (player.x <= 1555 && player.y >= 300) {
                // Creates the sprite and sets up the images.
                if (animation == null) {
                    SpriteSheet sheet = new SpriteSheet();
                    // Slots 0 and 4 are then replaced by the player's own walking and jumping
                    // images.
                    sheet.load("/k/player.dat", null, new int[]{0, 1, 2, 3, 4});
                    Image walking = GameState.player.animation.getSheet().getImage(0);
                    animation = new AnimSprite(sheet);
                    animation.setImage(0, walking);
                    Image jumping = GameState.player.animation.getSheet().getImage(2);
                    animation.setImage(4, jumping);
                    // First sequence.
                    animation.setAnimation(2);
                    loaded = true;
                }
            }
            // Starts the animation sequence once the sheet is loaded and the hint panel has shown
            // hint 126.
            if (loaded && GameState.pendingSprite != null
                    && GameState.pendingSprite.id
                    == 126) {
                setState((byte) 22);
                this.animation.setAnimation(0);
            }
        } else if (getState() == 22) {
            // The full animation sequence: walking -> flash -> stop.
            if (!this.animation.isFinished()) {
                // Walking.
                if (animation.getElapsed() <= 5) {
                    // Walk speed drops with each step: 14, 10, 6, 2, then 0 for steps 4 and 5.
                    int dx = 14 - 4 * animation.getElapsed();
                    if (dx <= 0) {
                        dx = 0;
                    }
                    player.x += dx;
                    player.autoWalk = true;
                    GameState.setControlFlags(0);
                }
                // Music and flash at step 33.
                if (animation.getElapsed() == 33) {
                    GameUtil.playMusic(3, false);
                    this.flashing = true;
                    // Setting stateTimer to 3 starts the flash counter. It only counts while at 3 or
                    // more, and the flash ends at 12, nine updates later.
                    this.stateTimer = 3;
                }
                // The flash lasts until tick 12.
                if (stateTimer >= 3) {
                    stateTimer++;
                    if (stateTimer >= 12) {
                        flashing = false;
                    }
                }
            } else {
                // Stop
                setState((byte) 23);
                this.animation.setAnimation(1);
                this.animation.setLooping(true);
                // stateTimer is reused as the wait counter for state 23.
                this.stateTimer = 0;

            }
        } else if (getState() == 23) {
            stateTimer++;
            if (this.stateTimer >= this.maxTicks) {
                setState((byte) 3);
                GameState.engine.changeState(17);
            }
        }

        // This applies in every state: the player never passes the goal, which is 1680 plus
        // zoneOffset.
        int goal = 1680 + player.zoneOffset;
        if (player.x >= goal) {
            player.x = goal;
        }
    }

    @Override
    public final void render(Graphics2 g) {
        // Flash effect.
        if (getState() == 22 && flashing) {
            // The screen alternates white and black every two ticks.
            int m = stateTimer % 4;
            GameUtil.fillScreen(g, m >= 2 ? 0 : 0xFFFFFF);
        }

        if (loaded) {
            Point p = MenuScreen.getCamera();
            animation.draw(g,
                    1748 - p.x, 312 - p.y);
            // Frames advance in render, so the animation speed follows the draw rate, not update.
            animation.update();
        }
    }

    /**
     * Cleans up as the scene ends.
     */
    @Override
    public final void release() {
        GameState.disposeAnim(animation);
        animation = null;
        player = null;
    }
}
