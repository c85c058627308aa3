package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import game.GameUtil;

/**
 * A sprite sheet: image slots, and animations in groups. An animation is a list of frames; each
 * frame shows a region of an image slot for some ticks and carries boxes in layers (layer 0 body,
 * layer 1 attack).
 *
 * File format (.dat): UTF-8 text, one record a line ending in CRLF (GameUtil.loadLines), words
 * separated by spaces; blank lines and lines starting with # are skipped. Numbers are decimal ints.
 *   image <slot> [<path>]          image slot from a PNG resource; without a path the slot stays
 *                                  blank and its frames draw nothing
 *   anim <group> <anim> <time> <loop>
 *                                  starts animation <anim> of group <group> (both from 0): <time>
 *                                  ticks per frame, <loop> 1 = loops, 0 = plays once
 *   frame <slot> <sx> <sy> <w> <h> <ox> <oy> [<time>]
 *                                  adds a frame to the last anim: region (sx, sy, w, h) of image
 *                                  <slot>, its top left drawn at (ox, oy) from the sprite position;
 *                                  <time> replaces the anim's ticks for this frame
 *   box <layer> <x> <y> <w> <h>    adds a box to the last frame, relative to the sprite position
 * Mirroring (transform 2) maps x to -x: a box (x, y, w, h) becomes (-x - w, y, w, h).
 */
public class SpriteSheet {

    private Image[] images = new Image[0];
    private Hashtable anims = new Hashtable();

    /**
     * One animation: ticks per frame, loop flag, frames {slot, sx, sy, w, h, ox, oy, time} and
     * per frame a Vector of boxes {layer, x, y, w, h}.
     */
    static final class Anim {
        int time;
        boolean loop;
        Vector frames = new Vector();
        Vector boxes = new Vector();
    }

    /**
     * Reads the sheet. groups lists the groups to keep (null = all); skipSlots lists the image
     * slots the caller fills with setImage, which are not loaded (null = none). A missing or
     * unreadable file leaves the sheet empty.
     */
    public void load(String path, int[] groups, int[] skipSlots) {
        String[] lines = GameUtil.loadLines(path);
        if (lines == null) {
            return;
        }
        Anim anim = null;
        for (int i = 0; i < lines.length; i++) {
            String[] w = words(lines[i]);
            if (w.length == 0 || w[0].startsWith("#")) {
                continue;
            }
            if (w[0].equals("image")) {
                int slot = Integer.parseInt(w[1]);
                if (w.length > 2 && !contains(skipSlots, slot)) {
                    setImage(slot, Image.create(ResourceLoader.load(w[2])));
                }
            } else if (w[0].equals("anim")) {
                int group = Integer.parseInt(w[1]);
                anim = null;
                if (groups == null || contains(groups, group)) {
                    anim = new Anim();
                    anim.time = Integer.parseInt(w[3]);
                    anim.loop = w[4].equals("1");
                    anims.put(new Integer(group << 16 | Integer.parseInt(w[2])), anim);
                }
            } else if (anim != null && w[0].equals("frame")) {
                int[] f = new int[8];
                for (int j = 0; j < 7; j++) {
                    f[j] = Integer.parseInt(w[j + 1]);
                }
                f[7] = w.length > 8 ? Integer.parseInt(w[8]) : anim.time;
                anim.frames.addElement(f);
                anim.boxes.addElement(new Vector());
            } else if (anim != null && w[0].equals("box")) {
                short[] b = new short[5];
                for (int j = 0; j < 5; j++) {
                    b[j] = Short.parseShort(w[j + 1]);
                }
                ((Vector) anim.boxes.lastElement()).addElement(b);
            }
        }
    }

    public void setImage(int slot, Image image) {
        if (slot >= images.length) {
            Image[] grown = new Image[slot + 1];
            System.arraycopy(images, 0, grown, 0, images.length);
            images = grown;
        }
        images[slot] = image;
    }

    public Image getImage(int slot) {
        return slot < images.length ? images[slot] : null;
    }

    /** The animation, or null where the sheet has none. */
    Anim getAnim(int group, int anim) {
        return (Anim) anims.get(new Integer(group << 16 | anim));
    }

    public int getFrameCount(int group, int anim) {
        Anim a = getAnim(group, anim);
        return a == null ? 0 : a.frames.size();
    }

    /**
     * A fresh {x, y, w, h}: box number index of the given layer in frame frame of the
     * animation, transformed (2 mirrors) and moved by (x, y); null where there is none. The last
     * argument is not used.
     */
    public short[] computeBox(int group, int anim, int frame, int layer, int x, int y, int transform, int index, int unused) {
        Anim a = getAnim(group, anim);
        if (a == null || frame < 0 || frame >= a.frames.size()) {
            return null;
        }
        Vector boxes = (Vector) a.boxes.elementAt(frame);
        for (int i = 0; i < boxes.size(); i++) {
            short[] b = (short[]) boxes.elementAt(i);
            if (b[0] == layer && index-- == 0) {
                return place(transform, b[1], b[2], b[3], b[4], x, y);
            }
        }
        return null;
    }

    /** Frees the images and animations. */
    public void release() {
        images = new Image[0];
        anims = new Hashtable();
    }

    /**
     * The rectangle (x, y, w, h) relative to an origin under a MIDP transform (0..7), moved by
     * (dx, dy), as a fresh {x, y, w, h}.
     */
    static short[] place(int transform, int x, int y, int w, int h, int dx, int dy) {
        int ax = x;
        int ay = y;
        int bx = x + w;
        int by = y + h;
        if (transform >= 4) {
            ax = y;
            ay = x;
            bx = y + h;
            by = x + w;
        }
        // (x, y) becomes: 1 (x, -y), 2 (-x, y), 3 (-x, -y), 4 (y, x), 5 (-y, x), 6 (y, -x), 7 (-y, -x).
        if (transform == 2 || transform == 3 || transform == 5 || transform == 7) {
            ax = -ax;
            bx = -bx;
        }
        if (transform == 1 || transform == 3 || transform == 6 || transform == 7) {
            ay = -ay;
            by = -by;
        }
        return new short[] { (short) (MathUtil.min(ax, bx) + dx), (short) (MathUtil.min(ay, by) + dy),
                (short) MathUtil.abs(bx - ax), (short) MathUtil.abs(by - ay) };
    }

    private static boolean contains(int[] list, int value) {
        if (list == null) {
            return false;
        }
        for (int i = 0; i < list.length; i++) {
            if (list[i] == value) {
                return true;
            }
        }
        return false;
    }

    /** The words of a line, split at spaces, tabs and a trailing carriage return. */
    static String[] words(String line) {
        Vector words = new Vector();
        int start = -1;
        for (int i = 0; i <= line.length(); i++) {
            boolean space = i == line.length() || line.charAt(i) <= ' ';
            if (space && start >= 0) {
                words.addElement(line.substring(start, i));
                start = -1;
            } else if (!space && start < 0) {
                start = i;
            }
        }
        String[] result = new String[words.size()];
        words.copyInto(result);
        return result;
    }
}
