package unnamed;

import java.io.IOException;
import java.util.Vector;

import game.GameUtil;

/**
 * A stage's tile map: the tile codes the physics tests, tiles[column][row], spawn points, item
 * spawns and skill hints, and the tile art drawn through MenuScreen's camera.
 *
 * File format (/stageN, no extension): UTF-8 text, one record a line ending in CRLF
 * (GameUtil.loadLines), words separated by spaces; blank lines and lines starting with # are
 * skipped. Numbers are decimal ints.
 *   size <columns> <rows>           must come first; tiles are 24 x 24 px
 *   key <char> <code> [<cell> [<front>]]
 *                                   legend: <char> (ASCII) in a row line stands for tile code
 *                                   <code>; <cell> = tileset cell drawn there (0 = top left,
 *                                   counted left to right, then down; -1 = none), <front> 1 =
 *                                   drawn in front of the actors. An unkeyed char ('.') is 0.
 *   row <chars>                     the next tile row (top first), one char a column
 *   tileset <path>                  optional PNG of 24 x 24 cells; without it nothing is drawn
 *   spawn <name> <x> <y>            enemy spawn point in pixels; <name> is one GameState knows:
 *                                   警棍警卫 手枪警卫 机关枪警卫 侦察机A 侦察机B 侦察机C 实验犬
 *                                   失败的研究体A 失败的研究体B (at most 32 spawns)
 *   item <type> <x> <y>             item spawn: type 1, 2 or 3 (3 comes back once collected)
 *   hint <id> <kind> <anchor> <range> <x> <y> [<keys>]
 *                                   skill hint (SpawnInfo): kind 0..10, anchor 0..5, range in
 *                                   seconds (0 = default), shown when the player reaches x, y;
 *                                   <keys> = input bits (GameState.encodeFlags) it unlocks
 * Tile codes (PlayerSprite tests them): 0 empty, 255 solid, 16 one-way floor, low bits 3 or 12
 * side walls, 8192 and 16384 the two 45-degree slopes, 8194 rope, 256 ladder, 512 climbable wall,
 * 1024 hang bar, 2048 grabbable wall, 4096 kills.
 */
public class Canvas2 {

    public static final int tileWidth = 24;
    public static final int tileHeight = 24;

    public int columns;
    public int rows;
    public short[][] tiles;
    public SpawnPoint[] spawns;
    public SpawnPoint[] itemSpawns;
    public SpawnInfo[] skillData;

    /** Per column and row the legend char, which gives the tileset cell. */
    private byte[][] art;
    private short[] cells = new short[128];
    private boolean[] front = new boolean[128];
    private Image tileset;

    public void load(String path) throws IOException {
        String[] lines = GameUtil.loadLines(path);
        if (lines == null) {
            throw new IOException(path);
        }
        short[] codes = new short[128];
        for (int i = 0; i < 128; i++) {
            cells[i] = -1;
        }
        Vector spawnList = new Vector();
        Vector itemList = new Vector();
        Vector hintList = new Vector();
        int row = 0;
        for (int i = 0; i < lines.length; i++) {
            String[] w = SpriteSheet.words(lines[i]);
            if (w.length == 0 || w[0].startsWith("#")) {
                continue;
            }
            if (w[0].equals("size")) {
                columns = Integer.parseInt(w[1]);
                rows = Integer.parseInt(w[2]);
                tiles = new short[columns][rows];
                art = new byte[columns][rows];
            } else if (w[0].equals("key")) {
                char c = w[1].charAt(0);
                codes[c] = (short) Integer.parseInt(w[2]);
                cells[c] = w.length > 3 ? Short.parseShort(w[3]) : -1;
                front[c] = w.length > 4 && w[4].equals("1");
            } else if (w[0].equals("row")) {
                String chars = w.length > 1 ? w[1] : "";
                for (int col = 0; col < chars.length() && col < columns; col++) {
                    char c = chars.charAt(col);
                    tiles[col][row] = codes[c & 127];
                    art[col][row] = (byte) (c & 127);
                }
                row++;
            } else if (w[0].equals("tileset")) {
                tileset = Image.create(ResourceLoader.load(w[1]));
            } else if (w[0].equals("spawn") || w[0].equals("item")) {
                SpawnPoint p = new SpawnPoint();
                p.x = Integer.parseInt(w[2]);
                p.y = Integer.parseInt(w[3]);
                if (w[0].equals("spawn")) {
                    p.name = w[1];
                    spawnList.addElement(p);
                } else {
                    p.type = Byte.parseByte(w[1]);
                    itemList.addElement(p);
                }
            } else if (w[0].equals("hint")) {
                SpawnInfo h = new SpawnInfo();
                h.id = Integer.parseInt(w[1]);
                h.kind = Integer.parseInt(w[2]);
                h.anchor = Integer.parseInt(w[3]);
                h.range = Integer.parseInt(w[4]);
                h.x = Integer.parseInt(w[5]);
                h.y = Integer.parseInt(w[6]);
                h.keys = w.length > 7 ? Integer.parseInt(w[7]) : 0;
                hintList.addElement(h);
            }
        }
        if (spawnList.size() > 0) {
            spawns = new SpawnPoint[spawnList.size()];
            spawnList.copyInto(spawns);
        }
        if (itemList.size() > 0) {
            itemSpawns = new SpawnPoint[itemList.size()];
            itemList.copyInto(itemSpawns);
        }
        if (hintList.size() > 0) {
            skillData = new SpawnInfo[hintList.size()];
            hintList.copyInto(skillData);
        }
    }

    public int getPixelWidth() {
        return columns * tileWidth;
    }

    public int getPixelHeight() {
        return rows * tileHeight;
    }

    /**
     * Draws the tiles of one layer (front or back) seen by a view at (viewX, viewY) of the given
     * size. With wrap the columns repeat, so any viewX shows the map.
     */
    void draw(Graphics2 g, int viewX, int viewY, int width, int height, boolean wrap, boolean frontLayer) {
        if (tileset == null || art == null) {
            return;
        }
        int perRow = tileset.getWidth() / tileWidth;
        int firstCol = floorDiv(viewX, tileWidth);
        int firstRow = MathUtil.max(0, floorDiv(viewY, tileHeight));
        for (int col = firstCol; col * tileWidth < viewX + width; col++) {
            int mapCol = wrap ? (col % columns + columns) % columns : col;
            if (mapCol < 0 || mapCol >= columns) {
                continue;
            }
            for (int row = firstRow; row < rows && row * tileHeight < viewY + height; row++) {
                int key = art[mapCol][row];
                if (cells[key] >= 0 && front[key] == frontLayer) {
                    g.drawRegion(tileset, cells[key] % perRow * tileWidth, cells[key] / perRow * tileHeight,
                            tileWidth, tileHeight, 0, col * tileWidth - viewX, row * tileHeight - viewY, 20);
                }
            }
        }
    }

    private static int floorDiv(int a, int b) {
        return a >= 0 ? a / b : -((-a + b - 1) / b);
    }
}
