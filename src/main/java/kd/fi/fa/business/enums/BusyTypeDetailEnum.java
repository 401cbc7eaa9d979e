/*
 * Ties each follow-up business type to the entity whose bills FutureBizChecker loads and to a
 * display name.
 */
package kd.fi.fa.business.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 后续业务类型：业务单据及其名称
 */
public enum BusyTypeDetailEnum {
    /**
     * 实物与财务变更
     */
    REAL_FIN_CHG("fa_changebill", "资产变更单", "BusyTypeDetailEnum_0");

    private final String entityName;

    private final String name;

    private final String nameKey;

    BusyTypeDetailEnum(String entityName, String name, String nameKey) {
        this.entityName = entityName;
        this.name = name;
        this.nameKey = nameKey;
    }

    public String getEntityName() {
        return entityName;
    }

    /**
     * name is only the default text; the shown value is looked up by nameKey in the fi-fa-business
     * resources on each call.
     */
    public String getName() {
        return ResManager.loadKDString(name, nameKey, "fi-fa-business", new Object[0]);
    }
}
