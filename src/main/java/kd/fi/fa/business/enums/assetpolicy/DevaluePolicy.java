/*
 * Gives the no-devaluation policy its stored code "0", read through getValue.
 */
package kd.fi.fa.business.enums.assetpolicy;

/**
 * 资产政策的减值策略
 */
public enum DevaluePolicy {
    /**
     * 不减值
     */
    NOT_DEVALUE("0");

    private final String value;

    DevaluePolicy(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
