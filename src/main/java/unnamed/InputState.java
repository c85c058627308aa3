package unnamed;

/**
 * Key state latched once per frame. Keys are bit masks: 1 left soft key, 2 right soft key, 4 up,
 * 8 down, 16 left, 32 right, 64 fire, 128 << (n - 1) the digit key n (1..9), 65536 the '*' key,
 * 0x20000 the '0' and '#' keys. A mask asks for any of its bits, so -1 means any key.
 */
public final class InputState {

    /** Keys down now. */
    private static int held;
    /** Presses and releases since the last poll. */
    private static int newPresses;
    private static int newReleases;
    /** Presses and releases latched for this frame. */
    private static int pressed;
    private static int released;

    private InputState() {
    }

    /**
     * Bits of a key code. gameAction is the canvas' getGameAction(keyCode), used for the keys
     * that are neither digits nor soft keys (arrows, fire).
     */
    static int bitsOf(int keyCode, int gameAction) {
        if (keyCode >= '1' && keyCode <= '9') {
            return 128 << (keyCode - '1');
        }
        switch (keyCode) {
        case '*': return 65536;
        case '0': case '#': return 0x20000;
        case -6: return 1;
        case -7: return 2;
        }
        switch (gameAction) {
        case 1: return 4;    // UP
        case 6: return 8;    // DOWN
        case 2: return 16;   // LEFT
        case 5: return 32;   // RIGHT
        case 8: return 64;   // FIRE
        }
        return 0;
    }

    /** Key went down (from the canvas). */
    public static synchronized void keyDown(int bits) {
        held |= bits;
        newPresses |= bits;
    }

    /** Key went up (from the canvas). */
    public static synchronized void keyUp(int bits) {
        held &= ~bits;
        newReleases |= bits;
    }

    /**
     * Starts a new frame (the loop calls it before each tick): the presses and releases since
     * the previous frame become this frame's.
     */
    public static synchronized void nextFrame() {
        pressed = newPresses;
        released = newReleases;
        newPresses = 0;
        newReleases = 0;
    }

    /** Takes the presses and releases that came in during this frame into it. */
    public static synchronized void poll() {
        pressed |= newPresses;
        released |= newReleases;
        newPresses = 0;
        newReleases = 0;
    }

    /** Pressed in this frame. */
    public static synchronized boolean isPressed(int mask) {
        return (pressed & mask) != 0;
    }

    /** Down now. */
    public static synchronized boolean isHeld(int mask) {
        return (held & mask) != 0;
    }

    /** Released in this frame. */
    public static synchronized boolean wasReleased(int mask) {
        return (released & mask) != 0;
    }

    /** Forgets every key: this frame's presses and the keys held down. */
    public static synchronized void clear() {
        held = 0;
        newPresses = 0;
        newReleases = 0;
        pressed = 0;
        released = 0;
    }
}
