/*
 * Creates unsaved finance cards for source bills, one card for each pairing of a real card
 * generated from a bill with an asset book of that bill's org. The public generate loads the books
 * of every org involved and groups them by org id. It passes them to the subclass's generate, with
 * one fa_card_fin entity type serving as both the main type and the bill type. Subclasses build
 * cards with getFinCardDynamicObject and adjust them through setValToCard and
 * setDepreMethodByContractDepreType; loadRealCards is shared with LeaseContractToFinCardGenerate.
 */
package kd.fi.fa.business.cardgenerate.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.common.util.Fa;

/**
 * 财务卡片生成器：来源单据的每张实物卡片（fa_card_real.srcbillid 指向来源单据），
 * 在来源单据核算组织的每个资产账簿下生成一张财务卡片
 */
public abstract class AbstractFinCardGenerate {

    /**
     * 生成财务卡片（未保存）
     *
     * @param srcBills 来源单据
     * @return 财务卡片
     */
    public List<DynamicObject> generate(List<DynamicObject> srcBills) {
        // Duplicate org ids collapse, so the book query filters on each org once.
        Set<Long> orgIds = srcBills.stream().map(bill -> bill.getLong(Fa.id("org"))).collect(Collectors.toSet());
        Map<Object, DynamicObject[]> assetBooksMap = new HashMap<>(orgIds.size());
        // Books are grouped by org id as a Long, the same key type getFinCardDynamicObject uses
        // for its lookups; an org with no books gets no map entry.
        BusinessDataServiceHelper.loadFromCache("fa_assetbook", new QFilter("org", "in", orgIds).toArray()).values().stream()
                .collect(Collectors.groupingBy(book -> book.getLong(Fa.id("org"))))
                .forEach((orgId, books) -> assetBooksMap.put(orgId, books.toArray(new DynamicObject[0])));
        MainEntityType cardMetaType = new MainEntityType("fa_card_fin");
        // cardTagId is passed as null and the card map starts empty, so subclasses cannot rely on
        // either being filled.
        return generate(srcBills, assetBooksMap, cardMetaType, cardMetaType, null, new HashMap<>(16));
    }

    /**
     * 生成新卡片
     *
     * @param srcBills         起始单据
     * @param assetBooksMap    组织与资产账簿数组的映射
     * @param cardMetaType     新卡元数据
     * @param cardMetaBillType 新卡表头元数据
     * @param cardTagId        实物卡片表ID
     * @param orginCardMap     财务卡片与实物卡片的映射
     */
    protected abstract List<DynamicObject> generate(List<DynamicObject> srcBills,
                                                    Map<Object, DynamicObject[]> assetBooksMap,
                                                    MainEntityType cardMetaType,
                                                    DynamicObjectType cardMetaBillType,
                                                    Long cardTagId,
                                                    Map<Object, Object> orginCardMap);

    /**
     * 为来源单据的实物卡片在其核算组织的每个资产账簿下新建财务卡片
     */
    protected List<DynamicObject> getFinCardDynamicObject(List<DynamicObject> srcBills,
                                                          Map<Object, DynamicObject[]> assetBooksMap,
                                                          MainEntityType cardMetaType,
                                                          DynamicObjectType cardMetaBillType,
                                                          Long cardTagId,
                                                          Map<Object, Object> orginCardMap) {
        // Real cards are loaded once for all bills and grouped by srcbillid, so each bill finds
        // its own cards with one map lookup.
        Map<Long, List<DynamicObject>> srcBill2RealCards = loadRealCards(srcBills).values().stream()
                .collect(Collectors.groupingBy(realCard -> realCard.getLong("srcbillid")));
        List<DynamicObject> finCards = new ArrayList<>(srcBills.size());
        for (DynamicObject srcBill : srcBills) {
            // An org with no books yields an empty array, so its real cards produce no finance
            // cards rather than an error.
            DynamicObject[] assetBooks = assetBooksMap.getOrDefault(srcBill.getLong(Fa.id("org")), new DynamicObject[0]);
            for (DynamicObject realCard : srcBill2RealCards.getOrDefault(srcBill.getLong("id"), new ArrayList<>(0))) {
                // Card counts multiply: 2 real cards on a bill whose org has 3 books give 6
                // finance cards, each tied to one book and one real card. A bill listed twice is
                // processed twice.
                for (DynamicObject assetBook : assetBooks) {
                    DynamicObject finCard = new DynamicObject(cardMetaBillType);
                    finCard.set("org", assetBook.get("org"));
                    finCard.set("assetbook", assetBook);
                    finCard.set("depreuse", assetBook.get("depreuse"));
                    finCard.set("realcard", realCard);
                    finCard.set("realcardmasterid", realCard.getLong("masterid"));
                    finCard.set("number", realCard.getString("number"));
                    finCard.set("assetcat", realCard.get("assetcat"));
                    finCard.set("currency", assetBook.get("basecurrency"));
                    finCard.set("basecurrency", assetBook.get("basecurrency"));
                    // 账簿已有当前期间时卡片在该期间入账
                    finCard.set("bizperiod", assetBook.get("curperiod"));
                    finCards.add(finCard);
                }
            }
        }
        return finCards;
    }

    /**
     * 来源单据生成的实物卡片
     */
    static Map<Object, DynamicObject> loadRealCards(List<DynamicObject> srcBills) {
        // The ids feed an IN filter on srcbillid, so only real cards generated from these bills
        // come back.
        List<Long> srcBillIds = srcBills.stream().map(bill -> bill.getLong("id")).collect(Collectors.toList());
        return BusinessDataServiceHelper.loadFromCache("fa_card_real", new QFilter("srcbillid", "in", srcBillIds).toArray());
    }

    /**
     * Single point for card writes in this class; a subclass that overrides it changes how
     * setDepreMethodByContractDepreType writes the method.
     */
    protected void setValToCard(DynamicObject card, String field, Object value) {
        card.set(field, value);
    }

    /**
     * 按合同折旧类型设置折旧方法：取类型与之相同的折旧方法
     */
    protected void setDepreMethodByContractDepreType(DynamicObject card, String depreType) {
        DynamicObject depreMethod = BusinessDataServiceHelper.loadSingleFromCache("fa_depremethod",
                new QFilter("type", "=", depreType).toArray());
        // When no method has this type, the card keeps whatever depremethod it already had.
        if (depreMethod != null) {
            setValToCard(card, "depremethod", depreMethod);
        }
    }
}
