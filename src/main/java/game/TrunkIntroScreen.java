/*
 * An animated actor that steps through pages, drawing from one sprite sheet shared by all
 * instances. advance chooses the next animation, update switches animations 2 and 3 to 4 when they
 * finish, and draw sets looping before drawing. refCount tracks the instances so that release
 * frees the sheet only when the last one releases.
 */
package game;

import unnamed.AnimSprite;
import unnamed.Graphics2;
import unnamed.SpriteSheet;

final class TrunkIntroScreen extends Actor {

    private byte pageIndex = 0;
    private static SpriteSheet trunkData;
    private static int refCount = 0;

    public TrunkIntroScreen(int x, int y) {
        super(x, y);
        velX = 0;
        velY = 0;
        initialize();
    }

    public final void draw(Graphics2 g) {
        animation.setDelay(2);
        int i;
        // Animations 0 and 1 loop; every other animation plays once.
        if ((i = animation.getAnimation()) != 0 && i != 1) {
            animation.setLooping(false);
        } else {
            animation.setLooping(true);
        }
        super.draw(g);
    }

    public final void initialize() {
        super.initialize();
        if (trunkData == null) {
            trunkData = new SpriteSheet();
            trunkData.load("/ob/trunk.dat", null, null);
        }
        // Only creating a new AnimSprite is counted, so calling initialize again does not count
        // twice.
        if (animation == null) {
            animation = new AnimSprite(trunkData);
            // Each instance drawing from the shared sheet counts until its release.
            refCount++;
        }
        setState((byte) 0);
        pageIndex = 0;
    }

    /**
     * Passing false replays animation 1. Passing true moves to the next page: the first call picks
     * 2, the second 3, and later calls 4.
     */
    public final void advance(boolean flag) {
        if (!flag) {
            animation.setAnimation(1);
        } else {
            pageIndex++;
            if (pageIndex == 1) {
                animation.setAnimation(2);
            } else if (pageIndex == 2) {
                animation.setAnimation(3);
            } else {
                animation.setAnimation(4);
            }
        }
    }

    public final void update() {
        int i;
        if ((i = animation.getAnimation()) == 2 || i == 3) {
            if (animation.isFinished()) {
                animation.setAnimation(4);
            }
        }
    }

    public final void release() {
        super.release();
        if (--refCount <= 0 && trunkData != null) {
            refCount = 0;
            trunkData.release();
            trunkData = null;
        }
    }
}
