package kd.fi.fa.business.utils;

/**
 * 固定资产单据参数
 */
public class FaBillParamUtils {

    /**
     * 查询核算组织的布尔参数，未设置时为false
     *
     * @param orgId  核算组织，为空时取系统级参数
     * @param appId  参数所属应用；所有参数同存于固定资产参数中，按组织和参数标识即可确定
     * @param formId 参数表单；同上
     * @param key    参数标识
     */
    public static boolean getBooleanValueV2(Long orgId, String appId, String formId, String key) {
        return SystemParamHelper.getBooleanParam(key, orgId == null ? 0L : orgId, false);
    }

    /**
     * 同 {@link #getBooleanValueV2(Long, String, String, String)}
     */
    public static Boolean getBooleanValue(Long orgId, String appId, String formId, String key) {
        return getBooleanValueV2(orgId, appId, formId, key);
    }
}
