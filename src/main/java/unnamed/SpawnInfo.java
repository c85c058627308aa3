package unnamed;

/**
 * A skill hint of the stage map, shown by SpriteOverlay: its id, picture kind (0..10), anchor
 * on the actor (0..5), time on screen in seconds (0 = default), the point x, y where it fires
 * and the keys it unlocks (input bits for GameState.encodeFlags, 0 = none).
 */
public class SpawnInfo {

    public int id;
    public int kind;
    public int anchor;
    public int range;
    public int x;
    public int y;
    public int keys;
}
