package kd.bos.orm.util;

import java.util.Collection;

/**
 * Stand-in of the host platform: a null-safe collection check.
 */
public class CollectionUtils {

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}
