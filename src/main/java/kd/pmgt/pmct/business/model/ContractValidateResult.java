/*
 * Immutable outcome of a contract check, such as the one checkPayAmount returns; both fields are
 * set once here and only read afterwards.
 */
package kd.pmgt.pmct.business.model;

/**
 * 合同校验结果：error 为 true 表示校验不通过，message 为提示信息
 */
public class ContractValidateResult {
    private final boolean error;
    private final String message;

    public ContractValidateResult(boolean error, String message) {
        this.error = error;
        this.message = message;
    }

    public boolean isError() {
        return error;
    }

    public String getMessage() {
        return message;
    }
}
