/*
 * Holds the upgrade states whose names updateLog writes as the log's status.
 */
package kd.fi.fa.business.po;

/**
 * 资产账簿数据升级日志
 */
public class FaAssetBookDataUpgradeLogPo {

    /**
     * 升级状态
     */
    public enum UpgradeStatusEnum {
        DOING, SUCCESS, ERROR
    }
}
