package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;

import unnamed.Canvas2;
import unnamed.Emulator;
import unnamed.SpriteSheet;

/**
 * Every resource path the code opens is present and parses: the strings, the fonts, the PNGs
 * (at least as large as the regions the code cuts), the sprite sheets (with the animations
 * their users select) and the stage maps (with the floors and tiles at the coordinates the code
 * hard-codes).
 */
public class ResourcesTest {

    private static final String[] PNGS = {"/ui/press.png", "/ui/arw0.png", "/ui/arrow_0.png", "/ui/mm.png",
        "/ui/bg_tile.png", "/ui/sega.png", "/ui/arw1.png", "/ui/sel.png", "/op/pictures/2.png", "/op/pictures/8.png",
        "/op/pictures/14.png", "/end/pictures/21.png", "/load/chara.png", "/load/read.png", "/100kill/ui/100.png",
        "/monster/e456_1.png", "/stage0_bg.png", "/stage1_bg.png", "/stage3_bg0.png", "/stage3_bg1.png",
        "/stage8_bg.png", "/stage8.png", "/i/soul0.png", "/i/soul1.png", "/i/soul2.png", "/i/item_0.png",
        "/i/item_5.png", "/gui/no_0.png", "/gui/no_1.png", "/gui/no_3.png", "/gui/no_4.png", "/gui/t_0.png",
        "/gui/t_1.png", "/gui/t_2.png", "/gui/t_3.png", "/gui/t_4.png", "/gui/c.png", "/100kill/ui/e0.png",
        "/100kill/ui/bg0.png", "/100kill/ui/bg1.png", "/100kill/ui/bg2.png", "/100kill/ui/sign.png",
        "/100kill/ui/cloud.png", "/100kill/ui/gauge.png", "/100kill/ui/title.png", "/100kill/ui/name.png",
        "/gui/face.png"};

    /** Sheet path, image for slots the caller fills (or null), and {group, anim} pairs its users select. */
    private static final Object[][] SHEETS = {
        {"/p/player.dat", null, new int[] {0, 55, 1, 55}}, {"/k/player.dat", "/p/player.png", new int[] {0, 2}},
        {"/ui/arrow.dat", "/ui/arrow_0.png", new int[] {3, 7, 1, 7}}, {"/d/dlg.dat", null, new int[] {0, 6}},
        {"/gui/u.dat", null, new int[] {0, 3}}, {"/p/sword.dat", null, new int[] {0, 1}},
        {"/gui/hint.dat", null, new int[] {0, 15}}, {"/L/S6.dat", null, new int[] {0, 3}},
        {"/stage4_bg.dat", null, new int[] {0, 0}}, {"/monster/DYO.dat", null, new int[] {7, 1}},
        {"/ob/trunk.dat", null, new int[] {0, 4}}, {"/p/boat.dat", null, new int[] {0, 2}},
        {"/npc/n1.dat", null, new int[] {0, 3}}, {"/npc/n3.dat", null, new int[] {0, 4}},
        {"/npc/bomb.dat", "/monster/e456_1.png", new int[] {0, 3}}, {"/monster/e01.dat", null, new int[] {0, 16}},
        {"/monster/e3.dat", null, new int[] {0, 13}}, {"/monster/e7.dat", null, new int[] {0, 4}},
        {"/monster/e8.dat", null, new int[] {0, 9}}, {"/monster/e456.dat", null, new int[] {0, 11}},
        {"/monster/icon.dat", null, new int[] {0, 0}}, {"/i/item.dat", null, new int[] {0, 3}},
        {"/monster/dragon.dat", null, new int[] {0, 49}}, {"/monster/snake.dat", null, new int[] {0, 0x5b}},
        {"/monster/f.dat", null, new int[] {11, 0}}, {"/ef/effect.dat", null, new int[] {0, 13}},
        {"/d/Arrow.dat", null, new int[] {0, 0}}, {"/100kill/ui/s0.dat", null, new int[] {0, 1}},
        {"/100kill/ui/s1.dat", null, new int[] {0, 1}}, {"/100kill/ui/s2.dat", null, new int[] {0, 1}},
        {"/100kill/ui/player.dat", null, new int[] {0, 12}},
        {"/100kill/ui/enemy.dat", "/100kill/ui/e0.png", new int[] {0, 5}},
        {"/100kill/ui/hud.dat", null, new int[] {1, 14}}, {"/100kill/ui/key.dat", null, new int[] {0, 5}},
        {"/100kill/ui/gauge.dat", "/100kill/ui/gauge.png", new int[] {0, 3}},
        {"/100kill/ui/dialog.dat", null, new int[] {0, 1}}, {"/100kill/ui/target.dat", null, new int[] {0, 9}}};

    private static final String[] SOUNDS = {"/au/1.wav", "/au/3.wav", "/au/4.wav", "/au/6.wav", "/au/9.wav",
        "/au/14.wav", "/au/menu.mid", "/au/fail.mid", "/au/clear.mid", "/au/0_app.mid", "/au/op.mid",
        "/au/menu_intro.mid", "/au/0_intro.mid", "/au/sce1.mid", "/au/sce2.mid", "/au/sce3.mid", "/au/sce4.mid",
        "/au/sce5.mid", "/au/k0.mid", "/au/k1.mid", "/au/k2.mid"};

    private static byte[] bytes(String path) throws IOException {
        InputStream in = ResourcesTest.class.getResourceAsStream(path);
        assertNotNull(path, in);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    private static BufferedImage png(byte[] data, String what) throws IOException {
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
        assertNotNull(what, image);
        return image;
    }

    private static String[] texts() throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes("/text.bin")));
        String[] texts = new String[96];
        for (int i = 0; i < texts.length; i++) {
            texts[i] = in.readUTF();
        }
        assertEquals(-1, in.read());
        return texts;
    }

    @Test
    public void textsHold96StringsAndPagesOfFiveLines() throws IOException {
        String[] texts = texts();
        for (int id : new int[] {21, 22, 23, 55}) {
            assertTrue("text " + id, GameUtil.splitText(texts[id], 11, true).length >= 5);
        }
        assertEquals("魅影忍者", GameUtil.splitText(texts[55], 11, true)[0]);
        for (int id = 78; id < 95; id++) {
            assertTrue("tip " + id, texts[id].length() > 0 && texts[id].indexOf('|') < 0);
        }
    }

    @Test
    public void fontsCoverEveryTextCharacter() throws IOException {
        String all = String.join("", texts()).replace("|", "");
        for (int f = 0; f < 3; f++) {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes("/ui/font" + f + ".bmf")));
            in.readUnsignedShort();
            in.readUnsignedShort();
            String map = in.readUTF();
            int lineHeight = -in.readByte() + in.readByte();
            assertTrue(lineHeight >= 10 && lineHeight <= 20);
            int count = in.readUnsignedShort();
            assertEquals(map.length(), count);
            int[] packed = new int[count];
            for (int i = 0; i < count; i++) {
                packed[i] = in.readInt();
            }
            byte[] metrics = new byte[3 * count];
            in.readFully(metrics);
            assertEquals(0, in.readByte());
            byte[] atlas = new byte[in.readUnsignedShort()];
            in.readFully(atlas);
            BufferedImage image = png(atlas, "atlas " + f);
            for (int i = 0; i < count; i++) {
                int p = packed[i];
                assertTrue((p & 0x1FF) + ((p >> 18) & 0x7F) <= image.getWidth());
                assertTrue(((p >> 9) & 0x1FF) + ((p >> 25) & 0x7F) <= image.getHeight());
                assertTrue(metrics[2 * count + i] > 0);
            }
            for (char c : all.toCharArray()) {
                assertTrue("font " + f + " lacks " + c, map.indexOf(c) >= 0);
            }
        }
    }

    @Test
    public void imagesDecodeAtTheSizesTheCodeCuts() throws IOException {
        for (String path : PNGS) {
            png(bytes(path), path);
        }
        assertEquals(0, png(bytes("/ui/mm.png"), "mm").getHeight() % 9);
        BufferedImage strips = png(bytes("/stage8.png"), "strips");
        assertTrue(strips.getWidth() >= 360 && strips.getHeight() >= 138);
        BufferedImage chara = png(bytes("/load/chara.png"), "chara");
        assertTrue(chara.getWidth() >= 120 && chara.getHeight() >= 222);
        assertTrue(png(bytes("/gui/t_0.png"), "t_0").getHeight() >= 105);
        // The recoloured lane images: a SpriteLoader patch over e0.png from offset 37.
        byte[] base = bytes("/100kill/ui/e0.png");
        for (String path : new String[] {"/100kill/ui/e1.bin", "/100kill/ui/e2.bin"}) {
            byte[] file = bytes(path);
            assertEquals("e0.png", new String(file, 1, file[0], "UTF-8"));
            byte[] patched = base.clone();
            System.arraycopy(file, 1 + file[0], patched, 37, file.length - 1 - file[0]);
            png(patched, path);
        }
        for (String path : SOUNDS) {
            String head = new String(bytes(path), 0, 4, "ISO-8859-1");
            assertEquals(path, path.endsWith(".wav") ? "RIFF" : "MThd", head);
        }
    }

    @Test
    public void sheetsHaveTheSelectedAnimationsAndFramesInsideTheirImages() throws IOException {
        for (Object[] row : SHEETS) {
            String path = (String) row[0];
            SpriteSheet sheet = new SpriteSheet();
            sheet.load(path, null, new int[] {0, 1, 2, 3, 4});
            int[] pairs = (int[]) row[2];
            for (int i = 0; i < pairs.length; i += 2) {
                assertTrue(path + " " + pairs[i] + "/" + pairs[i + 1], sheet.getFrameCount(pairs[i], pairs[i + 1]) > 0);
            }
            List<BufferedImage> slots = new ArrayList<>();
            for (String line : new String(bytes(path), "UTF-8").split("\n")) {
                String[] w = line.trim().split(" +");
                if (w[0].equals("image")) {
                    String image = w.length > 2 ? w[2] : (String) row[1];
                    slots.add(image == null ? null : png(bytes(image), image));
                } else if (w[0].equals("frame")) {
                    BufferedImage image = slots.get(Integer.parseInt(w[1]));
                    if (image != null) {
                        assertTrue(path, Integer.parseInt(w[2]) + Integer.parseInt(w[4]) <= image.getWidth());
                        assertTrue(path, Integer.parseInt(w[3]) + Integer.parseInt(w[5]) <= image.getHeight());
                    }
                }
            }
        }
    }

    private static Canvas2 map(String path) throws IOException {
        Emulator.init();
        Canvas2 map = new Canvas2();
        map.load(path);
        assertTrue(path, map.columns > 0 && map.rows > 0);
        if (map.spawns != null) {
            assertTrue(map.spawns.length <= 32);
            for (int i = 0; i < map.spawns.length; i++) {
                assertTrue(map.spawns[i].name, "警棍警卫 手枪警卫 机关枪警卫 侦察机A 侦察机B 侦察机C 实验犬 失败的研究体A 失败的研究体B"
                        .indexOf(map.spawns[i].name) >= 0);
            }
        }
        return map;
    }

    /** The tile under feet at (x, y) is a floor: solid or one-way. */
    private static void floorAt(Canvas2 map, int x, int y) {
        int tile = map.tiles[x / 24][y / 24];
        assertTrue("floor at " + x + "," + y, y % 24 == 0 && (tile == 255 || tile == 16));
    }

    @Test
    public void stageMapsCarryTheHardCodedPlaces() throws IOException {
        for (String path : new String[] {"/stage3", "/stage3a", "/stage8", "/stage9"}) {
            map(path);
        }
        Canvas2 stage0 = map("/stage0");
        assertEquals(8194, stage0.tiles[28][4]);
        floorAt(stage0, 40, 888);
        floorAt(stage0, 1680, 312);
        assertEquals(126, stage0.skillData[0].id);
        // A wall jump toward +x past x 1438 and above y 276 searches ahead for a hang bar.
        assertEquals(1024, stage0.tiles[64][8]);
        Canvas2 stage1 = map("/stage1");
        floorAt(stage1, 2280, 288);
        assertTrue(stage1.spawns.length >= 3);
        Canvas2 stage2 = map("/stage2");
        floorAt(stage2, 40, 2160);
        floorAt(stage2, 360, 312);
        assertEquals(256, stage2.tiles[10][40]);
        assertEquals(312, stage2.spawns[6].y);
        Canvas2 stage4 = map("/stage4");
        floorAt(stage4, 1150, 1728);
        assertEquals(6, stage4.spawns.length);
        assertEquals(4096, stage4.tiles[5][72]);
        // The switch at (48,1070) is hit from a climb of the wall at x 0..23; the prisoner's walk
        // ends at x 525 on the floor he stands on.
        assertEquals(512, stage4.tiles[0][44]);
        floorAt(stage4, 48, 1080);
        floorAt(stage4, 525, 1056);
        floorAt(stage4, 660, 1056);
        Canvas2 stage5 = map("/stage5");
        assertEquals(8194, stage5.tiles[30][5]);
        floorAt(stage5, 1040, 1032);
        assertEquals(17, map("/stage7").spawns.length);
        assertEquals(1024, map("/stage7").tiles[7][1]);
        Canvas2 loop = map("/stage6");
        assertTrue(loop.getPixelWidth() >= 7 * 432);
    }
}
