/*
 * Checks whether a cost center belongs to an accounting org by looking up a bos_costcenter row
 * that matches both the cost center id and the org id.
 */
package kd.fi.fa.business.utils;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 资产的核算组织与使用部门、成本中心
 */
public class FaAssetUnitAndUseDeptUnits {

    /**
     * 成本中心是否在核算组织的可用范围内（成本中心的核算组织即该组织）
     */
    public static boolean checkCostCenterHasValidator4Org(long orgId, long costCenterId) {
        QFilter[] filters = new QFilter[]{new QFilter("id", "=", costCenterId), new QFilter("accountorg", "=", orgId)};
        // Any matching row is enough, and an unknown id gives false.
        return QueryServiceHelper.queryOne("bos_costcenter", "id", filters) != null;
    }
}
