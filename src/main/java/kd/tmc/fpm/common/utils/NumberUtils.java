/*
 * Amount comparisons by numeric value (scale ignored); a null amount counts as zero.
 */
package kd.tmc.fpm.common.utils;

import java.math.BigDecimal;
import java.util.Objects;
import java.util.regex.Pattern;

public class NumberUtils {

    private static final Pattern NUMBER = Pattern.compile("[-+]?(\\d+(\\.\\d*)?|\\.\\d+)([eE][-+]?\\d+)?");

    private NumberUtils() {
    }

    public static boolean equalsZero(BigDecimal value) {
        return value == null || value.signum() == 0;
    }

    public static boolean equalsZero(int value) {
        return value == 0;
    }

    public static boolean equals(BigDecimal a, BigDecimal b) {
        return nvl(a).compareTo(nvl(b)) == 0;
    }

    public static boolean equals(Integer a, Integer b) {
        return Objects.equals(a, b);
    }

    public static boolean notEquals(BigDecimal a, BigDecimal b) {
        return !equals(a, b);
    }

    public static boolean lessThan(BigDecimal a, BigDecimal b) {
        return nvl(a).compareTo(nvl(b)) < 0;
    }

    /** Whether the text is a plain decimal number, such as 12, -3.5 or 1e3. */
    public static boolean isNumber(String text) {
        return text != null && NUMBER.matcher(text.trim()).matches();
    }

    private static BigDecimal nvl(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
