/*
 * Finds the policy entry that applies to an asset category. queryAssetPolicyEntryMap indexes each
 * policy's entries by category long number. matchEntryModelByLongNumber walks up the category tree
 * until it finds an entry, and getAssetPolicyEntryModelById chains the two for one policy.
 */
package kd.fi.fa.business.finbd.policy;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.common.util.Fa;

/**
 * 资产政策：每个资产类别一条分录，资产账簿的折旧系统即其资产政策
 */
public class AssetPolicyHelper {

    /**
     * 查询资产政策的分录
     *
     * @param policyIds 资产政策id
     * @return 资产政策id → (资产类别长编码 → 分录)
     */
    public static Map<Long, Map<String, AssetPolicyEntryModel>> queryAssetPolicyEntryMap(Set<Long> policyIds) {
        Map<Long, Map<String, AssetPolicyEntryModel>> policyMap = new HashMap<>(policyIds.size());
        Map<Object, DynamicObject> policies = BusinessDataServiceHelper.loadFromCache("fa_assetpolicy",
                new QFilter("id", "in", policyIds).toArray());
        for (DynamicObject policy : policies.values()) {
            Map<String, AssetPolicyEntryModel> entryMap = new HashMap<>(16);
            for (DynamicObject entry : policy.getDynamicObjectCollection("entryentity")) {
                // When two entries share a category long number, only the later one is kept.
                entryMap.put(entry.getString(Fa.dot("assetcat", "longnumber")), new AssetPolicyEntryModel(entry));
            }
            // Ids with no loaded policy get no key, so callers must handle a null lookup.
            policyMap.put(policy.getLong("id"), entryMap);
        }
        return policyMap;
    }

    /**
     * 按资产类别长编码匹配分录：本类别没有分录时取最近的上级类别的分录
     *
     * @param longNumber 资产类别长编码，如 "01.02.03"
     * @param entryMap   资产类别长编码 → 分录
     * @return 分录，均未匹配时为空
     */
    public static AssetPolicyEntryModel matchEntryModelByLongNumber(String longNumber, Map<String, AssetPolicyEntryModel> entryMap) {
        String number = longNumber;
        while (number != null) {
            AssetPolicyEntryModel entryModel = entryMap.get(number);
            if (entryModel != null) {
                return entryModel;
            }
            int lastDot = number.lastIndexOf('.');
            // Each pass drops the last segment: "01.02.03" tries "01.02.03", then "01.02", then
            // "01", and stops when no dot is left. A null longNumber returns null at once.
            number = lastDot > 0 ? number.substring(0, lastDot) : null;
        }
        return null;
    }

    /**
     * 资产政策中与资产类别匹配的分录
     */
    public static AssetPolicyEntryModel getAssetPolicyEntryModelById(Long policyId, String longNumber) {
        Map<String, AssetPolicyEntryModel> entryMap = queryAssetPolicyEntryMap(Collections.singleton(policyId)).get(policyId);
        // A missing policy gives null instead of throwing.
        return entryMap == null ? null : matchEntryModelByLongNumber(longNumber, entryMap);
    }
}
