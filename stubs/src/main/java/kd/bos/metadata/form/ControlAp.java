package kd.bos.metadata.form;

/**
 * Stand-in of the host platform: a designed control of a form, its key and visible setting.
 */
public class ControlAp<T> {
    private final String key;
    private final String visible;

    public ControlAp(String key, String visible) {
        this.key = key;
        this.visible = visible;
    }

    public String getKey() {
        return key;
    }

    public String getVisible() {
        return visible;
    }
}
