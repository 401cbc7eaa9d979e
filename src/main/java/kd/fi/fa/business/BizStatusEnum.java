package kd.fi.fa.business;

/**
 * 实物卡片业务状态
 */
public enum BizStatusEnum {
    /**
     * 移交中
     */
    TRANSFERING,
    /**
     * 退库中
     */
    DRAWBACKING
}
