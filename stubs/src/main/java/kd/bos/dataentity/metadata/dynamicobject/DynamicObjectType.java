package kd.bos.dataentity.metadata.dynamicobject;

/**
 * Stand-in of the host platform: the type of a data object, known by its name only. The stand-in
 * keeps no field list, so an object of any type takes any field.
 */
public class DynamicObjectType {
    private final String name;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
