/*
 * Loads an accounting org's lease initialization record through the platform's cached
 * single-object load, filtered by org id.
 */
package kd.fi.fa.business.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 固定资产工具
 */
public class FaUtils {

    /**
     * 核算组织的租赁初始化（含启用期间 startperiod）
     */
    public static DynamicObject loadLeaseInitByOrgId(long orgId) {
        return BusinessDataServiceHelper.loadSingleFromCache("fa_lease_init", new QFilter("org", "=", orgId).toArray());
    }
}
