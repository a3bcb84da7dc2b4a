package kd.bos.dataentity.entity;

/**
 * Stand-in of the host platform: a caption, held in one language only.
 */
public class LocaleString {
    private final String value;

    public LocaleString(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
