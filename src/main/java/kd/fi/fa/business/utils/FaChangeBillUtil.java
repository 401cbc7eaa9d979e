/*
 * Collects the ids of depreciation methods whose type is in DepreMethod's day-based set.
 */
package kd.fi.fa.business.utils;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.depreciation.DepreMethod;

/**
 * 变更单工具
 */
public class FaChangeBillUtil {

    /**
     * 按日计提类折旧方法的id
     */
    public static Set<Object> getAllTypeIsDayDepre() {
        Set<Object> ids = new HashSet<>(8);
        for (DynamicObject method : QueryServiceHelper.query("fa_depremethod", "id",
                new QFilter("type", "in", DepreMethod.DAYDEPRE_SET).toArray())) {
            // Ids are stored as Long, so callers must test membership with Long values, not int.
            ids.add(method.getLong("id"));
        }
        return ids;
    }
}
