/*
 * Checks Graphics2's alpha, saved state, tint, mirroring and clip by drawing on small blank images
 * and reading pixels back from the wrapped lcdui image. pixel drops the alpha byte so colours
 * compare as 0xRRGGBB.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class Graphics2Test {

    @BeforeClass
    public static void setUp() {
        Emulator.init();
    }

    private static int pixel(Image img, int x, int y) {
        int[] px = new int[1];
        img.image.getRGB(px, 0, 1, x, y, 1, 1);
        return px[0] & 0xFFFFFF;
    }

    @Test
    public void alphaFillBlendsWithWhatIsBelow() {
        Image img = Image.createBlank(8, 8);
        Graphics2 g = img.getGraphics();
        g.setColor(0xFF0000);
        g.fillRect(0, 0, 8, 8);
        g.saveState();
        g.setAlpha(128);
        g.setColor(0x0000FF);
        g.fillRect(2, 0, 4, 8);
        g.restoreState();
        int p = pixel(img, 3, 3);
        // Blue at alpha 128 over red leaves red at about 255 * 127 / 255 = 0x7F and blue at about
        // 0x80, each within 2 for rounding.
        assertEquals(0x7F, p >> 16, 2);
        assertEquals(0, (p >> 8) & 0xFF);
        assertEquals(0x80, p & 0xFF, 2);
        // x 1 lies left of the blue rectangle (x 2 to 5), so it stays pure red.
        assertEquals(0xFF0000, pixel(img, 1, 3));
        // restoreState made drawing opaque again, in the colour saved
        g.fillRect(0, 0, 8, 8);
        assertEquals(0xFF0000, pixel(img, 3, 3));
    }

    @Test
    public void tintedMirroredRegionKeepsToTheClip() {
        Image src = Image.createBlank(2, 1);
        Graphics2 srcGraphics = src.getGraphics();
        srcGraphics.setColor(0xFFFFFF);
        srcGraphics.fillRect(0, 0, 1, 1);
        srcGraphics.setColor(0x000000);
        srcGraphics.fillRect(1, 0, 1, 1);
        Image img = Image.createBlank(4, 1);
        Graphics2 g = img.getGraphics();
        g.setColor(0x00FF00);
        g.fillRect(0, 0, 4, 1);
        g.setClip(0, 0, 2, 1);
        // Scales each channel, so the white source pixel becomes 0x808080 and black stays 0.
        g.setTint(128, 128, 128);
        // mirrored (transform 2), right-anchored at x 2: black at 0, grey at 1
        g.drawRegion(src, 0, 0, 2, 1, 2, 2, 0, 24);
        assertEquals(0x000000, pixel(img, 0, 0));
        assertEquals(0x808080, pixel(img, 1, 0));
        assertEquals(0x00FF00, pixel(img, 2, 0));
    }
}
