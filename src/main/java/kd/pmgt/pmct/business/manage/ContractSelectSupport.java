/*
 * Builds the QFilter that picks contracts for a fund plan. The base filter is one pay direction
 * plus checked status. getContractFilter narrows it to a list of organizations and, optionally, a
 * project.
 */
package kd.pmgt.pmct.business.manage;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.pmgt.pmbs.common.enums.PayDirectionEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;

/**
 * 资金计划可选合同的过滤条件
 */
public class ContractSelectSupport {

    /**
     * 全组织权限：该收支方向、已审核的合同
     */
    public QFilter getContractFilterForAllOrgPerm(String entityId, PayDirectionEnum payDirection) {
        QFilter contractFilter = new QFilter("paydirection", QCP.equals, payDirection.getValue());
        // and() adds to this same filter object; each call builds a new one, so callers may extend
        // the result.
        contractFilter.and(new QFilter("billstatus", QCP.equals, StatusEnum.CHECKED.getValue()));
        return contractFilter;
    }

    /**
     * 另限于有权限的组织，传入项目时限于该项目
     */
    public QFilter getContractFilter(String entityId, String selectKey, PayDirectionEnum payDirection,
                                     List<Long> orgPks, DynamicObject project) {
        // Starts from the base filter, so direction and status always apply.
        QFilter contractFilter = getContractFilterForAllOrgPerm(entityId, payDirection);
        contractFilter.and(new QFilter("org", "in", orgPks));
        // A null project leaves contracts of every project.
        if (project != null) {
            contractFilter.and(new QFilter("project", QCP.equals, project.getPkValue()));
        }
        return contractFilter;
    }
}
