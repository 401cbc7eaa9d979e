/*
 * Loads every depreciation method with no filter and maps its id to its type code;
 * CheckFaFinCardDataUtil accepts such a map in place of reading each method's own type.
 */
package kd.fi.fa.business.finbd.method;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.common.util.Fa;

/**
 * 折旧方法
 */
public class DepreMethodHelper {

    /**
     * 全部折旧方法id与类型的映射
     */
    public static Map<Long, String> queryAllDepreMethodTypeMap() {
        Map<Long, String> typeMap = new HashMap<>(16);
        for (DynamicObject method : QueryServiceHelper.query("fa_depremethod", Fa.comma("id", "type"), new QFilter[0])) {
            typeMap.put(method.getLong("id"), method.getString("type"));
        }
        return typeMap;
    }
}
