/*
 * Tests InContractFundPlanningService, the income side of the monthly fund plan, whose
 * incontractplanentity rows each plan one income contract. The tests cover the statistic
 * dimensions and the chart, loading a contract's collect items under a row, and the contract
 * picker's filter. They also cover copying contract figures into rows, spreading an amount over
 * selected rows and summing period amounts. Each test builds the plan in memory and drives the
 * service through a MemoryFormView or a MemoryDataModel, with related records saved through the
 * shared fixtures.
 */
package kd.pmgt.pmct.business.manage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.MemoryDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MemoryFormView;
import kd.bos.form.chart.ItemValue;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.pmgt.pmbs.common.enums.NodeSettingSourceEnum;
import kd.pmgt.pmbs.common.enums.PayDirectionEnum;
import kd.pmgt.pmct.business.Fixtures;

class InContractFundPlanningServiceTest extends Fixtures {
    private final IContractFundPlanningService service = new InContractFundPlanningService();

    /**
     * Adds a row to the plan's contract entry.
     */
    private static DynamicObject planRow(DynamicObject plan, Object... fields) {
        return row(plan, "incontractplanentity", fields);
    }

    private static java.util.Date monthsFromNow(int months) {
        // Start of the day the given number of months from today, in the system time zone, used as
        // a collect item's due date.
        return java.util.Date.from(LocalDate.now().plusMonths(months).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    @Test
    void fourStatisticDimensionsAreOffered() {
        assertEquals(List.of("parta", "org", "project", "contracttype"),
                service.initStaticDimensions().stream().map(it -> it.getValue()).toList());
        assertEquals("甲方", service.initStaticDimensions().get(0).getCaption().toString());
    }

    @Test
    void theContractsIncomeItemsAreAddedUnderTheClickedRow() {
        DynamicObject contract = saved("pmct_incontract");
        DynamicObject task = saved(NodeSettingSourceEnum.PMBS_TASK.getValue(), "completionstatus", "done");
        // Only the clicked row's contract counts: the 999 item belongs to another contract, and
        // the task-linked item picks up the task's completion status.
        saved("pmbs_contractcollectitem", "contract", contract, "collectamount", bd("100"), "nodesetting", task,
                "nodesettingsource", NodeSettingSourceEnum.PMBS_TASK.getValue());
        saved("pmbs_contractcollectitem", "contract", contract, "collectamount", bd("200"));
        saved("pmbs_contractcollectitem", "contract", saved("pmct_incontract"), "collectamount", bd("999"));
        DynamicObject plan = obj("pmct_monthlyfundplan");
        planRow(plan, "incontract", saved("pmct_incontract"));
        DynamicObject clicked = planRow(plan, "incontract", contract);
        row(clicked, "subincomeitementity", "incomeamountoftax", bd("1"));

        // 1 is the clicked row's index; row 0 holds another contract.
        service.loadPayItemEntry(new MemoryFormView(plan), 1);

        DynamicObjectCollection items = clicked.getDynamicObjectCollection("subincomeitementity");
        // New items are appended after the existing one, in the order 100, 200.
        assertEquals(List.of(bd("1"), bd("100"), bd("200")), items.stream().map(it -> it.getBigDecimal("incomeamountoftax")).toList());
        assertEquals("done", items.get(1).getString("in_taskcompletestatus"));
        assertNull(items.get(2).get("in_taskcompletestatus"));
        // inconplanentry holds the contract pk, linking the item back to its plan row.
        assertEquals(contract.getPkValue(), items.get(2).get("inconplanentry"));
    }

    @Test
    void thePeriodPlanIsChartedByDimensionLargestFirst() {
        DynamicObject partyA = saved("bd_customer", "name", "A");
        DynamicObject partyB = saved("bd_customer", "name", "B");
        DynamicObject project = saved("pmas_project", "name", "P");
        DynamicObject plan = obj("pmct_monthlyfundplan");
        // Two rows for party A (100 and 50) and one for B (200); the last row has no project.
        planRow(plan, "parta", partyA, "inperiodplanamtstd", bd("100"), "inproject", project);
        planRow(plan, "parta", partyB, "inperiodplanamtstd", bd("200"), "inproject", project);
        planRow(plan, "parta", partyA, "inperiodplanamtstd", bd("50"));
        IDataModel model = new MemoryDataModel(plan);

        // With no dimension chosen, the service picks parta and writes it back to the model.
        assertEquals("parta", service.dimension2EntryProp(model));
        assertEquals("parta", model.getValue("dimension"));
        List<ItemValue> chart = service.getChartData(model, "parta");
        // Amounts are summed per party and sorted in descending order: B 200, then A 100 + 50 =
        // 150.
        assertEquals(List.of("B", "A"), chart.stream().map(ItemValue::getName).toList());
        assertAmount("150", chart.get(1).getValue());

        String[] props = new String[3];
        String[] dimensions = {"org", "contracttype", "project"};
        for (int i = 0; i < dimensions.length; i++) {
            model.setValue("dimension", dimensions[i]);
            props[i] = service.dimension2EntryProp(model);
        }
        // org and contracttype map to row fields prefixed with in; project maps to null.
        assertEquals(Arrays.asList("inorg", "incontracttype", null), Arrays.asList(props));

        // An empty plan yields one placeholder item with an empty name.
        List<ItemValue> empty = service.getChartData(new MemoryDataModel(obj("pmct_monthlyfundplan")), "parta");
        assertEquals(1, empty.size());
        assertEquals("", empty.get(0).getName());
    }

    private static DynamicObject contract(PayDirectionEnum direction, String status, DynamicObject org, DynamicObject project) {
        return saved("pmct_incontract", "paydirection", direction.getValue(), "billstatus", status, "org", org, "project", project);
    }

    private Set<Object> picked(MemoryFormView view) {
        // Runs the filters of the picker's list parameter against the stored income contracts to
        // see which pks they admit.
        ListShowParameter parameter = service.showContractListView(view, view.getModel(), new CloseCallBack(this, "contract"));
        return Set.of(Arrays.stream(BusinessDataServiceHelper.load("pmct_incontract", "id",
                parameter.getListFilterParameter().getQFilters().toArray(new QFilter[0]))).map(DynamicObject::getPkValue).toArray());
    }

    @Test
    void thePickerOffersCheckedIncomeContractsOfTheUsersOrgsNotYetChosen() {
        RequestContext.get().setCurrUserId(7L);
        DynamicObject org = saved("bos_org");
        DynamicObject otherOrg = saved("bos_org");
        DynamicObject project = saved("pmas_project");
        // Of these, only inProject, otherProject and elsewhere are IN with status C and not yet in
        // the plan; one is OUT, one has status A, and chosen is already planned.
        DynamicObject inProject = contract(PayDirectionEnum.IN, "C", org, project);
        DynamicObject otherProject = contract(PayDirectionEnum.IN, "C", org, saved("pmas_project"));
        DynamicObject elsewhere = contract(PayDirectionEnum.IN, "C", otherOrg, null);
        contract(PayDirectionEnum.OUT, "C", org, project);
        contract(PayDirectionEnum.IN, "A", org, project);
        DynamicObject chosen = contract(PayDirectionEnum.IN, "C", org, project);
        DynamicObject plan = obj("pmct_monthlyfundplan", "project", project);
        planRow(plan, "incontract", chosen);
        MemoryFormView view = new MemoryFormView(plan);

        assertEquals(Set.of(chosen.getPkValue()), service.getSelectedContractPks(view.getModel()));
        // With only this org granted (false rather than all orgs), the plan's project narrows the
        // result to inProject.
        PermissionServiceHelper.grantOrgs(7L, false, List.of((Long) org.getPkValue()));
        assertEquals(Set.of(inProject.getPkValue()), picked(view));
        // Clearing the plan's project lets otherProject through.
        plan.set("project", null);
        assertEquals(Set.of(inProject.getPkValue(), otherProject.getPkValue()), picked(view));
        // The true grant opens every org; with it, the expected set also holds otherProject and
        // the project-less elsewhere, even though the project is set again.
        PermissionServiceHelper.grantOrgs(7L, true, List.of());
        plan.set("project", project);
        assertEquals(Set.of(inProject.getPkValue(), otherProject.getPkValue(), elsewhere.getPkValue()), picked(view));
    }

    @Test
    void thePlanRowsAreReturnedAsJson() {
        DynamicObject plan = obj("pmct_monthlyfundplan");
        planRow(plan, "incontractbillno", "HT-1", "inperiodplanamt", bd("10.5"));
        planRow(plan, "incontractbillno", "HT-2");
        // Each row becomes a JSON object of its set fields; the second row has no amount and so no
        // inperiodplanamt key.
        String json = service.getReturnData(new MemoryDataModel(plan));
        assertTrue(json.startsWith("[{\"incontractbillno\":\"HT-1\",\"inperiodplanamt\":10.5}"), json);
        assertTrue(json.endsWith("{\"incontractbillno\":\"HT-2\"}]"), json);
    }

    @Test
    void aRowIsFilledFromAPickedContractOrFromAnotherRow() {
        InContractFundPlanningService planning = new InContractFundPlanningService();
        DynamicObject partA = saved("bd_customer");
        DynamicObject partB = saved("bd_supplier");
        // An OUT contract with exchange rate 0, invoiced 500, settled 450 and totalrealoftaxamount
        // 300.
        DynamicObject contract = saved("pmct_incontract", "paydirection", PayDirectionEnum.OUT.getValue(), "parta", partA, "partb", partB,
                "exchangerate", bd("0"), "totalinvoiceoftaxamount", bd("500"), "totalsettleoftaxamount", bd("450"),
                "totalrealoftaxamount", bd("300"), "billno", "HT-1");
        DynamicObject source = obj("incontractplanentity");
        // Rate 0 becomes 1; invoiced-not-paid is 500 - 300 = 200 and settled-not-paid 450 - 300 =
        // 150; for OUT the parta field takes the contract's partb.
        planning.fillContractF7Data2Entry(source, contract);
        assertSame(contract, source.get("incontract"));
        assertAmount("1", source.get("inexchangerate"));
        assertAmount("200", source.get("ininvoicednonpay"));
        assertAmount("150", source.get("insettlednonpay"));
        assertSame(partB, source.get("parta"));
        contract.set("paydirection", PayDirectionEnum.IN.getValue());
        DynamicObject own = obj("incontractplanentity");
        // For IN the contract's own parta is used.
        planning.fillContractF7Data2Entry(own, contract);
        assertSame(partA, own.get("parta"));

        source.set("inperiodplanamt", bd("80"));
        // Zeroing the source rate shows that copying also turns a rate of 0 into 1.
        source.set("inexchangerate", bd("0"));
        DynamicObject plan = obj("pmct_monthlyfundplan");
        DynamicObject target = planRow(plan);
        // Both overloads, by collection and index or by row, copy the same fields from the source
        // row.
        planning.fillEntryByContract(plan.getDynamicObjectCollection("incontractplanentity"), 0, source);
        DynamicObject other = obj("incontractplanentity");
        planning.fillEntryByContract(other, source);
        for (DynamicObject row : new DynamicObject[]{target, other}) {
            assertSame(contract, row.get("incontract"));
            assertAmount("80", row.get("inperiodplanamt"));
            assertAmount("1", row.get("inexchangerate"));
            assertEquals("HT-1", row.get("incontractbillno"));
        }
    }

    @Test
    void theAmountIsDistributedOverTheSelectedRowsInOrder() {
        // In invoice mode each selected row is capped at its ininvoicednonpay, and standard
        // amounts round to the currency's 2 places.
        DynamicObject plan = obj("pmct_monthlyfundplan", "radiogroupfield", "invoice", "stdcurrency", obj("bd_currency", "amtprecision", 2));
        planRow(plan, "ininvoicednonpay", bd("60"), "inexchangerate", bd("0.3333"));
        planRow(plan, "ininvoicednonpay", bd("90"));
        planRow(plan, "ininvoicednonpay", bd("70"), "inexchangerate", bd("1"));
        IDataModel model = new MemoryDataModel(plan);
        // 100 over rows 0 and 2: row 0 takes its cap of 60 and row 2 the remaining 40; standard 60
        // × 0.3333 = 19.998 rounds to 20.00 and 40 × 1 = 40.00; row 1 is not selected.
        service.doFundPlanning(bd("100"), new int[]{0, 2}, model);
        DynamicObjectCollection rows = plan.getDynamicObjectCollection("incontractplanentity");
        assertEquals(List.of(bd("60"), bd("40")), List.of(rows.get(0).get("inperiodplanamt"), rows.get(2).get("inperiodplanamt")));
        assertEquals(List.of(bd("20.00"), bd("40.00")), List.of(rows.get(0).get("inperiodplanamtstd"), rows.get(2).get("inperiodplanamtstd")));
        assertNull(rows.get(1).get("inperiodplanamt"));

        model.setValue("radiogroupfield", "other");
        // In other mode the selected row gets 0.
        service.doFundPlanning(bd("100"), new int[]{0}, model);
        assertAmount("0", rows.get(0).get("inperiodplanamt"));
    }

    @Test
    void incomeItemsDueByThisMonthAreDistributed() {
        DynamicObject contract = saved("pmct_incontract");
        // Items due last month (30) and undated ones (20) count; the item due in twelve months
        // (50) and another contract's item (999) do not.
        saved("pmbs_contractcollectitem", "contract", contract, "uncollectedamt", bd("30"), "plancollecttime", monthsFromNow(-1));
        saved("pmbs_contractcollectitem", "contract", contract, "uncollectedamt", bd("50"), "plancollecttime", monthsFromNow(12));
        saved("pmbs_contractcollectitem", "contract", contract, "uncollectedamt", bd("20"));
        saved("pmbs_contractcollectitem", "contract", saved("pmct_incontract"), "uncollectedamt", bd("999"));
        DynamicObject plan = obj("pmct_monthlyfundplan", "radiogroupfield", "incomeitem");
        DynamicObject row = planRow(plan, "incontract", contract, "inexchangerate", bd("2"));
        // This existing 500 item does not enter the sum.
        row(row, "subincomeitementity", "uncollectedamt", bd("500"));

        service.doFundPlanning(bd("100"), new int[]{0}, new MemoryDataModel(plan));

        // The row gets 30 + 20 = 50, and its standard amount is 50 × rate 2 = 100; the item entry
        // ends with three rows.
        assertAmount("50", row.get("inperiodplanamt"));
        assertAmount("100", row.get("inperiodplanamtstd"));
        assertEquals(3, row.getDynamicObjectCollection("subincomeitementity").size());
    }

    @Test
    void periodPlanAmountsAreSummed() {
        DynamicObject plan = obj("pmct_monthlyfundplan");
        planRow(plan, "inperiodplanamtstd", bd("10"));
        planRow(plan, "inperiodplanamtstd", bd("20.5"));
        row(plan, "innoncontractplanentity", "noninperiodplanamtstd", bd("5"));
        row(plan, "innoncontractplanentity", "noninperiodplanamtstd", bd("7"));
        // Contract rows give 10 + 20.5 = 30.5 and non-contract rows 5 + 7 = 12; a plan with no
        // rows gives 0.
        assertAmount("30.5", service.calculatePeriodPlanAmt(new MemoryDataModel(plan)));
        assertAmount("12", service.calculateNonContractPeriodPlanAmt(new MemoryDataModel(plan)));
        assertAmount("0", service.calculatePeriodPlanAmt(new MemoryDataModel(obj("pmct_monthlyfundplan"))));
    }
}
