package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Stand-in of the host platform: the type of a form or bill.
 */
public class MainEntityType extends DynamicObjectType {

    public MainEntityType(String name) {
        super(name);
    }

    /** The number of the app the entity belongs to: the part of its name before the first "_". */
    public String getAppId() {
        String name = getName();
        int index = name.indexOf('_');
        return index < 0 ? name : name.substring(0, index);
    }
}
