/*
 * Wraps one time-seeded Random with helpers for bounded values, a fixed 0..100 clamp and in-place
 * array reversal.
 */
package unnamed;

import java.util.Random;

public final class RandomUtil {

    private static final Random random;

    static {
        random = new Random(System.currentTimeMillis());
    }

    /**
     * Returns the next random int.
     */
    public static int nextInt() {
        return random.nextInt();
    }

    public static int nextBounded(int range) {
        // The remainder lies in -(range-1)..range-1 and abs folds it into 0..range-1; for example
        // -7 % 5 = -2 gives 2. A range of zero throws ArithmeticException.
        return Math.abs(random.nextInt() % range);
    }

    public static int nextInRange(int lower, int upper) {
        // Equal bounds give a zero range and throw.
        return nextBounded(Math.abs(lower - upper)) + Math.min(lower, upper);
    }

    public static int clamp(int val, int lower, int upper) {
        // Pins val into 0..100: -5 gives 0 and 130 gives 100.
        if (val < 0) {
            val = 0;
        }
        if (val > 100) {
            val = 100;
        }
        return val;
    }

    public static final void reverse(int[] array) {
        int temp = 0;
        // Swaps mirrored pairs; an odd length leaves the middle element in place.
        for (int i = 0; i < array.length / 2; i++) {
            temp = array[i];
            array[i] = array[array.length - 1 - i];
            array[array.length - 1 - i] = temp;
        }
    }
}
