package game;

import unnamed.Graphics2;

/**
 * Key hint drawn near the player: a small key cap showing the keypad digit of a key mask (the
 * first of keys 1..9 in it, else the digit of its arrow: up 2, down 8, left 4, right 6).
 */
final class HintArrow {
    private static final String[] DIGITS = {"1", "2", "3", "4", "5", "6", "7", "8", "9"};
    private String label;
    private boolean blink;

    public HintArrow(int keyMask, boolean blink) {
        this.blink = blink;
        setDirection(keyMask);
    }

    public final void setDirection(int keyMask) {
        int digit = (keyMask & 4) != 0 ? 1 : (keyMask & 8) != 0 ? 7 : (keyMask & 16) != 0 ? 3 : 5;
        for (int i = 8; i >= 0; i--) {
            if ((keyMask & (128 << i)) != 0) {
                digit = i;
            }
        }
        label = DIGITS[digit];
    }

    public final void draw(Graphics2 g, int x, int y) {
        if (blink && (GameState.elapsedFrames & 4) != 0) {
            return;
        }
        g.setColor(0);
        g.fillRect(x - 8, y - 8, 16, 16);
        g.setColor(0xFFFFFF);
        g.drawRect(x - 8, y - 8, 15, 15);
        g.drawString(label, x, y - 7, 17);
    }

    public final void dispose() {
        label = null;
    }
}
