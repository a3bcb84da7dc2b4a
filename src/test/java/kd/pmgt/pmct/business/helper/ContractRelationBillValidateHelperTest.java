/*
 * Checks ContractRelationBillValidateHelper, the submit checks that compare a bill's payment or
 * collection plan rows with the plan requirement, with the contract total and with the amounts
 * already booked against each plan item. Each check returns a result with an error flag and a
 * message, read here through assertResult. The message wording follows the pay direction: 付款 for
 * OUT, 收款 for IN. Plan rows come from the fixtures' plan helper, which fills the named amount
 * field.
 */
package kd.pmgt.pmct.business.helper;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.pmgt.pmbs.common.enums.PayDirectionEnum;
import kd.pmgt.pmct.business.Fixtures;

class ContractRelationBillValidateHelperTest extends Fixtures {
    private static final String OUT = PayDirectionEnum.OUT.getValue();
    private static final String IN = PayDirectionEnum.IN.getValue();

    @Test
    void planIsRequiredWhenTheAppChargesByPlan() {
        // With the app parameter chargebyplan not yet set, an empty plan passes.
        assertResult(false, "", ContractRelationBillValidateHelper.chargeByPlanNeedPlanEntry(plan("payamountoftax"), OUT));
        SystemParamServiceHelper.setAppParameter("pmct", "chargebyplan", "true");
        assertResult(true, "请填写付款计划。", ContractRelationBillValidateHelper.chargeByPlanNeedPlanEntry(plan("payamountoftax"), OUT));
        assertResult(true, "请填写收款计划。", ContractRelationBillValidateHelper.chargeByPlanNeedPlanEntry(plan("payamountoftax"), IN));
        // Any rows satisfy the requirement, even ones with zero amounts.
        assertResult(false, "", ContractRelationBillValidateHelper.chargeByPlanNeedPlanEntry(plan("payamountoftax", "0", "5"), OUT));
    }

    @Test
    void planIsRequiredWhenTheContractTypeIsEnabledAndChargesByPlan() {
        // Here the requirement comes from the contract's type, which must be both enabled and set
        // to charge by plan.
        DynamicObject chargingType = saved("pmct_conttype", "enable", true, "chargebyplan", true);
        DynamicObject disabledType = saved("pmct_conttype", "enable", false, "chargebyplan", true);
        DynamicObject bill = obj("pmct_incontractrevision", "contract", saved("pmct_incontract", "contracttype", chargingType));
        assertResult(true, "请填写收款计划。", ContractRelationBillValidateHelper.chargeByPlanNeedPlanEntry(bill, "planentry", IN));
        // Two plan rows are enough to clear the error.
        row(bill, "planentry");
        row(bill, "planentry");
        assertResult(false, "", ContractRelationBillValidateHelper.chargeByPlanNeedPlanEntry(bill, "planentry", IN));

        DynamicObject other = obj("pmct_outcontractrevision", "contract", saved("pmct_outcontract", "contracttype", disabledType));
        assertResult(false, "", ContractRelationBillValidateHelper.chargeByPlanNeedPlanEntry(other, "planentry", OUT));
    }

    @Test
    void planTotalMustEqualTheContractAmount() {
        // Sums compare by value, so 60 + 40.0 matches 100.00 despite the differing scales; an
        // empty plan is not checked against the total.
        assertResult(false, "", ContractRelationBillValidateHelper.checkOriginalOfTaxAmount(bd("100.00"), plan("payamountoftax", "60", "40.0"), OUT));
        assertResult(false, "", ContractRelationBillValidateHelper.checkOriginalOfTaxAmount(bd("100"), plan("payamountoftax"), OUT));
        assertResult(true, "提交失败，付款计划含税金额合计不等于含税合同总金额，请修改。",
                ContractRelationBillValidateHelper.checkOriginalOfTaxAmount(bd("100"), plan("payamountoftax", "60", "41"), OUT));
        // For IN the helper reads a different amount field than payamountoftax, so these rows sum
        // to 0 and fail.
        assertResult(true, "提交失败，收款计划含税金额合计不等于含税合同总金额，请修改。",
                ContractRelationBillValidateHelper.checkOriginalOfTaxAmount(bd("100"), plan("payamountoftax", "60", "40"), IN));
    }

    @Test
    void planRowsAreRoundedToTheCurrencyBeforeSumming() {
        DynamicObject currency = obj("bd_currency", "amtprecision", 2);
        // Each 33.335 rounds to 33.34 at the currency's two places, so the sum is 100.02; without
        // a currency the raw sum 100.005 is compared.
        DynamicObjectCollection rows = plan("incomeamountoftax", "33.335", "33.335", "33.335");
        assertFalse(ContractRelationBillValidateHelper.checkOriginalOfTaxAmount(currency, bd("100.02"), rows, IN).isError());
        assertTrue(ContractRelationBillValidateHelper.checkOriginalOfTaxAmount(currency, bd("100.005"), rows, IN).isError());
        assertFalse(ContractRelationBillValidateHelper.checkOriginalOfTaxAmount(null, bd("100.005"), rows, IN).isError());
    }

    @Test
    void payRowsMayNotFallBelowPaidReimbursedOrApplied() {
        // Row 1 (250) is below paid 300 and applied 350 but not reimbursed 200; for row 3 (280),
        // whose item has paid and reimbursed both at 300, only the reimbursed message is expected;
        // row 2 (400) passes and row 4 has no plan item.
        DynamicObject paidItem = saved("pmbs_contractpayitem", "paidcomamt", bd("300"), "reimbursedcomamt", bd("200"), "appliedcomamt", bd("350"));
        DynamicObject tiedItem = saved("pmbs_contractpayitem", "paidcomamt", bd("300"), "reimbursedcomamt", bd("300"));
        DynamicObjectCollection rows = plan("payamountoftax", "250", "400", "280", "0");
        rows.get(0).set("conplanitemid", paidItem.getPkValue().toString());
        rows.get(1).set("conplanitemid", paidItem.getPkValue().toString());
        rows.get(2).set("conplanitemid", tiedItem.getPkValue().toString());
        assertResult(true, "付款计划第1项，含税金额小于该项已付款金额（含在途）。\n"
                        + "付款计划第1项，含税金额小于该项已申请金额（含在途）。\n"
                        + "付款计划第3项，含税金额小于该项已报销金额（含在途）。",
                ContractRelationBillValidateHelper.checkPayAmount(rows));
        // Removing index 0 and then index 1 leaves the 400 and 0 rows, which pass.
        rows.remove(0);
        rows.remove(1);
        assertResult(false, "", ContractRelationBillValidateHelper.checkPayAmount(rows));
    }

    @Test
    void collectRowsMayNotFallBelowCollectedOrApplied() {
        DynamicObject item = saved("pmbs_contractcollectitem", "collectedcomamt", bd("300"), "appliedcomamt", bd("350"));
        // Against collected 300 and applied 350: 320 fails only the applied check, 350 passes and
        // 200 fails both; each message begins with a newline.
        DynamicObjectCollection rows = plan("incomeamountoftax", "320", "350", "200");
        rows.forEach(row -> row.set("conplanitemid", item.getPkValue().toString()));
        assertResult(true, "\n收款计划第1项，含税金额小于该项已请款金额（含在途）。"
                        + "\n收款计划第3项，含税金额小于该项已收款金额（含在途）,不能提交，请修改数据后重新提交。"
                        + "\n收款计划第3项，含税金额小于该项已请款金额（含在途）。",
                ContractRelationBillValidateHelper.checkCollectAmount(rows));
        // Only the 350 row is left.
        rows.remove(0);
        rows.remove(1);
        assertResult(false, "", ContractRelationBillValidateHelper.checkCollectAmount(rows));
    }
}
