package unnamed;

import java.util.Vector;

/**
 * Plays one animation of a SpriteSheet: a group (setSequence), an animation in it (setAnimation)
 * and the frame within that (setFrame), one update() per tick.
 */
public class AnimSprite {

    private SpriteSheet sheet;
    private SpriteSheet.Anim anim;
    private int group;
    private int animId;
    private int frame;
    private int frameTicks;
    private int elapsed;
    /** Ticks per frame set by setDelay; 0 keeps the sheet's frame times. */
    private int delay;
    private boolean looping;
    private boolean finished;
    private boolean paused;
    private int transform;

    public AnimSprite(SpriteSheet sheet) {
        this.sheet = sheet;
        setAnimation(0);
    }

    public SpriteSheet getSheet() {
        return sheet;
    }

    /** Selects a group, keeping the animation number, and restarts. */
    public void setSequence(int group) {
        this.group = group;
        setAnimation(animId);
    }

    public int getSequence() {
        return group;
    }

    /** Selects an animation of the group and starts its first frame, looping as the sheet says. */
    public void setAnimation(int id) {
        animId = id;
        anim = sheet.getAnim(group, id);
        looping = anim != null && anim.loop;
        elapsed = 0;
        setFrame(0);
    }

    public int getAnimation() {
        return animId;
    }

    /** Shows the given frame of the animation from its start. */
    public void setFrame(int index) {
        frame = index;
        frameTicks = 0;
        finished = anim == null || anim.frames.size() == 0;
    }

    public int getFrame() {
        return frame;
    }

    /** Ticks since the animation started. */
    public int getElapsed() {
        return elapsed;
    }

    /** Restarts the animation and plays it forward the given number of ticks. */
    public void setElapsed(int ticks) {
        setAnimation(animId);
        for (int i = 0; i < ticks; i++) {
            update();
        }
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    /** Ticks per frame for every frame; 0 goes back to the sheet's times. */
    public void setDelay(int ticks) {
        delay = ticks;
    }

    /** True once an animation that does not loop has shown its last frame for its time. */
    public boolean isFinished() {
        return finished;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    /** A MIDP sprite transform (0 none, 2 mirror, ...) for drawing and boxes. */
    public void setTransform(int transform) {
        this.transform = transform;
    }

    public void setImage(int slot, Image image) {
        sheet.setImage(slot, image);
    }

    /** One tick: the frame advances when its time is up. */
    public void update() {
        if (paused || anim == null) {
            return;
        }
        elapsed++;
        int[] f = currentFrame();
        if (finished || f == null) {
            return;
        }
        if (++frameTicks < (delay > 0 ? delay : f[7])) {
            return;
        }
        frameTicks = 0;
        if (frame < anim.frames.size() - 1) {
            frame++;
        } else if (looping) {
            frame = 0;
        } else {
            finished = true;
        }
    }

    public void draw(Graphics2 g) {
        draw(g, 0, 0);
    }

    /** Draws the current frame with the sprite position at (x, y) on screen. */
    public void draw(Graphics2 g, int x, int y) {
        int[] f = currentFrame();
        Image image = f == null ? null : sheet.getImage(f[0]);
        if (image == null) {
            return;
        }
        short[] at = SpriteSheet.place(transform, f[5], f[6], f[3], f[4], x, y);
        g.drawRegion(image, f[1], f[2], f[3], f[4], transform, at[0], at[1], 20);
    }

    /** The number of box layers of the current frame. */
    public int getLayerCount() {
        Vector boxes = currentBoxes();
        int count = 0;
        for (int i = 0; boxes != null && i < boxes.size(); i++) {
            count = MathUtil.max(count, ((short[]) boxes.elementAt(i))[0] + 1);
        }
        return count;
    }

    /**
     * Fresh copies of the current frame's boxes of a layer, transformed and moved by (x, y); null
     * if there are none.
     */
    public short[][] getBoxes(int layer, int x, int y) {
        Vector boxes = currentBoxes();
        Vector result = new Vector();
        for (int i = 0; boxes != null && i < boxes.size(); i++) {
            short[] b = (short[]) boxes.elementAt(i);
            if (b[0] == layer) {
                result.addElement(SpriteSheet.place(transform, b[1], b[2], b[3], b[4], x, y));
            }
        }
        if (result.size() == 0) {
            return null;
        }
        short[][] array = new short[result.size()][];
        result.copyInto(array);
        return array;
    }

    /** The current frame {slot, sx, sy, w, h, ox, oy, time}, or null when there is no such frame. */
    private int[] currentFrame() {
        if (anim == null || frame < 0 || frame >= anim.frames.size()) {
            return null;
        }
        return (int[]) anim.frames.elementAt(frame);
    }

    private Vector currentBoxes() {
        return currentFrame() == null ? null : (Vector) anim.boxes.elementAt(frame);
    }

    public void release() {
        sheet = null;
        anim = null;
    }
}
