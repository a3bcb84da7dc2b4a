package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Stand-in of the host platform: a data object, its fields held by name. An unset field reads as
 * the getter's default (0, false, null); an entry read before it is set is created and kept.
 */
public class DynamicObject extends DataEntityBase {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    /** The primary key: the "id" field. */
    @Override
    public Object getPkValue() {
        return values.get("id");
    }

    public Object get(String name) {
        return values.get(name);
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    /** Host: the fields that are set, read only. */
    public Map<String, Object> getValues() {
        return Collections.unmodifiableMap(values);
    }

    public String getString(String name) {
        Object value = values.get(name);
        return value == null ? null : value.toString();
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = values.get(name);
        if (value == null || value.toString().isBlank()) {
            return BigDecimal.ZERO;
        }
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    public boolean getBoolean(String name) {
        Object value = values.get(name);
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        return value != null && Boolean.parseBoolean(value.toString());
    }

    public long getLong(String name) {
        Object value = values.get(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value == null || value.toString().isBlank()) {
            return 0L;
        }
        return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString());
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public Date getDate(String name) {
        return (Date) values.get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) values.get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) values.computeIfAbsent(name,
                key -> new DynamicObjectCollection(new DynamicObjectType(key)));
    }

    /** Host: a deep copy, its entries and references copied too. */
    public DynamicObject copy() {
        return copy(this, new IdentityHashMap<>());
    }

    private static DynamicObject copy(DynamicObject source, Map<DynamicObject, DynamicObject> copies) {
        DynamicObject target = copies.get(source);
        if (target != null) {
            return target;
        }
        target = new DynamicObject(source.type);
        copies.put(source, target);
        for (Map.Entry<String, Object> field : source.values.entrySet()) {
            Object value = field.getValue();
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = new DynamicObjectCollection(((DynamicObjectCollection) value).getDynamicObjectType());
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add(row == null ? null : copy(row, copies));
                }
                value = rows;
            } else if (value instanceof DynamicObject) {
                value = copy((DynamicObject) value, copies);
            } else if (value instanceof Date) {
                value = new Date(((Date) value).getTime());
            }
            target.values.put(field.getKey(), value);
        }
        return target;
    }
}
