/*
 * Loads the test sheet /unnamed/sheet.dat and checks SpriteSheet's boxes and frame counts and
 * AnimSprite's timing, looping and finishing. sheet() passes a null group list, which keeps every
 * group; loadKeepsOnlyTheListedGroups passes {1}, which drops group 0.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SpriteSheetTest {

    private static SpriteSheet sheet() {
        SpriteSheet sheet = new SpriteSheet();
        sheet.load("/unnamed/sheet.dat", null, null);
        return sheet;
    }

    @Test
    public void boxIsOffsetAndMirrored() {
        SpriteSheet sheet = sheet();
        // At (100, 200) the box comes out as {95, 180, 10, 20}: an offset of (-5, -20) and a size
        // of 10 by 20.
        assertArrayEquals(new short[] { 95, 180, 10, 20 }, sheet.computeBox(0, 0, 0, 0, 100, 200, 0, 0, 0));
        // Mirrored, the attack box (4, -12, 12, 6) spans x -16..-4.
        assertArrayEquals(new short[] { 84, 188, 12, 6 }, sheet.computeBox(0, 0, 0, 1, 100, 200, 2, 0, 0));
        // Changing the third argument to 1 gives null rather than a box, so callers must check the
        // result.
        assertNull(sheet.computeBox(0, 0, 1, 1, 100, 200, 0, 0, 0));
        assertEquals(2, sheet.getFrameCount(0, 0));
        // A group the sheet lacks reports 0 frames instead of failing.
        assertEquals(0, sheet.getFrameCount(5, 0));
    }

    @Test
    public void loadKeepsOnlyTheListedGroups() {
        SpriteSheet sheet = new SpriteSheet();
        sheet.load("/unnamed/sheet.dat", new int[] { 1 }, null);
        assertEquals(0, sheet.getFrameCount(0, 0));
        assertEquals(2, sheet.getFrameCount(1, 0));
    }

    @Test
    public void animationAdvancesByFrameTimeAndFinishes() {
        AnimSprite sprite = new AnimSprite(sheet());
        // Frame 0 shows for two updates and frame 1 for three. The fifth update finishes the
        // animation on its last frame, and elapsed counts all 5 updates.
        sprite.update();
        assertEquals(0, sprite.getFrame());
        sprite.update();
        assertEquals(1, sprite.getFrame());
        sprite.update();
        sprite.update();
        assertFalse(sprite.isFinished());
        sprite.update();
        assertTrue(sprite.isFinished());
        assertEquals(1, sprite.getFrame());
        assertEquals(5, sprite.getElapsed());
    }

    @Test
    public void loopingAnimationWrapsAndGroupKeepsAnimation() {
        AnimSprite sprite = new AnimSprite(sheet());
        // Group 1's animation wraps back to frame 0 after two updates; with looping turned off,
        // the next two updates finish it.
        sprite.setSequence(1);
        sprite.update();
        sprite.update();
        assertEquals(0, sprite.getFrame());
        assertFalse(sprite.isFinished());
        sprite.setLooping(false);
        sprite.update();
        sprite.update();
        assertTrue(sprite.isFinished());
    }
}
