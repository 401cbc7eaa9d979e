/*
 * Validates that a financial card's amount fields have no more decimals than its currency's amount
 * precision. Two static ordered maps pair field keys with localized names. The check merges them
 * as requested and joins the names of the offending fields into one message.
 */
package kd.fi.fa.business.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

/**
 * 财务卡片校验工具
 */
public class FaNewFinValidatorUtils {

    /**
     * 金额字段及其名称
     */
    private static final Map<String, String> AMOUNT_FIELDS = new LinkedHashMap<>();

    /**
     * 由金额计算所得、提交时才须定值的字段
     */
    private static final Map<String, String> NET_FIELDS = new LinkedHashMap<>();

    static {
        AMOUNT_FIELDS.put("originalval", ResManager.loadKDString("原值", "FaNewFinValidatorUtils_0", "fi-fa-business", new Object[0]));
        AMOUNT_FIELDS.put("accumdepre", ResManager.loadKDString("累计折旧", "FaNewFinValidatorUtils_1", "fi-fa-business", new Object[0]));
        AMOUNT_FIELDS.put("addupyeardepre", ResManager.loadKDString("本年累计折旧", "FaNewFinValidatorUtils_2", "fi-fa-business", new Object[0]));
        AMOUNT_FIELDS.put("preresidualval", ResManager.loadKDString("预计净残值", "FaNewFinValidatorUtils_3", "fi-fa-business", new Object[0]));
        AMOUNT_FIELDS.put("decval", ResManager.loadKDString("减值准备", "FaNewFinValidatorUtils_4", "fi-fa-business", new Object[0]));
        NET_FIELDS.put("networth", ResManager.loadKDString("净值", "FaNewFinValidatorUtils_5", "fi-fa-business", new Object[0]));
        NET_FIELDS.put("netamount", ResManager.loadKDString("净额", "FaNewFinValidatorUtils_6", "fi-fa-business", new Object[0]));
    }

    /**
     * 校验金额的小数位数不超过卡片币别的金额精度
     *
     * @param finCard       财务卡片
     * @param withNetFields 是否同时校验净值、净额
     * @return 错误信息，通过时为空串
     */
    public static String checkFinAmountPrecision(DynamicObject finCard, boolean withNetFields) {
        DynamicObject currency = finCard.getDynamicObject("currency");
        // A card with no currency is not checked and passes.
        if (currency == null) {
            return "";
        }
        int precision = currency.getInt("amtprecision");
        // A copy is taken so that adding the net fields never changes the shared static map, and
        // LinkedHashMap keeps the names in declaration order in the message.
        Map<String, String> fields = new LinkedHashMap<>(AMOUNT_FIELDS);
        if (withNetFields) {
            fields.putAll(NET_FIELDS);
        }
        List<String> overFields = new ArrayList<>(fields.size());
        fields.forEach((field, name) -> {
            // Trailing zeros are stripped first. With precision 2, 12.300 counts as scale 1 and
            // passes, while 12.345 has scale 3 and is reported. Whole numbers such as 1000 strip
            // to a negative scale and pass at any precision of zero or more.
            if (finCard.getBigDecimal(field).stripTrailingZeros().scale() > precision) {
                overFields.add(name);
            }
        });
        if (overFields.isEmpty()) {
            return "";
        }
        return String.format(ResManager.loadKDString("%1$s的小数位数超过了币别的金额精度%2$s。", "FaNewFinValidatorUtils_7",
                "fi-fa-business", new Object[0]), String.join("、", overFields), precision);
    }
}
