/*
 * Tests that InitLeaseContractToFinCardGenerate turns opening lease contracts into financial
 * cards, one per book and linked real card, with amounts, dates and payment items taken from the
 * contract. Each test builds a fresh Book and unsaved contracts whose real cards point back at
 * them through srcbillid.
 */
package kd.fi.fa.business.cardgenerate.impl;

import static kd.fi.fa.Fixture.date;
import static kd.fi.fa.Fixture.id;
import static kd.fi.fa.Fixture.obj;
import static kd.fi.fa.Fixture.rows;
import static kd.fi.fa.Fixture.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.Fixture.Book;

class InitLeaseContractToFinCardGenerateTest {

    private final Book b = new Book();

    /**
     * The contract itself is never saved; only the real card is, carrying the contract id and
     * entity name. depretype 6 is the type of Book's day method.
     */
    private DynamicObject contract(int leaseAssets) {
        DynamicObject contract = obj("fa_lease_contract_init", "id", id(), "org", b.org, "leaseassets", leaseAssets,
                "depremonths", 36, "accountdate", date("2025-12-31"), "sysswitchdate", date("2026-06-01"),
                "assetsaccumdepre", 300, "hasdepremonths", 9, "assetsaddupyeardepre", 100, "depretype", "6");
        b.realCard("srcbillid", contract.getLong("id"), "srcbillentityname", "fa_lease_contract_init");
        return contract;
    }

    private static void assertAmount(String expected, DynamicObject card, String field) {
        assertEquals(new BigDecimal(expected), card.getBigDecimal(field), field);
    }

    @Test
    void openingContractsGiveOneCardPerBook() {
        // Clearing curperiod gives a second book that is in no current period. Its cards are
        // expected to have bizperiod id 0 and to take the contract's account date instead of the
        // switch date.
        DynamicObject unstarted = b.book(false);
        unstarted.set("curperiod", null);
        SaveServiceHelper.save(new DynamicObject[]{unstarted});
        DynamicObject withPayments = contract(12000);
        withPayments.set("paymentitementry", rows(obj("fa_lease_payitem", "paymentitem", obj("fa_payitem", "id", 7L), "amount", 500)));
        List<DynamicObject> cards = new InitLeaseContractToFinCardGenerate().generate(Arrays.asList(withPayments, contract(999)));

        // Two contracts times two books give four cards.
        assertEquals(4, cards.size());
        for (DynamicObject card : cards) {
            boolean first = card.getBigDecimal("originalval").intValue() == 12000;
            boolean started = card.getLong("bizperiod_id") != 0;
            assertEquals(started ? b.book.getLong("id") : unstarted.getLong("id"), card.getLong("assetbook.id"));
            // The expected life comes from depremonths and the depreciated count from
            // hasdepremonths, both read back as Long.
            assertEquals(36L, card.get("preusingamount"));
            assertEquals(date(started ? "2026-06-01" : "2025-12-31"), card.getDate("finaccountdate"));
            // Residual value is the 5% policy rate on the original value: 12000 × 5% = 600.00 and
            // 999 × 5% = 49.95.
            assertAmount(first ? "600.00" : "49.95", card, "preresidualval");
            assertAmount("300", card, "accumdepre");
            assertEquals(9L, card.get("depredamount"));
            assertAmount("100", card, "addupyeardepre");
            // Net worth and net amount are the original value less accumulated depreciation: 12000
            // − 300 = 11700 and 999 − 300 = 699.
            assertAmount(first ? "11700" : "699", card, "networth");
            assertAmount(first ? "11700" : "699", card, "netamount");
            assertEquals("6", card.getString("depremethod.type"));
            assertEquals(0L, card.get("usemonth"));
            // Only the first contract carries payment item 7 with amount 500, so the second
            // contract's cards must have no such row.
            assertEquals(first ? 1 : 0, card.getDynamicObjectCollection("paymentitementry").stream()
                    .filter(item -> item.getLong("paymentitem.id") == 7L && item.getBigDecimal("amount").intValue() == 500).count());
        }
    }

    @Test
    void categoryWithoutPolicyEntryGetsNoResidualValue() {
        DynamicObject contract = contract(12000);
        save("fa_card_real", "srcbillid", contract.getLong("id"), "masterid", id(), "assetcat",
                save("fa_assetcategory", "longnumber", "09", "name", "无政策"));
        List<DynamicObject> cards = new InitLeaseContractToFinCardGenerate().generate(Arrays.asList(contract));
        assertEquals(2, cards.size());
        // The second real card's category 09 has no policy entry, so one card is expected to leave
        // preresidualval unset, while both keep net worth 12000 − 300 = 11700.
        assertEquals(1, cards.stream().filter(card -> !card.containsProperty("preresidualval")).count());
        assertFalse(cards.stream().anyMatch(card -> card.getBigDecimal("networth").intValue() != 11700));
    }
}
