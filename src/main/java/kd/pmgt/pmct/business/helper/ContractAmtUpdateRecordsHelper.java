/*
 * Builds and saves one pmct_conupdaterecord row from a parameter map that describes a contract
 * amount change, and purges rows older than one year. createConAmtUpdateRecords copies only the
 * keys present in the map, defaults the currency, stamps the current time and user, then saves.
 * deleteConAmtUpdateRecords needs no input and filters only on updatetime.
 */
package kd.pmgt.pmct.business.helper;

import java.time.LocalDate;
import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ContractAmtUpdateRecordsHelper {

    // 创建日志
    public static void createConAmtUpdateRecords(Map<String, Object> paramsMap){
        // Keys are looked up exactly as written. "bizBill" and "billNumber" are camel case while
        // the rest are lower case, so a caller using another spelling leaves that field unset.
        Object bizBill = paramsMap.get("bizBill");
        Object billId = paramsMap.get("billid");
        Object billNumber = paramsMap.get("billNumber");
        Object contract = paramsMap.get("contract");
        Object amount = paramsMap.get("amount");
        Object currency = paramsMap.get("currency");
        Object amountType = paramsMap.get("amounttype");
        Object calculationType = paramsMap.get("calculationtype");
        MainEntityType dt = EntityMetadataCache.getDataEntityType("pmct_conupdaterecord");
        DynamicObject record = new DynamicObject(dt);

        if(bizBill != null) {
            // bizBill is used as a primary key of a bos_entityobject row, which is loaded from
            // cache and stored as the billcode reference.
            DynamicObject entityObj = BusinessDataServiceHelper.loadSingleFromCache(bizBill, "bos_entityobject");
            record.set("billcode", entityObj);
        }

        if(billId != null) {
            record.set("billid", billId);
        }

        if(billNumber != null) {
            record.set("billnumber", billNumber);
        }

        if(contract != null) {
            record.set("contract", contract);
        }

        if(amount != null) {
            record.set("amount", amount);
        }
        if(currency != null) {
            record.set("currency",currency);
        }else{
            // A missing currency is replaced with the fixed id 1L rather than left empty.
            record.set("currency",1L);
        }

        if(amountType != null) {
            record.set("amounttype",amountType);
        }
        if(calculationType != null) {
            record.set("calculationtype",calculationType);
        }
        record.set("updatetime",new Date());
        record.set("opuser", RequestContext.get().getCurrUserId());
        SaveServiceHelper.save(new DynamicObject[] { record });
    }

    // 删除日志
    public static void deleteConAmtUpdateRecords(){
        LocalDate now = LocalDate.now();
        // Rows whose updatetime is strictly earlier than this date are deleted. minusYears moves a
        // 29 February start to 28 February.
        LocalDate oneYearAgo = now.minusYears(1);
        QFilter qFilter = new QFilter("updatetime", "<", oneYearAgo);
        DeleteServiceHelper.delete("pmct_conupdaterecord", new QFilter[] { qFilter});
    }
}
