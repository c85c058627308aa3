package unnamed;

/**
 * A mutable position, such as the camera's top left in world pixels.
 */
public class Point {

    public int x;
    public int y;
}
