/*
 * Lists the change types a list row can carry, each constant wrapping the lowercase code stored in
 * those fields. Stored codes are compared through getValue(), not through the constant names.
 */
package kd.pmgt.pmbs.common.enums.pmct;

/**
 * 清单变更类型：subchangetype、subclaimtype、subaddtype 字段的取值
 */
public enum ChangeTypeEnum {
    // 工程量变更
    NUMBERCHANGE("numberchange"),
    // 综合单价变更
    PRICECHANGE("pricechange"),
    // 新增明细清单
    DETAILLISTING("detaillisting"),
    // 新增非明细清单
    NOTDETAILLISTING("notdetaillisting"),
    // 税率变更
    TAXRATECHGANGE("taxratechange");

    private final String value;

    ChangeTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
