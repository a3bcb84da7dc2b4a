package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in of the host platform's database: every saved object in memory, by entity and pk. Saves
 * and loads hand out copies, so an object changed and not saved leaves the store as it was. An
 * entity named by its template finds the objects of every form derived from it.
 */
public final class MemoryStore {
    private static final Map<String, Map<Object, DynamicObject>> TABLES = new LinkedHashMap<>();
    private static final AtomicLong IDS = new AtomicLong(1000L);

    private MemoryStore() {
    }

    /** Host: empties the store. */
    public static synchronized void clear() {
        TABLES.clear();
    }

    /** Saves copies; an object or entry row without an id gets a new one, on the object given too. */
    public static synchronized void save(DynamicObject[] objects) {
        for (DynamicObject object : objects) {
            giveIds(object);
            TABLES.computeIfAbsent(object.getDynamicObjectType().getName(), name -> new LinkedHashMap<>())
                    .put(key(object.getPkValue()), object.copy());
        }
    }

    private static synchronized DynamicObject[] find(String entity, Predicate<DynamicObject> filter) {
        List<DynamicObject> found = new ArrayList<>();
        TABLES.forEach((name, rows) -> {
            if (EntityMetadataCache.isOf(name, entity)) {
                rows.values().stream().filter(filter).map(DynamicObject::copy).forEach(found::add);
            }
        });
        return found.toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] find(String entity, QFilter[] filters) {
        return find(entity, object -> filters == null || Arrays.stream(filters).allMatch(filter -> filter.test(object)));
    }

    public static DynamicObject[] findByPks(String entity, Object[] pks) {
        List<Object> keys = Arrays.stream(pks).map(MemoryStore::key).toList();
        return find(entity, object -> keys.contains(key(object.getPkValue())));
    }

    public static synchronized int delete(String entity, DynamicObject[] objects) {
        int count = 0;
        for (DynamicObject object : objects) {
            for (Map.Entry<String, Map<Object, DynamicObject>> table : TABLES.entrySet()) {
                if (EntityMetadataCache.isOf(table.getKey(), entity)
                        && table.getValue().remove(key(object.getPkValue())) != null) {
                    count++;
                }
            }
        }
        return count;
    }

    // Pks match by value whatever their Java type: 7, 7L and "7" are one key.
    private static Object key(Object pk) {
        if (pk instanceof DynamicObject) {
            pk = ((DynamicObject) pk).getPkValue();
        }
        if (pk instanceof Number || pk instanceof String && ((String) pk).matches("-?\\d+")) {
            return Long.valueOf(pk.toString());
        }
        return pk;
    }

    private static void giveIds(DynamicObject object) {
        Object pk = object.getPkValue();
        if (pk == null || "0".equals(pk.toString()) || pk.toString().isEmpty()) {
            object.set("id", IDS.incrementAndGet());
        }
        for (Object value : object.getValues().values()) {
            if (value instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) value).forEach(MemoryStore::giveIds);
            }
        }
    }
}
