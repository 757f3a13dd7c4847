package math;

/**
 * Percent values, such as relative humidity, as whole numbers.
 */
public class PercentConverter {

    public static long round(double percent) {
        return Math.round(percent);
    }
}
