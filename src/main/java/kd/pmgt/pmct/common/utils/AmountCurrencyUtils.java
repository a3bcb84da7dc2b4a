/*
 * Converts an original-currency amount to the standard currency.
 */
package kd.pmgt.pmct.common.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.pmgt.pmbs.common.utils.CurrencyHelper;

/**
 * 金额币别转换工具类
 */
public class AmountCurrencyUtils {

    /**
     * 原币金额 × 汇率，按本位币金额精度四舍五入
     */
    public static BigDecimal amount2StdAmount(BigDecimal amount, BigDecimal exchangeRate, DynamicObject stdCurrency) {
        // For example, 100 × 6.5 = 650.0 becomes 650.00 with amount precision 2, and keeps 10
        // decimals when no currency is given.
        return amount.multiply(exchangeRate).setScale(CurrencyHelper.getAmountAccuracy(stdCurrency), RoundingMode.HALF_UP);
    }
}
