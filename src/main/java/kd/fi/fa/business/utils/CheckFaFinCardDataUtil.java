/*
 * Checks a finance card's expected life against its depreciated periods and returns any messages;
 * the set is empty when both checks pass.
 */
package kd.fi.fa.business.utils;

import java.math.BigDecimal;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

/**
 * 财务卡片数据校验
 */
public class CheckFaFinCardDataUtil {

    /**
     * 校验预计使用寿命与已折旧期间：均按寿命单位计数，预计寿命不能为负，已折旧期间不能超过预计寿命。
     * 工作量法（类型"5"）的预计寿命是工作总量，不与已折旧期间比较；没有折旧方法时不校验。
     *
     * @param depreMethod        折旧方法
     * @param workLoadUnit       寿命单位
     * @param preUsingAmount     预计使用寿命
     * @param depredAmount       已折旧期间数
     * @param depreMethodTypeMap 折旧方法id与类型的映射；为空时取折旧方法自身的类型
     * @return 错误信息
     */
    public static Set<String> checkPreUsingAmountAndDepredAmount(Object depreMethod, Object workLoadUnit,
                                                                 Object preUsingAmount, Object depredAmount,
                                                                 Map<Long, String> depreMethodTypeMap) {
        Set<String> errorMsgSet = new LinkedHashSet<>(2);
        // Any value that is not a DynamicObject, null included, skips both checks.
        if (!(depreMethod instanceof DynamicObject)) {
            return errorMsgSet;
        }
        DynamicObject method = (DynamicObject) depreMethod;
        // A method id missing from a given map yields a null type, which is not "5", so the period
        // comparison still runs.
        String methodType = depreMethodTypeMap == null ? method.getString("type") : depreMethodTypeMap.get(method.getLong("id"));
        // Values are parsed from toString, so 60 and "60" both give 60, null gives zero, and
        // non-numeric text throws NumberFormatException.
        BigDecimal preUsing = toDecimal(preUsingAmount);
        BigDecimal depred = toDecimal(depredAmount);
        String unitName = workLoadUnit instanceof DynamicObject ? ((DynamicObject) workLoadUnit).getString("name") : "";
        if (preUsing.signum() < 0) {
            errorMsgSet.add(ResManager.loadKDString("预计使用寿命不能为负数。", "CheckFaFinCardDataUtil_0",
                    "fi-fa-business", new Object[0]));
        }
        // Both messages can appear together: a life of -1 with 0 periods fails the sign check and,
        // since 0 > -1, the comparison too. A life of 60 with 60 periods passes.
        if (!"5".equals(methodType) && depred.compareTo(preUsing) > 0) {
            errorMsgSet.add(String.format(ResManager.loadKDString("已折旧期间数(%1$s)不能大于预计使用寿命(%2$s%3$s)。",
                    "CheckFaFinCardDataUtil_1", "fi-fa-business", new Object[0]), depred, preUsing, unitName == null ? "" : unitName));
        }
        return errorMsgSet;
    }

    private static BigDecimal toDecimal(Object value) {
        return value == null ? BigDecimal.ZERO : new BigDecimal(value.toString());
    }
}
