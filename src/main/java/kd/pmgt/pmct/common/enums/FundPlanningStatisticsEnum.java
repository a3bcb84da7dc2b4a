/*
 * Lists the four fund-plan statistics dimensions, each pairing a display name with its stored
 * code, and looks a dimension up by code.
 */
package kd.pmgt.pmct.common.enums;

/**
 * 资金计划统计维度
 */
public enum FundPlanningStatisticsEnum {
    PARTA("甲方", "parta"),
    ORG("组织", "org"),
    PROJECT("项目", "project"),
    CONTRACTTYPE("合同类型", "contracttype");

    /**
     * name is the label shown; value is the code getEnumByValue compares.
     */
    private final String name;
    private final String value;

    FundPlanningStatisticsEnum(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    /**
     * 按取值找维度，找不到时返回 null
     */
    public static FundPlanningStatisticsEnum getEnumByValue(String value) {
        for (FundPlanningStatisticsEnum statisticsEnum : values()) {
            // Calling equals on the constant's code means a null argument returns null rather than
            // throwing; matching is case-sensitive.
            if (statisticsEnum.value.equals(value)) {
                return statisticsEnum;
            }
        }
        return null;
    }
}
