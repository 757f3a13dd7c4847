package collections;

import java.util.Arrays;

/**
 * Copies of a range [from, to) of a primitive array.
 */
public class ArrayUtils {

    public static long[] copyRangeLong(long[] array, int from, int to) {
        return Arrays.copyOfRange(array, from, to);
    }

    public static double[] copyRangeDouble(double[] array, int from, int to) {
        return Arrays.copyOfRange(array, from, to);
    }
}
