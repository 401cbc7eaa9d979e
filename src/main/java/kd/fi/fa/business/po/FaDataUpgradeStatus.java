/*
 * Immutable pair of a log row's id and status text, returned by queryByPurposeByDB when a log
 * exists.
 */
package kd.fi.fa.business.po;

/**
 * 数据升级日志的状态
 */
public class FaDataUpgradeStatus {

    private final long id;

    private final String status;

    public FaDataUpgradeStatus(long id, String status) {
        this.id = id;
        this.status = status;
    }

    public long getId() {
        return id;
    }

    public String getStatus() {
        return status;
    }
}
