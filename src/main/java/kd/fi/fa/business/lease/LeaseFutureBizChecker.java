/*
 * Finds lease contracts that already have follow-up bills. existFutureLeaseChangeBill filters on
 * the contract ids plus whichever of org, date and status are non-null, and returns one change
 * bill number per contract. getLeasePartTerContractIds runs the caller's filters against partial
 * termination bills and returns only contract ids.
 */
package kd.fi.fa.business.lease;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.common.util.Fa;

/**
 * 租赁合同的后续业务：租赁变更单（fa_lease_change_bill）、租赁部分终止单（fa_lease_part_ter），均以 leasecontract 指向合同
 */
public class LeaseFutureBizChecker {

    /**
     * 存在租赁变更单的合同
     *
     * @param orgId            核算组织，为空时不限
     * @param leaseContractIds 租赁合同id
     * @param bizDate          变更日期不早于该日期的才算，为空时不限
     * @param billStatus       单据状态，为空时不限
     * @return 租赁合同id → 租赁变更单编码
     */
    public static Map<Long, String> existFutureLeaseChangeBill(Long orgId, Set<Object> leaseContractIds, Date bizDate,
                                                               String billStatus) {
        List<QFilter> filters = new ArrayList<>(4);
        // The contract filter is always applied; the other three narrow the query only when given.
        filters.add(new QFilter("leasecontract", "in", leaseContractIds));
        if (orgId != null) {
            filters.add(new QFilter("org", "=", orgId));
        }
        if (bizDate != null) {
            filters.add(new QFilter("bizdate", ">=", bizDate));
        }
        if (billStatus != null) {
            filters.add(new QFilter("billstatus", "=", billStatus));
        }
        Map<Long, String> contract2Bill = new HashMap<>(leaseContractIds.size());
        for (DynamicObject bill : QueryServiceHelper.query("fa_lease_change_bill", Fa.comma("leasecontract", "billno"),
                filters.toArray(new QFilter[0]))) {
            // A contract with several matching change bills keeps whichever bill number is read
            // last.
            contract2Bill.put(bill.getLong("leasecontract"), bill.getString("billno"));
        }
        return contract2Bill;
    }

    /**
     * 存在租赁部分终止单的合同id
     *
     * @param filters 租赁部分终止单的过滤条件
     */
    public static Set<Long> getLeasePartTerContractIds(QFilter[] filters) {
        Set<Long> contractIds = new HashSet<>(8);
        for (DynamicObject bill : QueryServiceHelper.query("fa_lease_part_ter", "leasecontract", filters)) {
            // Several bills on one contract collapse into a single id in the set, so filters alone
            // decide which contracts appear.
            contractIds.add(bill.getLong("leasecontract"));
        }
        return contractIds;
    }
}
