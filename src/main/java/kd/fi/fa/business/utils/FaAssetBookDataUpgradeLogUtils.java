/*
 * Records the progress of data upgrades per asset book, identified by org and depreciation use,
 * and per purpose. A caller looks up an existing log with queryByPurposeByDB, creates one with
 * insertLogByDB, and later changes it with updateLog using the returned id. enableCurPeriodSplit
 * separately reads an org-level switch for each org.
 */
package kd.fi.fa.business.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.fi.fa.business.po.FaAssetBookDataUpgradeLogPo;
import kd.fi.fa.business.po.FaDataUpgradeStatus;

/**
 * 资产账簿数据升级日志（t_fa_assetbook_upgradelog：每个账簿、每项升级一条）
 */
public class FaAssetBookDataUpgradeLogUtils {

    /**
     * 查询账簿某项升级的日志，没有时为空
     */
    public static FaDataUpgradeStatus queryByPurposeByDB(long orgId, long depreUseId, String purpose) {
        DataSet dataSet = DB.queryDataSet("FaAssetBookDataUpgradeLogUtils.queryByPurposeByDB", FaConstants.faDBRoute,
                "select fid,fstatus from t_fa_assetbook_upgradelog where forgid = ? and fdepreuseid = ? and fpurpose = ?",
                new Object[]{orgId, depreUseId, purpose});
        try {
            for (Row row : dataSet) {
                // Only the first row is returned; with several matches the pick follows database
                // order, since the query has no ORDER BY. The finally block still closes the data
                // set on this return.
                return new FaDataUpgradeStatus(row.getLong("fid"), row.getString("fstatus"));
            }
        } finally {
            dataSet.close();
        }
        return null;
    }

    /**
     * 新增账簿某项升级的日志
     *
     * @return 日志id
     */
    public static long insertLogByDB(long orgId, long depreUseId, String purpose, String status) {
        // The id is generated before the insert so it can be returned for updateLog.
        long logId = DB.genLongId("t_fa_assetbook_upgradelog");
        DB.execute(FaConstants.faDBRoute,
                "insert into t_fa_assetbook_upgradelog (fid,forgid,fdepreuseid,fpurpose,fstatus) values (?,?,?,?,?)",
                new Object[]{logId, orgId, depreUseId, purpose, status});
        return logId;
    }

    /**
     * 更新日志的状态与信息
     */
    public static void updateLog(long logId, FaAssetBookDataUpgradeLogPo.UpgradeStatusEnum status, String message) {
        // The enum name, such as SUCCESS, is stored, so readers compare the status text against
        // those names.
        DB.execute(FaConstants.faDBRoute, "update t_fa_assetbook_upgradelog set fstatus = ?, fmessage = ? where fid = ?",
                new Object[]{status.name(), message, logId});
    }

    /**
     * 核算组织参数：新增当期支持做拆分
     *
     * @return 核算组织id → 是否启用
     */
    public static Map<Long, Boolean> enableCurPeriodSplit(Set<Long> orgIds) {
        Map<Long, Boolean> enableMap = new HashMap<>(orgIds.size());
        for (Long orgId : orgIds) {
            enableMap.put(orgId, SystemParamHelper.getBooleanParam("enable_curperiod_split", orgId, false));
        }
        return enableMap;
    }
}
