package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in of the host platform: loads data objects from the in-memory store. The field list is
 * not applied: every object comes whole, so a field list may name an entry field without its entry.
 */
public class BusinessDataServiceHelper {

    public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters) {
        return MemoryStore.find(entityName, filters);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return MemoryStore.findByPks(type.getName(), pks);
    }

    /** The object with that pk, or null when there is none. */
    public static DynamicObject loadSingle(Object pk, String entityName) {
        DynamicObject[] found = MemoryStore.findByPks(entityName, new Object[]{pk});
        return found.length == 0 ? null : found[0];
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return loadSingle(pk, type.getName());
    }

    /** For "bos_entityobject" the pk is an entity number, and the object answers that entity. */
    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        if (!"bos_entityobject".equals(entityName)) {
            return loadSingle(pk, entityName);
        }
        DynamicObject entityObject = new DynamicObject(MetadataServiceHelper.getDataEntityType(entityName));
        entityObject.set("id", pk);
        entityObject.set("number", pk);
        return entityObject;
    }
}
