package app.numeric;

/**
 * Static helpers for comparing primitive numbers.
 */
public abstract class NumberCompare {

    /** {@link Long#MIN_VALUE} as a double (-2^63). */
    @SuppressWarnings("LongLiteralDoubleCast")
    private static final double OUT_OF_RANGE_LOW = -0x1.0p63; // -9.223372036854775808E18

    /** 2^63, the smallest double above {@link Long#MAX_VALUE}. */
    @SuppressWarnings("LongLiteralDoubleCast")
    private static final double OUT_OF_RANGE_HIGH = 0x1.0p63; // 9.223372036854775808E18


    /**
     * Compares a double with a long. NaN and values below the long range sort first,
     * values at or above 2^63 sort last; otherwise the integral parts are compared and,
     * if equal, the values themselves.
     */
    public static int compareDoubleToLong(double a, long b) {
        // NaN comes first and sorts below every long, matching compareDoubles, where NaN sorts
        // before any number.
        if (Double.isNaN(a)) {
            return -1;
        } else if (a < OUT_OF_RANGE_LOW) {
            return -1; // this < b
        } else if (a >= OUT_OF_RANGE_HIGH) {
            return 1; // this > b
        } else {
            // Compare the truncated integral part first.
            int cmp = Long.compare((long) a, b);
            // The cast truncates toward zero. For example, a = -2.5 and b = -2 give equal integral
            // parts, and compareDoubles(-2.5, -2.0) returns -1.
            if (cmp != 0) {
                return cmp;
            }

            // Same integral part: the fractional part decides.
            return compareDoubles(a, b);
        }
    }

    /**
     * Compares two {@code double} values. {@code -0.0} and {@code +0.0} are equal, a NaN
     * sorts before any number, and two NaN values are equal.
     */
    public static int compareDoubles(double a, double b) {
        // Only NaN fails all three comparisons, so only NaN reaches the isNaN branches.
        if (a < b) {
            return -1;
        } else if (a > b) {
            return 1;
        } else if (a == b) {
            return 0;
        } else if (!Double.isNaN(b)) {
            return -1; // a is NaN
        } else if (!Double.isNaN(a)) {
            return 1; // b is NaN
        } else {
            return 0; // both NaN
        }
    }

}
