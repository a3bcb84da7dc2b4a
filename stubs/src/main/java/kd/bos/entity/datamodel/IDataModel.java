package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;

/**
 * Stand-in of the host platform: the data behind a form.
 */
public interface IDataModel {

    Object getValue(String key);

    Object getValue(String key, int row);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);

    DynamicObjectCollection getEntryEntity(String entryKey);

    int getEntryRowCount(String entryKey);

    DynamicObject getEntryRowEntity(String entryKey, int row);

    DynamicObject getDataEntity(boolean includeEntry);

    MainEntityType getDataEntityType();

    void updateEntryCache(DynamicObjectCollection entry);

    void beginInit();

    void endInit();
}
