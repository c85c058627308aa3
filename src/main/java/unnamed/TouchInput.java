package unnamed;

/**
 * The sound on/off question asked at start. The left soft key (or fire) answers yes, the right
 * soft key no.
 */
public final class TouchInput {

    /** 0 no answer yet, 1 yes, 2 no. */
    private static int state;

    private TouchInput() {
    }

    public static int touchState() {
        return state;
    }

    public static void acceptTouch() {
        state = 1;
    }

    public static void cancelTouch() {
        state = 2;
    }

    /** Forgets the answer. */
    public static void reset() {
        state = 0;
    }

    public static void draw(Graphics2 g, int width, int height) {
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        g.setFont(0);
        g.setColor(0xFFFFFF);
        g.drawString("是否开启声音?", width / 2, height / 2, 3);
        g.drawString("是", 2, height - 2, 36);
        g.drawString("否", width - 2, height - 2, 40);
    }
}
