/*
 * Checks that the game's resource files load and draw the way the game code reads them. It covers
 * dialogue texts in three bitmap fonts, images and sound headers, every animation of each sprite
 * sheet, and fixed tile spots on the stage maps. setUp builds one shared Graphics2 over a 1x1
 * lcdui image whose drawRegion counts successful calls in the static drawn. The font test resets
 * that counter before each measurement. The image helper fails the test on any path that loads as
 * null.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.AnimSprite;
import unnamed.Canvas2;
import unnamed.Emulator;
import unnamed.Graphics2;
import unnamed.Image;
import unnamed.ResourceLoader;
import unnamed.SpriteSheet;

public class ResourcesTest {

    /** Besides StageData's files (its unused ids join as "null"). */
    private static final String FILES = "/ui/press.png /ui/arw0.png /ui/mm.png /ui/bg_tile.png"
        + " /ui/sega.png /ui/arw1.png /ui/sel.png /op/pictures/2.png /op/pictures/8.png"
        + " /op/pictures/14.png /end/pictures/21.png /load/chara.png /load/read.png /100kill/ui/100.png"
        + " /stage0_bg.png /stage1_bg.png /stage3_bg0.png /stage3_bg1.png /stage8_bg.png /stage8.png"
        + " /i/soul0.png /i/soul1.png /i/soul2.png /i/item_0.png /i/item_5.png /gui/no_0.png"
        + " /gui/no_1.png /gui/no_3.png /gui/no_4.png /gui/c.png /gui/t_0.png /gui/t_1.png /gui/t_2.png"
        + " /gui/t_3.png /gui/t_4.png /gui/face.png /au/1.wav /au/3.wav /au/4.wav /au/6.wav /au/9.wav"
        + " /au/14.wav /au/menu.mid /au/fail.mid /au/clear.mid /au/0_app.mid /au/op.mid /au/0_intro.mid"
        + " /au/menu_intro.mid /au/sce1.mid /au/sce2.mid /au/sce3.mid /au/sce4.mid /au/sce5.mid ";

    /** Sheets (.dat) with the {group, anim} pairs users select and the image a caller sets in slot 0. */
    private static final String SHEETS = "/p/player 0 55 1 55, /k/player 0 2 /p/player.png, /d/dlg 0 6,"
        + " /ui/arrow 3 7 1 7 /ui/arrow_0.png, /gui/u 0 3, /p/sword 0 1, /gui/hint 0 15, /L/S6 0 3,"
        + " /stage4_bg 0 0, /monster/DYO 7 1, /ob/trunk 0 4, /p/boat 0 2, /npc/n1 0 3, /npc/n3 0 4,"
        + " /npc/bomb 0 3 /monster/e456_1.png, /monster/e01 0 16, /monster/e3 0 13, /monster/e7 0 4,"
        + " /monster/e8 0 9, /monster/e456 0 11, /monster/icon 0 0, /i/item 0 3, /monster/dragon 0 49,"
        + " /monster/snake 0 91, /monster/f 11 0, /ef/effect 0 13, /d/Arrow 0 0, /100kill/ui/s0 0 1,"
        + " /100kill/ui/s1 0 1, /100kill/ui/s2 0 1, /100kill/ui/player 0 12, /100kill/ui/hud 1 14,"
        + " /100kill/ui/enemy 0 5 /100kill/ui/e0.png, /100kill/ui/key 0 5, /100kill/ui/dialog 0 1,"
        + " /100kill/ui/gauge 0 3 /100kill/ui/gauge.png, /100kill/ui/target 0 9";

    /** Counts the regions drawn (MIDP refuses one outside its image). */
    private static Graphics2 g;
    /**
     * The font test sets this to 0 before each string, so afterwards it holds exactly the regions
     * that string drew.
     */
    private static int drawn;

    @BeforeClass
    public static void setUp() {
        // Must run before the lcdui image below is created, because MicroEmulator's device has to
        // be set up first.
        Emulator.init();
        // super runs before the increment, so a drawRegion that throws is never counted and its
        // exception fails the test instead.
        g = new Graphics2(javax.microedition.lcdui.Image.createImage(1, 1).getGraphics()) {
            public void drawRegion(Image img, int sx, int sy, int w, int h, int transform, int x, int y, int anchor) {
                super.drawRegion(img, sx, sy, w, h, transform, x, y, anchor);
                drawn++;
            }
        };
    }

    private static Image image(String path) {
        // Paths ending in "bin", such as those in StageData's list, go through SpriteLoader; all
        // others are decoded by Image.create from the ResourceLoader stream.
        Image image = path.endsWith("bin") ? SpriteLoader.loadSprite(path)
                : Image.create(ResourceLoader.load(path));
        assertTrue(path, image != null);
        return image;
    }

    @Test
    public void textsFillTheirFiveLinePagesAndEveryFontDrawsThem() throws Exception {
        GameScreen screen = new GameScreen(null);
        screen.setState(5);
        // Ids 21 to 23 pass true and 55 passes false (id < 55), so both flag values are loaded,
        // and each load is drawn at once through the counting g.
        for (int id : new int[] {21, 22, 23, 55}) {
            screen.loadText(id, id < 55);
            GameScreen.drawNameList(g);
        }
        // Its title picks the layout.
        assertEquals("魅影忍者", GameScreen.dialogLines[0]);
        // Fonts 0 to 2 are read from /ui/font0.bmf to /ui/font2.bmf, and each must draw every text
        // GameScreen holds.
        for (int f = 0; f < 3; f++) {
            BitmapFont font = new BitmapFont("/ui/font" + f + ".bmf");
            for (String text : GameScreen.texts) {
                drawn = 0;
                // text is reassigned with every "|" removed, so "a|b" becomes "ab" and the message
                // and expected count of 2 both use the stripped string. Each character must then
                // draw exactly one region.
                font.drawText(g, text = text.replace("|", ""), 0, 0, 0);
                assertEquals("font " + f + ": " + text, text.length(), drawn);
            }
        }
    }

    @Test
    public void filesAndSheetsLoadAsTheCodeUsesThem() throws Exception {
        // FILES ends with a space so the joined StageData paths split cleanly. Unused ids appear
        // as "null", which matches neither pattern below and is skipped, like any other extension.
        for (String path : (FILES + String.join(" ", StageData.resourcePaths)).split(" ")) {
            if (path.matches(".*(png|bin)")) {
                image(path);
            } else if (path.matches(".*(wav|mid)")) {
                // Only the first four bytes are read: a wav must begin with "RIFF" and a mid with
                // "MThd", the standard RIFF and MIDI file headers.
                byte[] head = new byte[4];
                ResourceLoader.load(path).read(head);
                assertEquals(path, path.endsWith("wav") ? "RIFF" : "MThd", new String(head));
            }
        }
        // The height must be a multiple of 9, so 180 passes and 181 fails. The following size
        // checks only set lower bounds.
        assertEquals(0, image("/ui/mm.png").getHeight() % 9);
        Image strips = image("/stage8.png");
        assertTrue(strips.getWidth() >= 360 && strips.getHeight() >= 138);
        Image chara = image("/load/chara.png");
        assertTrue(chara.getWidth() >= 120 && chara.getHeight() >= 222);
        assertTrue(image("/gui/t_0.png").getHeight() >= 105);
        // Each row, split on ", ", is a sheet path followed by group/animation pairs, optionally
        // ending in an image path. For example, "/k/player 0 2 /p/player.png" checks group 0,
        // animation 2, then sets the image.
        for (String row : SHEETS.split(", ")) {
            String[] parts = row.split(" ");
            SpriteSheet sheet = new SpriteSheet();
            // The .dat suffix is added here, and a null group list keeps every group, as
            // SpriteSheetTest shows.
            sheet.load(parts[0] + ".dat", null, null);
            // Steps by two from index 1, so an image token is only seen at an odd index, which is
            // where each row puts it, last.
            for (int i = 1; i < parts.length; i += 2) {
                if (parts[i].startsWith("/")) {
                    sheet.setImage(0, image(parts[i]));
                } else {
                    assertTrue(row, sheet.getFrameCount(new Integer(parts[i]), new Integer(parts[i + 1])) > 0);
                }
            }
            AnimSprite sprite = new AnimSprite(sheet);
            // k runs from 0 to 2047: k >> 7 is group 0 to 15 and k & 127 is animation 0 to 127, so
            // k = 300 gives group 2, animation 44. Animations that are missing have 0 frames and
            // draw nothing.
            for (int k = 0; k < 16 << 7; k++) {
                sprite.setSequence(k >> 7);
                sprite.setAnimation(k & 127);
                for (int f = 0; f < sheet.getFrameCount(k >> 7, k & 127); f++) {
                    sprite.setFrame(f);
                    sprite.draw(g);
                }
            }
        }
    }

    /**
     * Loads a map, requires positive columns and rows, and allows at most 32 spawns, each named
     * from the fixed set. A null spawns array skips the check.
     */
    private static Canvas2 map(String path) throws Exception {
        Canvas2 map = new Canvas2();
        map.load(path);
        assertTrue(path, map.columns > 0 && map.rows > 0);
        for (int i = 0; map.spawns != null && i < map.spawns.length; i++) {
            String name = map.spawns[i].name;
            assertTrue(name, i < 32 && name.matches("(警棍|手枪|机关枪)警卫|侦察机[ABC]|实验犬|失败的研究体[AB]"));
        }
        return map;
    }

    @Test
    public void stageMapsCarryTheHardCodedPlaces() throws Exception {
        // stage3a is loaded only to run the checks in map; the array holds stages 0 to 9.
        map("/stage3a");
        Canvas2[] stage = new Canvas2[10];
        for (int i = 0; i < stage.length; i++) {
            stage[i] = map("/stage" + i);
        }
        // {stage, x, y} where the code sets feet: a solid or one-way floor tile.
        for (int[] p : new int[][] {{0, 40, 888}, {0, 1680, 312}, {1, 2280, 288}, {2, 40, 2160},
            {2, 360, 312}, {4, 1150, 1728}, {4, 48, 1080}, {4, 525, 1056}, {4, 660, 1056},
            {5, 1040, 1032}}) {
            // Tiles are indexed [column][row] with 24 px tiles. For example, {0, 40, 888} reads
            // column 1, row 37, and 888 = 37 * 24 makes y a tile edge.
            int tile = stage[p[0]].tiles[p[1] / 24][p[2] / 24];
            assertTrue(p[1] + "," + p[2], p[2] % 24 == 0 && (tile == 255 || tile == 16));
        }
        // {stage, column, row, tile}
        for (int[] t : new int[][] {{0, 28, 4, 8194}, {0, 64, 8, 1024}, {2, 10, 40, 256},
            {4, 5, 72, 4096}, {4, 0, 44, 512}, {5, 30, 5, 8194}, {7, 7, 1, 1024}}) {
            // Exact tile values at {column, row}, using the same [column][row] order as above.
            assertEquals(t[3], stage[t[0]].tiles[t[1]][t[2]]);
        }
        assertEquals(126, stage[0].skillData[0].id);
        assertTrue(stage[1].spawns.length >= 3);
        assertEquals(312, stage[2].spawns[6].y);
        assertEquals(6, stage[4].spawns.length);
        // Requires at least 7 * 432 = 3024 px.
        assertTrue(stage[6].getPixelWidth() >= 7 * 432);
        assertEquals(17, stage[7].spawns.length);
    }
}
