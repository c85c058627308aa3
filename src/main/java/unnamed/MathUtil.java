package unnamed;

/**
 * Integer maths. Fixed point numbers carry SHIFT fraction bits. Angles count angleSpan units
 * per half turn (tenths of a degree): 0 points right (+x), angleSpan left, angleSpan / 2 down
 * (+y, screen coordinates).
 */
public final class MathUtil {

    private static final int SHIFT = 8;
    public static final int angleSpan = 1800;

    private MathUtil() {
    }

    /** Fixed point sine of an angle. */
    public static int sin(int angle) {
        return (int) (Math.sin(angle * Math.PI / angleSpan) * (1 << SHIFT));
    }

    /** Fixed point cosine of an angle. */
    public static int cos(int angle) {
        return (int) (Math.cos(angle * Math.PI / angleSpan) * (1 << SHIFT));
    }

    public static int intToFixed(int v) {
        return v << SHIFT;
    }

    public static int fixedToInt(int v) {
        return v >> SHIFT;
    }

    public static int abs(int v) {
        return v < 0 ? -v : v;
    }

    public static int min(int a, int b) {
        return a < b ? a : b;
    }

    public static int max(int a, int b) {
        return a > b ? a : b;
    }
}
