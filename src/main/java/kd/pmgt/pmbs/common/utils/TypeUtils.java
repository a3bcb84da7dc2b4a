/*
 * Turns a number, a numeric string or null into a double.
 */
package kd.pmgt.pmbs.common.utils;

/**
 * 类型转换工具类
 */
public class TypeUtils {

    /**
     * 转为 double，null 或空串为 0
     */
    public static double StringToDouble(Object value) {
        // Whitespace-only strings also give 0.
        if (value == null || value.toString().isBlank()) {
            return 0;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        // Other text is trimmed and parsed; non-numeric text throws NumberFormatException.
        return Double.parseDouble(value.toString().trim());
    }
}
