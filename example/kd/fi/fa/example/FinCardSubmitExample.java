/*
 * Sets up a fixed-asset ledger, submits two finance cards to the validator and prints one line per
 * card. main saves two periods, a category, a policy whose single entry gives that category a
 * residual rate of 5, a depreciation method and an asset book. It then builds two cards with
 * finCard; they differ only in number and in capitdate, which the second leaves null. create fills
 * an unsaved object from name/value pairs and save persists one such object. finCard saves the
 * real card but leaves the finance card unsaved for the validator.
 */
package kd.fi.fa.example;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.validator.FinCardValidator;

/**
 * 示例：调用方保存账簿、期间、资产政策、折旧方法与实物卡片后，提交两张财务卡片并打印每张卡片的校验信息。
 * 数据经平台替身（stubs/）保存。
 */
public class FinCardSubmitExample {

    public static void main(String[] args) throws Exception {
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        DynamicObject org = create("bos_org", "id", 1L);
        // Org and currency are only created, never saved; they are reached through the book and
        // the cards.
        DynamicObject currency = create("bd_currency", "id", 2L, "amtprecision", 2);
        DynamicObject jan = save("bd_period", "periodtype", 3L, "periodnumber", 1, "begindate", day.parse("2026-01-01"),
                "enddate", day.parse("2026-01-31"));
        DynamicObject jun = save("bd_period", "periodtype", 3L, "periodnumber", 6, "begindate", day.parse("2026-06-01"),
                "enddate", day.parse("2026-06-30"));
        DynamicObject category = save("fa_assetcategory", "longnumber", "01", "name", "设备");
        DynamicObjectCollection entries = new DynamicObjectCollection();
        entries.add(create("fa_assetpolicy_entry", "assetcat", category, "residualvaluerate", 5));
        DynamicObject policy = save("fa_assetpolicy", "entryentity", entries);
        DynamicObject method = save("fa_depremethod", "type", "1", "name", "平均年限法");
        // The book has jun as its current period and jan as its start, so every card built from it
        // gets jun as its period.
        DynamicObject book = save("fa_assetbook", "org", org, "depreuse", create("fa_depreuse", "id", 4L), "status", "C",
                "ismainbook", true, "curperiod", jun, "startperiod", jan, "periodtype", 3L, "depresystem", policy,
                "basecurrency", currency);

        List<DynamicObject> finCards = Arrays.asList(
                finCard("FA-001", org, book, category, method, currency, day.parse("2026-06-15")),
                finCard("FA-002", org, book, category, method, currency, null));
        Map<Integer, List<String>> errors = FinCardValidator.getInstanceForSeparateCard(finCards).validateFinCardForSubmit();
        // Errors are looked up by list position i, so the result is read as keyed by each card's
        // index in finCards; a card with no key prints OK.
        for (int i = 0; i < finCards.size(); i++) {
            System.out.println(finCards.get(i).getString("number") + ": "
                    + (errors.containsKey(i) ? String.join(" ", errors.get(i)) : "OK"));
        }
    }

    private static DynamicObject finCard(String number, DynamicObject org, DynamicObject book, DynamicObject category,
                                         DynamicObject method, DynamicObject currency, Object capitDate) throws Exception {
        DynamicObject realCard = save("fa_card_real", "number", number, "org", org, "sourceflag", "IMPORT",
                "billstatus", "C", "assetcat", category);
        // preresidualval 50 is 5% of originalval 1000, which matches the policy entry's residual
        // rate of 5; networth and netamount equal the original value.
        return create("fa_card_fin", "number", number, "org", org, "assetbook", book, "depreuse", book.get("depreuse"),
                "realcard", realCard, "assetcat", category, "currency", currency, "billstatus", "A",
                "period", book.get("curperiod"), "finaccountdate", new SimpleDateFormat("yyyy-MM-dd").parse("2026-06-15"),
                "capitdate", capitDate, "isdepre", true, "depremethod", method,
                "adddeprerule", create("fa_adddeprerule", "id", 2395830650767931392L), "originalval", 1000,
                "preresidualval", 50, "networth", 1000, "netamount", 1000, "preusingamount", 60);
    }

    private static DynamicObject create(String entity, Object... props) {
        DynamicObject obj = new DynamicObject(new DynamicObjectType(entity));
        // Properties come as name, value pairs. An odd count throws
        // ArrayIndexOutOfBoundsException, and a name that is not a String throws
        // ClassCastException.
        for (int i = 0; i < props.length; i += 2) {
            obj.set((String) props[i], props[i + 1]);
        }
        return obj;
    }

    private static DynamicObject save(String entity, Object... props) {
        return SaveServiceHelper.save(new DynamicObject[]{create(entity, props)})[0];
    }
}
