/*
 * Copies four settings of one policy entry into final fields at construction, so later changes to
 * the entry object do not reach the model. AssetPolicyHelper builds one model per entry.
 */
package kd.fi.fa.business.finbd.policy;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.fa.common.util.Fa;

/**
 * 资产政策中一个资产类别的分录
 */
public class AssetPolicyEntryModel {

    /**
     * 净残值率（%）
     */
    private final BigDecimal residualValueRate;

    /**
     * 不提折旧
     */
    private final boolean noDepre;

    /**
     * 新增时折旧规则
     */
    private final Long addDepreRuleId;

    /**
     * 减值策略
     */
    private final String devaluePolicy;

    public AssetPolicyEntryModel(DynamicObject entry) {
        // The rate is a percentage, so a rate of 5 on an original value of 1000 corresponds to a
        // residual of 50, as in the example cards.
        this.residualValueRate = entry.getBigDecimal("residualvaluerate");
        this.noDepre = entry.getBoolean("isnodepre");
        this.addDepreRuleId = entry.getLong(Fa.id("adddeprerule"));
        this.devaluePolicy = entry.getString("devaluepolicy");
    }

    public BigDecimal getResidualValueRate() {
        return residualValueRate;
    }

    public boolean getNoDepre() {
        return noDepre;
    }

    public Long getAddDepreRuleId() {
        return addDepreRuleId;
    }

    public String getDevaluePolicy() {
        return devaluePolicy;
    }
}
