package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in of the host platform: flat query rows, one a matched object, holding the fields asked
 * for under the names given; a reference comes as its pk.
 */
public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(entityName));
        for (DynamicObject object : MemoryStore.find(entityName, filters)) {
            DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
            for (String field : selectFields.split(",")) {
                Object value = object;
                for (String name : field.trim().split("\\.")) {
                    value = value instanceof DynamicObject ? ((DynamicObject) value).get(name) : null;
                }
                row.set(field.trim(), value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            }
            rows.add(row);
        }
        return rows;
    }
}
