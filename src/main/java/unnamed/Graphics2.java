package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Drawing surface handed to the screens: an lcdui Graphics plus an alpha value and a colour
 * tint. Fills and images drawn with alpha below 255 or with a tint are made into ARGB pixels
 * and drawn as an RGB image, so they really blend. saveState/restoreState keep colour, alpha, tint, clip and font.
 * Anchors are the MIDP ones. Text may also be anchored with VCENTER (centred on the font height).
 */
public class Graphics2 {

    private static final int[] FONT_SIZES = { Font.SIZE_MEDIUM, Font.SIZE_SMALL, Font.SIZE_LARGE };

    private final Graphics g;
    private int color;
    private int alpha = 255;
    /** Per channel factor 0..255 for drawn images, 255 = unchanged. */
    private int tintR = 255;
    private int tintG = 255;
    private int tintB = 255;
    private int fontId;
    private int style;
    private Font font;
    private final Vector saved = new Vector();
    private int[] buffer = new int[0];

    public Graphics2(Graphics g) {
        this.g = g;
        color = g.getColor();
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, FONT_SIZES[0]);
        g.setFont(font);
    }

    public void setColor(int rgb) {
        color = rgb & 0xFFFFFF;
        g.setColor(color);
    }

    public void setColorRGB(int r, int gr, int b) {
        setColor((r << 16) | (gr << 8) | b);
    }

    /** 0 transparent .. 255 opaque. Larger values count as 255. */
    public void setAlpha(int a) {
        alpha = a < 0 ? 0 : (a > 255 ? 255 : a);
    }

    /** Multiplies the colour channels of drawn images by r/255, g/255, b/255. */
    public void setTint(int r, int gr, int b) {
        tintR = r;
        tintG = gr;
        tintB = b;
    }

    /** 0 is the default font. */
    public void setFont(int id) {
        fontId = id;
        applyFont();
    }

    /** Font style (Font.STYLE_* bits, 0 plain). */
    public void setStyle(int fontStyle) {
        style = fontStyle;
        applyFont();
    }

    private void applyFont() {
        font = Font.getFont(Font.FACE_SYSTEM, style, FONT_SIZES[fontId]);
        g.setFont(font);
    }

    public int fontHeight() {
        return font.getHeight();
    }

    public int stringWidth(String text) {
        return font.stringWidth(text);
    }

    public void setClip(int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    public void saveState() {
        saved.addElement(new int[] { color, alpha, tintR, tintG, tintB, fontId, style,
                g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight() });
    }

    public void restoreState() {
        if (saved.isEmpty()) {
            return;
        }
        int[] state = (int[]) saved.lastElement();
        saved.removeElementAt(saved.size() - 1);
        setColor(state[0]);
        alpha = state[1];
        tintR = state[2];
        tintG = state[3];
        tintB = state[4];
        fontId = state[5];
        style = state[6];
        applyFont();
        g.setClip(state[7], state[8], state[9], state[10]);
    }

    public void drawString(String text, int x, int y, int anchor) {
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= font.getHeight() / 2;
            anchor = (anchor & ~Graphics.VCENTER) | Graphics.TOP;
        }
        if ((anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE)) == 0) {
            anchor |= Graphics.TOP;
        }
        if ((anchor & (Graphics.LEFT | Graphics.RIGHT | Graphics.HCENTER)) == 0) {
            anchor |= Graphics.LEFT;
        }
        g.drawString(text, x, y, anchor);
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
        g.drawLine(x1, y1, x2, y2);
    }

    public void fillRect(int x, int y, int w, int h) {
        if (alpha == 255) {
            g.fillRect(x, y, w, h);
            return;
        }
        if (w <= 0 || h <= 0) {
            return;
        }
        int[] px = pixels(w * h);
        int argb = (alpha << 24) | color;
        for (int i = w * h - 1; i >= 0; i--) {
            px[i] = argb;
        }
        drawPixels(px, w, h, x, y, true);
    }

    public void drawRect(int x, int y, int w, int h) {
        g.drawRect(x, y, w, h);
    }

    public void drawRGB(int[] argb, int offset, int scan, int x, int y, int w, int h, boolean processAlpha) {
        if (w <= 0 || h <= 0) {
            return;
        }
        int[] px = argb;
        if (offset != 0 || scan != w) {
            px = pixels(w * h);
            for (int row = 0; row < h; row++) {
                System.arraycopy(argb, offset + row * scan, px, row * w, w);
            }
        }
        drawPixels(px, w, h, x, y, processAlpha);
    }

    /**
     * Draws w x h ARGB pixels at (x, y) as an RGB image, which blends them and keeps to the
     * clip (the emulator's drawRGB does neither).
     */
    private void drawPixels(int[] px, int w, int h, int x, int y, boolean processAlpha) {
        g.drawImage(javax.microedition.lcdui.Image.createRGBImage(px, w, h, processAlpha), x, y,
                Graphics.TOP | Graphics.LEFT);
    }

    public void drawImage(Image img, int x, int y, int anchor) {
        if (alpha == 255 && !tinted()) {
            g.drawImage(img.image, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
            return;
        }
        drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), 0, x, y, anchor);
    }

    /**
     * Draws the w x h region at (sx, sy) of the image with a MIDP Sprite transform (0..7, e.g. 2
     * mirrors it).
     */
    public void drawRegion(Image img, int sx, int sy, int w, int h, int transform, int x, int y, int anchor) {
        if (anchor == 0) {
            anchor = Graphics.TOP | Graphics.LEFT;
        }
        if (alpha == 255 && !tinted()) {
            g.drawRegion(img.image, sx, sy, w, h, transform, x, y, anchor);
            return;
        }
        if (w <= 0 || h <= 0 || alpha == 0) {
            return;
        }
        int[] src = new int[w * h];
        img.image.getRGB(src, 0, w, sx, sy, w, h);
        boolean swap = (transform & 4) != 0;
        int ow = swap ? h : w;
        int oh = swap ? w : h;
        int[] out = pixels(ow * oh);
        for (int oy = 0; oy < oh; oy++) {
            for (int ox = 0; ox < ow; ox++) {
                int px;
                int py;
                switch (transform) {
                case 1: px = ox; py = h - 1 - oy; break;              // mirror + rot180
                case 2: px = w - 1 - ox; py = oy; break;              // mirror
                case 3: px = w - 1 - ox; py = h - 1 - oy; break;      // rot180
                case 4: px = oy; py = ox; break;                      // mirror + rot270
                case 5: px = oy; py = h - 1 - ox; break;              // rot90
                case 6: px = w - 1 - oy; py = ox; break;              // rot270
                case 7: px = w - 1 - oy; py = h - 1 - ox; break;      // mirror + rot90
                default: px = ox; py = oy; break;
                }
                out[oy * ow + ox] = blend(src[py * w + px]);
            }
        }
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= ow / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= ow;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= oh / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= oh;
        }
        drawPixels(out, ow, oh, x, y, true);
    }

    private boolean tinted() {
        return tintR != 255 || tintG != 255 || tintB != 255;
    }

    /** Applies alpha and tint to one ARGB pixel. */
    private int blend(int p) {
        int a = ((p >>> 24) * alpha) / 255;
        int r = (((p >> 16) & 0xFF) * tintR) / 255;
        int gr = (((p >> 8) & 0xFF) * tintG) / 255;
        int b = ((p & 0xFF) * tintB) / 255;
        return (a << 24) | (r << 16) | (gr << 8) | b;
    }

    private int[] pixels(int n) {
        if (buffer.length < n) {
            buffer = new int[n];
        }
        return buffer;
    }
}
