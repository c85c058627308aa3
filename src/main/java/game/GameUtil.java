/*
 * Shared helpers for sound, text layout, box overlap tests, resource loading, drawing and a
 * full-screen fade. The sound calls turn numeric ids into resource paths and ignore ids they
 * cannot map. splitText breaks dialogue text on '|' and, optionally, at a width. loadLines reads a
 * UTF-8 resource into lines. The fade keeps fadeMode and fadeLevel as shared state: setFadeMode
 * starts a fade, stepFade advances it by one step per call, and drawFade paints it. A caller
 * therefore sets the mode once, then steps and draws on every frame.
 */
package game;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import unnamed.Graphics2;
import unnamed.Image;
import unnamed.MathUtil;
import unnamed.ResourceLoader;
import unnamed.SoundManager;

public final class GameUtil {

    /**
     * Indexed by music id. Several ids share one file; ids 8 and 9, for example, both play "sce2".
     */
    private static String[] midiNames = {"menu", "fail", "clear", "0_app", "op", "menu_intro",
        "0_intro", "sce1", "sce2", "sce2", "sce5", "sce3", "sce3", "sce4", "sce4", "sce5", "sce1"};
    /**
     * setVolumeLevel indexes this without a bounds check, so its index must be 0 to 2.
     */
    public static final int[] volumeLevels = {60, 35, 20};
    /**
     * Characters that may follow a wrap point. They are pulled onto the line they end instead of
     * starting the next line.
     */
    private static char[] punctuation = {'?', '\uff1f', '\uff01', '!', '\u3001', ',', '\uff0c', '.',
        '.', '.', '\u3002'};
    public static final int halfTempo = MathUtil.angleSpan >> 1;
    public static int fadeMode = 0;
    private static int fadeLevel = 0;
    /**
     * One 20 by 20 tile of ARGB pixels, all set to the same alpha-over-black value and stamped
     * repeatedly by drawFade.
     */
    private static int[] alphaBuffer = new int[400];

    public static boolean hasElements(Vector vector) {
        if (vector != null && vector.size() > 0) {
            return true;
        }
        return false;
    }

    public static void playSound(int id) {
        if (id >= 0) {
            // Negative ids play nothing; any other id maps to "/au/<id>.wav".
            SoundManager.playEffect("/au/" + id + ".wav");
        }
    }

    public static void playMusic(int id, boolean loop) {
        // Ids past the end of midiNames are ignored rather than wrapped.
        if (id >= 0 && id < midiNames.length) {
            SoundManager.playMidi("/au/" + midiNames[id] + ".mid", loop);
        }
    }

    public static void setVolumeLevel(int index) {
        SoundManager.setLevel(volumeLevels[index]);
    }

    private static boolean isPunctuation(char c) {
        for (int i = 0; i < punctuation.length; i++) {
            if (c == punctuation[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null for null or empty text. Example with width 4 and wrapping on: "abcd?e" gives
     * "abcd?" (the punctuation joins the full line) and then "e". Without wrapping, "ab||c" gives
     * "ab", " " and "c", because an empty segment becomes a single space. The last character is
     * always appended as text, so a trailing '|' stays in the final line.
     */
    public static String[] splitText(String text, int wrapWidth, boolean autoWrap) {
        if (text != null && !text.equals("")) {
            StringBuffer buffer = new StringBuffer();
            Vector result = new Vector();
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                if (i + 1 >= text.length()) {
                    buffer.append(c);
                    result.addElement(buffer.toString());
                    break;
                }
                if (c == '|') {
                    if (buffer.length() == 0) {
                        result.addElement(" ");
                    } else {
                        result.addElement(buffer.toString());
                    }
                    if (buffer.length() > 0) {
                        buffer.delete(0, buffer.length());
                    }
                } else {
                    buffer.append(c);
                    if (autoWrap && wrapWidth > 0 && buffer.length() >= wrapWidth) {
                        if (i + 1 < text.length() && isPunctuation(text.charAt(i + 1))) {
                            i++;
                            buffer.append(text.charAt(i));
                        }
                        result.addElement(buffer.toString());
                        buffer.delete(0, buffer.length());
                        // A '|' right after a wrap point would start an empty line, so it is
                        // consumed here.
                        if (i + 1 < text.length() && text.charAt(i + 1) == '|') {
                            i++;
                        }
                    }
                }
            }
            if (result.size() > 0) {
                String[] lines = new String[result.size()];
                for (int i = 0; i < result.size(); i++) {
                    lines[i] = (String) result.elementAt(i);
                }
                return lines;
            }
            return null;
        }
        return null;
    }

    public static boolean overlaps(short ax, short ay, short aw, short ah, short bx, short by, short bw, short bh) {
        // The comparisons are strict, so boxes that only share an edge do not overlap; for
        // example, a at x 0 with width 10 does not overlap b at x 10.
        if (bx < ax + aw && bx + bw > ax && by < ay + ah && by + bh > ay) {
            return true;
        }
        return false;
    }

    public static boolean overlaps(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) {
        if (bx < ax + aw && bx + bw > ax && by < ay + ah && by + bh > ay) {
            return true;
        }
        return false;
    }

    public static boolean overlaps(int[] a, int[] b) {
        if (b[0] < a[0] + a[2] && b[0] + b[2] > a[0] && b[1] < a[1] + a[3] && b[1] + b[3] > a[1]) {
            return true;
        }
        return false;
    }

    /**
     * Boxes are {x, y, width, height}. A null box never overlaps anything.
     */
    public static boolean overlaps(short[] a, short[] b) {
        if (a != null && b != null) {
            if (b[0] < a[0] + a[2] && b[0] + b[2] > a[0] && b[1] < a[1] + a[3] && b[1] + b[3] > a[1]) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * The third argument is ignored, and color is passed straight to setColor.
     */
    public static void drawText(Graphics2 g, String text, int unused, int color, int x, int y, int anchor) {

        g.setStyle(0);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    /**
     * The array is sized by counting LF characters, but the text is cut at each CR and two
     * characters are skipped, so it expects CR LF line endings. Text after the last CR is not
     * returned. A resource with no LF at all yields an empty array; the access to lines[0] then
     * throws, and loadLines turns that exception into null.
     */
    private static String[] splitLines(String s) {
        String[] lines = null;
        int searchFrom = 0;
        int count = 0;

        String text = s;
        int pos;
        while ((pos = text.indexOf("\n", searchFrom)) != -1) {
            searchFrom = pos + 1;
            count++;
        }
        lines = new String[count];

        int start = 0;
        int idx = 0;
        while ((pos = s.indexOf(13, start)) != -1) {
            lines[idx++] = s.substring(start, pos);
            start = pos + 2;
        }

        if (lines[0] != null && lines[0].length() > 0) {

            // Drop a leading byte order mark or placeholder character.
            StringBuffer buf = null;
            char[] cs = lines[0].toCharArray();
            String temp = new String(cs);
            buf = new StringBuffer(temp);
            Integer ci = new Integer(buf.charAt(0));
            if (ci.hashCode() == 63 || ci.hashCode() == 65279 || ci.hashCode() == -257) {
                buf.deleteCharAt(0);
            }
            lines[0] = buf.toString();
        }
        return lines;
    }

    public static final String[] loadLines(String name) {
        try {
            // A missing resource gives null bytes. Any exception, including the one that causes,
            // makes this method return null.
            return splitLines(new String(readResource(name), "UTF-8"));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Copies the stream one byte at a time. Returns null if the resource is not found or reading
     * fails, and closes the stream whenever it was opened.
     */
    private static byte[] readResource(String name) {
        InputStream stream = null;
        byte[] data = null;
        try {
            stream = ResourceLoader.load(name);
            if (stream != null) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                int b = stream.read();
                while (b >= 0) {
                    dos.writeByte(b);
                    b = stream.read();
                }
                data = baos.toByteArray();
                baos.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return data;
    }

    public static void drawSprite(Graphics2 g, Image img, int x, int y, int anchor) {
        if (img != null) {
            g.drawImage(img, x, y, anchor);
        }
    }
    
    public static void fillScreen(Graphics2 g, int color) {
        g.setColor(color);
        g.fillRect(0, 0, Palette.screenWidth, Palette.screenHeight);
    }

    public static final int toPixels(int fixed) {
        return MathUtil.fixedToInt(fixed);
    }

    public static final int toFixed(int pixels) {
        return MathUtil.intToFixed(pixels);
    }

    public static int identity(int v) {
        return v;
    }

    public static void setFadeMode(int mode) {
        GameUtil.fadeMode = mode;
        // Mode 1 starts fully opaque and clears step by step. Mode 2 starts clear and darkens. Any
        // other mode keeps the current level.
        switch (fadeMode) {
            case 1:
                fadeLevel = 255;
                break;
            case 2:
                fadeLevel = 0;
                break;
        }
        // Black overlay at the current alpha.
        int argb = 0;
        // Alpha goes in the top byte with RGB zero, which gives black at that opacity.
        argb |= fadeLevel << 24 & -16777216;
        for (int i = 0; i < alphaBuffer.length; i++) {
            alphaBuffer[i] = argb;
        }
    }

    /**
     * Each call moves the level by 16. Clearing from 255 reaches -1 on the sixteenth call, clamps
     * to 0 and resets fadeMode to 0. Darkening from 0 likewise ends on the sixteenth call at 255.
     */
    public static void stepFade() {
        switch (fadeMode) {
            case 1:
                fadeLevel -= 16;
                if (fadeLevel <= 0) {
                    fadeLevel = 0;
                    fadeMode = 0;
                }
                break;
            case 2:
                fadeLevel += 16;
                if (fadeLevel >= 255) {
                    fadeLevel = 255;
                    fadeMode = 0;
                }
                break;
        }
        int argb = 0;
        argb |= fadeLevel << 24 & -16777216;
        for (int i = 0; i < alphaBuffer.length; i++) {
            alphaBuffer[i] = argb;
        }
    }

    public static void drawFade(Graphics2 g) {
        // Once a fade completes, fadeMode is 0 and nothing is drawn, including after a fade to
        // black.
        if (fadeMode == 0) {
            return;
        }
        short w = Palette.screenWidth;
        short h = Palette.screenHeight;
        // Mode 3 uses a fixed 240 by 320 area instead of the palette's screen size.
        if (GameState.gameMode == 3) {
            w = 240;
            h = 320;
        }
        // Tile the 20x20 overlay over the whole screen.
        for (int tx = 0; tx < w / 20 + 1; tx++) {
            // There are w / 20 + 1 columns, so a width of 240 takes 13 tiles and the last tile
            // overhangs by 20 pixels.
            for (int ty = 0; ty < h / 20 + 1; ty++) {
                g.drawRGB(alphaBuffer, 0, 20, tx * 20, ty * 20, 20, 20, true);
            }
        }
    }
}
