package kd.fi.fa.business.dao;

import java.util.List;
import java.util.Map;

/**
 * 财务卡片数据访问
 */
public interface IFaFinCardDao {

    /**
     * 查询财务卡片的来源财务卡片
     *
     * @param finIds 财务卡片id
     * @return 财务卡片id → 来源财务卡片id（没有来源时为0）
     */
    Map<Long, Long> findOriIdsByFinIds(List<Object> finIds);
}
