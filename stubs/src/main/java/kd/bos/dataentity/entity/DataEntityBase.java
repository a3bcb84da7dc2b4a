package kd.bos.dataentity.entity;

/**
 * Stand-in of the host platform: the base of every data object.
 */
public abstract class DataEntityBase {

    public abstract Object getPkValue();
}
