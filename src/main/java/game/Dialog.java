package game;

import java.util.Vector;

import unnamed.Graphics2;
import unnamed.Image;
import unnamed.InputState;
import unnamed.MathUtil;
import unnamed.ResourceLoader;

/**
 * Dialog and cut-scene text runner (GameState.dialog). show(id) opens dialog id of the current
 * stage, update types the page and turns it with fire (2112), or by itself in mode 1, and
 * getCurrent() is the open id, or -1 once the last page is closed. draw shows the page in a box
 * at the bottom with the speaker's half of the portrait image GameState.battleSprite.
 *
 * The lines come from /dialog.txt, UTF-8 text, one page a line ending in CRLF
 * (GameUtil.loadLines): stage|id|speaker|text, where
 * speaker 0 is the hero (left half of the portrait) and 1 the other side (right half). The
 * pages of one dialog follow each other in the order they are shown. Other lines (empty ones,
 * comments starting with #) match no dialog.
 */
final class Dialog {
    private static final int ROW_CHARS = 14;
    private static final int AUTO_TICKS = 24;
    private static String[] records;
    private Vector pages = new Vector();
    private int current = -1;
    private int page;
    private int typed;
    private int ticks;
    private int mode;

    public final void show(int id) {
        if (records == null) {
            records = GameUtil.loadLines("/dialog.txt");
            if (records == null) {
                records = new String[0];
            }
        }
        pages.removeAllElements();
        String key = GameState.getStageId() + "|" + id + "|";
        for (int i = 0; i < records.length; i++) {
            String line = records[i];
            if (line.startsWith(key)) {
                pages.addElement(line.substring(key.length()));
            }
        }
        page = 0;
        typed = 0;
        ticks = 0;
        // An id without lines closes at once, so a waiting script goes on.
        current = pages.size() > 0 ? id : -1;
    }

    public final int getCurrent() {
        return current;
    }

    /**
     * 1 turns the pages by themselves after AUTO_TICKS, 0 waits for the fire key.
     */
    public final void setMode(int mode) {
        this.mode = mode;
    }

    public final void update() {
        if (current == -1) {
            return;
        }
        int length = text().length();
        if (typed < length) {
            typed++;
        } else {
            ticks++;
        }
        if (InputState.isPressed(2112) || mode == 1 && ticks >= AUTO_TICKS) {
            if (typed < length) {
                typed = length;
                return;
            }
            page++;
            typed = 0;
            ticks = 0;
            if (page >= pages.size()) {
                current = -1;
            }
        }
    }

    public final void draw(Graphics2 g) {
        if (current == -1) {
            return;
        }
        int top = Param.CANVAS_HEIGHT - 64;
        g.setColor(0);
        g.fillRect(0, top, Param.CANVAS_WIDTH, 64);
        g.setColor(0xFFFFFF);
        g.drawRect(1, top + 1, Param.CANVAS_WIDTH - 3, 61);
        String line = (String) pages.elementAt(page);
        if (GameState.battleSprite == null) {
            GameState.battleSprite = Image.create(ResourceLoader.load("/gui/face.png"));
        }
        Image face = GameState.battleSprite;
        if (face != null) {
            int half = face.getWidth() / 2;
            g.drawRegion(face, line.charAt(0) == '0' ? 0 : half, 0, half, face.getHeight(), 0, 6, top + 6, 20);
        }
        String text = text().substring(0, typed);
        for (int i = 0; i * ROW_CHARS < text.length(); i++) {
            g.drawString(text.substring(i * ROW_CHARS, MathUtil.min(text.length(), (i + 1) * ROW_CHARS)), 52, top + 6 + i * 18, 20);
        }
    }

    private String text() {
        String line = (String) pages.elementAt(page);
        return line.substring(line.indexOf('|') + 1);
    }

}
