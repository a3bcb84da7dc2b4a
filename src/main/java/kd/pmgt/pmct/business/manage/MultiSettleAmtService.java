/*
 * Sums tax-inclusive amounts from audited project contract bills (settlements, payment
 * applications, payment registers, income registers and income applications) for one contract,
 * filtered by organization and, when given, by project, period or supplier. Each method builds its
 * QFilter conditions, always including billstatus equal to the checked status, loads the matching
 * bills with BusinessDataServiceHelper.load, and adds up one amount field. Some methods sum a
 * header field of each bill. Others walk the entryentity rows and re-check each row's contract,
 * project or party B in memory, because a bill matched through one entry still carries all its
 * other entries. Period-aware methods either require the exact period or count every period whose
 * end date is not later than the given one; each method returns BigDecimal.ZERO when nothing
 * matches.
 */
package kd.pmgt.pmct.business.manage;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.common.enums.StatusEnum;

/**
 * Has no fields, so calls share no state and may be made in any order.
 */
public class MultiSettleAmtService {

    /**
     * Adds settleoftaxamount over audited pmct_outcontract_settle bills for the given org and
     * contract, and for the project when it is non-null; org and contract must be non-null because
     * their primary keys are read directly. For example, two matching bills of 100 and 250 give
     * 350.
     */
    public BigDecimal getMultiTotalSettleOfTaxAmt(DynamicObject org, DynamicObject project, DynamicObject contract) {
        QFilter orgFilter = new QFilter("org", QCP.equals, org.getPkValue());
        QFilter contractFilter = new QFilter("contract", QCP.equals, contract.getPkValue());
        QFilter billStatusFilter = new QFilter("billstatus", QCP.equals, StatusEnum.CHECKED.getValue());
        // orgFilter is the only filter later passed to load, so the status and contract conditions
        // are chained onto it, and the project condition below is chained the same way.
        orgFilter.and(billStatusFilter).and(contractFilter);
        if (project != null) {
            QFilter projectFilter = new QFilter("project", QCP.equals, project.getPkValue());
            orgFilter.and(projectFilter);
        }
        // Only id and settleoftaxamount are selected, which is all the stream below reads.
        DynamicObject[] contractSettleBills = BusinessDataServiceHelper.load("pmct_outcontract_settle",
                String.join(",", "id", "settleoftaxamount"),
                new QFilter[]{orgFilter});
        // reduce yields an empty Optional when no bill matched, and orElse turns that into zero
        // rather than null.
        return Arrays.stream(contractSettleBills)
                .map(bill -> bill.getBigDecimal("settleoftaxamount"))
                .reduce(BigDecimal::add)
                .orElse(BigDecimal.ZERO);
    }

    /**
     * Returns the total applied tax-inclusive amount from two bill types: the header curpaytotal
     * of audited pmct_applymentpay bills, plus the applyoftaxamount of pmct_paymentapply entry
     * rows that point at this contract. For example, single bills of 300 plus two matching entries
     * of 120 and 80 give 500; a third entry of 50 on another contract in the same bill is ignored.
     */
    public BigDecimal getMultiTotalApplyOfTaxAmount(DynamicObject org, DynamicObject project, DynamicObject contract) {
        // 统计项目付款申请单的“本次申请支付总额(税额)”
        QFilter orgFilter = new QFilter("org", QCP.equals, org.getPkValue());
        // On pmct_applymentpay the contract is a header field, so the whole bill's curpaytotal
        // belongs to it.
        QFilter contractFilter = new QFilter("contract", QCP.equals, contract.getPkValue());
        QFilter billStatusFilter = new QFilter("billstatus", QCP.equals, StatusEnum.CHECKED.getValue());
        orgFilter.and(billStatusFilter).and(contractFilter);
        if (project != null) {
            QFilter projectFilter = new QFilter("project", QCP.equals, project.getPkValue());
            orgFilter.and(projectFilter);
        }
        DynamicObject[] applyPaymentBills = BusinessDataServiceHelper.load("pmct_applymentpay",
                String.join(",", "id", "curpaytotal"),
                new QFilter[]{orgFilter});
        // Header totals of the first bill type, or zero when none matched.
        BigDecimal applyPayTotal = Arrays.stream(applyPaymentBills)
                .map(bill -> bill.getBigDecimal("curpaytotal"))
                .reduce(BigDecimal::add)
                .orElse(BigDecimal.ZERO);
        // 统计付款申请单的“本次申请支付总额(税额)”
        orgFilter = new QFilter("org", QCP.equals, org.getPkValue());
        // On pmct_paymentapply the contract sits on entry rows, so this condition selects bills
        // with at least one entry for the contract; the stream below then drops entries for other
        // contracts.
        contractFilter = new QFilter("entryentity.entrycontract", QCP.equals, contract.getPkValue());
        billStatusFilter = new QFilter("billstatus", QCP.equals, StatusEnum.CHECKED.getValue());
        orgFilter.and(billStatusFilter).and(contractFilter);
        if (project != null) {
            QFilter projectFilter = new QFilter("project", QCP.equals, project.getPkValue());
            orgFilter.and(projectFilter);
        }
        DynamicObject[] paymentApplyBills = BusinessDataServiceHelper.load("pmct_paymentapply",
                String.join(",", "id", "entryentity.entrycontract", "entryentity.applyoftaxamount"),
                new QFilter[]{orgFilter});
        // Entries are flattened across all loaded bills and kept only when the string form of
        // their entrycontract key equals the given contract's key.
        BigDecimal applymentApplyPayTotal = Arrays.stream(paymentApplyBills)
                .map(bill -> bill.getDynamicObjectCollection("entryentity"))
                .flatMap(Collection::stream)
                .filter(entity -> StringUtils.equals(contract.getPkValue().toString(), entity.getDynamicObject("entrycontract").getPkValue().toString()))
                .map(entity -> entity.getBigDecimal("applyoftaxamount"))
                .reduce(BigDecimal::add)
                .orElse(BigDecimal.ZERO);
        // Neither part is ever null, since both reductions fall back to zero.
        return applyPayTotal.add(applymentApplyPayTotal);
    }

    /**
     * Adds thispaymentoftaxamount over the entry rows of audited pmct_paymentregister bills for
     * this contract, optionally limited to a project on the bill header. When the contract is
     * flagged ismulticontract, only entries whose contpartb equals the contract's own partb are
     * counted.
     */
    public BigDecimal getMultiTotalPayOfTaxAmt(DynamicObject org, DynamicObject project, DynamicObject contract) {
        // 统计累计在途不含款
        //  付款登记单的  本次付款(税额)
        //     当付款 登记单 执行付款计划 entryentity:id 等于 当前合同的 id entryentity:contract 且 billstatus为已审核  org等于传入组织
        BigDecimal totalRealOfTaxAmount = BigDecimal.ZERO;
        // A list is used because the party-B condition may be appended after the base conditions.
        List<QFilter> filterList = new ArrayList<QFilter>();
        // 付款登记单.付款登记单明细-合同=0PM合同台账.id、付款登记单.单据状态=已审核、付款登记单.组织=传入组织
        filterList.add(new QFilter("entryentity.entrycontract.id", QCP.equals, contract.getPkValue()));
        filterList.add(new QFilter("billstatus", QCP.equals, StatusEnum.CHECKED.getValue()));
        filterList.add(new QFilter("org", QCP.equals, org.getPkValue()));

        if (project != null) {
            filterList.add(new QFilter("project", QCP.equals, project.getPkValue()));
        }
        // The array is sized before the possible party-B condition is added; toArray returns a
        // new, larger array when the list has grown, so that condition still reaches the query.
        QFilter[] qFilters = new QFilter[filterList.size()];
        // The contract's party B is read once and used both in the query condition and in the
        // per-entry comparison below.
        DynamicObject contPartB = contract.getDynamicObject("partb");
        // For a multi contract the query matches entries whose contpartb equals the contract's
        // partb key, or null when partb is empty.
        if (contract.getBoolean("ismulticontract")) {
            // 0PM合同台账.是否多开为true
            filterList.add(new QFilter("entryentity.contpartb", QCP.equals, contPartB != null ? contPartB.getPkValue() : null));
        }
        // Each returned register can still hold entries for other contracts or other party Bs, so
        // the loop re-checks every entry.
        DynamicObject[] outcomeRegisters = BusinessDataServiceHelper.load("pmct_paymentregister", "thispaymentoftaxamount,entryentity.entrycontract,entryentity.contpartb", filterList.toArray(qFilters));
        for (DynamicObject outcomeRegister : outcomeRegisters) {
            DynamicObjectCollection outcomeEntries = outcomeRegister.getDynamicObjectCollection("entryentity");
            for (DynamicObject outcomeEntry : outcomeEntries) {
                DynamicObject entryContract = outcomeEntry.getDynamicObject("entrycontract");
                DynamicObject entryContPartB = outcomeEntry.getDynamicObject("contpartb");
                BigDecimal entryAmount = BigDecimal.ZERO;
                // Entries for a different contract keep entryAmount at zero and so add nothing.
                if (contract.getPkValue().equals(entryContract.getPkValue())) {
                    // A single contract counts every entry for it; a multi contract counts an
                    // entry only when both party-B values exist and their keys are equal.
                    if (!contract.getBoolean("ismulticontract")) {
                        entryAmount = outcomeEntry.getBigDecimal("thispaymentoftaxamount");
                    } else {
                        if (contPartB != null && entryContPartB != null && contPartB.getPkValue().equals(entryContPartB.getPkValue())) {
                            entryAmount = outcomeEntry.getBigDecimal("thispaymentoftaxamount");
                        }
                    }
                }
                // Skipped entries add zero, so the running total only grows by matching rows.
                totalRealOfTaxAmount = totalRealOfTaxAmount.add(entryAmount);
            }
        }
        return totalRealOfTaxAmount;
    }

    /**
     * Adds receiptoftaxamount over entry rows of audited pmct_incomeregister bills for the given
     * org, optional header project and contract.
     */
    public BigDecimal getTotalRealOfTaxAmount(DynamicObject org, DynamicObject project, DynamicObject contract) {
        //根据 组织(Org), 项目(Project), 合同(Contract)分录查询收款登记单
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(new QFilter("billstatus", QCP.equals, StatusEnum.CHECKED.getValue()));
        qFilters.add(new QFilter("org", QCP.equals, org.getPkValue()));
        if (null != project) {
            qFilters.add(new QFilter("project", QCP.equals, project.getPkValue()));
        }
        // Selects registers with at least one entry for the contract; the loop below filters the
        // individual entries.
        qFilters.add(new QFilter("entryentity.entrycontract", QCP.equals, contract.getPkValue()));

        DynamicObject[] incomeRegisters = BusinessDataServiceHelper.load("pmct_incomeregister",
                "entryentity, entryentity.entrycontract, entryentity.receiptoftaxamount",
                qFilters.toArray(new QFilter[]{}));
        BigDecimal totalRealOfTaxAmt = BigDecimal.ZERO;
        //收款明细
        for (DynamicObject incomeRegister : incomeRegisters) {
            DynamicObjectCollection entryColl = incomeRegister.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entryColl) {
                // getLong returns primitive long values here, so == compares the numeric ids of
                // the entry's contract and the given contract.
                if (entry.getDynamicObject("entrycontract").getLong("id") == contract.getLong("id")) {
                    totalRealOfTaxAmt = totalRealOfTaxAmt.add(entry.getBigDecimal("receiptoftaxamount"));
                }
            }
        }

        return totalRealOfTaxAmt;
    }

    /**
     * Adds applyoftaxamount over entry rows of audited pmct_incomeapply bills for one exact period
     * and one contract. Unlike the other methods, org is optional here, and project is optional as
     * well; period and contract must be non-null because their keys are read directly.
     */
    public BigDecimal getIncomeApplyTaxAmtSum(DynamicObject org, DynamicObject project, DynamicObject period, DynamicObject contract) {
//        单据状态为已审核 找到对应组织，期间 合同的下收款申请
        List<QFilter> qFilters = new ArrayList<>(5);
        qFilters.add(new QFilter("billstatus", QCP.equals, StatusEnum.CHECKED.getValue()));
        // Exact period match, so only applications booked in the given period are counted, not
        // earlier ones.
        qFilters.add(new QFilter("period", QCP.equals, period.getPkValue()));
        qFilters.add(new QFilter("entryentity.entrycontract", QCP.equals, contract.getPkValue()));
        if (null != org) {
            // 增加org的筛选条件。
            qFilters.add(new QFilter("org", QCP.equals, org.getPkValue()));
        }
        if (null != project) {
            // 增加project的筛选条件。
            qFilters.add(new QFilter("project", QCP.equals, project.getPkValue()));
        }
        DynamicObject[] incomeApplys = BusinessDataServiceHelper.load("pmct_incomeapply", "entryentity, entryentity.entrycontract, entryentity.applyoftaxamount",
                qFilters.toArray(new QFilter[]{}));
        BigDecimal applyTaxAmtSum = BigDecimal.ZERO;
        for (DynamicObject incomeApply : incomeApplys) {
            DynamicObjectCollection incomeApplyEntryColl = incomeApply.getDynamicObjectCollection("entryentity");
            for (DynamicObject incomeApplyEntry : incomeApplyEntryColl) {
                // Only entries whose contract id equals the given contract's id contribute; other
                // entries of the same bill are skipped.
                if (contract != null && incomeApplyEntry.getDynamicObject("entrycontract").getLong("id") == contract.getLong("id")) {
                    applyTaxAmtSum = applyTaxAmtSum.add(incomeApplyEntry.getBigDecimal("applyoftaxamount"));
                }
            }
        }
        return applyTaxAmtSum;
    }

    /**
     * Cumulative settlement amount up to and including the given period, from audited
     * pmct_outcontract_settle bills for the org, contract and optional project; a supplier narrows
     * it further only for multi contracts.
     */
    public BigDecimal getMultiSettleAmount(DynamicObject org, DynamicObject project, DynamicObject contract, DynamicObject period, DynamicObject supplier) {
        List<QFilter> filterList = new ArrayList<QFilter>(10);
        filterList.add(new QFilter("org", QCP.equals, org.getPkValue()));
        filterList.add(new QFilter("contract", QCP.equals, contract.getPkValue()));
        filterList.add(new QFilter("billstatus", QCP.equals, StatusEnum.CHECKED.getValue()));
        // less_equals on the period's end date counts bills of the given period and of every
        // earlier period, making this a running total.
        filterList.add(new QFilter("period.enddate", QCP.less_equals, period.getDate("enddate")));
        // Both conditions are needed: on a multi contract with no supplier, or on a single
        // contract, settlements of every party B are summed.
        if (contract.getBoolean("ismulticontract") && supplier != null) {
            filterList.add(new QFilter("contpartb", QCP.equals, supplier.getPkValue()));
        }
        if (project != null) {
            filterList.add(new QFilter("project", QCP.equals, project.getPkValue()));
        }
        DynamicObject[] contractSettleBills = BusinessDataServiceHelper.load("pmct_outcontract_settle",
                String.join(",", "id", "settleoftaxamount"),
                filterList.toArray(new QFilter[filterList.size()]));
        return Arrays.stream(contractSettleBills)
                .map(bill -> bill.getBigDecimal("settleoftaxamount"))
                .reduce(BigDecimal::add)
                .orElse(BigDecimal.ZERO);
    }

    /**
     * Cumulative payment-register amount up to the given period's end date. The query selects
     * candidate registers, then each entry is re-checked for contract, project and, on multi
     * contracts, supplier, before its thispaymentoftaxamount is added.
     */
    public BigDecimal getMultiPayAmount(DynamicObject org, DynamicObject project, DynamicObject contract, DynamicObject period, DynamicObject supplier) {
        BigDecimal amount = BigDecimal.ZERO;
        List<QFilter> filterList = new ArrayList<QFilter>(10);
        filterList.add(new QFilter("entryentity.entrycontract.id", QCP.equals, contract.getPkValue()));
        filterList.add(new QFilter("billstatus", QCP.equals, StatusEnum.CHECKED.getValue()));
        filterList.add(new QFilter("org", QCP.equals, org.getPkValue()));
        filterList.add(new QFilter("period.enddate", QCP.less_equals, period.getDate("enddate")));
        if (contract.getBoolean("ismulticontract") && supplier != null) {
            filterList.add(new QFilter("entryentity.contpartb", QCP.equals, supplier.getPkValue()));
        }
        if (project != null) {
            // Project is matched on the entry's contpro rather than on a bill header project.
            filterList.add(new QFilter("entryentity.contpro", QCP.equals, project.getPkValue()));
        }
        DynamicObject[] outcomeRegisters = BusinessDataServiceHelper.load("pmct_paymentregister", "thispaymentoftaxamount,entryentity.entrycontract,entryentity.contpartb,entryentity.contpro", filterList.toArray(new QFilter[filterList.size()]));
        for (DynamicObject outcomeRegister : outcomeRegisters) {
            DynamicObjectCollection outcomeEntries = outcomeRegister.getDynamicObjectCollection("entryentity");
            for (DynamicObject outcomeEntry : outcomeEntries) {
                DynamicObject entryContract = outcomeEntry.getDynamicObject("entrycontract");
                DynamicObject entryContPro = outcomeEntry.getDynamicObject("contpro");
                DynamicObject entryContPartB = outcomeEntry.getDynamicObject("contpartb");
                BigDecimal entryAmount = BigDecimal.ZERO;
                if (contract != null && entryContract != null) {
                    if (contract.getPkValue().equals(entryContract.getPkValue())) {
                        // With no project only entries without contpro count; with a project,
                        // contpro must exist and share its key. For example, project null and an
                        // entry whose contpro is set contributes 0.
                        if ((project == null && entryContPro == null) || (project != null && entryContPro != null && project.getPkValue().equals(entryContPro.getPkValue()))) {
                            if (!contract.getBoolean("ismulticontract")) {
                                entryAmount = outcomeEntry.getBigDecimal("thispaymentoftaxamount");
                            } else {
                                // On a multi contract with a null supplier this condition never
                                // holds, so every entry adds zero even though the query was not
                                // narrowed by supplier.
                                if (supplier != null && entryContPartB != null && supplier.getPkValue().equals(entryContPartB.getPkValue())) {
                                    entryAmount = outcomeEntry.getBigDecimal("thispaymentoftaxamount");
                                }
                            }
                        }
                    }
                }
                amount = amount.add(entryAmount);
            }
        }
        return amount;
    }

    /**
     * 已审核，且统计期间为当期
     *
     * @param project 项目
     * @param period  期间
     * @return 支付申请金额
     */
    public BigDecimal getMultiPayApplyAmount(DynamicObject org, DynamicObject project, DynamicObject contract, DynamicObject period, DynamicObject supplier) {
        // Combines two sources for one exact period: entry applyoftaxamount from pmct_paymentapply
        // and the paydetailentry curpayamtoftax rows from pmct_applymentpay; both sums go into
        // this one running total.
        BigDecimal amount = BigDecimal.ZERO;
        List<QFilter> filterList = new ArrayList<QFilter>(10);
        filterList.add(new QFilter("entryentity.entrycontract.id", QCP.equals, contract.getPkValue()));
        filterList.add(new QFilter("billstatus", QCP.equals, StatusEnum.CHECKED.getValue()));
        filterList.add(new QFilter("org", QCP.equals, org.getPkValue()));
        // Exact period equality, so only applications of the given period count.
        filterList.add(new QFilter("period", QCP.equals, period.getPkValue()));
        if (contract.getBoolean("ismulticontract") && supplier != null) {
            filterList.add(new QFilter("entryentity.contpartb", QCP.equals, supplier.getPkValue()));
        }
        if (project != null) {
            // The project is matched through the entry's contpro id, in line with the in-memory
            // check below.
            filterList.add(new QFilter("entryentity.contpro.id", QCP.equals, project.getPkValue()));
        }
        // Sized after every condition has been added, so toArray fills this array directly.
        QFilter[] qFilters = new QFilter[filterList.size()];
        DynamicObject[] payApplys = BusinessDataServiceHelper.load("pmct_paymentapply", "applyoftaxamount,entryentity.entrycontract,entryentity.contpartb,entryentity.contpro", filterList.toArray(qFilters));
        for (DynamicObject payApply : payApplys) {
            DynamicObjectCollection entries = payApply.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entries) {
                DynamicObject entryContract = entry.getDynamicObject("entrycontract");
                DynamicObject entryContPro = entry.getDynamicObject("contpro");
                DynamicObject entryContPartB = entry.getDynamicObject("contpartb");
                BigDecimal entryAmount = BigDecimal.ZERO;
                if (contract != null && entryContract != null) {
                    if (contract.getPkValue().equals(entryContract.getPkValue())) {
                        // Same project rule as the payment register sum: both absent, or both
                        // present with equal keys.
                        if ((project == null && entryContPro == null) || (project != null && entryContPro != null && project.getPkValue().equals(entryContPro.getPkValue()))) {
                            if (!contract.getBoolean("ismulticontract")) {
                                entryAmount = entry.getBigDecimal("applyoftaxamount");
                            } else {
                                if (supplier != null && entryContPartB != null && supplier.getPkValue().equals(entryContPartB.getPkValue())) {
                                    entryAmount = entry.getBigDecimal("applyoftaxamount");
                                }
                            }
                        }
                    }
                }
                amount = amount.add(entryAmount);
            }
        }

        // 关联“付款申请_单次_新”单据上的数据
        filterList.clear();
        // The list was cleared, so these conditions target pmct_applymentpay header fields:
        // contract, status, org, period, and optionally project and supplier.
        filterList.add(new QFilter("contract", QCP.equals, contract.getPkValue()));
        filterList.add(new QFilter("billstatus", QCP.equals, StatusEnum.CHECKED.getValue()));
        filterList.add(new QFilter("org", QCP.equals, org.getPkValue()));
        filterList.add(new QFilter("period", QCP.equals, period.getPkValue()));
        if (project != null) {
            filterList.add(new QFilter("project", QCP.equals, project.getPkValue()));
        }
        // Supplier narrows the single bills only for multi contracts, matching the rule used for
        // the entry-based sum above.
        if (contract.getBoolean("ismulticontract") && supplier != null) {
            filterList.add(new QFilter("supplier", QCP.equals, supplier.getPkValue()));
        }
        qFilters = new QFilter[filterList.size()];
        // Rows of paydetailentry carry no contract check; every row of each returned bill is added
        // because the contract and supplier were already fixed by the header conditions. For
        // example, one bill with rows of 40 and 60 adds 100.
        DynamicObject[] payApplySingles = BusinessDataServiceHelper.load("pmct_applymentpay", "contract,supplier,paydetailentry,curpayamtoftax", filterList.toArray(qFilters));
        for (DynamicObject payApplySingle : payApplySingles) {
            DynamicObjectCollection entries = payApplySingle.getDynamicObjectCollection("paydetailentry");
            for (DynamicObject entry : entries) {
                BigDecimal entryAmount = entry.getBigDecimal("curpayamtoftax");
                amount = amount.add(entryAmount);
            }
        }
        // Returns the entry-based total plus the detail-row total, or zero if neither query
        // matched.
        return amount;
    }

    /**
     * 已审核，且统计期间不晚于当前期间
     *
     * @param project 项目
     * @return 收款金额
     */
    public BigDecimal getMultiIncomeAmount(DynamicObject org, DynamicObject project, DynamicObject contract, DynamicObject period) {
        // Cumulative income-register amount up to the given period's end date, with each entry
        // re-checked for contract and project before receiptoftaxamount is added.
        BigDecimal amount = BigDecimal.ZERO;
        List<QFilter> filterList = new ArrayList<QFilter>();
        filterList.add(new QFilter("entryentity.entrycontract.id", QCP.equals, contract.getPkValue()));
        filterList.add(new QFilter("billstatus", QCP.equals, StatusEnum.CHECKED.getValue()));
        filterList.add(new QFilter("org", QCP.equals, org.getPkValue()));
        // Counts registers of the given period and every earlier one by comparing period end
        // dates.
        filterList.add(new QFilter("period.enddate", QCP.less_equals, period.getDate("enddate")));
        if (null != project) {
            // The query narrows by the header project, while the loop below also requires the
            // entry's contpro to match.
            filterList.add(new QFilter("project", QCP.equals, project.getPkValue()));
        }
        DynamicObject[] incomeRegisters = BusinessDataServiceHelper.load("pmct_incomeregister", "entryentity, entryentity.entrycontract, entryentity.receiptoftaxamount,entryentity.contpro", filterList.toArray(new QFilter[]{}));
        for (DynamicObject incomeRegister : incomeRegisters) {
            DynamicObjectCollection entryColl = incomeRegister.getDynamicObjectCollection("entryentity");
            for (DynamicObject inComeEntry : entryColl) {
                DynamicObject entryContract = inComeEntry.getDynamicObject("entrycontract");
                DynamicObject entryContPro = inComeEntry.getDynamicObject("contpro");
                if (contract != null && entryContract != null) {
                    if (contract.getPkValue().equals(entryContract.getPkValue())) {
                        // When a project is given, entries with no contpro are left out; when it
                        // is null, only entries with no contpro are counted.
                        if ((project == null && entryContPro == null) || (project != null && entryContPro != null && project.getPkValue().equals(entryContPro.getPkValue()))) {
                            amount = amount.add(inComeEntry.getBigDecimal("receiptoftaxamount"));
                        }
                    }
                }
            }
        }
        return amount;
    }

    /**
     * Adds applyoftaxamount over audited pmct_incomeapply entries for one exact period, matching
     * contract and project on each entry.
     */
    public BigDecimal getMultiIncomeApplyAmount(DynamicObject org, DynamicObject project, DynamicObject contract, DynamicObject period) {
        BigDecimal amount = BigDecimal.ZERO;
        List<QFilter> filterList = new ArrayList<QFilter>(10);
        filterList.add(new QFilter("entryentity.entrycontract", QCP.equals, contract.getPkValue()));
        filterList.add(new QFilter("billstatus", QCP.equals, StatusEnum.CHECKED.getValue()));
        filterList.add(new QFilter("org", QCP.equals, org.getPkValue()));
        // Exact period match, unlike the cumulative end-date rule of getMultiIncomeAmount.
        filterList.add(new QFilter("period", QCP.equals, period.getPkValue()));
        if (null != project) {
            // The project condition uses the entry's contpro, the same field compared in the loop.
            filterList.add(new QFilter("entryentity.contpro", QCP.equals, project.getPkValue()));
        }
        DynamicObject[] incomeApplys = BusinessDataServiceHelper.load("pmct_incomeapply", "entryentity, entryentity.entrycontract,entryentity.contpro, entryentity.applyoftaxamount", filterList.toArray(new QFilter[]{}));
        for (DynamicObject incomeApply : incomeApplys) {
            DynamicObjectCollection incomeApplyEntryColl = incomeApply.getDynamicObjectCollection("entryentity");
            for (DynamicObject incomeApplyEntry : incomeApplyEntryColl) {
                DynamicObject entryContract = incomeApplyEntry.getDynamicObject("entrycontract");
                DynamicObject entryContPro = incomeApplyEntry.getDynamicObject("contpro");
                if (contract != null && entryContract != null) {
                    if (contract.getPkValue().equals(entryContract.getPkValue())) {
                        // Project rule on each entry: both absent, or both present with equal
                        // keys.
                        if ((project == null && entryContPro == null) || (project != null && entryContPro != null && project.getPkValue().equals(entryContPro.getPkValue()))) {
                            amount = amount.add(incomeApplyEntry.getBigDecimal("applyoftaxamount"));
                        }
                    }
                }
            }
        }
        // The total of matching entries, or zero when no application or entry matched.
        return amount;


    }


}
