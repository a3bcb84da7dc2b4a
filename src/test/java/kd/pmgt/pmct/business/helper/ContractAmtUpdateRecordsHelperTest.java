/*
 * Tests ContractAmtUpdateRecordsHelper on an empty store. It covers creating amount update records
 * from a parameter map and purging records by update time with a one-year cutoff. records() reads
 * back every pmct_conupdaterecord with no filter, and the assertions take them in save order.
 */
package kd.pmgt.pmct.business.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmct.business.Fixtures;

class ContractAmtUpdateRecordsHelperTest extends Fixtures {
    private static DynamicObject[] records() {
        return BusinessDataServiceHelper.load("pmct_conupdaterecord", "id", null);
    }

    @Test
    void createSavesTheMapValuesWithDefaultCurrencyUserAndTime() {
        RequestContext.get().setCurrUserId(77L);
        // The same map is used twice. The first record is created with no currency key; currency 3
        // is added before the second. So record 0 shows the default currency 1 and record 1 the
        // given 3.
        Map<String, Object> params = new HashMap<>();
        params.put("bizBill", "pmct_outcontract");
        params.put("billid", 5L);
        params.put("billNumber", "HT-1");
        params.put("contract", 9L);
        params.put("amount", bd("1200"));
        params.put("amounttype", "totalamount");
        params.put("calculationtype", "add");
        ContractAmtUpdateRecordsHelper.createConAmtUpdateRecords(params);
        params.put("currency", 3L);
        ContractAmtUpdateRecordsHelper.createConAmtUpdateRecords(params);

        DynamicObject[] records = records();
        assertEquals(2, records.length);
        DynamicObject record = records[0];
        // The bizBill entity id ends up as a reference whose number is that id.
        assertEquals("pmct_outcontract", record.getDynamicObject("billcode").getString("number"));
        assertEquals(5L, record.getLong("billid"));
        assertEquals("HT-1", record.getString("billnumber"));
        assertEquals(9L, record.getLong("contract"));
        assertEquals(bd("1200"), record.getBigDecimal("amount"));
        assertEquals("totalamount", record.getString("amounttype"));
        assertEquals("add", record.getString("calculationtype"));
        // Comes from the request user set above, not from the map.
        assertEquals(77L, record.getLong("opuser"));
        // Only checks that a time is set, not its value.
        assertNotNull(record.getDate("updatetime"));
        assertEquals(1L, record.getLong("currency"));
        assertEquals(3L, records[1].getLong("currency"));
    }

    @Test
    void deletePurgesOnlyRecordsOlderThanOneYear() {
        // Three records dated one day before the cutoff, on it and today; only the first is
        // purged, so a record exactly one year old is kept.
        LocalDate oneYearAgo = LocalDate.now().minusYears(1);
        for (LocalDate day : new LocalDate[]{oneYearAgo.minusDays(1), oneYearAgo, LocalDate.now()}) {
            // billnumber holds the day so survivors can be told apart; the time is that day's
            // midnight in the system zone.
            saved("pmct_conupdaterecord", "billnumber", day.toString(),
                    "updatetime", Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant()));
        }
        ContractAmtUpdateRecordsHelper.deleteConAmtUpdateRecords();
        assertEquals(Arrays.asList(oneYearAgo.toString(), LocalDate.now().toString()),
                Arrays.stream(records()).map(it -> it.getString("billnumber")).toList());
    }
}
