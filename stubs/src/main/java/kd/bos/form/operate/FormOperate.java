package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;

/**
 * Stand-in of the host platform: an operation a form runs, with its option.
 */
public class FormOperate {
    private final OperateOption option = new OperateOption();

    public OperateOption getOption() {
        return option;
    }
}
