/*
 * Derives card amounts from an IObjWrapper without writing back; originalval 1000, accumdepre 200
 * and decval 50 give a net worth of 800, then a net amount of 750.
 */
package kd.fi.fa.business.calc;

import java.math.BigDecimal;

/**
 * 财务卡片金额计算
 */
public class FinCardCalc {

    /**
     * 净值 = 原值 - 累计折旧
     */
    public static BigDecimal setNetWorth(IObjWrapper card) {
        return card.getBigDecimal("originalval").subtract(card.getBigDecimal("accumdepre"));
    }

    /**
     * 净额 = 净值 - 减值准备
     */
    public static BigDecimal setNetAmount(IObjWrapper card) {
        return setNetWorth(card).subtract(card.getBigDecimal("decval"));
    }
}
