/*
 * Reports whether cards already have later business bills of one type in an org. Both public
 * constructors feed the private one; the second derives the real card ids from the keys of
 * realId2Number, which checkMap needs to turn ids into card numbers. queryFutureBills loads the
 * bills, scans each bill's fieldentry rows and collects bill numbers per real card. check merges
 * these into one description, while checkMap gives one per card number. setFromFin must be called
 * before either check for finance-field changes to count.
 */
package kd.fi.fa.business.periodclose;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.business.enums.BusyTypeDetailEnum;
import kd.fi.fa.common.util.Fa;

/**
 * 后续业务检查：核算组织内，变更明细（fieldentry）中有行指向所查卡片的业务单据，即为卡片的后续业务
 */
public class FutureBizChecker {

    /**
     * 业务日期不早于该日期的单据才算；为空时不限
     */
    private final Date bizDate;

    private final Object orgId;

    private final Set<Object> realCardIds;

    /**
     * 财务卡片id，可为空
     */
    private final Set<Object> finCardIds;

    private final BusyTypeDetailEnum busyType;

    /**
     * 实物卡片id → 实物卡片编码，按编码返回结果时使用
     */
    private final Map<Object, String> realId2Number;

    /**
     * 从财务卡片发起：财务字段的变更也算后续业务；否则只算实物字段的变更
     */
    private boolean fromFin;

    public FutureBizChecker(Date bizDate, Object orgId, Set<Object> realCardIds, Set<Object> finCardIds,
                            BusyTypeDetailEnum busyType) {
        // This constructor leaves realId2Number null, so only check can be used; checkMap would
        // throw NullPointerException.
        this(bizDate, orgId, realCardIds, finCardIds, busyType, null);
    }

    public FutureBizChecker(Date bizDate, Object orgId, Set<Object> finCardIds, BusyTypeDetailEnum busyType,
                            Map<Object, String> realId2Number) {
        // realId2Number must not be null here, since its key set becomes realCardIds.
        this(bizDate, orgId, realId2Number.keySet(), finCardIds, busyType, realId2Number);
    }

    private FutureBizChecker(Date bizDate, Object orgId, Set<Object> realCardIds, Set<Object> finCardIds,
                             BusyTypeDetailEnum busyType, Map<Object, String> realId2Number) {
        this.bizDate = bizDate;
        this.orgId = orgId;
        this.realCardIds = realCardIds;
        this.finCardIds = finCardIds;
        this.busyType = busyType;
        this.realId2Number = realId2Number;
    }

    public void setFromFin(boolean fromFin) {
        this.fromFin = fromFin;
    }

    /**
     * @return 存在后续业务时为业务说明，如 "资产变更单（CB-001）"
     */
    public Optional<String> check() {
        Set<String> billNumbers = new LinkedHashSet<>(4);
        // A bill number found on several rows or cards appears once, in first-seen order.
        queryFutureBills().values().forEach(billNumbers::addAll);
        return billNumbers.isEmpty() ? Optional.empty() : Optional.of(describe(billNumbers));
    }

    /**
     * @return 实物卡片编码 → 业务说明，仅含存在后续业务的卡片
     */
    public Map<String, String> checkMap() {
        Map<String, Set<String>> number2Bills = new LinkedHashMap<>(4);
        // Ids that share a card number merge into one entry.
        queryFutureBills().forEach((realCardId, bills) ->
                number2Bills.computeIfAbsent(realId2Number.get(realCardId), k -> new LinkedHashSet<>()).addAll(bills));
        Map<String, String> resultMap = new LinkedHashMap<>(number2Bills.size());
        number2Bills.forEach((number, bills) -> resultMap.put(number, describe(bills)));
        return resultMap;
    }

    /**
     * @return 实物卡片id → 后续业务单据编码
     */
    private Map<Long, List<String>> queryFutureBills() {
        List<QFilter> filters = new ArrayList<>(2);
        filters.add(new QFilter("org", "=", orgId));
        if (bizDate != null) {
            filters.add(new QFilter("bizdate", ">=", bizDate));
        }
        Map<Long, List<String>> realCard2Bills = new LinkedHashMap<>(4);
        for (DynamicObject bill : BusinessDataServiceHelper.loadFromCache(busyType.getEntityName(),
                filters.toArray(new QFilter[0])).values()) {
            for (DynamicObject row : bill.getDynamicObjectCollection("fieldentry")) {
                String field = row.getString("field");
                // With fromFin false, rows that change a fa_card_fin. field are skipped; rows with
                // a null field are kept.
                if (!fromFin && field != null && field.startsWith("fa_card_fin.")) {
                    continue;
                }
                long realCardId = row.getLong(Fa.id("realcard1"));
                // realCardIds holds Objects, so the ids must be Long values for the boxed long to
                // match. A row matched only through fincard1 is still filed under its realcard1
                // id.
                if (realCardIds.contains(realCardId) || finCardIds != null && finCardIds.contains(row.getLong(Fa.id("fincard1")))) {
                    realCard2Bills.computeIfAbsent(realCardId, k -> new ArrayList<>()).add(bill.getString("billno"));
                }
            }
        }
        return realCard2Bills;
    }

    private String describe(Set<String> billNumbers) {
        // With the default texts, bills CB-001 and CB-002 give "资产变更单（CB-001、CB-002）".
        return String.format(ResManager.loadKDString("%1$s（%2$s）", "FutureBizChecker_0", "fi-fa-business", new Object[0]),
                busyType.getName(), String.join("、", billNumbers));
    }
}
