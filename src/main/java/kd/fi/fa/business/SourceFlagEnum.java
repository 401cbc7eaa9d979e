package kd.fi.fa.business;

/**
 * 实物卡片来源标志
 */
public enum SourceFlagEnum {
    /**
     * 拆分生成
     */
    SPLIT,
    /**
     * 期初
     */
    INITIAL,
    /**
     * 导入
     */
    IMPORT,
    /**
     * 调拨生成
     */
    DISPATCH,
    /**
     * 初始化租赁合同下推
     */
    INITLEASECONTRACT,
    /**
     * 租赁合同下推
     */
    LEASECONTRACT
}
