package kd.bos.servicehelper.operation;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MemoryStore;

/**
 * Stand-in of the host platform: deletes data objects from the in-memory store.
 */
public class DeleteServiceHelper {

    public static int delete(String entityName, QFilter[] filters) {
        return MemoryStore.delete(entityName, MemoryStore.find(entityName, filters));
    }

    public static int delete(DynamicObjectType type, Object[] pks) {
        return MemoryStore.delete(type.getName(), MemoryStore.findByPks(type.getName(), pks));
    }
}
