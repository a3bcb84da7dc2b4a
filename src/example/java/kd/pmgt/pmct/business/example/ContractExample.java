/*
 * Builds a small data set through the save service, runs three of the module's entry points on it
 * and prints each result. The saved data is an organization, an outgoing contract with a
 * tax-inclusive total of 1000, one pay item with paid 300, reimbursed 200 and applied 350, and two
 * checked settlements. An unsaved plan with three pay-plan rows goes first to
 * ContractValidateHelper.checkPayAmount. It is then wrapped in a MemoryFormView for
 * ContractEditHelper.adjustPayPlan. Last, MultiSettleAmtService totals the settled amounts for the
 * organization and contract.
 */
package kd.pmgt.pmct.business.example;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.MemoryFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.common.enums.PayDirectionEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmct.business.helper.ContractEditHelper;
import kd.pmgt.pmct.business.helper.ContractValidateHelper;
import kd.pmgt.pmct.business.manage.MultiSettleAmtService;
import kd.pmgt.pmct.business.model.ContractValidateResult;

/**
 * Plays the host on the stand-in platform: saves a contract, its pay item and a few bills, opens a
 * plan form, calls some of the module's helpers and services and prints what they return.
 */
public class ContractExample {

    public static void main(String[] args) {
        // Set before any save or service call, so all of them run under the same request user.
        RequestContext.get().setCurrUserId(10001L);

        DynamicObject org = saved("bos_org", "name", "华东分公司");
        DynamicObject contract = saved("pmct_outcontract", "billno", "HT-2026-001");
        contract.set("org", org);
        contract.set("originaloftaxamount", new BigDecimal("1000"));
        // saved() already stored the contract with only its bill number, so it is saved again once
        // the organization and total are set; the pay item and settlements follow the same
        // pattern.
        save(contract);

        DynamicObject payItem = saved("pmbs_contractpayitem", "contract", contract);
        payItem.set("paidcomamt", new BigDecimal("300"));
        payItem.set("reimbursedcomamt", new BigDecimal("200"));
        payItem.set("appliedcomamt", new BigDecimal("350"));
        save(payItem);

        // Two checked settlements on the same contract and organization, together coming to 650.
        for (String amount : new String[]{"400", "250"}) {
            DynamicObject settle = saved("pmct_outcontract_settle", "contract", contract);
            settle.set("org", org);
            settle.set("billstatus", StatusEnum.CHECKED.getValue());
            settle.set("settleoftaxamount", new BigDecimal(amount));
            save(settle);
        }

        // 付款计划：第 1 项低于已申请金额
        DynamicObject plan = new DynamicObject(EntityMetadataCache.getDataEntityType("pmct_outcontract"));
        // Amount mode: rows carry amounts, and the percentage is what adjustPayPlan changes, as
        // the editing tests show.
        plan.set("percentmodel", false);
        plan.set("originaloftaxamount", new BigDecimal("1000"));
        DynamicObjectCollection payPlans = plan.getDynamicObjectCollection("payplanentry");
        // Each row is {amount, percent}. Amounts 320 + 380 + 300 make 1000, equal to the plan
        // total, while percents 30 + 40 + 20 make only 90, leaving the selected row's percent to
        // adjust.
        String[][] rows = {{"320", "30"}, {"380", "40"}, {"300", "20"}};
        for (String[] row : rows) {
            DynamicObject entry = new DynamicObject(payPlans.getDynamicObjectType());
            entry.set("payamount", new BigDecimal(row[0]));
            entry.set("paypercent", new BigDecimal(row[1]));
            // Ties each row to the saved pay item by its key.
            entry.set("conpayitemid", payItem.getPkValue());
            payPlans.add(entry);
        }

        ContractValidateResult payCheck = ContractValidateHelper.checkPayAmount(payPlans);
        System.out.println("checkPayAmount: error=" + payCheck.isError() + ", message=" + payCheck.getMessage());

        MemoryFormView view = new MemoryFormView(plan);
        ((EntryGrid) view.getControl("payplanentry")).selectRows(2);
        // Tells adjustPayPlan which plan field plays each role; the direction picks the pay
        // wording for its messages.
        Map<String, String> params = new HashMap<>();
        params.put(ContractEditHelper.PLAN_ENTRY, "payplanentry");
        params.put(ContractEditHelper.PERCENT_MODEL, "percentmodel");
        params.put(ContractEditHelper.PAY_PERCENT, "paypercent");
        params.put(ContractEditHelper.PAY_AMOUNT, "payamount");
        params.put(ContractEditHelper.ORIGINAL_OF_TAX_AMOUNT, "originaloftaxamount");
        params.put(ContractEditHelper.DIRECTION, PayDirectionEnum.OUT.getValue());
        ContractEditHelper.adjustPayPlan(view, params);
        System.out.println("adjustPayPlan: row 3 percent=" + view.getModel().getValue("paypercent", 2));

        // The second argument is passed as null.
        BigDecimal settled = new MultiSettleAmtService().getMultiTotalSettleOfTaxAmt(org, null, contract);
        System.out.println("getMultiTotalSettleOfTaxAmt: " + settled);
    }

    /**
     * Builds an object of the entity with one field set, saves it at once and returns it holding
     * its key, so later set() calls need another save.
     */
    private static DynamicObject saved(String entity, String field, Object value) {
        DynamicObject object = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        object.set(field, value);
        save(object);
        return object;
    }

    private static void save(DynamicObject object) {
        SaveServiceHelper.save(new DynamicObject[]{object});
    }
}
