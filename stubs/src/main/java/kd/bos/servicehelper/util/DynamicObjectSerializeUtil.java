package kd.bos.servicehelper.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Stand-in of the host platform: data objects as JSON, an array of their fields; a reference is
 * written whole, an entry as an array of rows.
 */
public class DynamicObjectSerializeUtil {

    public static String serialize(Object[] objects, DynamicObjectType type) {
        List<Object> rows = new ArrayList<>();
        for (Object object : objects) {
            rows.add(plain(object));
        }
        return new Gson().toJson(rows);
    }

    private static Object plain(Object value) {
        if (value instanceof DynamicObjectCollection) {
            List<Object> rows = new ArrayList<>();
            ((DynamicObjectCollection) value).forEach(row -> rows.add(plain(row)));
            return rows;
        }
        if (value instanceof DynamicObject) {
            Map<String, Object> fields = new LinkedHashMap<>();
            ((DynamicObject) value).getValues().forEach((name, field) -> fields.put(name, plain(field)));
            return fields;
        }
        return value;
    }
}
