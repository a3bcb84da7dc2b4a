package kd.bos.form;

import kd.bos.list.ListShowParameter;

/**
 * Stand-in of the host platform: builds the parameters of a list to show.
 */
public class ShowFormHelper {

    public static ListShowParameter createShowListForm(String formId, boolean isMultiSelect) {
        return new ListShowParameter(formId, isMultiSelect);
    }
}
