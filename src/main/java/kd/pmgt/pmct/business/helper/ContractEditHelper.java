/*
 * Static helpers for contract edit forms. The pay-plan pair works on a plan entry whose entry and
 * field names arrive through a paramMap keyed by the constants below. adjustPayPlan checks that
 * the percentages sum to 100 or that the amounts sum to the tax-inclusive total, then makes the
 * selected row absorb the remainder. recountPayPlan derives the dependent column for each row from
 * the other one. The remaining helpers copy a control's visible setting into an operation
 * variable, roll back amount edits beyond a ±1 tolerance, recompute listing amounts, prices and
 * tax, and rebuild a contract's listing tab entries from its contract type.
 */
package kd.pmgt.pmct.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmgt.pmbs.business.utils.ContractTypeUtils;
import kd.pmgt.pmbs.common.enums.PayDirectionEnum;
import kd.pmgt.pmbs.common.utils.CurrencyHelper;
import kd.pmgt.pmbs.common.utils.NumberHelper;

public class ContractEditHelper {

    /**
     * Keys of the paramMap passed to the pay-plan methods. Each one maps to the caller's own entry
     * or field name, so the same methods serve forms with different field ids.
     */
    public static final String PLAN_ENTRY = "planEntry";
    public static final String PERCENT_MODEL = "percentModel";
    public static final String PAY_PERCENT = "payPercent";
    public static final String PAY_AMOUNT = "payAmount";
    public static final String ORIGINAL_OF_TAX_AMOUNT = "Originaloftaxamount";
    public static final String DIRECTION = "direction";
    // 调整金额缓存键
    public static final String CACHE_ADJUSTAMOUNT = "cache_adjustamount";

    private static final Log logger = LogFactory.getLog(ContractEditHelper.class);
    /**
     * 校验计划面板-合同调整金额和比例金额
     */
    public static void adjustPayPlan(IFormView formView, Map<String, String> paramMap) {
        DynamicObjectCollection entryEntity =
            formView.getModel().getEntryEntity(paramMap.get(PLAN_ENTRY));
        EntryGrid entryGrid = (EntryGrid)formView.getControl(paramMap.get(PLAN_ENTRY));
        int[] selectRows = entryGrid.getSelectRows();
        // Only the first selected row is adjusted. With no selection a tip is shown and nothing
        // changes.
        if (selectRows.length == 0) {
            formView.showTipNotification(ResManager.loadKDString("请选中一条计划行。",
                "ContractEditHelper_0", "pmgt-pmct-business"));
            return;
        }
        int rowIndex = selectRows[0];

        List<BigDecimal> payPercentList = new ArrayList<>();
        List<BigDecimal> payAmountList = new ArrayList<>();

        for (DynamicObject entity : entryEntity) {
            BigDecimal payPercent = (BigDecimal) entity.get(paramMap.get(PAY_PERCENT));
            BigDecimal payAmount = (BigDecimal) entity.get(paramMap.get(PAY_AMOUNT));
            payPercentList.add(payPercent);
            payAmountList.add(payAmount);
        }
        // The flag decides which column is the input. True means percentages drive amounts, so the
        // selected row's amount is corrected. False means amounts drive percentages.
        boolean percentModel = (boolean)formView.getModel().getValue(paramMap.get(PERCENT_MODEL));
        if (percentModel) {
            BigDecimal percentSum =
                payPercentList.stream().reduce(BigDecimal.ZERO, BigDecimal::add);
            // compareTo is used rather than equals, so 100 and 100.00 count as equal whatever
            // their scale.
            if (percentSum.compareTo(BigDecimal.valueOf(100)) != 0) {
                // The direction value only chooses the wording of the message, payment versus
                // receipt.
                if (PayDirectionEnum.OUT.getValue().equals(paramMap.get(DIRECTION))) {
                    formView.showErrorNotification(ResManager.loadKDStringExt(
                        "计划面板中的“付款比例”之和不等于100%。", "ContractEditHelper_1",
                        "pmgt-pmct-business", new Object[0]));
                } else {
                    formView.showErrorNotification(ResManager.loadKDStringExt(
                        "计划面板中的“收款比例”之和不等于100%。", "ContractEditHelper_2",
                        "pmgt-pmct-business", new Object[0]));
                }
                return;
            }
            BigDecimal originalOfTaxAmount =
                (BigDecimal)formView.getModel().getValue(paramMap.get(ORIGINAL_OF_TAX_AMOUNT));
            BigDecimal otherAmount = BigDecimal.ZERO;
            // The selected row gets the total minus the sum of every other row, which absorbs
            // rounding left by percentage-derived amounts. For example, a total of 1000 with other
            // rows at 333.33 and 333.33 gives the selected row 333.34.
            for (int i = 0; i < entryEntity.size(); i++) {
                if (i != rowIndex) {
                    otherAmount = otherAmount.add(entryEntity.get(i).getBigDecimal(paramMap.get(PAY_AMOUNT)));
                }
            }
            // setValue runs between beginInit and endInit, the model's initialization mode, and
            // the changed cell is then refreshed explicitly with updateView.
            formView.getModel().beginInit();
            formView.getModel().setValue(paramMap.get(PAY_AMOUNT),
                originalOfTaxAmount.subtract(otherAmount), rowIndex);
            // 更新视图
            formView.updateView(paramMap.get(PAY_AMOUNT), rowIndex);
            formView.getModel().endInit();
        } else {
            BigDecimal amountSum =
                payAmountList.stream().reduce(BigDecimal.ZERO, BigDecimal::add);

            BigDecimal originalOfTaxAmount =
                (BigDecimal)formView.getModel().getValue(paramMap.get(ORIGINAL_OF_TAX_AMOUNT));
            // Amount mode requires the entry amounts to equal the contract total exactly. Only
            // then is the selected row's percentage set to 100 minus the others; for example,
            // other rows at 30 and 45 leave 25.
            if (originalOfTaxAmount.compareTo(amountSum) != 0) {
                formView.showErrorNotification(ResManager.loadKDStringExt(
                    "计划面板中的“含税金额”之和不等于含税合同总金额。", "ContractEditHelper_3",
                    "pmgt-pmct-business", new Object[0]));
                return;
            }
            BigDecimal otherPercent = BigDecimal.ZERO;
            for (int i = 0; i < entryEntity.size(); i++) {
                if (i != rowIndex) {
                    otherPercent = otherPercent.add(entryEntity.get(i).getBigDecimal(paramMap.get(PAY_PERCENT)));
                }
            }
            formView.getModel().beginInit();
            formView.getModel().setValue(paramMap.get(PAY_PERCENT),
                BigDecimal.valueOf(100).subtract(otherPercent), rowIndex);
            // 更新视图
            formView.updateView(paramMap.get(PAY_PERCENT), rowIndex);
            formView.getModel().endInit();
        }
    }

    /**
     * 重算计划面板金额
     */
    public static void recountPayPlan(IFormView formView, Map<String, String> paramMap) {
        DynamicObjectCollection entryEntity = formView.getModel().getEntryEntity(paramMap.get(PLAN_ENTRY));
        boolean percentModel = (boolean) formView.getModel().getValue(paramMap.get(PERCENT_MODEL));
        BigDecimal originalOfTaxAmount = (BigDecimal) formView.getModel().getValue(paramMap.get(ORIGINAL_OF_TAX_AMOUNT));
        if (percentModel) {
            for (int i = 0; i < entryEntity.size(); i++) {
                DynamicObject entity = entryEntity.get(i);
                BigDecimal payPercent = entity.getBigDecimal(paramMap.get(PAY_PERCENT));
                // The percentage becomes a fraction at 10 decimals, and the amount keeps the full
                // scale of the product. For example, 1000 × 0.3333333333 gives 333.3333333000,
                // with no rounding here.
                payPercent = payPercent.divide(BigDecimal.valueOf(100), 10, RoundingMode.HALF_UP);
                formView.getModel().beginInit();
                // Rows with a zero percentage are skipped, so their existing amount is kept rather
                // than cleared.
                if (BigDecimal.ZERO.compareTo(payPercent) != 0) {
                    formView.getModel().setValue(paramMap.get(PAY_AMOUNT), originalOfTaxAmount.multiply(payPercent), i);
                    // 更新视图
                    formView.updateView(paramMap.get(PAY_AMOUNT), i);
                }
                formView.getModel().endInit();
            }
        } else {
            for (int i = 0; i < entryEntity.size(); i++) {
                DynamicObject entity = entryEntity.get(i);
                BigDecimal payAmount = entity.getBigDecimal(paramMap.get(PAY_AMOUNT));
                formView.getModel().beginInit();
                // Both the row amount and the total must be nonzero, and the zero-total check also
                // prevents division by zero. For example, 250 of 1000 gives 0.2500000000 × 100 =
                // 25.0000000000.
                if (BigDecimal.ZERO.compareTo(payAmount) != 0 && BigDecimal.ZERO.compareTo(originalOfTaxAmount) != 0) {
                    formView.getModel().setValue(paramMap.get(PAY_PERCENT), payAmount.divide(originalOfTaxAmount, 10, RoundingMode.HALF_UP)
                            .multiply(BigDecimal.valueOf(100)), i);
                    // 更新视图
                    formView.updateView(paramMap.get(PAY_PERCENT), i);
                }
                formView.getModel().endInit();
            }
        }
    }

    public static void setCheckParameter(BeforeDoOperationEventArgs args, String formId, String itemId) {
        // Reads the form's runtime metadata by its number and scans every control for the key
        // itemId.
        String  id = MetadataDao.getIdByNumber(formId, MetaCategory.Form);
        FormMetadata formMeta = (FormMetadata)MetadataDao.readRuntimeMeta(id, MetaCategory.Form);
        List<ControlAp<?>> items = formMeta.getItems();
        boolean hasVisible;
        for (ControlAp<?> item : items) {
            String key = item.getKey();
            String visible = item.getVisible();
            if (StringUtils.equals(itemId, key)) {
                // A non-blank visible setting on the matching control sets the operation variable
                // "visible" to "true", otherwise to "false". If no control matches, the variable
                // is never set.
                hasVisible = !StringUtils.isBlank(visible);
                ((FormOperate) args.getSource()).getOption().setVariableValue("visible", Boolean.toString(hasVisible));
            }
        }
    }

    /**
     * 金额微调超出容差范围[-1，1]时回退为原值并提示
     * @param view 表单视图
     * @param subEntry DynamicObject 分录行
     * @param newValue Object 变化后的金额
     * @param oldValue Object 变化前的金额
     * @param key String 金额字段名
     * @param rowIndex int 当前行
     * @return 相差大于1 return true
     */
    public static boolean amountRollback(IFormView view,DynamicObject subEntry,
                                         Object newValue,Object oldValue,String key,int rowIndex) {
        // Null values count as zero. Values are parsed through their string form, so any numeric
        // object or numeric string is accepted.
        BigDecimal newAmount = BigDecimal.ZERO;
        BigDecimal oldAmount = BigDecimal.ZERO;
        if (newValue != null) {
            newAmount = new BigDecimal(String.valueOf(newValue));
        }
        if (oldValue != null) {
            oldAmount = new BigDecimal(String.valueOf(oldValue));
        }
        // The tolerance is inclusive: a change of exactly 1 passes, while 1.01 is rolled back. A
        // rollback writes the old amount into the row and refreshes the whole entry by its entity
        // name, not just the cell.
        if (newAmount.subtract(oldAmount).abs().compareTo(BigDecimal.ONE) > 0) {
            subEntry.set(key, oldAmount);
            view.updateView(subEntry.getDataEntityType().getName());
            view.showTipNotification(String.format(
                    ResManager.loadKDString("清单分录第%s行，调整金额超出微调容差范围[-1，1]，请重新修改。",
                            "ContractEditHelper_4", "pmgt-pmct-business"), (rowIndex + 1)));
            return true;
        }
        return false;
    }

    /**
     * 合同变更页面 清单标签计算 字段重算
     * @param entryEntities DynamicObjectCollection 清单分录实体
     * @param isEnterAmount boolean true按金额计算，false按单价计算
     * @param isOfTaxContract boolean true含税合同，false不含税合同
     * @param currency DynamicObject 币别
     * @param qtyField String 实体的变更后工程数量字段ID
     * @param oftaxField String 实体的变更后本期含税金额字段ID
     * @param amountField String 实体的变更后本期不含税金额字段ID
     * @param taxRateField String 实体的变更后税率字段ID
     * @param priceOfTaxField String 实体的变更后含税单价字段ID
     * @param priceField String 实体的变更后不含税单价字段ID
     * @param taxField String 实体的变更后增减税金字段ID
     */
    public static void resetEntryAmountField(DynamicObjectCollection entryEntities,boolean isEnterAmount,
                                                boolean isOfTaxContract,DynamicObject currency,String qtyField,
                                                String oftaxField,String amountField,String taxRateField,String priceOfTaxField,
                                                String priceField,String taxField) {
        // The price and amount precisions come from the currency and are applied only to
        // divisions. Products keep their full scale.
        int pricePrecision = CurrencyHelper.getPriceAccuracy(currency);
        int amtPrecision = CurrencyHelper.getAmountAccuracy(currency);
        for (DynamicObject row : entryEntities) {
            BigDecimal qty = row.getBigDecimal(qtyField);
            BigDecimal ofTax = row.getBigDecimal(oftaxField);
            BigDecimal amount = row.getBigDecimal(amountField);
            BigDecimal taxRate = row.getBigDecimal(taxRateField);
            BigDecimal priceOfTax = row.getBigDecimal(priceOfTaxField);
            BigDecimal price = row.getBigDecimal(priceField);

            // The rate is given in percent and becomes a fraction at 10 places. For example, 13
            // becomes 0.13.
            BigDecimal subTaxRate = taxRate.divide(BigDecimal.valueOf(100),10,RoundingMode.HALF_UP);
            // When isEnterAmount is true the user entered an amount, so prices are derived from
            // amounts. When it is false, price times quantity produces the amounts.
            if (isEnterAmount) {
                // For a tax-inclusive contract the net amount is derived from the gross at the
                // amount precision. For example, 113 at 13% gives 113 / 1.13 = 100.
                if (isOfTaxContract) {
                    // 含税合同，含税金额
                    amount = ofTax.divide(BigDecimal.ONE.add(subTaxRate), amtPrecision, RoundingMode.HALF_UP);
                    // 有工程数量才计算单价
                    if (qty.compareTo(BigDecimal.ZERO) != 0) {
                        // Unit prices are recomputed only when the quantity is nonzero; otherwise
                        // the stored prices stay. For example, gross 113 and net 100 over a
                        // quantity of 4 give 28.25 and 25.
                        priceOfTax = NumberHelper.divide(ofTax, qty, pricePrecision,RoundingMode.HALF_UP);
                        price = NumberHelper.divide(amount, qty, pricePrecision,RoundingMode.HALF_UP);
                    }
                } else {
                    // 不含税合同，含税金额
                    ofTax = amount.multiply(BigDecimal.ONE.add(subTaxRate));
                    // In the tax-exclusive branch the gross has just been computed as net × (1 +
                    // rate) without rounding, so 100 at 13% gives 113.0000000000. Prices then
                    // follow the same nonzero-quantity rule.
                    if (qty.compareTo(BigDecimal.ZERO) != 0) {
                        priceOfTax = NumberHelper.divide(ofTax, qty, pricePrecision,RoundingMode.HALF_UP);
                        price = NumberHelper.divide(amount, qty, pricePrecision,RoundingMode.HALF_UP);
                    }
                }
            } else {
                // On price entry, both amounts are price × quantity at full scale, and the stored
                // prices are written back unchanged.
                ofTax = priceOfTax.multiply(qty);
                amount = price.multiply(qty);
            }
            // All four fields are written back for every row, including values that were only
            // read. The tax field becomes gross minus net, for example 113 − 100 = 13.
            row.set(oftaxField, ofTax);
            row.set(amountField, amount);
            row.set(priceOfTaxField, priceOfTax);
            row.set(priceField, price);
            // 用含税金额和不含税金额计算增减税金
            row.set(taxField, NumberHelper.subtract(ofTax, amount));
        }
    }

    /**
     * 重置清单标签
     * @param contractId 合同id
     * @param listModelEntry 清单标签实体清单合同实体
     */
    public static void setNewListModel(Object contractId,DynamicObjectCollection listModelEntry){
        // Loads the contract to find its contract type, then collects the listingmodel ids already
        // used by this contract's listing rows.
        DynamicObject contract = BusinessDataServiceHelper.loadSingle(contractId,"pmct_contracttpl");
        QFilter contFilter = new QFilter("contractid", "=", String.valueOf(contractId));
        DynamicObjectCollection listEntries = QueryServiceHelper
                .query("pmct_contractlist", "listingmodel", new QFilter[] { contFilter });
        Set<Object> listModelIds = listEntries.stream().map(e -> e.getLong("listingmodel")).collect(Collectors.toSet());
        DynamicObjectCollection newListModelEntry = ContractTypeUtils.getListConfigs(contract.getDynamicObject("contracttype"));
        // If the contract type yields no configuration, the entry is left as it was. Otherwise it
        // is cleared and rebuilt.
        if (newListModelEntry == null) {
            return;
        }
        listModelEntry.clear();
        for (DynamicObject listConfig : newListModelEntry) {
            // Only configurations whose id appears among the contract's listing rows get an entry,
            // added in the order the type's configurations are returned.
            if (listModelIds.contains(listConfig.getPkValue())) {
                String tabname = listConfig.getString("tabname");
                String cmpRule = listConfig.getString("computerule");
                DynamicObject entry = new DynamicObject(listModelEntry.getDynamicObjectType());
                entry.set("listmodelid", listConfig.getPkValue());
                entry.set("modelname", tabname);
                // The computerule code maps to a sign label: 00 to (+), 01 to (-) and 02 to (0).
                // Any other code leaves cmptype unset.
                if ("00".equals(cmpRule)) {
                    entry.set("cmptype", "(+)");
                } else if ("01".equals(cmpRule)) {
                    entry.set("cmptype", "(-)");
                } else if ("02".equals(cmpRule)) {
                    entry.set("cmptype", "(0)");
                }
                listModelEntry.add(entry);
            }
        }
    }
}
