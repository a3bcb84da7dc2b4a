/*
 * Base for fund-planning services; getDimensionNameFormId returns "name" for every dimension
 * passed.
 */
package kd.pmgt.pmct.business.manage;

/**
 * 资金计划服务基类
 */
public abstract class AbstractFundPlanningService {

    /**
     * 维度对象上名称字段的标识，用作图表的名称。甲方、组织、项目、合同类型均为 name。
     */
    protected String getDimensionNameFormId(String dimension) {
        return "name";
    }
}
