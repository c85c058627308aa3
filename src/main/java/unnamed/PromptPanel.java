package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The charge dialog's text box: the text is wrapped to the box with the font it is painted in and
 * scrolled a line at a time. A leading "<H>" marks the first paragraph (up to the first '\n') as
 * a heading, drawn centred. The game thread sets the text while the event thread paints, hence
 * the locks.
 */
final class PromptPanel {
    private static final String HEADING = "<H>";

    private String text;
    private int x;
    private int y;
    private int width;
    private int height;
    private Font font;
    private Vector lines;
    private int headingLines;
    private int top;

    PromptPanel(String text, int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        setText(text);
    }

    synchronized void setText(String text) {
        this.text = text;
        lines = null;
        top = 0;
    }

    synchronized void paint(Graphics g) {
        layout(g.getFont());
        int lineHeight = font.getHeight();
        for (int i = top; i < lines.size() && (i - top + 1) * lineHeight <= height; i++) {
            String line = (String) lines.elementAt(i);
            int lineY = y + (i - top) * lineHeight;
            if (i < headingLines) {
                g.drawString(line, x + width / 2, lineY, Graphics.HCENTER | Graphics.TOP);
            } else {
                g.drawString(line, x, lineY, Graphics.LEFT | Graphics.TOP);
            }
        }
    }

    synchronized boolean isAtTop() {
        return top == 0;
    }

    synchronized boolean isAtBottom() {
        layout(font);
        return top + visibleLines() >= lines.size();
    }

    /**
     * Moves the text by one line: down shows the next line, up the previous one.
     */
    synchronized void scroll(boolean down, boolean up) {
        layout(font);
        if (down && !isAtBottom()) {
            top++;
        } else if (up && top > 0) {
            top--;
        }
    }

    private int visibleLines() {
        return MathUtil.max(1, height / font.getHeight());
    }

    /**
     * Wraps the text for the given font (the dialog's small system font before the first paint).
     */
    private void layout(Font f) {
        if (f == null) {
            f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        }
        if (lines != null && f == font) {
            return;
        }
        font = f;
        lines = new Vector();
        headingLines = 0;
        String rest = text == null ? "" : text;
        boolean heading = rest.startsWith(HEADING);
        if (heading) {
            rest = rest.substring(HEADING.length());
        }
        while (true) {
            int end = rest.indexOf('\n');
            wrap(end < 0 ? rest : rest.substring(0, end));
            if (heading) {
                headingLines = lines.size();
                heading = false;
            }
            if (end < 0) {
                break;
            }
            rest = rest.substring(end + 1);
        }
    }

    private void wrap(String paragraph) {
        int start = 0;
        do {
            int end = start + 1;
            while (end < paragraph.length() && font.substringWidth(paragraph, start, end + 1 - start) <= width) {
                end++;
            }
            lines.addElement(paragraph.substring(start, MathUtil.min(end, paragraph.length())));
            start = end;
        } while (start < paragraph.length());
    }
}
