/*
 * Fills a fund plan's income entry with one row per collection item of a given contract. The
 * item's type, currency, amounts and planned time are copied into the row.
 */
package kd.pmgt.pmct.business.manage;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 资金计划的合同款项
 */
public class FundPlanPayItemService {

    /**
     * 以合同的收款款项重填分录，分录只留该合同的款项
     */
    public void loadIncomeItemEntry(DynamicObject contract, DynamicObjectCollection entries) {
        // Cleared first, so rows from an earlier contract never remain; a contract with no items
        // leaves the entry empty.
        entries.clear();
        // Only these fields are loaded, so copying another item field below needs it added here.
        DynamicObject[] incomeItems = BusinessDataServiceHelper.load("pmbs_contractcollectitem",
                "collecttype, currency, collectamount, plancollecttime, collectedamt, collectedcomamt, uncollectedamt",
                new QFilter[]{new QFilter("contract", QCP.equals, contract.getPkValue())});
        for (DynamicObject incomeItem : incomeItems) {
            // Built from the collection's own row type so that the entry fields exist.
            DynamicObject entry = new DynamicObject(entries.getDynamicObjectType());
            // The row keeps the loaded item itself and, in inconplanentry, the contract key.
            entry.set("incomeitem", incomeItem);
            entry.set("inconplanentry", contract.getPkValue());
            entry.set("incometype", incomeItem.getString("collecttype"));
            entry.set("incomeitemcurrency", incomeItem.getDynamicObject("currency"));
            // Values are copied as loaded, with no conversion or rounding.
            entry.set("incomeamountoftax", incomeItem.get("collectamount"));
            entry.set("planincometime", incomeItem.get("plancollecttime"));
            entry.set("collectedamt", incomeItem.get("collectedamt"));
            entry.set("collectedcomamt", incomeItem.get("collectedcomamt"));
            entry.set("uncollectedamt", incomeItem.get("uncollectedamt"));
            entries.add(entry);
        }
    }
}
