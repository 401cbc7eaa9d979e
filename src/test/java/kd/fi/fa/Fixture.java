/*
 * Test helpers that build dynamic objects, save them through SaveServiceHelper, run SQL on the
 * fixed-asset route and empty the tables the tests touch. Book assembles a full accounting context
 * in field order: org, currency, periods of one period type, categories, a policy and two methods,
 * then the main book. It then offers builders for more books and for real and financial cards.
 * Financial cards are returned unsaved so that a test can change them before passing them on.
 */
package kd.fi.fa;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.utils.FaConstants;

/**
 * The records the tests save, as the platform's callers would save them.
 */
public final class Fixture {

    /**
     * Fixed ids for measure units and add rules that fixtures set and tests compare against.
     */
    public static final long DAY_UNIT = 2398056729196729344L;
    public static final long PERIOD_UNIT = 2398056813074420736L;
    public static final long RULE_SAME_DAY = 2395831382766254080L;
    public static final long RULE_THIS_MONTH = 2395830650767931392L;

    /**
     * These are the tables that clearTables empties; a table missing from this list keeps its rows
     * between tests.
     */
    private static final String[] TABLES = {"t_fa_assetbook", "t_fa_card_fin", "t_fa_card_real", "t_fa_usestatus",
            "T_FA_DEPREMETHOD", "t_fa_assetcategory", "t_fa_changebill_chgitem", "t_fa_depredetailentry", "t_fa_param",
            "t_fa_assetbook_upgradelog"};

    public static long id() {
        return DB.genLongId("test");
    }

    /** A new object of the entity: property, value, property, value... */
    public static DynamicObject obj(String entity, Object... props) {
        DynamicObject obj = new DynamicObject(new DynamicObjectType(entity));
        // Arguments must come in name-value pairs. An odd count throws
        // ArrayIndexOutOfBoundsException on the last name, and a non-String name throws
        // ClassCastException.
        for (int i = 0; i < props.length; i += 2) {
            obj.set((String) props[i], props[i + 1]);
        }
        return obj;
    }

    public static DynamicObject save(String entity, Object... props) {
        // Wraps the new object in a one-element array for SaveServiceHelper and returns the first
        // saved result.
        return SaveServiceHelper.save(new DynamicObject[]{obj(entity, props)})[0];
    }

    public static DynamicObjectCollection rows(DynamicObject... rows) {
        DynamicObjectCollection collection = new DynamicObjectCollection();
        for (DynamicObject row : rows) {
            collection.add(row);
        }
        return collection;
    }

    public static Date date(String text) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(text, e);
        }
    }

    public static void sql(String sql, Object... params) {
        DB.execute(FaConstants.faDBRoute, sql, params);
    }

    public static void param(String key, long orgId, boolean value) {
        // Deleting first keeps one row per key and org, so SystemParamHelper reads the value just
        // written.
        sql("delete from t_fa_param where fkey = ? and forgid = ?", key, orgId);
        sql("insert into t_fa_param (fkey, forgid, fvalue) values (?, ?, ?)", key, orgId, value);
    }

    public static void clearTables() {
        for (String table : TABLES) {
            sql("delete from " + table);
        }
    }

    /**
     * An org with a started main book on periods of its own type (January and the current June of
     * 2026), a policy with a 5% entry for category "01" that the cards' category "01.01" falls
     * under, a straight-line method ("1") and a day method ("6").
     */
    public static class Book {
        /**
         * Field initializers run in textual order. periodType must precede jan and jun, and
         * parentCat, policy, method, currency, jan and jun must exist before book is built.
         * Reordering these lines would pass zero or null values into saved rows.
         */
        public final DynamicObject org = obj("bos_org", "id", id());
        public final DynamicObject currency = obj("bd_currency", "id", id(), "amtprecision", 2);
        public final long periodType = id();
        public final DynamicObject jan = period(1, "2026-01-01", "2026-01-31");
        public final DynamicObject jun = period(6, "2026-06-01", "2026-06-30");
        public final DynamicObject parentCat = save("fa_assetcategory", "longnumber", "01", "name", "设备");
        public final DynamicObject cat = save("fa_assetcategory", "longnumber", "01.01", "name", "机床");
        public final DynamicObject policy = save("fa_assetpolicy", "entryentity", rows(obj("fa_assetpolicy_entry",
                "assetcat", parentCat, "residualvaluerate", 5, "devaluepolicy", "1")));
        public final DynamicObject method = save("fa_depremethod", "type", "1", "name", "平均年限法");
        public final DynamicObject dayMethod = save("fa_depremethod", "type", "6", "name", "平均年限法（按日）");
        public final DynamicObject book = book(true);

        public DynamicObject period(int number, String begin, String end) {
            return save("bd_period", "periodtype", periodType, "periodyear", 2026, "periodnumber", number,
                    "begindate", date(begin), "enddate", date(end), "isadjustperiod", false);
        }

        /** Another book of the org, in a depreciation use of its own. */
        public DynamicObject book(boolean main) {
            // Each call embeds a new depreciation use with a fresh id, so no two books share one.
            // The book is saved with curperiod jun and startperiod jan, and main sets ismainbook.
            return save("fa_assetbook", "org", org, "depreuse", obj("fa_depreuse", "id", id(), "istaxdepre", false),
                    "status", "C", "ismainbook", main, "enable", true, "curperiod", jun, "startperiod", jan,
                    "periodtype", periodType, "depresystem", policy, "basecurrency", currency);
        }

        /** Another book of the org, with June closed. */
        public DynamicObject closedBook() {
            // The book is saved once by book(false), then changed and saved again with
            // mxcloseperiod set.
            DynamicObject closed = book(false);
            closed.set("mxcloseperiod", jun);
            return SaveServiceHelper.save(new DynamicObject[]{closed})[0];
        }

        public DynamicObject realCard(Object... props) {
            long masterId = id();
            // id and masterid share one generated value, and the number is RC- plus that id.
            // Trailing props override these defaults before the single save.
            DynamicObject realCard = obj("fa_card_real", "id", masterId, "masterid", masterId, "number", "RC-" + masterId,
                    "org", org, "sourceflag", "IMPORT", "billstatus", "C", "assetcat", cat);
            for (int i = 0; i < props.length; i += 2) {
                realCard.set((String) props[i], props[i + 1]);
            }
            return SaveServiceHelper.save(new DynamicObject[]{realCard})[0];
        }

        /** A financial card of the main book that passes every check, then the given changes. */
        public DynamicObject finCard(DynamicObject realCard, Object... props) {
            return finCard(book, realCard, props);
        }

        public DynamicObject finCard(DynamicObject assetBook, DynamicObject realCard, Object... props) {
            // Number, masterid and depreuse are copied from the real card and the book so that
            // they agree. An originalval of 1000 with a preresidualval of 50 matches the policy's
            // 5% rate: 1000 × 5% = 50.
            DynamicObject finCard = obj("fa_card_fin", "id", id(), "number", realCard.getString("number"), "org", org,
                    "assetbook", assetBook, "depreuse", assetBook.get("depreuse"), "realcard", realCard,
                    "realcardmasterid", realCard.getLong("masterid"), "assetcat", cat, "currency", currency,
                    "billstatus", "A", "period", jun, "bizperiod", jun, "finaccountdate", date("2026-06-15"),
                    "capitdate", date("2026-06-15"), "isdepre", true, "depremethod", method,
                    "workloadunit", obj("bd_measureunits", "id", PERIOD_UNIT, "name", "期"),
                    "adddeprerule", obj("fa_adddeprerule", "id", RULE_THIS_MONTH), "originalval", 1000,
                    "preresidualval", 50, "networth", 1000, "netamount", 1000, "preusingamount", 60);
            // Overrides are set after the defaults, so a test can change one field without
            // restating the rest; the pairs follow the same rule as obj.
            for (int i = 0; i < props.length; i += 2) {
                finCard.set((String) props[i], props[i + 1]);
            }
            return finCard;
        }
    }
}
