/*
 * Holds level layout constants as interface fields, so any implementer can use them unqualified.
 * The tables filled by helper calls are built while the interface initializes, in the order the
 * fields are written.
 */
package game;

public interface LevelLayout extends Palette
{


    short centerX = Palette.centerX, sideOffset = Palette.sideOffset;
    /** Vertical centre of the screen, where the charge notice image is centred. */
    int topOffset = Palette.screenHeight / 2;
    int idTable[] = buildIdTable();
    int platformIds[] = { 28, 29, 30, 16 }, wallTiles[] = { -1, 33, 6, 9, 10, 11, -1 }, floorTiles[] = { -1, 33, 9, 10, 11, -1 }, doorIds[] = { 13, 14, 15, 2 }, spikeTiles[] = { 40, 63, 31, 19, 41, 39 }, ceilingTiles[] = { 40, 63, 53, 31, 19, 41, 39 }, hazardIds[] = buildHazardIds(), coinIds[] = { 13, 9, 54, 43 }, jumpVelocities[] = { 2, -3, 2 }, keyIds[] = { 13, 9, 54, 44 }, trapIds[] = { 18, 19, 20, 17 };
    int rectTable[][] = buildRectTable();
    /**
     * Declared after rectTable because checkLayout indexes it. With the order swapped, rectTable
     * would still be null and initialization would fail.
     */
    boolean ready = checkLayout();

   

    public static int[] buildIdTable()
    {
        return new int[] { -105, -106, -107, 9 };
    }

    /**
     * Callers get the three values 2, -2, 2.
     */
    public static int[] buildHazardIds()
    {
        return new int[] { 2, -2, 2 };
    }

    public static int[][] buildRectTable()
    {
        // Six rows of five values each. checkLayout reads rows 0 through 5 and only the first two
        // values of each row.
        return new int[][] { { 0, 246, 79, 70, 1040 }, { 127, 220, 113, 80, 4128 }, { 80, 149, 50, 71, 260 }, { 79, 284, 48, 76, 0x4008 }, { 0, 149, 79, 70, 128 }, { 130, 149, 73, 73, 512 } };
    }

    public static boolean checkLayout()
    {
        int ai[][] = { { rectTable[0][0], rectTable[0][1] - 8, 3 }, { rectTable[1][0] - 19, rectTable[1][1] + 22, 0 }, { rectTable[2][0] - 8, rectTable[2][1] + 29, 0 }, { (rectTable[3][0] + 12) - 22, (rectTable[3][1] + 9) - 20, 3 }, { rectTable[4][0] + 24, rectTable[4][1] + 49, 2 }, { rectTable[5][0] + 12, rectTable[5][1] + 47, 0 } };
        return true;
    }
}
