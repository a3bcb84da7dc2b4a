/*
 * Returns a contract type's list configuration rows, reloaded from storage by the type's key.
 */
package kd.pmgt.pmbs.business.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 合同类型工具类
 */
public class ContractTypeUtils {

    /**
     * 合同类型的清单配置（行含 tabname、computerule），没有配置时返回 null
     */
    public static DynamicObjectCollection getListConfigs(DynamicObject contractType) {
        if (contractType == null) {
            return null;
        }
        // Only the key of the passed object is used; the rows come from the reloaded
        // pmct_conttype.
        DynamicObject type = BusinessDataServiceHelper.loadSingle(contractType.getPkValue(), "pmct_conttype");
        // A missing type and an empty entry both give null, so callers need only a null check.
        if (type == null || type.getDynamicObjectCollection("listconfigentry").isEmpty()) {
            return null;
        }
        return type.getDynamicObjectCollection("listconfigentry");
    }
}
