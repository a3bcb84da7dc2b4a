package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;

/**
 * Stand-in of the host platform: one choice of a combo field, a caption and a value.
 */
public class ComboItem {
    private final LocaleString caption;
    private final String value;

    public ComboItem(LocaleString caption, String value) {
        this.caption = caption;
        this.value = value;
    }

    /** Host: the caption shown. */
    public LocaleString getCaption() {
        return caption;
    }

    /** Host: the value stored. */
    public String getValue() {
        return value;
    }
}
