/*
 * Checks a contract's payment or receipt plan entries against the contract's settings and against
 * the amounts already recorded on the linked contract plan items. Each check returns a
 * ContractValidateResult whose boolean marks a failure and whose string carries the localized
 * message, which is empty on success. The pay direction chooses both the message wording and the
 * tax-inclusive amount field: the OUT value selects the payment field and text, and any other
 * value selects the receipt ones. The checks are independent static methods, and the two
 * amount-floor checks load each linked plan item from the data service row by row.
 */
package kd.pmgt.pmct.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.common.enums.PayDirectionEnum;
import kd.pmgt.pmbs.common.utils.NumberHelper;
import kd.pmgt.pmbs.common.utils.SystemParamHelper;
import kd.pmgt.pmct.business.model.ContractValidateResult;

public class ContractRelationBillValidateHelper {

	/**
	 * Fails only when the app parameter chargebyplan is true and there are no plan entries. A
	 * missing parameter falls back to "false", so with it unset this check always passes.
	 */
	@Deprecated
	public static ContractValidateResult chargeByPlanNeedPlanEntry(DynamicObjectCollection contractPlanEntries,
			String payDirection) {
		Object appParameter = Optional.ofNullable(SystemParamHelper.getAppParameter("chargebyplan", "pmct"))
				.orElse("false");
		// parseBoolean yields true only for "true" in any letter case, so any other stored text
		// also disables the check.
		boolean chargeByPlan = Boolean.parseBoolean(appParameter.toString());
		// The receipt-plan prompt is the default and is swapped for the payment-plan prompt when
		// the direction is OUT.
		String msg = ResManager.loadKDString("请填写收款计划。", "ContractRelationBillValidateHelper_0", "pmgt-pmct-business",
				new Object[0]);
		if (StringUtils.equals(PayDirectionEnum.OUT.getValue(), payDirection)) {
			msg = ResManager.loadKDString("请填写付款计划。", "ContractRelationBillValidateHelper_1",
					"pmgt-pmct-business", new Object[0]);
		}
		if (chargeByPlan && contractPlanEntries.isEmpty()) {
			return new ContractValidateResult(true, msg);
		}
		return new ContractValidateResult(false, "");
	}

	/**
	 * Applies the same rule, but whether plans are required comes from the contract type rather
	 * than an app parameter. The bill's contract is loaded as pmct_contracttpl, its type is
	 * reloaded as pmct_conttype, and plans are required only when that type is both enabled and
	 * has chargebyplan set. The entries are read from the bill under entryFormId.
	 */
	@Deprecated
	public static ContractValidateResult chargeByPlanNeedPlanEntry(DynamicObject bill, String entryFormId,
																   String payDirection) {
		DynamicObjectCollection contractPlanEntries = bill.getDynamicObjectCollection(entryFormId);
		DynamicObject contract = BusinessDataServiceHelper.loadSingle(bill.getDynamicObject("contract").getPkValue(), "pmct_contracttpl");
		DynamicObject contractType = contract.getDynamicObject("contracttype");
		// Reloads the type by primary key so that enable and chargebyplan are read from the stored
		// type record.
		contractType = BusinessDataServiceHelper.loadSingle(contractType.getPkValue(), "pmct_conttype");
		boolean chargeByPlan = contractType.getBoolean("enable") && contractType.getBoolean("chargebyplan");
		String msg = ResManager.loadKDString("请填写收款计划。", "ContractRelationBillValidateHelper_0", "pmgt-pmct-business",
				new Object[0]);
		if (StringUtils.equals(PayDirectionEnum.OUT.getValue(), payDirection)) {
			msg = ResManager.loadKDString("请填写付款计划。", "ContractRelationBillValidateHelper_1",
					"pmgt-pmct-business", new Object[0]);
		}
		if (chargeByPlan && contractPlanEntries.isEmpty()) {
			return new ContractValidateResult(true, msg);
		}
		return new ContractValidateResult(false, "");
	}

	/**
	 * Fails when the entries' tax-inclusive amounts do not sum exactly to latestAmountOfTax, and
	 * an empty plan always passes. compareTo ignores scale, so 100.00 equals 100. For example,
	 * entries 40 and 60 against 100 pass, while 40 and 59 fail.
	 */
	public static ContractValidateResult checkOriginalOfTaxAmount(BigDecimal latestAmountOfTax,
																  DynamicObjectCollection contractPlanEntries, String payDirection) {
		String msg = StringUtils.equals(PayDirectionEnum.OUT.getValue(), payDirection)
				? ResManager.loadKDString("提交失败，付款计划含税金额合计不等于含税合同总金额，请修改。", "ContractRelationBillValidateHelper_2", "pmgt-pmct-business", new Object[0])
				: ResManager.loadKDString("提交失败，收款计划含税金额合计不等于含税合同总金额，请修改。", "ContractRelationBillValidateHelper_3", "pmgt-pmct-business", new Object[0]);
		final String amountIdentification = StringUtils.equals(PayDirectionEnum.OUT.getValue(), payDirection)
				? "payamountoftax" : "incomeamountoftax";
		BigDecimal totalAmount = contractPlanEntries.stream().map(entry -> entry.getBigDecimal(amountIdentification))
				.reduce(BigDecimal.ZERO, BigDecimal::add);
		if (!contractPlanEntries.isEmpty() && totalAmount.compareTo(latestAmountOfTax) != 0) {
			return new ContractValidateResult(true, msg);
		}
		return new ContractValidateResult(false, "");
	}

	/**
	 * Rounds each entry HALF_UP to the currency's amtprecision before summing, or to 10 places
	 * when no currency is given, and leaves latestAmountOfTax unrounded. For example, at precision
	 * 2 the entries 33.335 and 66.665 become 33.34 and 66.67, and their total of 100.01 fails
	 * against 100.00.
	 */
	public static ContractValidateResult checkOriginalOfTaxAmount(DynamicObject currency, BigDecimal latestAmountOfTax,
																  DynamicObjectCollection contractPlanEntries, String payDirection) {
		String msg = StringUtils.equals(PayDirectionEnum.OUT.getValue(), payDirection)
				? ResManager.loadKDString("提交失败，付款计划含税金额合计不等于含税合同总金额，请修改。", "ContractRelationBillValidateHelper_2", "pmgt-pmct-business", new Object[0])
				: ResManager.loadKDString("提交失败，收款计划含税金额合计不等于含税合同总金额，请修改。", "ContractRelationBillValidateHelper_3", "pmgt-pmct-business", new Object[0]);
		final String amountIdentification = StringUtils.equals(PayDirectionEnum.OUT.getValue(), payDirection)
				? "payamountoftax" : "incomeamountoftax";
		int amtprecision = currency != null ? currency.getInt("amtprecision") : 10;
		BigDecimal totalAmount = contractPlanEntries.stream().map(entry -> entry.getBigDecimal(amountIdentification).setScale(amtprecision,RoundingMode.HALF_UP)).reduce(BigDecimal.ZERO, BigDecimal::add);
		if (!contractPlanEntries.isEmpty() && totalAmount.compareTo(latestAmountOfTax) != 0) {
			return new ContractValidateResult(true, msg);
		}
		return new ContractValidateResult(false, "");
	}

	/**
	 * For each payment row linked through conplanitemid to a pmbs_contractpayitem, the row's
	 * tax-inclusive amount must not fall below what that item has already consumed. Rows with a
	 * blank link are skipped. Messages carry the 1-based row position and are joined by newlines,
	 * and any message turns the result into a failure.
	 */
	public static ContractValidateResult checkPayAmount(DynamicObjectCollection contractPayPlanEntries) {
		StringBuilder errMsg = new StringBuilder();
		for (int i = 0; i < contractPayPlanEntries.size(); i++) {
			DynamicObject changePayPlanEntryObj = contractPayPlanEntries.get(i);
			BigDecimal payOfTaxAmount = changePayPlanEntryObj.getBigDecimal("payamountoftax");
			String conPayItemId = changePayPlanEntryObj.getString("conplanitemid");
			if (StringUtils.isNotBlank(conPayItemId)) {
				DynamicObject conPayItemObj = BusinessDataServiceHelper.loadSingle(conPayItemId, "pmbs_contractpayitem");
				BigDecimal reimbursedComAmt = conPayItemObj.getBigDecimal("reimbursedcomamt");
				BigDecimal paidComAmt = conPayItemObj.getBigDecimal("paidcomamt");
				// Only the larger of paid and reimbursed is checked. For example, with reimbursed
				// 30, paid 50 and a row amount of 40, only the paid message is added. On a tie the
				// else branch compares against the same value.
				if (paidComAmt.compareTo(reimbursedComAmt) > 0) {
					if (payOfTaxAmount.compareTo(paidComAmt) < 0) {
						// A newline is added only between messages, so the text never starts with
						// a blank line.
						if (StringUtils.isNotBlank(errMsg.toString())) {
							errMsg.append('\n');
						}
						errMsg.append(String.format(ResManager.loadKDString("付款计划第%s项，含税金额小于该项已付款金额（含在途）。",
								"ContractRelationBillValidateHelper_11", "pmgt-pmct-business", new Object[0]), i + 1));
					}
				} else {
					if (payOfTaxAmount.compareTo(reimbursedComAmt) < 0) {
						if (StringUtils.isNotBlank(errMsg.toString())) {
							errMsg.append('\n');
						}
						errMsg.append(String.format(ResManager.loadKDString("付款计划第%s项，含税金额小于该项已报销金额（含在途）。",
								"ContractRelationBillValidateHelper_12", "pmgt-pmct-business", new Object[0]), i + 1));
					}
				}
				// The applied amount is checked independently of the branch above, so one row can
				// add two messages.
				BigDecimal appliedComAmt = conPayItemObj.getBigDecimal("appliedcomamt");
				if (NumberHelper.compareValue(payOfTaxAmount, appliedComAmt) < 0) {
					if (StringUtils.isNotBlank(errMsg.toString())) {
						errMsg.append('\n');
					}
					errMsg.append(String.format(ResManager.loadKDString("付款计划第%s项，含税金额小于该项已申请金额（含在途）。",
							"ContractRelationBillValidateHelper_13", "pmgt-pmct-business", new Object[0]), i + 1));
				}
			}
		}
		if (StringUtils.isNotBlank(errMsg.toString())) {
			return new ContractValidateResult(true, errMsg.toString());
		}
		return new ContractValidateResult(false, "");
	}

	/**
	 * Mirrors checkPayAmount for receipt plans against pmbs_contractcollectitem: each linked row
	 * must reach both its collected amount and its applied amount, and each shortfall adds its own
	 * message.
	 */
	public static ContractValidateResult checkCollectAmount(DynamicObjectCollection contractPlanEntries) {
		StringBuilder errMsg = new StringBuilder();
		for (int i = 0; i < contractPlanEntries.size(); i++) {
			DynamicObject changeIncomePlanEntryObj = contractPlanEntries.get(i);
			BigDecimal incomeOfTaxAmount = changeIncomePlanEntryObj.getBigDecimal("incomeamountoftax");
			String conCollectItemId = changeIncomePlanEntryObj.getString("conplanitemid");
			if (StringUtils.isNotBlank(conCollectItemId)) {
				DynamicObject conCollectItemObj = BusinessDataServiceHelper.loadSingle(conCollectItemId, "pmbs_contractcollectitem");
				BigDecimal collectedComAmt = conCollectItemObj.getBigDecimal("collectedcomamt");
				if (incomeOfTaxAmount.compareTo(collectedComAmt) < 0) {
					// A newline comes before every message here, so the combined text starts with
					// a line break.
					errMsg.append('\n');
					errMsg.append(String.format(
							ResManager.loadKDString("收款计划第%s项，含税金额小于该项已收款金额（含在途）,"
											+ "不能提交，请修改数据后重新提交。",
									"ContractRelationBillValidateHelper_6", "pmgt-pmct-business", new Object[0]),
							i + 1));
				}
				BigDecimal appliedComAmt = conCollectItemObj.getBigDecimal("appliedcomamt");
				if (NumberHelper.compareValue(incomeOfTaxAmount, appliedComAmt) < 0) {
					errMsg.append('\n');
					errMsg.append(String.format(ResManager.loadKDString("收款计划第%s项，含税金额小于该项已请款金额（含在途）。",
							"ContractRelationBillValidateHelper_14", "pmgt-pmct-business", new Object[0]), i + 1));
				}
			}
		}
		if (StringUtils.isNotBlank(errMsg.toString())) {
			return new ContractValidateResult(true, errMsg.toString());
		}
		return new ContractValidateResult(false, "");
	}

}
