/*
 * Stand-in for the ERP platform (kd.bos): collection helpers.
 */
package kd.bos.util;

import java.util.Collection;

public class CollectionUtils {

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}
