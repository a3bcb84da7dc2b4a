/*
 * Tests ContractEditHelper against in-memory views, objects and metadata. Plan tests build an
 * outgoing contract totalling 1000 with pay-plan rows through planView, and the field-name map
 * through params. They then check adjusting and recounting in percent and amount modes, including
 * the tips and errors the view records. Other tests cover the visible setting passed to an
 * operation, rolling back list amounts moved by more than one, recomputing list-row amounts,
 * prices and tax, and rebuilding list tabs from the contract type. assertAmount ignores scale;
 * assertEquals on BigDecimal pins it.
 */
package kd.pmgt.pmct.business.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.MemoryFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.pmgt.pmbs.common.enums.PayDirectionEnum;
import kd.pmgt.pmct.business.Fixtures;

class ContractEditHelperTest extends Fixtures {
    /** A plan form: rows of percent and amount pairs, the given rows selected. */
    private static MemoryFormView planView(boolean percentModel, String[][] rows, int... selected) {
        // Rows are {percent, amount}, the reverse of the example's order; selected indexes are
        // zero-based.
        DynamicObject contract = obj("pmct_outcontract", "percentmodel", percentModel, "originaloftaxamount", bd("1000"));
        for (String[] row : rows) {
            row(contract, "payplanentry", "paypercent", bd(row[0]), "payamount", bd(row[1]));
        }
        MemoryFormView view = new MemoryFormView(contract);
        ((EntryGrid) view.getControl("payplanentry")).selectRows(selected);
        return view;
    }

    /**
     * Maps each role key the plan methods read to this form's field names. Only the direction
     * varies, and it decides whether messages speak of pay or collection percentages.
     */
    private static Map<String, String> params(PayDirectionEnum direction) {
        Map<String, String> params = new HashMap<>();
        params.put(ContractEditHelper.PLAN_ENTRY, "payplanentry");
        params.put(ContractEditHelper.PERCENT_MODEL, "percentmodel");
        params.put(ContractEditHelper.PAY_PERCENT, "paypercent");
        params.put(ContractEditHelper.PAY_AMOUNT, "payamount");
        params.put(ContractEditHelper.ORIGINAL_OF_TAX_AMOUNT, "originaloftaxamount");
        params.put(ContractEditHelper.DIRECTION, direction.getValue());
        return params;
    }

    @Test
    void theSelectedRowAbsorbsTheRemainder() {
        // Percent mode, with percents 30 + 30 + 40 = 100 and rows 2 and 0 selected. Row 2's amount
        // becomes 400: 1000 less 300 and 300, which is also 40% of 1000.
        MemoryFormView view = planView(true, new String[][]{{"30", "300"}, {"30", "300"}, {"40", "0"}}, 2, 0);
        ContractEditHelper.adjustPayPlan(view, params(PayDirectionEnum.OUT));
        assertAmount("400", view.getModel().getValue("payamount", 2));

        // Amount mode, with amounts summing to 1000: the selected row's percent becomes 40, that
        // is 100 less 30 and 30, with no error recorded.
        view = planView(false, new String[][]{{"30", "300"}, {"30", "300"}, {"0", "400"}}, 2);
        ContractEditHelper.adjustPayPlan(view, params(PayDirectionEnum.OUT));
        assertAmount("40", view.getModel().getValue("paypercent", 2));
        assertTrue(view.getErrors().isEmpty());
    }

    @Test
    void nothingIsAdjustedWithoutASelectedRowOrWhenTheSumsAreOff() {
        // Percents sum to 90 and amounts to 900, so both mode checks fail.
        String[][] rows = {{"30", "300"}, {"30", "300"}, {"30", "300"}};
        // With no row selected, only a tip is shown and no error.
        MemoryFormView view = planView(true, rows);
        ContractEditHelper.adjustPayPlan(view, params(PayDirectionEnum.OUT));
        assertEquals(List.of("请选中一条计划行。"), view.getTips());

        // With row 2 selected, each failed sum check adds one error. OUT uses pay wording and IN
        // collection wording; the amount check runs after switching to amount mode.
        view = planView(true, rows, 2);
        ContractEditHelper.adjustPayPlan(view, params(PayDirectionEnum.OUT));
        ContractEditHelper.adjustPayPlan(view, params(PayDirectionEnum.IN));
        view.getModel().setValue("percentmodel", false);
        ContractEditHelper.adjustPayPlan(view, params(PayDirectionEnum.OUT));
        assertEquals(List.of("计划面板中的“付款比例”之和不等于100%。", "计划面板中的“收款比例”之和不等于100%。",
                "计划面板中的“含税金额”之和不等于含税合同总金额。"), view.getErrors());
        // Failed checks leave the selected row's amount and percent as they were.
        assertAmount("300", view.getModel().getValue("payamount", 2));
        assertAmount("30", view.getModel().getValue("paypercent", 2));
    }

    @Test
    void recountFillsAmountsFromPercentagesOrPercentagesFromAmounts() {
        // Percent mode: amount is that percent of 1000, so 25 gives 250 and 75 gives 750; the row
        // with percent 0 keeps its amount 7.
        MemoryFormView view = planView(true, new String[][]{{"25", "1"}, {"0", "7"}, {"75", "1"}});
        ContractEditHelper.recountPayPlan(view, params(PayDirectionEnum.OUT));
        assertAmount("250", view.getModel().getValue("payamount", 0));
        assertAmount("7", view.getModel().getValue("payamount", 1));
        assertAmount("750", view.getModel().getValue("payamount", 2));

        // Amount mode: 250 of 1000 gives 25 percent; the row with amount 0 keeps its percent 9.
        view = planView(false, new String[][]{{"1", "250"}, {"9", "0"}});
        ContractEditHelper.recountPayPlan(view, params(PayDirectionEnum.OUT));
        assertAmount("25", view.getModel().getValue("paypercent", 0));
        assertAmount("9", view.getModel().getValue("paypercent", 1));
    }

    @Test
    void theItemsVisibleSettingIsPassedToTheOperation() {
        // One control has a non-blank visible setting and one a blank setting; the third item has
        // no control.
        MetadataDao.register(new FormMetadata("pmct_outcontract",
                List.of(new ControlAp<>("amount", "0,1"), new ControlAp<>("remark", " "))));
        String[] variables = new String[3];
        String[] items = {"amount", "remark", "nosuchitem"};
        for (int i = 0; i < items.length; i++) {
            FormOperate operate = new FormOperate();
            ContractEditHelper.setCheckParameter(new BeforeDoOperationEventArgs(operate), "pmct_outcontract", items[i]);
            variables[i] = operate.getOption().getVariableValue("visible");
        }
        // Non-blank gives "true", blank gives "false", and an unknown item sets no variable.
        assertEquals(Arrays.asList("true", "false", null), Arrays.asList(variables));
    }

    @Test
    void anAmountTweakedBeyondOneIsRolledBack() {
        MemoryFormView view = new MemoryFormView(obj("pmct_outcontractrevision"));
        // The row already holds 101; each call passes the new and old amount, the field and the
        // row index.
        DynamicObject row = row(view.getModel().getDataEntity(true), "listentry", "amount", bd("101"));
        // A change of exactly 1 is inside the tolerance, so nothing is rolled back and no tip is
        // shown.
        assertFalse(ContractEditHelper.amountRollback(view, row, bd("101"), bd("100"), "amount", 2));
        assertAmount("101", row.get("amount"));
        assertTrue(view.getTips().isEmpty());

        // Strings are accepted too. 98.9 against 100 is off by 1.1, so the row reverts to 100 and
        // the tip names row 3, index 2 plus one.
        assertTrue(ContractEditHelper.amountRollback(view, row, "98.9", "100", "amount", 2));
        assertAmount("100", row.get("amount"));
        // A null old amount counts as 0. 5 is beyond tolerance, so the row is set to 0 and the tip
        // names row 1.
        assertTrue(ContractEditHelper.amountRollback(view, row, bd("5"), null, "amount", 0));
        assertAmount("0", row.get("amount"));
        assertEquals(List.of("清单分录第3行，调整金额超出微调容差范围[-1，1]，请重新修改。",
                "清单分录第1行，调整金额超出微调容差范围[-1，1]，请重新修改。"), view.getTips());
    }

    private static DynamicObjectCollection listRows(String[][] rows) {
        // Each row is {qty, oftax, amount, taxrate, priceoftax, price}.
        DynamicObject bill = obj("pmct_outcontractrevision");
        for (String[] row : rows) {
            row(bill, "listentry", "qty", bd(row[0]), "oftax", bd(row[1]), "amount", bd(row[2]), "taxrate", bd(row[3]),
                    "priceoftax", bd(row[4]), "price", bd(row[5]));
        }
        return bill.getDynamicObjectCollection("listentry");
    }

    /**
     * With byAmount set, taxed picks the input amount, as the first two cases show: oftax when
     * true, amount when false. Tax goes to the field named last.
     */
    private static void reset(DynamicObjectCollection rows, boolean byAmount, boolean taxed, DynamicObject currency) {
        ContractEditHelper.resetEntryAmountField(rows, byAmount, taxed, currency, "qty", "oftax", "amount", "taxrate",
                "priceoftax", "price", "tax");
    }

    private static void assertRow(DynamicObject row, String... expected) {
        // Expected values follow this field order.
        String[] fields = {"oftax", "amount", "priceoftax", "price", "tax"};
        for (int i = 0; i < fields.length; i++) {
            assertAmount(expected[i], row.getBigDecimal(fields[i]));
        }
    }

    @Test
    void listAmountsAreRecomputedByAmountOrByPrice() {
        // Amount precision 2 and price precision 4 set the scales checked below.
        DynamicObject currency = obj("bd_currency", "amtprecision", 2, "priceprecision", 4);
        DynamicObjectCollection rows = listRows(new String[][]{{"3", "113", "0", "13", "0", "0"}, {"0", "226", "0", "13", "9", "8"}});
        // By amount, tax-inclusive. Row 0 gives amount 113 / 1.13 = 100.00, tax 13.00, priceoftax
        // 113 / 3 = 37.6667 and price 100 / 3 = 33.3333. Row 1 has quantity 0: its amount and tax
        // are still derived, 200.00 and 26.00, but its prices 9 and 8 are kept.
        reset(rows, true, true, currency);
        // assertEquals on BigDecimal also compares scale, pinning two decimals here and four on
        // the prices.
        assertEquals(bd("100.00"), rows.get(0).getBigDecimal("amount"));
        assertEquals(bd("37.6667"), rows.get(0).getBigDecimal("priceoftax"));
        assertEquals(bd("33.3333"), rows.get(0).getBigDecimal("price"));
        assertEquals(bd("13.00"), rows.get(0).getBigDecimal("tax"));
        assertRow(rows.get(1), "226", "200.00", "9", "8", "26.00");

        rows = listRows(new String[][]{{"4", "0", "100", "13", "0", "0"}});
        // By amount from the net side, with no currency. 100 at 13 percent gives oftax 113 and tax
        // 13, and quantity 4 gives prices 28.25 and 25.
        reset(rows, true, false, null);
        assertRow(rows.get(0), "113", "100", "28.25", "25", "13");
        // With no currency, the price scale falls back to 10.
        assertEquals(10, rows.get(0).getBigDecimal("priceoftax").scale());

        rows = listRows(new String[][]{{"3", "1", "1", "13", "10", "8"}});
        // By price: amounts are quantity times the given prices, 3 × 10 = 30 and 3 × 8 = 24. Tax
        // is their difference, 6, and both prices stay as given.
        reset(rows, false, true, currency);
        assertRow(rows.get(0), "30", "24", "10", "8", "6");
    }

    @Test
    void listTabsAreRebuiltFromTheContractTypeForTheModelsInUse() {
        DynamicObject type = obj("pmct_conttype");
        // Four configs with rules 00, 01, 02 and 09, named tab0 to tab3.
        String[] rules = {"00", "01", "02", "09"};
        for (int i = 0; i < rules.length; i++) {
            row(type, "listconfigentry", "tabname", "tab" + i, "computerule", rules[i]);
        }
        save(type);
        DynamicObjectCollection configs = type.getDynamicObjectCollection("listconfigentry");
        DynamicObject contract = saved("pmct_outcontract", "contracttype", type);
        for (int i : new int[]{0, 2, 3}) {
            // This contract's list records use configs 0, 2 and 3, keyed by the contract id as a
            // string.
            saved("pmct_contractlist", "contractid", contract.getPkValue().toString(), "listingmodel", configs.get(i).getPkValue());
        }
        // A record for another contract id uses config 1, which must stay out.
        saved("pmct_contractlist", "contractid", "1", "listingmodel", configs.get(1).getPkValue());
        DynamicObject form = obj("pmct_outcontract");
        // An old row that the rebuild should replace.
        row(form, "listmodelentry", "modelname", "old");
        DynamicObjectCollection listModels = form.getDynamicObjectCollection("listmodelentry");

        ContractEditHelper.setNewListModel(contract.getPkValue(), listModels);

        // Only the configs this contract uses, in config order, replace the old row.
        assertEquals(List.of("tab0", "tab2", "tab3"), listModels.stream().map(it -> it.getString("modelname")).toList());
        // Rule 00 gives "(+)", rule 02 gives "(0)", and rule 09 leaves cmptype unset.
        assertEquals(Arrays.asList("(+)", "(0)", null), listModels.stream().map(it -> it.getString("cmptype")).toList());
        // Each row keeps its config key in listmodelid.
        assertEquals(configs.get(2).getPkValue(), listModels.get(1).get("listmodelid"));

        // A contract whose type has no configs leaves the existing three rows untouched.
        DynamicObject bareContract = saved("pmct_outcontract", "contracttype", saved("pmct_conttype"));
        ContractEditHelper.setNewListModel(bareContract.getPkValue(), listModels);
        assertEquals(3, listModels.size());
    }
}
