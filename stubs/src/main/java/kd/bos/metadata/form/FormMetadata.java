package kd.bos.metadata.form;

import java.util.List;

/**
 * Stand-in of the host platform: a form's designed metadata, its number and controls.
 */
public class FormMetadata {
    private final String number;
    private final List<ControlAp<?>> items;

    public FormMetadata(String number, List<ControlAp<?>> items) {
        this.number = number;
        this.items = items;
    }

    /** Host: the form's number. */
    public String getNumber() {
        return number;
    }

    public List<ControlAp<?>> getItems() {
        return items;
    }
}
