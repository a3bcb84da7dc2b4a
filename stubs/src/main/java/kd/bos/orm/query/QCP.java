package kd.bos.orm.query;

/**
 * Stand-in of the host platform: the compare operators of a filter.
 */
public class QCP {
    public static final String equals = "=";
    public static final String less_equals = "<=";
}
