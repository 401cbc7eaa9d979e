/*
 * Reads a system-level boolean parameter, stored under org 0, defaulting to false.
 */
package kd.fi.fa.business.utils;

/**
 * 固定资产业务工具
 */
public class FaBizUtils {

    /**
     * 查询系统级布尔参数，未设置时为false
     */
    public static boolean getCacheParam(String key) {
        return SystemParamHelper.getBooleanParam(key, 0L, false);
    }
}
