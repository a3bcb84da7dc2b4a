package kd.bos.metadata.dao;

/**
 * Stand-in of the host platform: the kinds of metadata.
 */
public enum MetaCategory {
    Form
}
