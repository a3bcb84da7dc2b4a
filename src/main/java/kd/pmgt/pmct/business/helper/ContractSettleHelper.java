/*
 * Controls the settlement form's item entry rows. It locks the amount, rate and budget fields of
 * rows that the payment detail or list entries reference and unlocks the others. It also
 * recalculates formula-based pay items from the tax-inclusive amounts of other rows.
 * checkNeedReComputeItem finds the rows whose pay item formula names a changed pay item and passes
 * each to reComputePayItem, which rebuilds that row's amount and writes it back to the model and
 * the view. All state lives in the form model that the caller passes in.
 */
package kd.pmgt.pmct.business.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ContractSettleHelper {
	/**
	 * Returns at once when no contract is chosen. Rows without a pay item keep their current
	 * enabled state.
	 */
	public static void setEnableItementry(IFormView view){
		DynamicObject contract = (DynamicObject) view.getModel().getValue("contract");
		if(contract==null){
			return;
		}
		boolean ismultirate = (boolean) view.getModel().getValue("ismultirate");
		
		DynamicObjectCollection itemEntry = view.getModel().getEntryEntity("itementry");
		//款项列表
		DynamicObjectCollection modelEntry = view.getModel().getEntryEntity("listmodelentry");
		//款项明细
		DynamicObjectCollection detailEntry = view.getModel().getEntryEntity("payitemdetailentry");
		for(int i=0;i<itemEntry.size();i++){
			DynamicObject payItem = itemEntry.get(i);
			boolean relate = false;
			if(payItem!=null&&payItem.getDynamicObject("payitem")!=null){
				for(DynamicObject detail:detailEntry){
					// Matches on the item entry row's own primary key, not on the pay item's key.
					if(payItem.getPkValue().equals(detail.getLong("itemid"))){
						relate = true;
						break;
					}
				}
				// The list models are searched only when no detail row matched, and the outer
				// break stops at the first hit.
				if(!relate){
					for(DynamicObject model:modelEntry){
						DynamicObjectCollection list = model.getDynamicObjectCollection("listentry");
						for(DynamicObject listm:list){
							if(payItem.getPkValue().equals(listm.getLong("payitemid"))){
								relate = true;
								break;
							}
						}
						if(relate){
							break;
						}
					}
				}
				// Both branches set all six fields, so a row locked on an earlier call becomes
				// editable again once nothing references it.
				if(relate){
					view.setEnable(Boolean.FALSE, i, new String[]{"paybudgetitem"});
					view.setEnable(Boolean.FALSE, i, new String[]{"oftaxamount"});
					view.setEnable(Boolean.FALSE, i, new String[]{"amount"});
					view.setEnable(Boolean.FALSE, i, new String[]{"rate"});
					view.setEnable(Boolean.FALSE, i, new String[]{"itemrate"});
					view.setEnable(Boolean.FALSE, i, new String[]{"taxamt"});
				}else{
					view.setEnable(Boolean.TRUE, i, new String[]{"paybudgetitem"});
					view.setEnable(Boolean.TRUE, i, new String[]{"oftaxamount"});
					view.setEnable(Boolean.TRUE, i, new String[]{"amount"});
					view.setEnable(Boolean.TRUE, i, new String[]{"rate"});
					view.setEnable(Boolean.TRUE, i, new String[]{"itemrate"});
					view.setEnable(Boolean.TRUE, i, new String[]{"taxamt"});
				}
			}
		}
	}
	// 金额发生变化的款项被其他公式关联，则重算被关联项
	public static void checkNeedReComputeItem(int rowIndex, IFormView view) {
		// Expects the changed row to hold a pay item. Rows without one are passed over.
		DynamicObject changedPayItem = (DynamicObject) view.getModel().getValue("payitem", rowIndex);
		// For every row whose pay item has iscompute set, this loads the pmct_payitem record and
		// recomputes the row if any formula line names the changed pay item. The break prevents
		// recomputing a row twice, and rows updated here are not themselves checked for
		// dependents.
		Object changedPayItemPk = changedPayItem.getPkValue();
		int rowCount = view.getModel().getEntryRowCount("itementry");
		for (int index = 0; index < rowCount; index++) {
			DynamicObject payItem = (DynamicObject) view.getModel().getValue("payitem", index);
			boolean iscompute = payItem != null && payItem.getBoolean("iscompute");
			if (iscompute) {
				DynamicObject payItemObj = BusinessDataServiceHelper.loadSingle(payItem.getPkValue(),
						"pmct_payitem");
				DynamicObjectCollection formulas = payItemObj.getDynamicObjectCollection("entryentity");
				for (DynamicObject formula : formulas) {
					DynamicObject item = formula.getDynamicObject("item");
					Object pk = item.getPkValue();
					if (changedPayItemPk.equals(pk)) {
						reComputePayItem(index, view);
						break;
					}
				}
			}
		}
	}

	/**
	 * Each formula line takes every row that holds the named pay item and multiplies its
	 * oftaxamount by percent, adding the result when operation is "01" and subtracting it
	 * otherwise. The total starts at zero, so a pay item with no formula lines sets the row to
	 * zero. For example, the lines (A, 01, 0.1) and (B, other, 0.05) with A=1000 and B=200 give
	 * 100 − 10 = 90.
	 */
	public static void reComputePayItem(int rowIndex, IFormView view) {
		DynamicObject payItem = (DynamicObject) view.getModel().getValue("payitem", rowIndex);
		BigDecimal ofTaxAmount = BigDecimal.ZERO;
		DynamicObject payItemObj = BusinessDataServiceHelper.loadSingle(payItem.getPkValue(), "pmct_payitem");
		DynamicObjectCollection formulas = payItemObj.getDynamicObjectCollection("entryentity");
		for (DynamicObject formula : formulas) {
			Object formulaItemPk = formula.getDynamicObject("item").getPkValue();
			BigDecimal formulaPercent = formula.getBigDecimal("percent");
			String operation = formula.getString("operation");
			int rowCount = view.getModel().getEntryRowCount("itementry");
			for (int index = 0; index < rowCount; index++) {
				DynamicObject sourcePayItem = (DynamicObject) view.getModel().getValue("payitem", index);
				if (sourcePayItem != null && formulaItemPk.equals(sourcePayItem.getPkValue())) {
					// 按公式汇总含税金额，01为加，其余为减
					if ("01".equals(operation)) {
						BigDecimal sourceOfTaxAmount = (BigDecimal) view.getModel().getValue("oftaxamount", index);
						ofTaxAmount = ofTaxAmount.add(sourceOfTaxAmount.multiply(formulaPercent));
					} else {
						BigDecimal sourceOfTaxAmount = (BigDecimal) view.getModel().getValue("oftaxamount", index);
						ofTaxAmount = ofTaxAmount.subtract(sourceOfTaxAmount.multiply(formulaPercent));
					}
				}
			}
		}
		// 回写含税金额
		view.getModel().setValue("oftaxamount", ofTaxAmount, rowIndex);
		// Refreshes the displayed cell after the model value is written.
		view.updateView("oftaxamount", rowIndex);
	}

}
