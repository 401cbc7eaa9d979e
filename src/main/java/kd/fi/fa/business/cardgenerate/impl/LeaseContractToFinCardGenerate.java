/*
 * Carries lease contract values onto finance cards, linking cards to contracts through the real
 * cards' srcbillid. getOriginalVal pairs each real card generated from the contracts with its
 * contract. setLeaseAmount copies the right-of-use amount, and setPaymentItemAmountToFinCards
 * copies payment rows. The two map-based methods index contracts by id through contractMap.
 */
package kd.fi.fa.business.cardgenerate.impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.fa.common.util.Fa;

/**
 * 从租赁合同生成财务卡片：合同金额到卡片的取值
 */
public class LeaseContractToFinCardGenerate {

    /**
     * 合同生成的实物卡片与合同的映射
     *
     * @param srcBills 租赁合同
     * @return 实物卡片id → 租赁合同
     */
    public static Map<Long, DynamicObject> getOriginalVal(List<DynamicObject> srcBills) {
        Map<Long, DynamicObject> contractMap = contractMap(srcBills);
        Map<Long, DynamicObject> realCard2Contract = new HashMap<>(srcBills.size());
        // Real cards are loaded by srcbillid from these same contracts, so each lookup into
        // contractMap finds its contract.
        for (DynamicObject realCard : AbstractFinCardGenerate.loadRealCards(srcBills).values()) {
            realCard2Contract.put(realCard.getLong("id"), contractMap.get(realCard.getLong("srcbillid")));
        }
        return realCard2Contract;
    }

    /**
     * 租赁金额：合同的使用权资产金额
     */
    public static void setLeaseAmount(DynamicObject finCard, DynamicObject contract) {
        finCard.set("leaseamount", contract.getBigDecimal("leaseassets"));
    }

    /**
     * 将合同付款项目（paymentitementry：paymentitem 付款项目，amount 金额）的金额写到各卡片
     */
    public static void setPaymentItemAmountToFinCards(List<DynamicObject> finCards, List<DynamicObject> srcBills) {
        Map<Long, DynamicObject> contractMap = contractMap(srcBills);
        for (DynamicObject finCard : finCards) {
            // 卡片的实物卡片以 srcbillid 指向其合同
            DynamicObject contract = contractMap.get(finCard.getLong(Fa.dot("realcard", "srcbillid")));
            // Cards whose contract is not among srcBills, or whose contract lacks the
            // paymentitementry property, are left untouched.
            if (contract == null || !contract.containsProperty("paymentitementry")) {
                continue;
            }
            DynamicObjectCollection cardItems = finCard.getDynamicObjectCollection("paymentitementry");
            for (DynamicObject contractItem : contract.getDynamicObjectCollection("paymentitementry")) {
                // Rows are appended, not replaced, so calling this twice on the same cards doubles
                // their payment rows.
                DynamicObject cardItem = cardItems.addNew();
                cardItem.set("paymentitem", contractItem.get("paymentitem"));
                cardItem.set("amount", contractItem.getBigDecimal("amount"));
            }
        }
    }

    private static Map<Long, DynamicObject> contractMap(List<DynamicObject> srcBills) {
        Map<Long, DynamicObject> contractMap = new HashMap<>(srcBills.size());
        // A contract id given twice keeps the later contract.
        for (DynamicObject contract : srcBills) {
            contractMap.put(contract.getLong("id"), contract);
        }
        return contractMap;
    }
}
