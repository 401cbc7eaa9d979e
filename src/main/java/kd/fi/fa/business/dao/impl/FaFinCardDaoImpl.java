/*
 * Reads each finance card's source card id from t_fa_card_fin with one IN query over the given
 * ids, mapping fid to fsrcfincardid.
 */
package kd.fi.fa.business.dao.impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.fi.fa.business.dao.IFaFinCardDao;
import kd.fi.fa.business.utils.FaConstants;

/**
 * 财务卡片数据访问（t_fa_card_fin）
 */
public class FaFinCardDaoImpl implements IFaFinCardDao {

    @Override
    public Map<Long, Long> findOriIdsByFinIds(List<Object> finIds) {
        // Ids with no row are absent from the result rather than mapped to 0.
        Map<Long, Long> finId2OriFinId = new HashMap<>(finIds.size());
        SqlBuilder sql = new SqlBuilder();
        sql.append("select fid,fsrcfincardid from t_fa_card_fin where ", new Object[0]).appendIn("fid", finIds.toArray());
        DataSet dataSet = DB.queryDataSet("FaFinCardDaoImpl.findOriIdsByFinIds", FaConstants.faDBRoute, sql);
        try {
            for (Row row : dataSet) {
                finId2OriFinId.put(row.getLong("fid"), row.getLong("fsrcfincardid"));
            }
        } finally {
            // Closing in finally frees the data set even when reading a row throws.
            dataSet.close();
        }
        return finId2OriFinId;
    }
}
