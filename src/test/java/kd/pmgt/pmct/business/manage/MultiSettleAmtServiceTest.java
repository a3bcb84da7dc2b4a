/*
 * Checks the per-contract sums that MultiSettleAmtService reads from saved bills. Each test saves
 * a few bills of one org, then asserts the totals the service gives for different project, period,
 * supplier and multi-contract arguments. Before each test the setup saves an org, a project, two
 * contracts, a period and a supplier, and the helpers bill, entry and multi build on those
 * objects. Each test also saves rows that must be left out, such as an unchecked bill, a row of
 * otherContract, or a bill of a later period or another org, so every expected value is the sum of
 * the rows that remain.
 */
package kd.pmgt.pmct.business.manage;

import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.pmgt.pmct.business.Fixtures;

class MultiSettleAmtServiceTest extends Fixtures {
    private final MultiSettleAmtService service = new MultiSettleAmtService();
    private DynamicObject org;
    private DynamicObject project;
    private DynamicObject contract;
    /**
     * A second contract whose rows carry large amounts such as 70 or 999, so any of them leaking
     * into a total for contract would show at once.
     */
    private DynamicObject otherContract;
    private DynamicObject period;
    private DynamicObject supplier;

    @BeforeEach
    void data() {
        org = saved("bos_org");
        project = saved("pmas_project");
        contract = saved("pmct_outcontract");
        otherContract = saved("pmct_outcontract");
        // A period-scoped query must skip a bill of a period with a later end date: in
        // settlementTotals the 30 of the later period drops out of getMultiSettleAmount's 300.
        period = saved("bd_period", "enddate", new Date(2_000_000_000_000L));
        supplier = saved("bd_supplier");
    }

    /** A checked bill of the org, with fields given as name, value pairs. */
    private DynamicObject bill(String entity, Object... fields) {
        DynamicObject bill = obj(entity, fields);
        bill.set("org", org);
        // A bill is checked (C) unless the caller passes its own billstatus; tests pass "A" to
        // make a bill the totals must skip.
        if (bill.get("billstatus") == null) {
            bill.set("billstatus", "C");
        }
        return bill;
    }

    /**
     * Adds a row to the bill's "entryentity" that names entryContract and puts the amount, parsed
     * by bd, in the given field; extra name, value pairs such as contpro or contpartb go on the
     * row.
     */
    private DynamicObject entry(DynamicObject bill, DynamicObject entryContract, String field, String amount, Object... fields) {
        DynamicObject entry = row(bill, "entryentity", fields);
        entry.set("entrycontract", entryContract);
        entry.set(field, bd(amount));
        return entry;
    }

    /**
     * A copy of contract flagged ismulticontract, so a test can ask for the multi-contract totals
     * of the same bills.
     */
    private DynamicObject multi() {
        DynamicObject multi = contract.copy();
        multi.set("ismulticontract", true);
        return multi;
    }

    @Test
    void settlementTotals() {
        DynamicObject later = saved("bd_period", "enddate", new Date(2_100_000_000_000L));
        save(bill("pmct_outcontract_settle", "contract", contract, "project", project, "period", period, "settleoftaxamount", bd("100"), "contpartb", supplier));
        save(bill("pmct_outcontract_settle", "contract", contract, "period", period, "settleoftaxamount", bd("200")));
        save(bill("pmct_outcontract_settle", "contract", contract, "project", project, "period", later, "settleoftaxamount", bd("30")));
        save(bill("pmct_outcontract_settle", "contract", contract, "period", period, "settleoftaxamount", bd("50"), "billstatus", "A"));
        save(bill("pmct_outcontract_settle", "contract", otherContract, "period", period, "settleoftaxamount", bd("70")));

        // 330 = 100 + 200 + 30; the unchecked 50 and otherContract's 70 are not counted.
        assertAmount("330", service.getMultiTotalSettleOfTaxAmt(org, null, contract));
        // Only the bills naming project count: 100 + 30 = 130.
        assertAmount("130", service.getMultiTotalSettleOfTaxAmt(org, project, contract));
        // 300 = 100 + 200: the later period's 30 drops out, and the supplier does not filter a
        // contract that is not multi, since the 200 bill has no contpartb.
        assertAmount("300", service.getMultiSettleAmount(org, null, contract, period, supplier));
        // For a multi contract the supplier filters: only the 100 bill has contpartb supplier.
        assertAmount("100", service.getMultiSettleAmount(org, null, multi(), period, supplier));
        // With a null supplier the multi contract is not filtered by supplier, giving 100 + 200
        // again.
        assertAmount("300", service.getMultiSettleAmount(org, null, multi(), period, null));
    }

    @Test
    void paymentApplyTotals() {
        DynamicObject single = bill("pmct_applymentpay", "contract", contract, "project", project, "period", period,
                "supplier", supplier, "curpaytotal", bd("100"));
        row(single, "paydetailentry", "curpayamtoftax", bd("60"));
        row(single, "paydetailentry", "curpayamtoftax", bd("45"));
        save(single);
        DynamicObject apply = bill("pmct_paymentapply", "period", period);
        entry(apply, contract, "applyoftaxamount", "30", "contpro", project, "contpartb", supplier);
        entry(apply, contract, "applyoftaxamount", "20");
        entry(apply, otherContract, "applyoftaxamount", "999");
        save(apply);

        // 150 = curpaytotal 100 + entries 30 + 20; the detail rows 60 and 45 are not added here.
        assertAmount("150", service.getMultiTotalApplyOfTaxAmount(org, null, contract));
        // 135 = detail rows 60 + 45 + the entry of 30 that names project.
        assertAmount("135", service.getMultiPayApplyAmount(org, project, contract, period, null));
        // 125 = 105 + 20: with a null project the entry carrying contpro drops out, while the
        // single bill's detail rows still count.
        assertAmount("125", service.getMultiPayApplyAmount(org, null, contract, period, null));
        assertAmount("135", service.getMultiPayApplyAmount(org, project, multi(), period, supplier));
    }

    @Test
    void paymentTotals() {
        DynamicObject register = bill("pmct_paymentregister", "period", period);
        entry(register, contract, "thispaymentoftaxamount", "100", "contpartb", supplier, "contpro", project);
        entry(register, contract, "thispaymentoftaxamount", "50", "contpartb", saved("bd_supplier"));
        entry(register, otherContract, "thispaymentoftaxamount", "999", "contpartb", supplier);
        save(register);

        assertAmount("150", service.getMultiTotalPayOfTaxAmt(org, null, contract));
        DynamicObject multi = multi();
        // A multi contract with no partb set matches no row and totals 0.
        assertAmount("0", service.getMultiTotalPayOfTaxAmt(org, null, multi));
        multi.set("partb", supplier);
        // With partb set to supplier, only the row of that supplier (100) counts; the 50 row names
        // another supplier.
        assertAmount("100", service.getMultiTotalPayOfTaxAmt(org, null, multi));

        assertAmount("100", service.getMultiPayAmount(org, project, contract, period, null));
        // A null project leaves only the row without contpro, the 50.
        assertAmount("50", service.getMultiPayAmount(org, null, contract, period, null));
        // 0: the supplier's row carries contpro, so a null project drops it, and the 50 row names
        // another supplier.
        assertAmount("0", service.getMultiPayAmount(org, null, multi, period, supplier));
        assertAmount("100", service.getMultiPayAmount(org, project, multi, period, supplier));
        // Unlike getMultiSettleAmount, a multi contract with a null supplier gives 0 here rather
        // than lifting the supplier filter.
        assertAmount("0", service.getMultiPayAmount(org, project, multi, period, null));
    }

    @Test
    void incomeTotals() {
        DynamicObject register = bill("pmct_incomeregister", "project", project, "period", period);
        entry(register, contract, "receiptoftaxamount", "100", "contpro", project);
        entry(register, contract, "receiptoftaxamount", "40");
        entry(register, otherContract, "receiptoftaxamount", "999");
        save(register);
        // The 7 on this unchecked bill is kept out of every income total.
        DynamicObject unchecked = bill("pmct_incomeregister", "billstatus", "A", "period", period);
        entry(unchecked, contract, "receiptoftaxamount", "7");
        save(unchecked);

        assertAmount("140", service.getTotalRealOfTaxAmount(org, null, contract));
        // Both rows count with project too, as the bill's header names project: 100 + 40 = 140.
        assertAmount("140", service.getTotalRealOfTaxAmount(org, project, contract));
        // The period query goes by the row's contpro: only the 100 row names project, and the 40
        // row alone matches a null project.
        assertAmount("100", service.getMultiIncomeAmount(org, project, contract, period));
        assertAmount("40", service.getMultiIncomeAmount(org, null, contract, period));
    }

    @Test
    void incomeApplyTotals() {
        DynamicObject apply = bill("pmct_incomeapply", "project", project, "period", period);
        entry(apply, contract, "applyoftaxamount", "30", "contpro", project);
        entry(apply, contract, "applyoftaxamount", "20");
        entry(apply, otherContract, "applyoftaxamount", "999");
        save(apply);
        DynamicObject elsewhere = bill("pmct_incomeapply", "period", period);
        // Replaces the org that bill() set, so this bill's 5 counts only when the org argument is
        // null, as in the 55 below.
        elsewhere.set("org", saved("bos_org"));
        entry(elsewhere, contract, "applyoftaxamount", "5");
        save(elsewhere);

        assertAmount("50", service.getIncomeApplyTaxAmtSum(org, null, period, contract));
        assertAmount("55", service.getIncomeApplyTaxAmtSum(null, null, period, contract));
        assertAmount("50", service.getIncomeApplyTaxAmtSum(org, project, period, contract));
        // The row with contpro project gives 30, and the row without it gives 20 for a null
        // project.
        assertAmount("30", service.getMultiIncomeApplyAmount(org, project, contract, period));
        assertAmount("20", service.getMultiIncomeApplyAmount(org, null, contract, period));
    }
}
