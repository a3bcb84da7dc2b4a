/*
 * Returns a currency's price or amount precision, or 10 decimal places when the currency is null.
 */
package kd.pmgt.pmbs.common.utils;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 币别精度工具类：无币别时精度为 10
 */
public class CurrencyHelper {

    public static int getPriceAccuracy(DynamicObject currency) {
        return currency != null ? currency.getInt("priceprecision") : 10;
    }

    /**
     * AmountCurrencyUtils uses this as the scale of converted amounts.
     */
    public static int getAmountAccuracy(DynamicObject currency) {
        return currency != null ? currency.getInt("amtprecision") : 10;
    }
}
