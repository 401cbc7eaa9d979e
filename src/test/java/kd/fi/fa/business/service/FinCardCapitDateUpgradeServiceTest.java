/*
 * Tests FinCardCapitDateUpgradeService, which fills missing capitalization dates on financial
 * cards from their real cards' entry dates. It also sets the net residual rate, workload unit,
 * depreciation flag and add rule from the card's method and the book's policy. Fixtures are
 * written by plain SQL after each test clears the tables, so cards carry only the columns the
 * upgrade reads. The tests cover one book, all books, a book of many cards, the method and policy
 * cases, and the upgrade log and lock.
 */
package kd.fi.fa.business.service;

import static kd.fi.fa.Fixture.DAY_UNIT;
import static kd.fi.fa.Fixture.PERIOD_UNIT;
import static kd.fi.fa.Fixture.date;
import static kd.fi.fa.Fixture.id;
import static kd.fi.fa.Fixture.obj;
import static kd.fi.fa.Fixture.rows;
import static kd.fi.fa.Fixture.save;
import static kd.fi.fa.Fixture.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.fi.fa.Fixture;
import kd.fi.fa.business.utils.FaConstants;

class FinCardCapitDateUpgradeServiceTest {

    private static final long RULE = 11L;

    private final FinCardCapitDateUpgradeService service = new FinCardCapitDateUpgradeService();

    /** A 5% entry (with add rule 11) for category "01" and a 2.5% no-depreciation entry for "02". */
    private final long policy = save("fa_assetpolicy", "entryentity", rows(
            obj("fa_assetpolicy_entry", "assetcat", obj("fa_assetcategory", "longnumber", "01"), "residualvaluerate", 5,
                    "adddeprerule", obj("fa_adddeprerule", "id", RULE)),
            obj("fa_assetpolicy_entry", "assetcat", obj("fa_assetcategory", "longnumber", "02"), "residualvaluerate",
                    new BigDecimal("2.5"), "isnodepre", true))).getLong("id");

    private final long method = id();
    private final long dayMethod = id();
    private final long workloadMethod = id();
    private final long cat0101 = id();
    private final long cat02 = id();
    private final long cat03 = id();
    private final long inUse = id();

    @BeforeEach
    void prepareBaseData() {
        // Tables are emptied first, so each test sees only its own books, cards and logs. The
        // three methods get types 1, 6 and 5, and the use status counts as depreciating.
        Fixture.clearTables();
        sql("insert into T_FA_DEPREMETHOD (fid, ftype) values (?, '1'), (?, '6'), (?, '5')", method, dayMethod, workloadMethod);
        sql("insert into t_fa_assetcategory (fid, flongnumber) values (?, '01.01'), (?, '02'), (?, '03')", cat0101, cat02, cat03);
        sql("insert into t_fa_usestatus (fid, fisdepre) values (?, true)", inUse);
    }

    private static long book(long orgId, long depreUseId, long policyId) {
        long bookId = id();
        // Only org, depreciation use and policy are set; a policy id with no saved policy stands
        // for an unknown policy.
        sql("insert into t_fa_assetbook (fid, forgid, fdepreuse, fdepresystemid) values (?, ?, ?, ?)", bookId, orgId, depreUseId, policyId);
        return bookId;
    }

    /** A card of the book, its real card entered on 2026-03-01; returns the card id. */
    private long card(long bookId, long catId, long methodId, String capitDate, String preResidualVal, String originalVal) {
        long realCardId = id();
        long cardId = id();
        sql("insert into t_fa_card_real (fid, fusestatusid, frealaccountdate) values (?, ?, ?)", realCardId, inUse, date("2026-03-01"));
        // The insert-select copies org and depreciation use from the book row, so each card made
        // here agrees with its book. The real card id doubles as the master id, and workload unit
        // 777 lets a test see whether the upgrade replaced it.
        sql("insert into t_fa_card_fin (fid, forg, fdepreuseid, fassetbookid, frealcardid, frealcardmasterid, fassetcatid, "
                + "fdepremethodid, fworkloadunitid, fpreresidualval, foriginalval, fcapitdate) "
                + "select ?, forgid, fdepreuse, fid, ?, ?, ?, ?, 777, ?, ?, ? from t_fa_assetbook where fid = ?",
                cardId, realCardId, realCardId, catId, methodId, new BigDecimal(preResidualVal), new BigDecimal(originalVal),
                capitDate == null ? null : date(capitDate), bookId);
        return cardId;
    }

    private long card(long bookId) {
        // The default card uses the straight-line method in category 01.01 with a residual of 50
        // on an original value of 1000, so the expected rate is 50 / 1000 = 0.05.
        return card(bookId, cat0101, method, null, "50", "1000");
    }

    private static Row fin(long cardId) {
        DataSet dataSet = DB.queryDataSet("test", FaConstants.faDBRoute, "select * from t_fa_card_fin where fid = ?", new Object[]{cardId});
        return dataSet.next();
    }

    private static String logStatus(long orgId, long depreUseId) {
        DataSet dataSet = DB.queryDataSet("test", FaConstants.faDBRoute,
                "select fstatus from t_fa_assetbook_upgradelog where forgid = ? and fdepreuseid = ?", new Object[]{orgId, depreUseId});
        return dataSet.next().getString("fstatus");
    }

    @Test
    void upgradeByBookFillsCardsWithoutDateOnce() {
        long orgId = id();
        long depreUseId = id();
        long bookId = book(orgId, depreUseId, policy);
        long filled = card(bookId);
        long dated = card(bookId, cat0101, method, "2020-01-01", "50", "1000");
        long otherBook = card(book(orgId, id(), policy));
        // Only the book with this org and depreciation use is upgraded; the card under the other
        // use of the same org must keep a null date.
        service.upgradeByBookFromUser(orgId, depreUseId);

        Row row = fin(filled);
        assertEquals(date("2026-03-01"), row.getDate("fcapitdate"));
        assertEquals(0, new BigDecimal("0.05").compareTo(row.getBigDecimal("fnetresidualvalrate")));
        assertEquals(PERIOD_UNIT, row.getLong("fworkloadunitid"));
        assertTrue(row.getBoolean("fisdepre"));
        assertEquals(RULE, row.getLong("fadddepreruleid"));
        assertEquals(date("2020-01-01"), fin(dated).getDate("fcapitdate"));
        assertNull(fin(otherBook).getDate("fcapitdate"));
        // The second call below leaves a new card undated, so after a SUCCESS log the book is not
        // upgraded again.
        assertEquals("SUCCESS", logStatus(orgId, depreUseId));

        long later = card(bookId);
        service.upgradeByBookFromUser(orgId, depreUseId);
        assertNull(fin(later).getDate("fcapitdate"));
        // Holding the upgrade lock from the test makes a further call fail at once with the
        // pending-task message, even for a book not yet upgraded.
        try (DLock lock = DLock.create("fi.fa.upgradeCard")) {
            assertTrue(lock.tryLock());
            KDBizException e = assertThrows(KDBizException.class, () -> service.upgradeByBookFromUser(orgId, id()));
            assertEquals("存在前序升级任务未完成，请稍后检查升级状态后重试", e.getMessage());
        }
    }

    @Test
    void upgradeFillsEveryBook() {
        long first = card(book(id(), id(), policy));
        long second = card(book(id(), id(), policy));
        // upgradeFromUser covers every book, and upgrade(false) is then expected to reach a book
        // created after that run.
        service.upgradeFromUser();
        assertEquals(date("2026-03-01"), fin(first).getDate("fcapitdate"));
        assertEquals(date("2026-03-01"), fin(second).getDate("fcapitdate"));

        long third = card(book(id(), id(), policy));
        service.upgrade(false);
        assertEquals(date("2026-03-01"), fin(third).getDate("fcapitdate"));
    }

    @Test
    void upgradeFillsBooksLargerThanOneBatch() {
        long orgId = id();
        long depreUseId = id();
        long bookId = book(orgId, depreUseId, policy);
        List<Object[]> realCards = new ArrayList<>();
        List<Object[]> finCards = new ArrayList<>();
        // 4500 undated cards are inserted in two batch statements without residual or original
        // values. Afterwards, the count of undated cards in the book must be zero.
        for (int i = 0; i < 4500; i++) {
            long realCardId = id();
            realCards.add(new Object[]{realCardId, inUse, date("2026-03-01")});
            finCards.add(new Object[]{id(), orgId, depreUseId, bookId, realCardId, realCardId, cat0101, method});
        }
        DB.executeBatch(FaConstants.faDBRoute, "insert into t_fa_card_real (fid, fusestatusid, frealaccountdate) values (?, ?, ?)", realCards);
        DB.executeBatch(FaConstants.faDBRoute, "insert into t_fa_card_fin (fid, forg, fdepreuseid, fassetbookid, frealcardid, "
                + "frealcardmasterid, fassetcatid, fdepremethodid) values (?, ?, ?, ?, ?, ?, ?, ?)", finCards);
        service.upgradeByBook(orgId, depreUseId);
        DataSet left = DB.queryDataSet("test", FaConstants.faDBRoute,
                "select count(1) as cnt from t_fa_card_fin where fassetbookid = ? and fcapitdate is null", new Object[]{bookId});
        assertEquals(0L, left.next().getLong("cnt"));
    }

    @Test
    void unitsDepreciationAndRulesFollowMethodAndPolicy() {
        long orgId = id();
        long depreUseId = id();
        long bookId = book(orgId, depreUseId, policy);
        // A residual of 1 on an original value of 3 gives 1 / 3. For a known policy the rate is
        // expected as 0.333 after stripping zeros, and for the unknown policy as 0.3333.
        long byDay = card(bookId, cat0101, dayMethod, null, "1", "3");
        // Method type 5 keeps the card's own unit 777, and category 02's entry turns isdepre off.
        long byWorkload = card(bookId, cat02, workloadMethod, null, "50", "1000");
        // Category 03 has no policy entry, so the card still depreciates and gets no add rule.
        long noEntry = card(bookId, cat03, method, null, "50", "1000");
        long unknownPolicy = card(book(orgId, depreUseId, id()), cat0101, method, null, "1", "3");
        long noRealCard = card(bookId);
        // Pointing the card at a real card that does not exist, with isdepre, rule 5 and rate 0.1
        // preset, checks that such a card keeps its values.
        sql("update t_fa_card_fin set frealcardid = ?, fisdepre = true, fadddepreruleid = 5, fnetresidualvalrate = 0.1 where fid = ?", id(), noRealCard);
        service.upgradeByBook(orgId, depreUseId);

        Row row = fin(byDay);
        // The day method (type 6) gets DAY_UNIT, unlike the straight-line default, which gets
        // PERIOD_UNIT.
        assertEquals(DAY_UNIT, row.getLong("fworkloadunitid"));
        assertEquals(new BigDecimal("0.333"), row.getBigDecimal("fnetresidualvalrate").stripTrailingZeros());
        assertTrue(row.getBoolean("fisdepre"));
        assertEquals(RULE, row.getLong("fadddepreruleid"));
        row = fin(byWorkload);
        assertEquals(777L, row.getLong("fworkloadunitid"));
        assertFalse(row.getBoolean("fisdepre"));
        row = fin(noEntry);
        assertTrue(row.getBoolean("fisdepre"));
        assertNull(row.getLong("fadddepreruleid"));
        assertEquals(new BigDecimal("0.3333"), fin(unknownPolicy).getBigDecimal("fnetresidualvalrate").stripTrailingZeros());
        assertTrue(fin(unknownPolicy).getBoolean("fisdepre"));
        row = fin(noRealCard);
        assertTrue(row.getBoolean("fisdepre"));
        assertEquals(5L, row.getLong("fadddepreruleid"));
        assertEquals(0, new BigDecimal("0.1").compareTo(row.getBigDecimal("fnetresidualvalrate")));
    }

    @Test
    void failedBatchLeavesTheLogInErrorAndRunsAgain() {
        long orgId = id();
        long depreUseId = id();
        // A residual of 9999999999999 over an original value of 0.0000000001 gives a rate near
        // 1E23, and the run is expected to throw.
        long cardId = card(book(orgId, depreUseId, policy), cat0101, method, null, "9999999999999", "0.0000000001");
        assertThrows(RuntimeException.class, () -> service.upgradeByBook(orgId, depreUseId));
        // The failed run leaves the log in ERROR and the card undated. Unlike SUCCESS, an ERROR
        // log does not stop the next run.
        assertEquals("ERROR", logStatus(orgId, depreUseId));
        assertNull(fin(cardId).getDate("fcapitdate"));

        // Once the original value is set to 1000, the same card upgrades on the rerun, which fills
        // the date and turns the log to SUCCESS.
        sql("update t_fa_card_fin set foriginalval = 1000 where fid = ?", cardId);
        service.upgradeByBook(orgId, depreUseId);
        assertEquals("SUCCESS", logStatus(orgId, depreUseId));
        assertEquals(date("2026-03-01"), fin(cardId).getDate("fcapitdate"));
    }
}
