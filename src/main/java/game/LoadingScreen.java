package game;

import java.io.InputStream;

import unnamed.AnimSprite;
import unnamed.Graphics2;
import unnamed.Image;
import unnamed.ResourceLoader;
import unnamed.SpriteSheet;

/**
 * Start-up screen (GameScreen state 5). The logo fades in in the middle of the screen while the
 * loading animation plays. GameScreen leaves it once loadDone reports done, or earlier when a key
 * skips it, and then releases all three parts.
 */
final class LoadingScreen {
    /**
     * Ticks the logo stays: 48 at 16 ticks per second is 3 seconds.
     */
    private static final int SHOW_TICKS = 48;

    Countdown loadDone;
    AnimSprite spriteLoader;
    /**
     * frames[0] is the logo.
     */
    Image[] frames;
    private int tick;

    LoadingScreen() {
        loadDone = new Countdown(SHOW_TICKS);
        frames = new Image[1];
        InputStream is = ResourceLoader.load("/ui/sega.png");
        frames[0] = Image.create(is);
        SpriteSheet sheet = new SpriteSheet();
        sheet.load("/d/dlg.dat", null, null);
        spriteLoader = new AnimSprite(sheet);
        spriteLoader.setAnimation(6);
    }

    final void update() {
        tick++;
        loadDone.step();
        spriteLoader.update();
    }

    /**
     * The logo's alpha climbs 32 per tick, so it is fully shown after 8 ticks.
     */
    final void render(Graphics2 g) {
        int alpha = tick * 32;
        if (alpha > 255) {
            alpha = 255;
        }
        g.saveState();
        g.setAlpha(alpha);
        g.drawImage(frames[0], Palette.centerX, Palette.screenHeight / 2, 3);
        g.restoreState();
        spriteLoader.draw(g, Palette.screenWidth - 60, Palette.bottomY);
    }

    /**
     * Counts down the ticks the start-up screen has left.
     */
    static final class Countdown {
        private int left;

        Countdown(int ticks) {
            left = ticks;
        }

        final void step() {
            if (left > 0) {
                left--;
            }
        }

        final boolean isDone() {
            return left <= 0;
        }

        final void release() {
            left = 0;
        }
    }
}
