package kd.bos.form.chart;

/**
 * Stand-in of the host platform: one point of a chart, a name and a value.
 */
public class ItemValue {
    private final String name;
    private final Number value;

    public ItemValue(String name, Number value) {
        this.name = name;
        this.value = value;
    }

    /** Host: the point's name. */
    public String getName() {
        return name;
    }

    public Number getValue() {
        return value;
    }
}
