package kd.pmgt.pmct.business;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.MemoryStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.pmgt.pmct.business.model.ContractValidateResult;

/**
 * Builds objects for the tests, on an empty stand-in store.
 */
public abstract class Fixtures {

    /**
     * Every test starts with an empty store and chargebyplan unset, so nothing leaks from one test
     * into the next.
     */
    @BeforeEach
    void emptyStore() {
        MemoryStore.clear();
        SystemParamServiceHelper.setAppParameter("pmct", "chargebyplan", null);
    }

    /** An object of the entity, with fields given as name, value pairs. */
    public static DynamicObject obj(String entity, Object... fields) {
        DynamicObject object = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        // Fields come in name and value pairs; an odd count throws ArrayIndexOutOfBoundsException
        // and a non-String name throws ClassCastException.
        for (int i = 0; i < fields.length; i += 2) {
            object.set((String) fields[i], fields[i + 1]);
        }
        return object;
    }

    /** The object, saved: it holds its new id. */
    public static DynamicObject save(DynamicObject object) {
        SaveServiceHelper.save(new DynamicObject[]{object});
        return object;
    }

    public static DynamicObject saved(String entity, Object... fields) {
        return save(obj(entity, fields));
    }

    /** A new row of the parent's entry. */
    public static DynamicObject row(DynamicObject parent, String entry, Object... fields) {
        // The entry name doubles as the row's entity type.
        DynamicObject row = obj(entry, fields);
        parent.getDynamicObjectCollection(entry).add(row);
        return row;
    }

    public static BigDecimal bd(String value) {
        return new BigDecimal(value);
    }

    /** Plan rows holding the given amounts in that field. */
    public static DynamicObjectCollection plan(String field, String... amounts) {
        // The contract is never saved; it only serves as the parent of the rows.
        DynamicObject contract = obj("pmct_outcontract");
        for (String amount : amounts) {
            row(contract, "planentry", field, bd(amount));
        }
        return contract.getDynamicObjectCollection("planentry");
    }

    public static void assertResult(boolean error, String message, ContractValidateResult result) {
        assertEquals(error, result.isError());
        assertEquals(message, result.getMessage());
    }

    /** Equal amounts, whatever their scale. */
    public static void assertAmount(String expected, Object actual) {
        // compareTo ignores scale, so 40 equals 40.00; a null actual becomes the text "null",
        // which fails to parse and throws instead of failing the assertion.
        assertEquals(0, bd(expected).compareTo(new BigDecimal(String.valueOf(actual))), () -> expected + " <> " + actual);
    }
}
