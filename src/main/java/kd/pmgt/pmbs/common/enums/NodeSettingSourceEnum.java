/*
 * Declares one node source, PMBS_TASK, whose value is the entity id its nodes are loaded from.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 节点来源：款项 nodesettingsource 字段的取值，即节点 nodesetting 所在的实体
 */
public enum NodeSettingSourceEnum {
    // 任务
    PMBS_TASK("pmbs_task");

    private final String value;

    NodeSettingSourceEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
