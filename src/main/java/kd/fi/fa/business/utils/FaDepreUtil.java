/*
 * Tells which bills already have general-ledger vouchers by matching bill ids against the source
 * fields of gl_voucher. The two book-level methods first gather depreciation summary or detail ids
 * for an org and depreciation use from a starting period. They then pass those ids to the shared
 * Collection overload, which returns the subset that has vouchers.
 */
package kd.fi.fa.business.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.common.util.Fa;

/**
 * 折旧与凭证：总账生成的凭证以 gl_voucher 记录其来源单据（srcbilltype 单据标识，srcbillid 单据id）
 */
public class FaDepreUtil {

    /**
     * 账簿（核算组织+折旧用途）自某期间起的折旧汇总是否已生成凭证
     *
     * @param currentOrLater true：当期或后续期间；false：仅后续期间
     */
    public static boolean hasVoucher(long orgId, long depreUseId, long periodId, boolean currentOrLater) {
        QFilter[] filters = new QFilter[]{new QFilter("org", "=", orgId), new QFilter("depreuse", "=", depreUseId),
                new QFilter("period", ">=", periodId)};
        List<Object> depreSumIds = new ArrayList<>(8);
        for (DynamicObject depreSum : QueryServiceHelper.query("fa_depre_sum", Fa.comma("id", "period"), filters)) {
            // The query already keeps periods from periodId on. When currentOrLater is false, this
            // drops periodId itself by comparing ids numerically, so "later" means a larger period
            // id.
            if (currentOrLater || depreSum.getLong("period") > periodId) {
                depreSumIds.add(depreSum.getLong("id"));
            }
        }
        return !hasVoucher(depreSumIds, "fa_depre_sum").isEmpty();
    }

    /**
     * 已生成凭证的单据
     *
     * @param billIds    单据id
     * @param entityName 单据标识
     * @return 其中已生成凭证的单据id
     */
    public static Set<Long> hasVoucher(Collection<?> billIds, String entityName) {
        Set<Long> hasVoucherIds = new HashSet<>(billIds.size());
        // An empty input returns at once, so no query with an empty in-list is issued; for
        // example, a book with no summaries yields false.
        if (billIds.isEmpty()) {
            return hasVoucherIds;
        }
        QFilter[] filters = new QFilter[]{new QFilter("srcbilltype", "=", entityName), new QFilter("srcbillid", "in", billIds)};
        for (DynamicObject voucher : QueryServiceHelper.query("gl_voucher", "srcbillid", filters)) {
            hasVoucherIds.add(voucher.getLong("srcbillid"));
        }
        return hasVoucherIds;
    }

    /**
     * 已生成凭证的折旧明细（其id即 t_fa_depredetailentry 的 fid）
     *
     * @param periodId 自该期间起；为空时不限期间
     */
    public static Set<Long> getVoucherIds(Long orgId, Long depreUseId, Long periodId) {
        List<QFilter> filters = new ArrayList<>(3);
        filters.add(new QFilter("org", "=", orgId));
        filters.add(new QFilter("depreuse", "=", depreUseId));
        // A null period leaves out the period filter, so every detail of the org and use is
        // checked.
        if (periodId != null) {
            filters.add(new QFilter("period", ">=", periodId));
        }
        List<Object> detailIds = new ArrayList<>(8);
        for (DynamicObject detail : QueryServiceHelper.query("fa_depre_detail", "id", filters.toArray(new QFilter[0]))) {
            detailIds.add(detail.getLong("id"));
        }
        return hasVoucher(detailIds, "fa_depre_detail");
    }
}
