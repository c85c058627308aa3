package game;

import unnamed.Graphics2;
import unnamed.InputState;

/**
 * The ending (GameScreen state 11), shown after the last boss and before the name entry. The
 * closing lines scroll up from the bottom of the screen, 2 px per tick, to the "clear" music.
 * update() answers true once they have left the top, or when the confirm key skips them.
 */
final class NameInputScreen {
    private static final String ENDING = "焰香消灭了邪恶，|终于达成了心愿。||感谢阁下的游玩！";
    /**
     * Ticks before the confirm key may skip, so a key still held from the boss fight does not.
     */
    private static final int SKIP_AFTER = 16;

    private String[] lines;
    private int y;
    private int tick;

    NameInputScreen() {
        lines = GameUtil.splitText(ENDING, 11, true);
        y = Palette.screenHeight;
        GameUtil.playMusic(2, false);
    }

    final boolean update() {
        tick++;
        y -= 2;
        if (y + lines.length * 25 < 0) {
            return true;
        }
        return tick > SKIP_AFTER && InputState.isPressed(2113);
    }

    final void render(Graphics2 g) {
        GameUtil.fillScreen(g, 0);
        g.setColor(0xFFFFFF);
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], Palette.centerX, y + i * 25, 17);
        }
    }

    final void release() {
        lines = null;
    }
}
