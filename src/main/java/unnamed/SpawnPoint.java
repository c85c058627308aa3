package unnamed;

/**
 * A spawn point of the stage map: an enemy (name, index) or an item (type), at x, y in pixels.
 */
public class SpawnPoint {

    public String name;
    public int x;
    public int y;
    /** The spawn's number in the map, set by GameState; it becomes the enemy's id. */
    public short index;
    /** Item kind: 1, 2 or 3. */
    public byte type;
}
