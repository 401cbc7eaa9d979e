/*
 * Before a change bill is saved, copies each physical-card asset-category change onto that card's
 * finance cards, but only when the org parameter allowAssetCatDifferent is false. fill walks the
 * bills, needsFill picks the ones to touch, and fillSingleBill scans fieldentry once to collect
 * real-card category changes and the finance-card category rows already present. queryFinCardInfo
 * then loads the finance cards per masterid, and one finance row is appended for each finance card
 * whose category differs and that has no row yet. Only when a row was appended are the main and
 * other book entries filled from the same card data, after which a changeitem link is written to
 * t_fa_changebill_chgitem and mirrored in memory.
 */
package kd.fi.fa.business.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.common.util.Fa;

/**
 * 变更单保存前，当参数"多账簿/组织资产分类不同"=否时，
 * 根据实物卡片资产分类变更自动补全财务资产分类变更字段
 * <p>
 * 需要补全的情况：
 * sourceID=0 且 sourcetype!=2
 * sourceID不等于0
 */
public class FaChangeBillFinAssetCatFiller {

    /**
     * Route used only by the direct insert in fillBillChangeItem.
     */
    private static final DBRoute FA = DBRoute.of("fa");

    /**
     * 实物卡片资产分类变更字段标识
     */
    private static final String REAL_ASSET_CAT_FIELD = "fa_card_real.assetcat";

    /**
     * 财务卡片资产分类变更字段标识
     */
    private static final String FIN_ASSET_CAT_FIELD = "fa_card_fin.assetcat";

    /**
     * sourcetype=2 表示手工产生的变更单
     */
    private static final String SOURCE_TYPE_MANUAL = "2";

    /**
     * 填充入口
     */
    public void fill(DynamicObject[] dataEntities) {
        // Bills are handled independently and changed in place; a bill that is skipped or yields
        // nothing has no effect on the others.
        for (DynamicObject changeBill : dataEntities) {
            if (!needsFill(changeBill)) {
                continue;
            }

            fillSingleBill(changeBill);
        }
    }

    /**
     * 判断单张变更单是否需要补全
     * <p>
     * 满足以下任一条件即需要补全：
     * sourceID=0 且 sourcetype!=2
     * sourceID不等于0
     * <p>
     * 仅当参数"多账簿/组织资产分类不同"=否时才执行
     */
    boolean needsFill(DynamicObject changeBill) {
        long orgId = changeBill.getLong(Fa.id("org"));
        // The parameter is read per bill by the bill's org id, so several bills of one org each
        // repeat the lookup.
        boolean allowDiff = FaBillParamUtils.getBooleanValueV2(orgId, null, null,
                "allowAssetCatDifferent");
        if (allowDiff) {
            // With the parameter true, no bill is filled, whatever its source.
            return false;
        }
        long sourceId = changeBill.getLong("sourceid");
        String sourceType = changeBill.getString("sourcetype");
        // sourceID=0 且 sourcetype!=2 → 需要补全
        if (sourceId == 0 && !SOURCE_TYPE_MANUAL.equals(sourceType)) {
            // Together the two branches return false only for sourceid 0 with sourcetype "2". For
            // example, sourceid 0 with sourcetype "1" gives true, and sourceid 5 with sourcetype
            // "2" also gives true. A null sourcetype with sourceid 0 gives true, since equals is
            // called on the constant.
            return true;
        }
        // sourceID不等于0 → 需要补全
        if (sourceId != 0) {
            return true;
        }
        return false;
    }

    /**
     * 对单张变更单补全财务资产分类变更字段明细和账簿明细
     * <p>
     * 调用前须通过 {@link #needsFill(DynamicObject)} 判断单据是否需要补全。
     * <p>
     * 补全逻辑：
     * 1. 遍历fieldentry，收集实物卡片资产分类变更（field=fa_card_real.assetcat）
     * 2. 查询对应masterid的所有财务卡片（含当前资产分类）
     * 3. 对每个变更的realcard，在fieldentry中补一条财务卡片的资产分类变更行
     * 4. 填充主账簿和附加账簿明细
     * 5. 将财务资产分类明细项目添加到changeitem
     */
    void fillSingleBill(DynamicObject changeBill) {
        DynamicObjectCollection fieldEntry = changeBill.getDynamicObjectCollection("fieldentry");
        // With no field rows there is no real-card change to copy.
        if (fieldEntry == null || fieldEntry.isEmpty()) {
            return;
        }
        // 收集需要补全的实物卡片信息：masterId -> RealCatChangeInfo
        Map<Long, RealCatChangeInfo> realCatChanges = new LinkedHashMap<>(4);
        // 已存在的财务卡片资产分类变更，key = masterId，value = 这些财务卡片ID集合
        Map<Long, Set<Long>> existingFinCatEntries = new HashMap<>(4);
        // One pass builds both maps: real-card category changes to copy, and finance-card category
        // rows that must not be duplicated.
        for (DynamicObject entry : fieldEntry) {
            String field = entry.getString("field");
            if (REAL_ASSET_CAT_FIELD.equals(field)) {
                DynamicObject realCardObj = entry.getDynamicObject("realcard1");
                if (realCardObj == null) {
                    continue;
                }
                long masterId = realCardObj.getLong("masterid");
                // Rows with masterid 0 are dropped because the finance-card lookup is keyed on
                // realcardmasterid.
                if (masterId == 0) {
                    continue;
                }
                String afterValue = entry.getString("aftervalue");
                // A later real row with the same masterid overwrites the earlier one's after value
                // and source row. LinkedHashMap keeps the first-insertion order for the new-row
                // pass over the other books.
                realCatChanges.put(masterId, new RealCatChangeInfo(afterValue, entry));
            } else if (FIN_ASSET_CAT_FIELD.equals(field)) {
                // 收集已存在的财务卡片资产分类变更，按masterId+finCardId去重
                DynamicObject realCardObj = entry.getDynamicObject("realcard1");
                if (realCardObj == null) {
                    continue;
                }
                long masterId = realCardObj.getLong("masterid");
                DynamicObject finCardObj = entry.getDynamicObject("fincard1");
                // A missing fincard1 is recorded as id 0 under that masterid.
                long finCardId = finCardObj != null ? finCardObj.getLong("id") : 0;
                existingFinCatEntries.computeIfAbsent(masterId, k -> new HashSet<>()).add(finCardId);
            }
        }
        // Without a real-card category change nothing is derived, so book entries and changeitem
        // stay untouched.
        if (realCatChanges.isEmpty()) {
            return;
        }
        // 查询这些masterId对应的所有财务卡片（含当前资产分类）
        Set<Long> masterIdsToFill = new HashSet<>(realCatChanges.keySet());
        if (masterIdsToFill.isEmpty()) {
            return;
        }
        // A single query covers all changed masters, and the result is shared by the field rows
        // and both book collections.
        Map<Long, List<FinCardInfo>> finCardInfoMap = queryFinCardInfo(masterIdsToFill);
        // 对每个变更的realcard，补全财务卡片的资产分类变更行
        boolean filled = false;
        for (Long masterId : masterIdsToFill) {
            List<FinCardInfo> finCards = finCardInfoMap.get(masterId);
            if (finCards == null || finCards.isEmpty()) {
                continue;
            }
            RealCatChangeInfo realInfo = realCatChanges.get(masterId);
            // A master with no existing finance rows gets the empty set, so every one of its
            // finance cards is a candidate.
            Set<Long> existingFinIds = existingFinCatEntries.getOrDefault(masterId, Collections.emptySet());
            for (FinCardInfo finCard : finCards) {
                // 如果已存在该财务卡片的资产分类变更，跳过不补全
                if (existingFinIds.contains(finCard.finCardId)) {
                    continue;
                }
                // 如果财务卡片当前资产分类与after value一致，跳过
                long afterCatId = parseAfterValue(realInfo.afterValue);
                // Example: real aftervalue "1001"; finance card A already in 1001 is skipped,
                // while card B in 1002 gets a row with beforevalue "1002" and aftervalue "1001". A
                // non-numeric aftervalue parses to 0, so only cards with no category are skipped.
                if (finCard.currentAssetCatId == afterCatId) {
                    continue;
                }
                // 在fieldentry中补一条财务卡片的资产分类变更行
                addFinAssetCatFieldEntry(fieldEntry, realInfo, finCard);
                filled = true;
            }
        }
        // 填充账簿明细
        if (filled) {
            // Books are filled only when at least one finance row was appended; otherwise existing
            // book rows are left as they are, even if their finance category fields are empty.
            fillBookEntries(changeBill, realCatChanges, finCardInfoMap);
        }
        // 填充明细项目changeitem
        if (filled) {
            // Runs after the book entries and writes to the database directly rather than through
            // the bill's own save.
            fillBillChangeItem(changeBill);
        }
    }

    /**
     * 填充变更单明细项目（t_fa_changebill_chgitem 关系表）
     * <p>
     * 补全逻辑：
     * 1. 查询 fa_change_item 中 topic=fa_card_fin 且 number=assetcat 的 DynamicObject
     * 2. 检查内存中的 changeitem 集合是否已存在该 fbasedataid 引用
     * 3. 如果不存在，直接插入 t_fa_changebill_chgitem 关系表
     * 4. 同时更新内存中的 changeitem 集合
     */
    private void fillBillChangeItem(DynamicObject changeBill) {
        long billId = changeBill.getLong("id");
        // Without a bill id, no relation row can point at the bill, so neither the database nor
        // the in-memory collection gets a link.
        if (billId == 0) {
            return;
        }
        // 1. 查询 fa_change_item 中 topic=fa_card_fin 且 number=assetcat 的 DynamicObject
        DynamicObject finAssetCatItem = queryFinAssetCatChangeItem();
        // If no change item with topic fa_card_fin and number assetcat exists, no link is made.
        if (finAssetCatItem == null) {
            return;
        }
        long finAssetCatItemId = finAssetCatItem.getLong("id");
        // 2. 检查内存中是否已存在该 fbasedataid 引用
        DynamicObjectCollection changeItems = changeBill.getDynamicObjectCollection("changeitem");
        if (changeItems != null) {
            for (DynamicObject changeItem : changeItems) {
                // A link to the same item stops both the insert and the in-memory add, so repeated
                // calls on one bill do not create duplicate relation rows.
                if (changeItem.getLong("fbasedataid_id") == finAssetCatItemId) {
                    return;
                }
            }
        }
        // 3. 插入 t_fa_changebill_chgitem 关系表
        long pk = DB.genLongId("t_fa_changebill_chgitem");
        String insertSql = "INSERT INTO t_fa_changebill_chgitem (fpkid, fid, fbasedataid) VALUES (?, ?, ?)";
        Object[] insertParams = new Object[] { pk, billId, finAssetCatItemId };
        // Written at once through the fa route, apart from the bill's save.
        DB.execute(FA, insertSql, insertParams);
        // 4. 更新内存中的 changeitem 集合
        if (changeItems != null) {
            DynamicObject newItem = changeItems.addNew();
            newItem.set("pkid", pk);
            // Both the object and its _id are set, so the check above and later readers of either
            // property see the same item.
            newItem.set("fbasedataid", finAssetCatItem);
            newItem.set("fbasedataid_id", finAssetCatItemId);
        }
    }

    /**
     * 查询 fa_change_item 中 topic=fa_card_fin 且 number=assetcat 的 DynamicObject
     */
    DynamicObject queryFinAssetCatChangeItem() {
        QFilter[] filters = new QFilter[] {
                new QFilter("topic", "=", "fa_card_fin"),
                new QFilter("number", "=", "assetcat")
        };
        // Read through the cache helper; a null result makes fillBillChangeItem return without
        // writing.
        return BusinessDataServiceHelper.loadSingleFromCache("fa_change_item", filters);
    }


    /**
     * 在fieldentry中新增一行财务卡片资产分类变更
     */
    private void addFinAssetCatFieldEntry(DynamicObjectCollection fieldEntry,
                                          RealCatChangeInfo realInfo, FinCardInfo finCard) {
        // The real-card row supplies the card identity and the change attributes the finance row
        // inherits.
        DynamicObject sourceEntry = realInfo.sourceEntry;
        DynamicObject newEntry = fieldEntry.addNew();
        // seq is set after addNew, so it equals the new size; with 3 rows the new row gets seq 4.
        newEntry.set("seq", fieldEntry.size());
        // field
        newEntry.set("field", FIN_ASSET_CAT_FIELD);
        // beforevalue = 财务卡片当前资产分类ID
        newEntry.set("beforevalue", String.valueOf(finCard.currentAssetCatId));
        // aftervalue = 实物卡片变更的after value
        newEntry.set("aftervalue", realInfo.afterValue);
        // realcard1（与实物卡片变更同一条卡片）
        newEntry.set("realcard1", sourceEntry.get("realcard1"));
        // realcardmasterid
        newEntry.set("realcardmasterid", sourceEntry.get("realcardmasterid"));
        // assetnumber
        newEntry.set("assetnumber", sourceEntry.get("assetnumber"));
        // fincard1（财务卡片）
        newEntry.set("fincard1", finCard.finCardObj);
        // depreuse1（折旧用途）
        newEntry.set("depreuse1", finCard.depreuseObj);
        // currency1（卡片币别）
        newEntry.set("currency1", finCard.currencyObj);
        // basecurrency1（本位币）
        newEntry.set("basecurrency1", finCard.baseCurrencyObj);
        // 继承其他字段
        newEntry.set("reason", sourceEntry.get("reason"));
        // Adjustment flag, business date and the three modes are copied from the real row, so the
        // finance row is changed under the same settings as the real one.
        newEntry.set("isadjustdepre1", sourceEntry.get("isadjustdepre1"));
        newEntry.set("bizdate1", sourceEntry.get("bizdate1"));
        newEntry.set("changemode", sourceEntry.get("changemode"));
        newEntry.set("deletemode", sourceEntry.get("deletemode"));
        newEntry.set("addmode", sourceEntry.get("addmode"));

    }

    /**
     * 填充主账簿和附加账簿明细的财务资产分类变更前后值
     */
    private void fillBookEntries(DynamicObject changeBill,
            Map<Long, RealCatChangeInfo> realCatChanges,
            Map<Long, List<FinCardInfo>> finCardInfoMap) {
        // 构建after资产分类ID -> 资产分类实体的映射（一次性查询后缓存，供 m_aft_finassetcat / o_aft_finassetcat 填充使用）
        Map<Long, DynamicObject> afterCatObjMap = loadAfterAssetCatObjs(realCatChanges);
        // main_changebillentry（主账簿）
        long mainDepUseId = 0;
        DynamicObjectCollection mainBookEntry = changeBill.getDynamicObjectCollection("main_changebillentry");
        if (mainBookEntry != null && !mainBookEntry.isEmpty()) {
            // The main depreciation use comes from the first main row only and stays 0 when there
            // are no main rows. In the new-row pass for the other books, a value of 0 skips only
            // finance cards whose depreciation use is 0.
            DynamicObject firstMainEntry = mainBookEntry.get(0);
            DynamicObject depreuseObj = firstMainEntry.getDynamicObject("m_depreuse");
            if (depreuseObj != null) {
                mainDepUseId = depreuseObj.getLong("id");
            }
            // Main rows are filled only where they already exist; this method never adds main
            // rows.
            fillMainBookEntries(mainBookEntry, realCatChanges, finCardInfoMap, afterCatObjMap);
        }
        // other_changebillentry（附加账簿）
        DynamicObjectCollection otherBookEntry = changeBill.getDynamicObjectCollection("other_changebillentry");
        // Other book entries are processed even when empty, because the second pass can create
        // their rows.
        if (otherBookEntry != null) {
            fillOtherBookEntries(otherBookEntry, realCatChanges, finCardInfoMap, mainDepUseId, afterCatObjMap);
        }
    }

    /**
     * 填充主账簿明细中已有行的财务资产分类变更前后值
     */
    private void fillMainBookEntries(DynamicObjectCollection mainBookEntry,
                                     Map<Long, RealCatChangeInfo> realCatChanges,
                                     Map<Long, List<FinCardInfo>> finCardInfoMap,
                                     Map<Long, DynamicObject> afterCatObjMap) {
        // Only existing main rows whose real card is among the changed masters are updated.
        for (DynamicObject entry : mainBookEntry) {
            // 查找该行对应的realcard的masterID
            DynamicObject realCardObj = entry.getDynamicObject("m_realcard");
            if (realCardObj == null) {
                continue;
            }
            long masterId = realCardObj.getLong("masterid");
            RealCatChangeInfo realInfo = realCatChanges.get(masterId);
            if (realInfo == null) {
                // 该实物卡片没有资产分类变更，跳过
                continue;
            }
            // 如果该行已有财务资产分类变更值（非空），跳过不覆盖
            Object aftFinAssetCat = entry.get("m_aft_finassetcat");
            // Values whose string form is "0" or empty count as unset; any other value is kept and
            // not overwritten.
            if (aftFinAssetCat != null && !"0".equals(aftFinAssetCat.toString())
                    && !"".equals(aftFinAssetCat.toString())) {
                continue;
            }
            List<FinCardInfo> finCards = finCardInfoMap.get(masterId);
            if (finCards == null || finCards.isEmpty()) {
                continue;
            }
            // m_depreuse应与cardfin中的depreuse相同
            DynamicObject depUseObj = entry.getDynamicObject("m_depreuse");
            // A row without depreciation use yields 0, which matches the first finance card in the
            // list.
            long mainDepUseId = depUseObj != null ? depUseObj.getLong("id") : 0;
            for (FinCardInfo finCard : finCards) {
                // The first matching finance card wins, and break stops further matches.
                if (finCard.depreuseId == mainDepUseId || mainDepUseId == 0) {
                    // 填充bef和aft字段
                    long afterCatId = parseAfterValue(realInfo.afterValue);
                    entry.set("m_bef_finassetcat", finCard.currentAssetCatObj);
                    // The map lookup gives null when the after id is 0 or no category was loaded
                    // for it, and that null is stored.
                    entry.set("m_aft_finassetcat", afterCatObjMap.get(afterCatId));
                    break;
                }
            }
        }
    }

    /**
     * 填充附加账簿明细（两轮：先处理已有行，再新建缺失行）
     */
    private void fillOtherBookEntries(DynamicObjectCollection otherBookEntry,
                                      Map<Long, RealCatChangeInfo> realCatChanges,
                                      Map<Long, List<FinCardInfo>> finCardInfoMap,
                                      long mainDepUseId,
                                      Map<Long, DynamicObject> afterCatObjMap) {
        // Round 1：填充已有行
        Set<String> existingOtherKeys = new HashSet<>(otherBookEntry.size());
        // First pass: fill existing other rows and record which master/depreciation-use pairs
        // already have a row.
        for (DynamicObject entry : otherBookEntry) {
            DynamicObject realCardObj = entry.getDynamicObject("o_realcard");
            if (realCardObj == null) {
                continue;
            }
            long masterId = realCardObj.getLong("masterid");
            RealCatChangeInfo realInfo = realCatChanges.get(masterId);
            if (realInfo == null) {
                continue;
            }
            DynamicObject depreuseObj = entry.getDynamicObject("o_depreuse");
            // The key (for example "12_7") is recorded before the already-filled check, so rows
            // that keep their values still block a new row in the second pass.
            long otherDepreuseId = depreuseObj != null ? depreuseObj.getLong("id") : 0;
            // key = realcard + depreuse
            existingOtherKeys.add(masterId + "_" + otherDepreuseId);
            // 如果已有财务资产分类变更值（非空），跳过不覆盖
            Object aftFinAssetCat = entry.get("o_aft_finassetcat");
            // Same rule as for the main book: "0" or empty counts as unset.
            if (aftFinAssetCat != null && !"0".equals(aftFinAssetCat.toString())
                    && !"".equals(aftFinAssetCat.toString())) {
                continue;
            }
            List<FinCardInfo> finCards = finCardInfoMap.get(masterId);
            if (finCards == null || finCards.isEmpty()) {
                continue;
            }
            for (FinCardInfo finCard : finCards) {
                // Same matching as in the main book: the row's own depreciation use, or the first
                // card when it is 0.
                if (finCard.depreuseId == otherDepreuseId || otherDepreuseId == 0) {
                    // 填充bef和aft字段
                    long afterCatId = parseAfterValue(realInfo.afterValue);
                    entry.set("o_bef_finassetcat", finCard.currentAssetCatObj);
                    entry.set("o_aft_finassetcat", afterCatObjMap.get(afterCatId));
                    break;
                }
            }
        }
        // Round 2：新建缺失行
        for (Map.Entry<Long, RealCatChangeInfo> changeEntry : realCatChanges.entrySet()) {
            // Second pass: each changed master gets a new row for every finance card that is not
            // under the main depreciation use, has no row yet, and differs from the after
            // category. Example: master 12 with cards under uses 7 (main), 8 (existing row) and 9
            // gets a new row only for use 9, and only if that card's category differs.
            long masterId = changeEntry.getKey();
            RealCatChangeInfo realInfo = changeEntry.getValue();
            List<FinCardInfo> finCards = finCardInfoMap.get(masterId);
            if (finCards == null || finCards.isEmpty()) {
                continue;
            }
            for (FinCardInfo finCard : finCards) {
                // 跳过主账簿对应的折旧用途
                if (finCard.depreuseId == mainDepUseId) {
                    continue;
                }
                // 检查是否已在other中存在
                String key = masterId + "_" + finCard.depreuseId;
                // The key has the same form as in the first pass.
                if (existingOtherKeys.contains(key)) {
                    continue;
                }
                // 如果财务卡片当前资产分类与after value一致，跳过
                long afterCatId = parseAfterValue(realInfo.afterValue);
                // Same comparison as for the field rows, so an unchanged category gets no book
                // row.
                if (finCard.currentAssetCatId == afterCatId) {
                    continue;
                }
                // 新建一行
                DynamicObject sourceEntry = realInfo.sourceEntry;
                DynamicObject newRow = otherBookEntry.addNew();
                // As for field rows, seq equals the size right after addNew.
                newRow.set("seq", otherBookEntry.size());
                // The real card and the change attributes come from the real-card field row.
                newRow.set("o_realcard", sourceEntry.get("realcard1"));
                newRow.set("o_depreuse", finCard.depreuseObj);
                newRow.set("o_fincard", finCard.finCardObj);
                newRow.set("o_currency", finCard.currencyObj);
                newRow.set("o_basecurrency", finCard.baseCurrencyObj);
                newRow.set("o_isadjustdepre", sourceEntry.get("isadjustdepre1"));
                newRow.set("o_bizdate", sourceEntry.get("bizdate1"));
                newRow.set("o_reason", sourceEntry.get("reason"));
                newRow.set("o_changemode", sourceEntry.get("changemode"));
                newRow.set("o_deletemode", sourceEntry.get("deletemode"));
                newRow.set("o_addmode", sourceEntry.get("addmode"));
                // 填充before和after财务资产分类
                newRow.set("o_bef_finassetcat", finCard.currentAssetCatObj);
                // The after category may be null here too, when it was not loaded.
                newRow.set("o_aft_finassetcat", afterCatObjMap.get(afterCatId));
            }
        }
    }

    /**
     * 解析after value字符串为资产分类ID
     */
    private long parseAfterValue(String afterValue) {
        // Null, empty and non-numeric values all become 0, which callers treat as "no category";
        // for example "abc" gives 0 and "1001" gives 1001.
        if (afterValue == null || afterValue.isEmpty()) {
            return 0;
        }
        try {
            return Long.parseLong(afterValue);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * 一次性加载所有变更单中用到的 after 资产分类实体，
     * 供 m_aft_finassetcat / o_aft_finassetcat 填充使用
     *
     * @return afterCatId -> 资产分类 DynamicObject 的映射
     */
    private Map<Long, DynamicObject> loadAfterAssetCatObjs(Map<Long, RealCatChangeInfo> realCatChanges) {
        Set<Long> afterCatIds = new HashSet<>(realCatChanges.size());
        for (RealCatChangeInfo realInfo : realCatChanges.values()) {
            long afterCatId = parseAfterValue(realInfo.afterValue);
            // Id 0 is left out of the query, so lookups for it return null.
            if (afterCatId != 0) {
                afterCatIds.add(afterCatId);
            }
        }
        if (afterCatIds.isEmpty()) {
            // An empty map makes every later after-category lookup return null.
            return Collections.emptyMap();
        }
        // 一次性从缓存加载所有 after 资产分类实体
        QFilter[] filters = new QFilter[] {
                new QFilter("id", "in", afterCatIds)
        };
        Map<Object, DynamicObject> catMap = BusinessDataServiceHelper.loadFromCache("fa_assetcategory", filters);
        // 转换为 Map<Long, DynamicObject>
        Map<Long, DynamicObject> result = new HashMap<>(catMap.size());
        // Re-keyed by the long id so the book-entry code can look up by parsed after value.
        for (DynamicObject obj : catMap.values()) {
            result.put(obj.getLong("id"), obj);
        }
        return result;
    }

    /**
     * 查询masterid对应的所有财务卡片（含当前资产分类）
     */
    Map<Long, List<FinCardInfo>> queryFinCardInfo(Set<Long> masterIds) {
        // Finance cards are selected by realcardmasterid in the changed set and by endperiod equal
        // to the given constant.
        QFilter[] filters = new QFilter[] {
                new QFilter("realcardmasterid", "in", masterIds),
                new QFilter("endperiod", "=", 99999999999L)
        };
        Map<Object, DynamicObject> finCardMap = BusinessDataServiceHelper.loadFromCache(
                "fa_card_fin", filters);
        Map<Long, List<FinCardInfo>> map = new HashMap<>(masterIds.size());
        // Cards are grouped per masterid. A null assetcat or depreuse becomes id 0, and the object
        // stays null.
        for (DynamicObject obj : finCardMap.values()) {
            long masterId = obj.getLong("realcardmasterid");
            long finCardId = obj.getLong("id");
            DynamicObject assetCatObj = obj.getDynamicObject("assetcat");
            long assetCatId = assetCatObj != null ? assetCatObj.getLong("id") : 0;
            DynamicObject depreuseObj = obj.getDynamicObject("depreuse");
            DynamicObject currencyObj = obj.getDynamicObject("currency");
            DynamicObject baseCurrencyObj = obj.getDynamicObject("basecurrency");
            long depreuseId = depreuseObj != null ? depreuseObj.getLong("id") : 0;
            map.computeIfAbsent(masterId, k -> new ArrayList<>())
                    .add(new FinCardInfo(finCardId, assetCatId, assetCatObj, depreuseId,
                            obj, depreuseObj, currencyObj, baseCurrencyObj));
        }
        return map;
    }

    /**
     * 实物卡片资产分类变更信息
     */
    static class RealCatChangeInfo {
        /**
         * Raw after value string from the real-card row, parsed again wherever a category id is
         * needed.
         */
        final String afterValue;
        /**
         * The real-card field row, used as the source for the fields copied into new finance and
         * other-book rows.
         */
        final DynamicObject sourceEntry;

        RealCatChangeInfo(String afterValue, DynamicObject sourceEntry) {
            this.afterValue = afterValue;
            this.sourceEntry = sourceEntry;
        }
    }

    /**
     * 财务卡片信息
     */
    static class FinCardInfo {
        /**
         * Ids are kept apart for comparisons; the objects are what get set into the bill's fields.
         */
        final long finCardId;
        final long currentAssetCatId;
        final DynamicObject currentAssetCatObj;
        final long depreuseId;
        final DynamicObject finCardObj;
        final DynamicObject depreuseObj;
        final DynamicObject currencyObj;
        final DynamicObject baseCurrencyObj;

        FinCardInfo(long finCardId, long currentAssetCatId, DynamicObject currentAssetCatObj,
                    long depreuseId, DynamicObject finCardObj, DynamicObject depreuseObj,
                    DynamicObject currencyObj, DynamicObject baseCurrencyObj) {
            this.finCardId = finCardId;
            this.currentAssetCatId = currentAssetCatId;
            this.currentAssetCatObj = currentAssetCatObj;
            this.depreuseId = depreuseId;
            this.finCardObj = finCardObj;
            this.depreuseObj = depreuseObj;
            this.currencyObj = currencyObj;
            this.baseCurrencyObj = baseCurrencyObj;
        }
    }
}
