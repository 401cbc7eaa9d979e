/*
 * Tests FinCardValidator's save, submit, audit, unaudit and delete checks on financial cards, one
 * rule or group of rules per test. Cards come from the Book fixture b with only the fields a rule
 * reads overridden. They are wrapped with getInstanceForSeparateCard, or getInstanceForAssetCard
 * for real/financial pairs, and each test compares the returned map from a card's list position to
 * its messages. Parameters set with param and records made with save or sql are what the expected
 * messages depend on. In many tests card 0 ends with no message and serves as a control.
 */
package kd.fi.fa.business.validator;

import static kd.fi.fa.Fixture.DAY_UNIT;
import static kd.fi.fa.Fixture.RULE_SAME_DAY;
import static kd.fi.fa.Fixture.date;
import static kd.fi.fa.Fixture.obj;
import static kd.fi.fa.Fixture.param;
import static kd.fi.fa.Fixture.rows;
import static kd.fi.fa.Fixture.save;
import static kd.fi.fa.Fixture.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.Fixture;
import kd.fi.fa.Fixture.Book;
import kd.fi.fa.business.validator.po.FinCardValidatorParam;

class FinCardValidatorTest {

    /**
     * A new Book for each test instance, as JUnit builds one instance per test method; new Book()
     * elsewhere gives a second org, which the cost-center test relies on.
     */
    private final Book b = new Book();

    @AfterEach
    void clearParameters() {
        Fixture.clearTables();
    }

    /**
     * List order sets the keys of every error map: the first card is 0, the second 1, and so on.
     */
    private static FinCardValidator validator(DynamicObject... finCards) {
        return FinCardValidator.getInstanceForSeparateCard(Arrays.asList(finCards));
    }

    private static Set<Integer> keys(Integer... indexes) {
        return new HashSet<>(Arrays.asList(indexes));
    }

    /**
     * Takes index/message pairs. A card's list only has to contain each listed message, so extra
     * messages pass, but the final check makes the set of failing indexes exact. An index may
     * appear twice, as index 2 does in submitChecksAmounts, to require two messages on one card.
     */
    private static void assertMessages(Map<Integer, List<String>> errors, Object... indexAndMessage) {
        Set<Integer> indexes = new HashSet<>();
        for (int i = 0; i < indexAndMessage.length; i += 2) {
            Integer index = (Integer) indexAndMessage[i];
            indexes.add(index);
            assertTrue(errors.containsKey(index) && errors.get(index).contains(indexAndMessage[i + 1]),
                    index + " lacks " + indexAndMessage[i + 1] + " in " + errors);
        }
        assertEquals(indexes, errors.keySet(), errors.toString());
    }

    /**
     * Links a gl_voucher to a bill by entity name and id; every voucher-based message in these
     * tests comes from a bill linked this way.
     */
    private static void voucher(String entity, DynamicObject bill) {
        save("gl_voucher", "srcbilltype", entity, "srcbillid", bill.getLong("id"));
    }

    /**
     * A depreciation summary for the given book in b.jun with a voucher; the per-book tests expect
     * it to fail only the cards of that book.
     */
    private DynamicObject summaryWithVoucher(DynamicObject book) {
        DynamicObject summary = save("fa_depre_sum", "org", b.org, "depreuse", book.get("depreuse"), "assetbook", book, "period", b.jun);
        voucher("fa_depre_sum", summary);
        return summary;
    }

    @Test
    void saveRejectsOpeningCardsUnlessTurnedOff() {
        DynamicObject[] cards = {b.finCard(b.realCard()), b.finCard(b.realCard("initialcard", true))};
        assertMessages(validator(cards).validateFinCardForSave(), 1, "编码为：" + cards[1].getString("number") + "的初始化卡片，不能保存。");
        FinCardValidator validator = validator(cards);
        // With save validation off the map is empty, card 1 included.
        validator.setValidateSave(false);
        assertEquals(keys(), validator.validateFinCardForSave().keySet());
    }

    @Test
    void submitChecksRequiredFieldsAndCapitalizationDate() {
        DynamicObject[] cards = {b.finCard(b.realCard()), b.finCard(b.realCard(), "capitdate", null),
                b.finCard(b.realCard(), "capitdate", date("2025-12-01"))};
        Map<Integer, List<String>> errors = validator(cards).validateFinCardForSubmit();
        // A null capitalization date yields only the required-field message, not the range check
        // as well.
        assertEquals(Arrays.asList("资本化日期不能为空。"), errors.get(1));
        assertMessages(errors, 1, "资本化日期不能为空。", 2, "资本化日期(2025-12-01)不能早于会计账簿对应期间类型下的最小日期(2026-01-01)。");
        FinCardValidator skipping = validator(cards);
        // Skipping the capitalization-date check clears card 2 but not card 1, so the empty-date
        // rule lies outside that switch.
        skipping.setSkipCapitDateValidate(true);
        assertEquals(keys(1), skipping.validateFinCardForSubmit().keySet());
    }

    @Test
    void auditRejectsCardsOfBooksWhoseSummaryHasAVoucher() {
        // otherBook comes from b.book(false) and gets no summary, so only card 0, on b.book, is
        // expected to fail.
        DynamicObject otherBook = b.book(false);
        summaryWithVoucher(b.book);
        assertMessages(validator(b.finCard(b.realCard()), b.finCard(otherBook, b.realCard())).validateFinCardForAudit(),
                0, "当期或后续期间折旧汇总已生成凭证，操作失败。");
    }

    @Test
    void unauditRejectsCardsWithLaterBusinessOrVouchers() {
        long changedContract = Fixture.id();
        long terminatedContract = Fixture.id();
        DynamicObject changedCard = b.realCard();
        // A change bill in b.org whose field row names changedCard counts as later business, and
        // the message quotes its billno CB-1.
        save("fa_changebill", "org", b.org, "billno", "CB-1", "fieldentry",
                rows(obj("fa_changebill_field", "field", "fa_card_real.assetcat", "realcard1", changedCard)));
        save("fa_lease_change_bill", "leasecontract", changedContract, "billno", "LC-1");
        save("fa_lease_part_ter", "leasecontract", terminatedContract);
        // Cards 2 and 3 name different contract entities, fa_lease_contract and
        // fa_lease_contract_init, yet both are matched to the lease bills saved above through the
        // contract id in srcbillid.
        DynamicObject[] cards = {b.finCard(b.realCard()), b.finCard(changedCard),
                b.finCard(b.realCard("srcbillentityname", "fa_lease_contract", "srcbillid", changedContract)),
                b.finCard(b.realCard("srcbillentityname", "fa_lease_contract_init", "srcbillid", terminatedContract)),
                b.finCard(b.realCard())};
        // Status "C" gets every card past the status check ("A" fails it in
        // unauditChecksStatusSourceAndPeriods), so the remaining checks decide.
        for (DynamicObject card : cards) {
            card.set("billstatus", "C");
        }
        voucher("fa_card_fin", cards[4]);
        assertMessages(validator(cards).validateFinCardForUnAudit(),
                1, "资产编码为 " + changedCard.getString("number") + " 的卡片存在后续业务，无法反审核，请检查资产变更单（CB-1）。",
                2, "卡片的上游租赁合同存在租赁变更单，不允许反审核。",
                3, "卡片的上游租赁合同存在租赁部分终止单，不允许反审核。",
                4, "财务卡片已生成凭证，操作失败。");
    }

    @Test
    void openingCardSaveChecksTheAddRuleOfTheMethod() {
        // RULE_SAME_DAY is refused for opening cards, which accept only the same-month or
        // next-month rules named in the message.
        assertMessages(validator(b.finCard(b.realCard()), b.finCard(b.realCard(), "adddeprerule", obj("fa_adddeprerule", "id", RULE_SAME_DAY)))
                .validateInitFinCardForSave(), 1, "新增时折旧规则只能为“当月计提”或“次月计提”。");
    }

    @Test
    void openingCardDeleteRejectsCardsOfBooksWithVouchers() {
        DynamicObject otherBook = b.book(false);
        summaryWithVoucher(b.book);
        // The same per-book voucher rule as the audit test, applied here when deleting opening
        // cards marked sourceflag INITIAL.
        assertMessages(validator(b.finCard(b.realCard("sourceflag", "INITIAL")), b.finCard(otherBook, b.realCard("sourceflag", "INITIAL")))
                .validateInitFinCardForDelete(), 0, "当期或后续期间折旧汇总已生成凭证，操作失败。");
    }

    @Test
    void dayMethodsNeedALeaseCardOrTheParameter() {
        DynamicObject[] cards = {b.finCard(b.realCard()), b.finCard(b.realCard(), "depremethod", b.dayMethod),
                b.finCard(b.realCard("sourceflag", "LEASECONTRACT"), "depremethod", b.dayMethod)};
        assertMessages(validator(cards).validateFinCardche_ckDepreMethod(),
                1, "非合同下推的卡片，请先开启“非租赁资产使用按日折旧方法”参数，才能支持按日折旧法。");
        // The parameter is set for org id 0, not b.org, and that is enough to clear card 1, while
        // card 2 passed before because it comes from a lease contract.
        param("NO_LEASE_CARD_WITH_DAY_DEPRE", 0L, true);
        assertEquals(keys(), validator(cards).validateFinCardche_ckDepreMethod().keySet());
    }

    @Test
    void assetCardsCannotBeAddedInOrgsWithAuxiliaryBooks() {
        Book withAux = new Book();
        // After this call withAux's org holds the extra book for which the auxiliary-book message
        // is expected; b's org gets none in this test.
        withAux.book(false);
        DynamicObject realCard = b.realCard();
        DynamicObject auxRealCard = withAux.realCard();
        // Card 0 passes both save and submit despite a null category and status, so only the
        // auxiliary-book rule fires through this entry point.
        List<FinCardValidatorParam> params = Arrays.asList(
                new FinCardValidatorParam(realCard, b.finCard(realCard, "assetcat", null, "billstatus", null)),
                new FinCardValidatorParam(auxRealCard, withAux.finCard(auxRealCard)));
        assertMessages(FinCardValidator.getInstanceForAssetCard(params).validateFinCardForSave(), 1, "核算组织存在辅账簿，不支持新增资产卡片。");
        assertMessages(FinCardValidator.getInstanceForAssetCard(params).validateFinCardForSubmit(), 1, "核算组织存在辅账簿，不支持新增资产卡片。");
    }

    @Test
    void summaryVoucherCheckThrowsOutsideSync() {
        summaryWithVoucher(b.book);
        FinCardValidator validator = validator(b.finCard(b.realCard()));
        // This check throws a KDBizException carrying the summary-voucher message instead of
        // returning an error map.
        KDBizException e = assertThrows(KDBizException.class, () -> validator.checkDepreSumHasVoucher4UnAudit("check"));
        assertEquals("当期或后续期间折旧汇总已生成凭证，操作失败。", e.getMessage());
    }

    @Test
    void saveReportsVouchersOfTheCurrentOrOnlyOfLaterPeriodsByParameter() {
        summaryWithVoucher(b.book);
        DynamicObject card = b.finCard(b.realCard());
        assertMessages(validator(card).validateFinCardForSave(), 0, "当前期间或后续期间折旧汇总已生成凭证，操作失败。");
        // With enable_sum_mutil_voucher on for the org, the voucher on the current period's
        // summary no longer fails the card.
        param("enable_sum_mutil_voucher", b.org.getLong("id"), true);
        assertEquals(keys(), validator(card).validateFinCardForSave().keySet());
        // A voucher on a December 2026 summary, which has org and depreuse but no assetbook,
        // brings the failure back with the later-periods wording.
        voucher("fa_depre_sum", save("fa_depre_sum", "org", b.org, "depreuse", b.book.get("depreuse"), "period",
                b.period(12, "2026-12-01", "2026-12-31")));
        assertMessages(validator(card).validateFinCardForSave(), 0, "后续期间折旧汇总已生成凭证，操作失败。");
    }

    @Test
    void saveChecksPrecisionAndCostCenter() {
        DynamicObject costCenter = save("bos_costcenter", "accountorg", b.org);
        // Card 0's cost center belongs to b.org and card 1's to another Book's org; card 2 has
        // three decimal places against a currency precision of 2.
        DynamicObject[] cards = {b.finCard(b.realCard(), "fincostcenter", costCenter),
                b.finCard(b.realCard(), "fincostcenter", save("bos_costcenter", "accountorg", new Book().org)),
                b.finCard(b.realCard(), "originalval", new BigDecimal("1000.125"), "networth", new BigDecimal("1000.125"))};
        assertMessages(validator(cards).validateFinCardForSave(), 1, "成本中心（财务）不在当前核算组织的可用范围之内。",
                2, "原值的小数位数超过了币别的金额精度2。");
        // Alone in a list the card is index 0, and submit names original value and net worth in
        // one message, whereas save named only the original value.
        assertMessages(validator(cards[2]).validateFinCardForSubmit(), 0, "原值、净值的小数位数超过了币别的金额精度2。");
    }

    @Test
    void submitChecksAmounts() {
        // Card 1 has a negative net amount. Card 2's residual of 1200 breaks two rules at once,
        // and card 3 has depreciated periods without accumulated depreciation. Card 4's
        // year-to-date 100 exceeds its accumulated 50, and card 5 has 70 depreciated periods
        // against a 60-period life.
        assertMessages(validator(b.finCard(b.realCard()), b.finCard(b.realCard(), "netamount", -1),
                b.finCard(b.realCard(), "preresidualval", 1200), b.finCard(b.realCard(), "depredamount", 3),
                b.finCard(b.realCard(), "depredamount", 1, "accumdepre", 50, "addupyeardepre", 100, "networth", 950, "netamount", 950),
                b.finCard(b.realCard(), "depredamount", 70, "accumdepre", 100, "networth", 900, "netamount", 900))
                .validateFinCardForSubmit(),
                1, "净额为负数不能提交。", 2, "预计净残值不能大于资产原值。", 2, "预计净残值应小于或等于净额。",
                3, "已折旧寿命和累计折旧必须同时为0，或者同时大于0。", 4, "本年累计折旧金额不能大于累计折旧金额。",
                5, "已折旧期间数(70)不能大于预计使用寿命(60期)。");
    }

    @Test
    void submitChecksEntryDatesAgainstBookAndLeasePeriods() {
        DynamicObject closedBook = b.closedBook();
        // Lease initialisation starts in b.jun, whose end 2026-06-30 is the limit quoted for card
        // 3.
        save("fa_lease_init", "org", b.org, "startperiod", b.jun);
        // Adds period 1 of 2027, so card 4, dated 2027-01-10, falls in a first period of the year
        // and its year-to-date depreciation of 10 is refused.
        b.period(1, "2027-01-01", "2027-01-31");
        // Card 1 is dated before the current period starts on 2026-06-01. Cards 2 and 5 keep the
        // default posting date 2026-06-15 quoted in their messages. For card 2 that date is inside
        // the closed book's closed period, and for card 5 it precedes the capitalization date
        // 2026-06-16.
        assertMessages(validator(b.finCard(b.realCard()),
                b.finCard(b.realCard(), "finaccountdate", date("2026-05-31"), "capitdate", date("2026-05-01")),
                b.finCard(closedBook, b.realCard()),
                b.finCard(b.realCard("sourceflag", "INITLEASECONTRACT"), "finaccountdate", date("2026-07-01")),
                b.finCard(b.realCard(), "finaccountdate", date("2027-01-10"), "capitdate", date("2027-01-10"), "depredamount", 1,
                        "accumdepre", 10, "addupyeardepre", 10, "networth", 990, "netamount", 990),
                b.finCard(b.realCard(), "capitdate", date("2026-06-16")))
                .validateFinCardForSubmit(),
                1, "记账日期(2026-05-31)必须大于等于账簿当前期间的开始日期(2026-06-01)。",
                2, "记账日期(2026-06-15)必须大于账簿最大关账期间的结束日期(2026-06-30)。",
                3, "初始化合同下推的卡片，记账日期(2026-07-01)不能晚于租赁初始化启用期间的结束日期(2026-06-30)。",
                4, "财务卡片入账日期为本年第一期，本年累计折旧必须等于0。",
                5, "记账日期(2026-06-15)不能早于资本化日期(2026-06-16)。");
    }

    @Test
    void submitChecksOpeningCardsAgainstTheStartPeriodAndLaterBusiness() {
        // An opening card that change bill CB-2 names through a fa_card_fin.assetcat field row, so
        // it has later business.
        DynamicObject changedCard = b.realCard("initialcard", true);
        save("fa_changebill", "org", b.org, "billno", "CB-2", "fieldentry",
                rows(obj("fa_changebill_field", "field", "fa_card_fin.assetcat", "realcard1", changedCard)));
        // Dates in December 2025, before the start period that begins on 2026-01-01, as card 2's
        // message requires; reused as the varargs for cards 0 and 3.
        Object[] opening = {"finaccountdate", date("2025-12-20"), "capitdate", date("2025-12-20")};
        FinCardValidator validator = validator(b.finCard(b.realCard("initialcard", true), opening),
                b.finCard(b.realCard("initialcard", true), "finaccountdate", date("2025-12-20"), "capitdate", date("2025-12-20"),
                        "depredamount", 1, "accumdepre", 10, "addupyeardepre", 10, "networth", 990, "netamount", 990),
                b.finCard(b.realCard("initialcard", true), "finaccountdate", date("2026-01-05"), "capitdate", date("2025-12-20")),
                b.finCard(changedCard, opening));
        // All four cards are opening cards, which save rejects while validateSave is on
        // (saveRejectsOpeningCardsUnlessTurnedOff), so it is switched off before submit.
        validator.setValidateSave(false);
        assertMessages(validator.validateFinCardForSubmit(), 1, "账簿启用期间为1期时，不允许录入本年累计折旧。",
                2, "记账日期“2026-01-05”应早于资产账簿启用期间的开始日期“2026-01-01”。",
                3, "选择的卡片存在后续业务，无法操作：资产变更单（CB-2）。");
    }

    @Test
    void submitChecksMethodUnitsAndAddRules() {
        save("fa_lease_init", "org", b.org, "startperiod", b.jan);
        param("mustInputWorkLoadUnit", 0L, true);
        DynamicObject dayUnit = obj("bd_measureunits", "id", DAY_UNIT, "name", "天");
        DynamicObject sameDay = obj("fa_adddeprerule", "id", RULE_SAME_DAY);
        // Card 0 combines a lease-contract source, the day method, the unit 天 and the same-day
        // rule, and it passes. Cards 1 and 2 each drop the unit or the rule and fail, and card 3
        // has no rule at all. Card 4 uses a type-5 method with no unit while mustInputWorkLoadUnit
        // is on, and card 5 uses type 52 with usemonth 0.
        assertMessages(validator(b.finCard(b.realCard("sourceflag", "LEASECONTRACT"), "depremethod", b.dayMethod, "workloadunit", dayUnit, "adddeprerule", sameDay),
                b.finCard(b.realCard("sourceflag", "LEASECONTRACT"), "depremethod", b.dayMethod, "adddeprerule", sameDay),
                b.finCard(b.realCard("sourceflag", "LEASECONTRACT"), "depremethod", b.dayMethod, "workloadunit", dayUnit),
                b.finCard(b.realCard(), "adddeprerule", null),
                b.finCard(b.realCard(), "depremethod", save("fa_depremethod", "type", "5", "name", "工作量法"), "workloadunit", null),
                b.finCard(b.realCard(), "depremethod", save("fa_depremethod", "type", "52", "name", "年限平均法"), "usemonth", 0))
                .validateFinCardForSubmit(),
                1, "折旧方法为“平均年限法（按日）”时寿命单位只能为“天”。", 2, "新增时折旧规则只能为“当日计提”。",
                3, "新增时折旧规则不能为空。", 4, "寿命单位不能为空。",
                5, "折旧方法为“年限平均法”时，“预计寿命”与“使用月数”须同时大于0或同时为0。");
    }

    @Test
    void openingCardSaveChecksPolicyAndCategory() {
        DynamicObject otherCat = save("fa_assetcategory", "longnumber", "02", "name", "房屋");
        // The book's policy has a single entry, for b.parentCat, with residual rate 5 and
        // devaluepolicy "0"; the book is then saved with it.
        b.book.set("depresystem", save("fa_assetpolicy", "entryentity", rows(obj("fa_assetpolicy_entry", "assetcat", b.parentCat,
                "residualvaluerate", 5, "devaluepolicy", "0"))));
        SaveServiceHelper.save(new DynamicObject[]{b.book});
        // Card 1 has an impairment under a no-impairment policy and card 2 a negative one. Card 3
        // has a residual of 990 above its net amount, and card 4 has the category 房屋, which has no
        // policy entry. Card 5's real-card category differs from its financial one.
        DynamicObject[] cards = {b.finCard(b.realCard()), b.finCard(b.realCard(), "decval", 10, "netamount", 990),
                b.finCard(b.realCard(), "decval", -1), b.finCard(b.realCard(), "preresidualval", 990, "accumdepre", 20),
                b.finCard(b.realCard("assetcat", otherCat), "assetcat", otherCat), b.finCard(b.realCard("assetcat", otherCat))};
        assertMessages(validator(cards).validateInitFinCardForSave(), 1, "资产政策是不减值，减值准备不能有值。",
                2, "减值金额不能小于0。", 3, "预计净残值应小于或等于净额。", 4, "根据资产类别（财务）“房屋”找不到折旧政策。",
                5, "参数“允许资产类别与资产类别（财务）不一致”未开启，资产类别与资产类别（财务）必须保持一致。");
        // These two parameters clear cards 3 and 5 only: allowNetAmountLessNetResidualval is set
        // for org 0, allowAssetCatDifferent for b.org.
        param("allowNetAmountLessNetResidualval", 0L, true);
        param("allowAssetCatDifferent", b.org.getLong("id"), true);
        assertEquals(keys(1, 2, 4), validator(cards).validateInitFinCardForSave().keySet());
    }

    @Test
    void importedCardsAreCheckedAgainstTheirSource() {
        save("fa_lease_init", "org", b.org, "startperiod", b.jun);
        DynamicObject stored = b.finCard(b.realCard("sourceflag", "INITLEASECONTRACT"));
        SaveServiceHelper.save(new DynamicObject[]{stored});
        // Changed in memory after saving, so its original value differs from the stored copy,
        // which is refused for a card pushed from an initial lease contract.
        stored.set("originalval", 2000);
        // Card 6 is a merged card whose original value 100 is below accumulated depreciation 60
        // plus impairment 50, that is 110.
        DynamicObject[] cards = {b.finCard(b.realCard()), b.finCard(b.realCard("billstatus", "A")),
                b.finCard(b.realCard("sourceflag", "SPLITLESS")), b.finCard(b.realCard("initialcard", true)),
                b.finCard(b.realCard("sourceflag", "LEASECONTRACT")), stored,
                b.finCard(b.realCard("mergedcard", true), "originalval", 100, "accumdepre", 60, "decval", 50, "depredamount", 1, "preresidualval", 0)};
        for (DynamicObject card : cards) {
            card.set("isimport", true);
        }
        assertMessages(validator(cards).validateFinCardForSave(), 1, "实物卡片单据状态为已审核才能导入财务卡片。",
                2, "只有导入的实物卡片才能导入财务卡片。", 3, "资产账簿已经启用，不允许导入初始化卡片。",
                4, "租赁合同下推的财务卡片不能通过新增引入。", 5, "初始化租赁合同下推的初始化财务卡片，资产原值不能修改。",
                6, "原值不能小于累计折旧与减值准备之和。");
    }

    @Test
    void unauditChecksStatusSourceAndPeriods() {
        DynamicObject closedBook = b.closedBook();
        DynamicObject[] cards = {b.finCard(b.realCard()), b.finCard(b.realCard()),
                b.finCard(b.realCard("sourceflag", "SPLIT")), b.finCard(b.realCard(), "period", null),
                b.finCard(b.realCard(), "period", b.jan), b.finCard(b.realCard("bizstatus", "TRANSFERING")),
                b.finCard(b.realCard(), "realcardmasterid", 0), b.finCard(closedBook, b.realCard())};
        for (int i = 0; i < cards.length; i++) {
            // Only card 1 gets "A" and fails the audited-status check; the others get "C", so
            // their later checks decide.
            cards[i].set("billstatus", i == 1 ? "A" : "C");
        }
        // Card 3, with no period, is reported as an opening card, and card 4, added in b.jan, as
        // added before the current period. Card 6, with realcardmasterid 0, is reported as not
        // upgraded.
        assertMessages(validator(cards).validateFinCardForUnAudit(), 1, "已审核的财务卡片才能反审核。",
                2, "拆分生成的财务卡片不能反审核。", 3, "初始化卡片不能反审核。", 4, "当前期间以前新增的卡片无法反审核。",
                5, "移交中或者退库中财务卡片不能反审核。", 6, "财务卡片的[卡片主数据ID]字段未成功升级，请升级之后再反审核。",
                7, "卡片入账期间已关账，不允许反审核。");
    }

    @Test
    void auditAllowsOnlyCardsMatchingTheSplitSwitch() {
        DynamicObject original = b.finCard(b.realCard());
        DynamicObject derived = b.finCard(b.realCard());
        // Writes foriginaldata directly: true for the original card, false for the derived one.
        sql("insert into t_fa_card_fin (fid, foriginaldata) values (?, ?), (?, ?)", original.getLong("id"), true, derived.getLong("id"), false);
        assertMessages(validator(original, derived).validateFinCardForAudit(),
                0, "“新增当期支持做拆分”开关关闭，只有非原始财务卡片才能进行审核、反审核操作。");
        // Turning the current-period split switch on for b.org reverses the rule, so now the
        // derived card, index 1, fails.
        param("enable_curperiod_split", b.org.getLong("id"), true);
        assertMessages(validator(original, derived).validateFinCardForAudit(),
                1, "“新增当期支持做拆分”开关打开，只有原始财务卡片才能进行审核、反审核操作。");
    }

    @Test
    void deleteChecksDepreciationDetailVouchersPerCard() {
        param("enable_sum_mutil_voucher", b.org.getLong("id"), true);
        summaryWithVoucher(b.book);
        DynamicObject[] cards = {b.finCard(b.realCard()), b.finCard(b.realCard())};
        DynamicObject detail = save("fa_depre_detail", "org", b.org, "depreuse", b.book.get("depreuse"), "period", b.jun);
        voucher("fa_depre_detail", detail);
        // Card 0's real card gets a depreciation detail row whose detail has a voucher, and that
        // fails card 0 alone even though card 1 shares the book and its summary voucher. The
        // message opens with the card number in brackets and has no closing full stop.
        sql("insert into t_fa_depredetailentry (fid, forgid, fdepreuseid, frealcardid) values (?, ?, ?, ?)", detail.getLong("id"),
                b.org.getLong("id"), b.book.getLong("depreuse.id"), cards[0].getLong("realcardmasterid"));
        assertMessages(validator(cards).validateInitFinCardForDelete(),
                0, "(" + cards[0].getString("number") + ")当期或后续期间折旧汇总已生成凭证，操作失败");
    }
}
