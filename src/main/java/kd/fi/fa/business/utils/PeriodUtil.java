/*
 * Reads accounting periods from bd_period: the earliest begin date of each period type, and a
 * period's number by its id.
 */
package kd.fi.fa.business.utils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.common.util.Fa;

/**
 * 会计期间工具
 */
public class PeriodUtil {

    /**
     * 各期间类型最早期间的开始日期
     *
     * @return 期间类型id → 最小开始日期
     */
    public static Map<Long, Date> getPeriodTypeMinDate() {
        Map<Long, Date> minDateMap = new HashMap<>(8);
        for (DynamicObject period : QueryServiceHelper.query("bd_period", Fa.comma("periodtype", "begindate"), new QFilter[0])) {
            // merge keeps the earlier of two dates per type, so with January and June periods the
            // January begin date is kept. The query has no filter and scans every period.
            minDateMap.merge(period.getLong("periodtype"), period.getDate("begindate"),
                    (date1, date2) -> date1.before(date2) ? date1 : date2);
        }
        return minDateMap;
    }

    /**
     * 期间的期号，期间不存在时为0
     */
    public static int getPeriodNumberById(Long periodId) {
        DynamicObject period = QueryServiceHelper.queryOne("bd_period", "periodnumber",
                new QFilter("id", "=", periodId).toArray());
        return period == null ? 0 : period.getInt("periodnumber");
    }
}
