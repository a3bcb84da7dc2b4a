/*
 * Pairs the collection and payment directions with their codes; getValue supplies the code for
 * filters and parameters.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 收支方向：paydirection 字段的取值
 */
public enum PayDirectionEnum {
    // 收款
    IN("in"),
    // 付款
    OUT("out");

    private final String value;

    PayDirectionEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
