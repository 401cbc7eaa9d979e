/*
 * Read-only amount source that FinCardCalc uses to fetch values by field key.
 */
package kd.fi.fa.business.calc;

import java.math.BigDecimal;

/**
 * 卡片计算所读取的对象
 */
public interface IObjWrapper {

    BigDecimal getBigDecimal(String key);
}
