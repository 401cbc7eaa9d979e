/*
 * Checks that FaChangeBillFinAssetCatFiller turns a change bill's asset-category change on a real
 * card into matching changes on that card's financial cards. Each test saves categories, one real
 * card and financial cards tied to it through realcardmasterid. It then builds a bill with bill(),
 * calls fill, and reads back the bill's field, main, other and change-item entries and the stored
 * rows of t_fa_changebill_chgitem. ITEM is static and shared by both tests, while every other
 * field is rebuilt per test, so no test sees another test's cards.
 */
package kd.fi.fa.business.utils;

import static kd.fi.fa.Fixture.id;
import static kd.fi.fa.Fixture.obj;
import static kd.fi.fa.Fixture.param;
import static kd.fi.fa.Fixture.rows;
import static kd.fi.fa.Fixture.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;

class FaChangeBillFinAssetCatFillerTest {

    private static final DynamicObject ITEM = save("fa_change_item", "topic", "fa_card_fin", "number", "assetcat");

    private final DynamicObject org = obj("bos_org", "id", id());
    private final DynamicObject oldCat = save("fa_assetcategory", "longnumber", "01");
    private final DynamicObject newCat = save("fa_assetcategory", "longnumber", "02");
    private final DynamicObject realCard = save("fa_card_real", "masterid", id(), "number", "RC-1");
    private final DynamicObject mainUse = obj("fa_depreuse", "id", id());
    private final DynamicObject taxUse = obj("fa_depreuse", "id", id());

    private DynamicObject finCard(DynamicObject depreUse, DynamicObject cat) {
        return save("fa_card_fin", "realcardmasterid", realCard.getLong("masterid"), "endperiod", 99999999999L,
                "depreuse", depreUse, "assetcat", cat);
    }

    /**
     * The field row carries only aftervalue, the new category id as a string, and no beforevalue;
     * the added rows are expected to take oldCat as their before value from the cards. sourceId
     * and sourceType are what the second test varies.
     */
    private DynamicObject bill(long sourceId, String sourceType) {
        return obj("fa_changebill", "id", id(), "org", org, "sourceid", sourceId, "sourcetype", sourceType,
                "fieldentry", rows(obj("fa_changebill_field", "field", "fa_card_real.assetcat", "realcard1", realCard,
                        "aftervalue", newCat.getString("id"), "reason", "重分类")),
                "main_changebillentry", rows(obj("fa_changebill_main", "m_realcard", realCard, "m_depreuse", mainUse)));
    }

    /**
     * Counts stored rows instead of reading the in-memory bill, so a repeated insert by a second
     * fill call would show here; a count query yields one row, so next() is read directly.
     */
    private static long changeItemRows(DynamicObject bill) {
        return DB.queryDataSet("test", FaConstants.faDBRoute, "select count(1) as cnt from t_fa_changebill_chgitem where fid = ?",
                new Object[]{bill.getLong("id")}).next().getLong("cnt");
    }

    @Test
    void fillAddsFinancialRowsBookRowsAndChangeItemOnce() {
        finCard(mainUse, oldCat);
        DynamicObject taxCard = finCard(taxUse, oldCat);
        finCard(obj("fa_depreuse", "id", id()), newCat);
        DynamicObject bill = bill(5, "1");
        // fill runs twice on one bill; the counts below hold only if the second run adds nothing.
        new FaChangeBillFinAssetCatFiller().fill(new DynamicObject[]{bill});
        new FaChangeBillFinAssetCatFiller().fill(new DynamicObject[]{bill});

        DynamicObjectCollection fields = bill.getDynamicObjectCollection("fieldentry");
        // One original row plus one fa_card_fin.assetcat row for each of the two oldCat cards
        // gives 3; the card already at newCat adds none.
        assertEquals(3, fields.size());
        assertEquals(2, fields.stream().filter(row -> "fa_card_fin.assetcat".equals(row.getString("field"))
                && oldCat.getString("id").equals(row.getString("beforevalue")) && newCat.getString("id").equals(row.getString("aftervalue"))
                && "重分类".equals(row.getString("reason"))).count());
        // The original row has no fincard1 and reads as 0, so the set holds the two distinct cards
        // of the added rows.
        assertEquals(2, fields.stream().map(row -> row.getLong("fincard1.id")).filter(cardId -> cardId != 0).collect(Collectors.toSet()).size());
        DynamicObject mainRow = bill.getDynamicObjectCollection("main_changebillentry").get(0);
        assertEquals(oldCat.getLong("id"), mainRow.getLong("m_bef_finassetcat.id"));
        assertEquals(newCat.getLong("id"), mainRow.getLong("m_aft_finassetcat.id"));
        // Only the taxUse card lands here, as the mainUse card is reported on the main entry;
        // assertSame shows the row holds the bill's own realCard object.
        DynamicObjectCollection others = bill.getDynamicObjectCollection("other_changebillentry");
        assertEquals(1, others.size());
        assertEquals(taxCard.getLong("id"), others.get(0).getLong("o_fincard.id"));
        assertSame(realCard, others.get(0).get("o_realcard"));
        assertEquals(newCat.getLong("id"), others.get(0).getLong("o_aft_finassetcat.id"));
        assertEquals(1, changeItemRows(bill));
        assertEquals(ITEM.getLong("id"), bill.getDynamicObjectCollection("changeitem").get(0).getLong("fbasedataid_id"));
    }

    @Test
    void manualBillsAndOrgsAllowingDifferentCategoriesAreLeftAsTheyWere() {
        finCard(mainUse, oldCat);
        // Only one oldCat card exists in this test: the sourcetype "2" bill keeps its single row,
        // while the sourcetype "1" bill gains one even with sourceid 0.
        DynamicObject manual = bill(0, "2");
        DynamicObject fromSource = bill(0, "1");
        new FaChangeBillFinAssetCatFiller().fill(new DynamicObject[]{manual, fromSource});
        assertEquals(1, manual.getDynamicObjectCollection("fieldentry").size());
        assertEquals(2, fromSource.getDynamicObjectCollection("fieldentry").size());

        // With allowAssetCatDifferent on for the bill's org, a bill like the first test's is left
        // with one row and stores no change item.
        param("allowAssetCatDifferent", org.getLong("id"), true);
        DynamicObject allowed = bill(5, "1");
        new FaChangeBillFinAssetCatFiller().fill(new DynamicObject[]{allowed});
        assertEquals(1, allowed.getDynamicObjectCollection("fieldentry").size());
        assertEquals(0, changeItemRows(allowed));
    }
}
