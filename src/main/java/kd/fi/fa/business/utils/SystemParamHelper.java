/*
 * Reads a boolean switch from t_fa_param by key and org through a direct SQL query on the
 * fixed-asset route.
 */
package kd.fi.fa.business.utils;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;

/**
 * 固定资产参数：按核算组织保存的开关，组织为0的是系统级参数
 */
public class SystemParamHelper {

    /**
     * 查询核算组织的布尔参数，未设置时返回默认值
     */
    public static boolean getBooleanParam(String key, long orgId, boolean defaultValue) {
        DataSet dataSet = DB.queryDataSet("SystemParamHelper.getBooleanParam", FaConstants.faDBRoute,
                "select fvalue from t_fa_param where fkey = ? and forgid = ?", new Object[]{key, orgId});
        try {
            for (Row row : dataSet) {
                // Only the first row counts. A stored null value gives false, and the default
                // applies only when no row exists.
                return Boolean.TRUE.equals(row.getBoolean("fvalue"));
            }
        } finally {
            dataSet.close();
        }
        return defaultValue;
    }
}
