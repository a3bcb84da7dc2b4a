package kd.bos.list;

import kd.bos.form.CloseCallBack;

/**
 * Stand-in of the host platform: a list to show, with its filters and close callback.
 */
public class ListShowParameter {
    private final String billFormId;
    private final boolean multiSelect;
    private final ListFilterParameter listFilterParameter = new ListFilterParameter();
    private CloseCallBack closeCallBack;

    public ListShowParameter(String billFormId, boolean multiSelect) {
        this.billFormId = billFormId;
        this.multiSelect = multiSelect;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }
}
