package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.MemoryStore;

/**
 * Stand-in of the host platform: writes data objects to the in-memory store.
 */
public class SaveServiceHelper {

    public static void save(DynamicObject[] objects) {
        MemoryStore.save(objects);
    }

    public static void update(DynamicObject[] objects) {
        MemoryStore.save(objects);
    }
}
