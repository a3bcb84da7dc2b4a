/*
 * Tests ContractSettleHelper on an in-memory form view of an outgoing contract settlement. One
 * part checks which pay-item rows of itementry stay editable; the other checks how a formula pay
 * item is recomputed when an item it uses changes. The view records an enable flag per field and
 * row, with null meaning the flag was never set.
 */
package kd.pmgt.pmct.business.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MemoryFormView;
import kd.pmgt.pmct.business.Fixtures;

class ContractSettleHelperTest extends Fixtures {
    @Test
    void itemRowsUsedByDetailsOrListsAreLockedAndTheRestEnabled() {
        DynamicObject payItem = saved("pmct_payitem");
        DynamicObject settle = obj("pmct_outcontractsettle", "contract", saved("pmct_outcontract"), "ismultirate", false);
        // Rows 0 to 2 share one pay item; row 3 has none.
        for (int i = 0; i < 3; i++) {
            row(settle, "itementry", "payitem", payItem);
        }
        row(settle, "itementry", "payitem", null);
        // Saving first gives the item rows the pks that the detail and list rows reference.
        save(settle);
        Object[] pks = settle.getDynamicObjectCollection("itementry").stream().map(DynamicObject::getPkValue).toArray();
        // Row 0 is referenced by a pay-item detail and row 1 by a list row under listmodelentry;
        // row 2 is referenced by nothing.
        row(settle, "payitemdetailentry", "itemid", pks[0]);
        row(row(settle, "listmodelentry"), "listentry", "payitemid", pks[1]);
        MemoryFormView view = new MemoryFormView(settle);

        ContractSettleHelper.setEnableItementry(view);

        // Each of these six fields is locked on rows 0 and 1, enabled on row 2 and left unset on
        // the row without a pay item.
        for (String key : new String[]{"paybudgetitem", "oftaxamount", "amount", "rate", "itemrate", "taxamt"}) {
            assertEquals(Boolean.FALSE, view.getEnable(key, 0));
            assertEquals(Boolean.FALSE, view.getEnable(key, 1));
            assertEquals(Boolean.TRUE, view.getEnable(key, 2));
            assertNull(view.getEnable(key, 3));
        }
    }

    @Test
    void nothingIsSetBeforeAContractIsChosen() {
        DynamicObject settle = obj("pmct_outcontractsettle", "ismultirate", false);
        row(settle, "itementry", "payitem", saved("pmct_payitem"));
        MemoryFormView view = new MemoryFormView(save(settle));
        ContractSettleHelper.setEnableItementry(view);
        // Without a contract on the bill no flag is set.
        assertNull(view.getEnable("amount", 0));
    }

    @Test
    void changingAnItemRecomputesTheFormulaItemsThatUseIt() {
        DynamicObject itemA = saved("pmct_payitem");
        DynamicObject itemB = saved("pmct_payitem");
        // Formula: itemA × 1 under operation 01 and itemB × 0.5 under 02; the recompute below
        // gives 100 × 1 − 40 × 0.5 = 80, so 01 adds and 02 subtracts.
        DynamicObject formulaItem = obj("pmct_payitem", "iscompute", true);
        row(formulaItem, "entryentity", "item", itemA, "operation", "01", "percent", bd("1"));
        row(formulaItem, "entryentity", "item", itemB, "operation", "02", "percent", bd("0.5"));
        save(formulaItem);
        DynamicObject settle = obj("pmct_outcontractsettle");
        row(settle, "itementry", "payitem", itemA, "oftaxamount", bd("100"));
        row(settle, "itementry", "payitem", itemB, "oftaxamount", bd("40"));
        row(settle, "itementry", "payitem", formulaItem, "oftaxamount", bd("0"));
        // A newly added row with no pay item chosen yet is passed over.
        row(settle, "itementry", "payitem", null);
        MemoryFormView view = new MemoryFormView(settle);

        // The formula item itself is used by no formula: nothing moves.
        ContractSettleHelper.checkNeedReComputeItem(2, view);
        assertEquals(bd("0"), view.getModel().getValue("oftaxamount", 2));

        // Changing row 1 (itemB) reaches the formula item on row 2.
        ContractSettleHelper.checkNeedReComputeItem(1, view);
        assertAmount("80", view.getModel().getValue("oftaxamount", 2));
    }
}
