package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

/**
 * Stand-in of the host platform: a form's data model over one data object (host). A row key finds
 * the entry whose rows hold that field; a sub-entry key answers the rows under its parent's
 * current row, which in the stand-in is always the first, as no row takes the focus.
 */
public class MemoryDataModel implements IDataModel {
    private final DynamicObject data;

    public MemoryDataModel(DynamicObject data) {
        this.data = data;
    }

    @Override
    public Object getValue(String key) {
        return data.get(key);
    }

    @Override
    public Object getValue(String key, int row) {
        return entryHolding(key).get(row).get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        data.set(key, value);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        entryHolding(key).get(row).set(key, value);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        if (!(data.get(entryKey) instanceof DynamicObjectCollection)) {
            for (Object value : data.getValues().values()) {
                if (value instanceof DynamicObjectCollection && !((DynamicObjectCollection) value).isEmpty()
                        && ((DynamicObjectCollection) value).get(0).get(entryKey) instanceof DynamicObjectCollection) {
                    return ((DynamicObjectCollection) value).get(0).getDynamicObjectCollection(entryKey);
                }
            }
        }
        return data.getDynamicObjectCollection(entryKey);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        return getEntryEntity(entryKey).get(row);
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return data;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return EntityMetadataCache.getDataEntityType(data.getDynamicObjectType().getName());
    }

    @Override
    public void updateEntryCache(DynamicObjectCollection entry) {
        // The stand-in keeps no cache: the model reads the data object itself.
    }

    @Override
    public void beginInit() {
        // The stand-in fires no change events, so there is nothing to hold back.
    }

    @Override
    public void endInit() {
        // See beginInit.
    }

    private DynamicObjectCollection entryHolding(String key) {
        for (Object value : data.getValues().values()) {
            if (value instanceof DynamicObjectCollection && ((DynamicObjectCollection) value).stream()
                    .anyMatch(row -> row.getValues().containsKey(key))) {
                return (DynamicObjectCollection) value;
            }
        }
        throw new IllegalArgumentException("no entry holds the field " + key);
    }
}
