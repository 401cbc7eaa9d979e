/*
 * Holds a real card and its financial card for validators and exposes fields of each through
 * getters. The two references are final, so the pair is fixed at construction.
 */
package kd.fi.fa.business.validator.po;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.fa.common.util.Fa;

/**
 * 财务卡片校验参数：一张财务卡片及其实物卡片
 */
public class FinCardValidatorParam {

    private final DynamicObject realCard;

    private final DynamicObject finCard;

    /**
     * Neither card is checked for null, and each getter reads only one of the two, so a null card
     * fails only when a getter that reads it is called.
     */
    public FinCardValidatorParam(DynamicObject realCard, DynamicObject finCard) {
        this.realCard = realCard;
        this.finCard = finCard;
    }

    public DynamicObject getRealCard() {
        return realCard;
    }

    public DynamicObject getFinCard() {
        return finCard;
    }

    /**
     * 财务卡片的来源类型，如同步生成的 "SYNC"
     */
    public String getSourceType() {
        return finCard.getString("sourcetype");
    }

    /**
     * 实物卡片主数据id
     */
    public Long getRealMasterId() {
        return realCard.getLong("masterid");
    }

    /**
     * 财务卡片入账期间
     */
    public Long getPeriodId() {
        // Fa.id turns period into period_id, so the stored reference id is read directly.
        return finCard.getLong(Fa.id("period"));
    }

    /**
     * 实物卡片来源标志
     */
    public String getSourceFlag() {
        return realCard.getString("sourceflag");
    }

    public Long getOrgId() {
        return finCard.getLong(Fa.id("org"));
    }

    public Long getDepreUseId() {
        return finCard.getLong(Fa.id("depreuse"));
    }

    /**
     * 财务卡片编码
     */
    public String getNumber() {
        return finCard.getString("number");
    }
}
