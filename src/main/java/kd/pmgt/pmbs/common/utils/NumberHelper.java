/*
 * Compares, divides and subtracts BigDecimal values, reading null as zero through toZero.
 */
package kd.pmgt.pmbs.common.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 金额计算工具类：null 按 0 计算
 */
public class NumberHelper {

    /**
     * So compareValue(null, 0) returns 0.
     */
    public static int compareValue(BigDecimal a, BigDecimal b) {
        return toZero(a).compareTo(toZero(b));
    }

    /**
     * 除数为 0 时返回 0
     */
    public static BigDecimal divide(BigDecimal a, BigDecimal b, int scale, RoundingMode roundingMode) {
        // compareTo ignores scale, so a divisor of 0.00 also returns zero.
        if (toZero(b).compareTo(BigDecimal.ZERO) == 0) {
            return BigDecimal.ZERO;
        }
        // b is non-null here; for example, 1 / 3 at scale 2 with HALF_UP gives 0.33.
        return toZero(a).divide(b, scale, roundingMode);
    }

    public static BigDecimal subtract(BigDecimal a, BigDecimal b) {
        return toZero(a).subtract(toZero(b));
    }

    private static BigDecimal toZero(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
