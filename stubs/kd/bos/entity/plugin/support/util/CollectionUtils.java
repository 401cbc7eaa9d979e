/*
 * Stand-in for the ERP platform (kd.bos): collection helpers of the plug-in support package.
 */
package kd.bos.entity.plugin.support.util;

import java.util.Collection;

public class CollectionUtils {

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}
