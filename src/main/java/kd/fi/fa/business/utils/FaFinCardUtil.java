/*
 * Reads the system-level switch mustInputWorkLoadUnit, which is false when it is not stored.
 */
package kd.fi.fa.business.utils;

/**
 * 财务卡片工具
 */
public class FaFinCardUtil {

    /**
     * 系统参数：寿命单位是否必录
     */
    public static boolean isMustInputWorkLoadUnit() {
        return FaBizUtils.getCacheParam("mustInputWorkLoadUnit");
    }
}
