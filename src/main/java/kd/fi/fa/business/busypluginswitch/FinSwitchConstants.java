package kd.fi.fa.business.busypluginswitch;

/**
 * 财务卡片相关的字段路径
 */
public class FinSwitchConstants {

    /**
     * 资产账簿 → 折旧用途 → 是否税务折旧
     */
    public static final String depreUseTaxdepre = "depreuse.istaxdepre";
}
