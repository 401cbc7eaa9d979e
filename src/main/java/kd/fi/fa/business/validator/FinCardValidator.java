/*
 * Runs batch validation of financial asset cards, each paired with its real card in a
 * FinCardValidatorParam, for save, submit, audit, unaudit, initial save and initial delete. Every
 * public validate method runs its checks and appends messages to one shared errorInfo map, keyed
 * by the param's position in the list, then returns that map. Later checks reuse state held on the
 * instance: the asset book cache, loaded on first use for all orgs in the batch, the enable-period
 * start-date cache, and the isSubmit and isAssetImportCard flags. validateFinCardForSubmit runs
 * validateFinCardForSave first, so submit results include every save message. Messages build up
 * across calls on the same instance, because nothing clears the map.
 */
package kd.fi.fa.business.validator;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.entity.validate.BillStatus;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.SourceFlagEnum;
import kd.fi.fa.business.busypluginswitch.FinSwitchConstants;
import kd.fi.fa.business.dao.IFaFinCardDao;
import kd.fi.fa.business.dao.factory.FaFinCardDaoFactory;
import kd.fi.fa.business.depreciation.DepreMethod;
import kd.fi.fa.business.enums.BusyTypeDetailEnum;
import kd.fi.fa.business.enums.assetpolicy.DevaluePolicy;
import kd.fi.fa.business.finbd.method.DepreMethodHelper;
import kd.fi.fa.business.finbd.policy.AssetPolicyEntryModel;
import kd.fi.fa.business.finbd.policy.AssetPolicyHelper;
import kd.fi.fa.business.lease.LeaseFutureBizChecker;
import kd.fi.fa.business.periodclose.FutureBizChecker;
import kd.fi.fa.business.utils.CheckFaFinCardDataUtil;
import kd.fi.fa.business.utils.FaAssetBookDataUpgradeLogUtils;
import kd.fi.fa.business.utils.FaAssetUnitAndUseDeptUnits;
import kd.fi.fa.business.utils.FaBillParamUtils;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.business.utils.FaChangeBillUtil;
import kd.fi.fa.business.utils.FaConstants;
import kd.fi.fa.business.utils.FaDepreUtil;
import kd.fi.fa.business.utils.FaFinCardUtil;
import kd.fi.fa.business.utils.FaNewFinValidatorUtils;
import kd.fi.fa.business.utils.FaUtils;
import kd.fi.fa.business.utils.PeriodUtil;
import kd.fi.fa.business.utils.SystemParamHelper;
import kd.fi.fa.business.validator.po.FinCardValidatorParam;
import kd.fi.fa.common.util.DateUtil;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.common.util.Tuple;

/**
 * 财务卡片校验器(批量)
 *
 */
public class FinCardValidator {
    /**
     * The batch being validated. Every key in errorInfo is an index into this list, so the list
     * must keep its order once the validator is built. Most checks read the cards through
     * getFinCard and getRealCard. The unaudit voucher check reads org, depreciation use, period,
     * master id and number from the param's own getters.
     */
    private final List<FinCardValidatorParam> params;

    /**
     * Set to true only by getInstanceForAssetCard. When true, the bill-status checks in submit,
     * unaudit and import save are skipped, save runs the auxiliary-book check in place of the
     * initial-card check, and a missing asset category falls back to the real card's category.
     */
    private final boolean isAssetCard;

    /**
     * Shared result of every check. The value for each index lists messages in the order the
     * checks ran. Nothing clears it, so running several validate methods on one instance returns
     * their combined messages.
     */
    private final Map<Integer, List<String>> errorInfo;

    /**
     * Null until getAssetBookCache first runs. After that it holds every asset book of the orgs in
     * params, keyed by book primary key. Date, status and policy checks look up a card's book here
     * and dereference the result without a null check.
     */
    private Map<Object, DynamicObject> assetBookCache;

    /**
     * Read only in save for non-asset cards. While it is true (the default), a real card flagged
     * initialcard makes save report an error.
     */
    private boolean validateSave = Boolean.TRUE;

    // 是否资产卡片导入
    private boolean isAssetImportCard = Boolean.FALSE;

    // 是否是提交
    private boolean isSubmit = Boolean.FALSE;

    // 是否跳过资本化日期校验
    private boolean skipCapitDateValidate = Boolean.FALSE;

    /**
     * Pattern used only by checkRealFinDate to format the dates inside its message.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd";

    /**
     * Keeps the caller's list by reference and sizes the error map to the batch size. Static
     * factories choose the isAssetCard value.
     */
    public FinCardValidator(List<FinCardValidatorParam> validatorParams, boolean isAssetCard) {
        this.params = validatorParams;
        this.isAssetCard = isAssetCard;
        this.errorInfo = new HashMap<>(params.size());
    }

    // 是否校验初始化卡片不能保存
    public void setValidateSave(boolean validateSave) {
        this.validateSave = validateSave;
    }

    public void setSkipCapitDateValidate(boolean skipCapitDateValidate) {
        // When true, checkCapitDate returns at once, so submit skips the lower bound on the
        // capitalization date.
        this.skipCapitDateValidate = skipCapitDateValidate;
    }

    // 启用期间开始日期缓存
    private final Map<Object, Date> enablePeriodMapCache = new HashMap<>();

    /**
     * 从财务卡片生成批量校验参数
     *
     * @param finCards 财务卡片
     * @return 财务卡片校验器
     */
    public static FinCardValidator getInstanceForSeparateCard(List<DynamicObject> finCards) {
        // 获取实物卡片，用于后续组建批量校验参数
        String selectFields = Fa.comma("id", "sourceflag", "realaccountdate", "billstatus", "number", "org", "bizstatus",
                "srcbillid", "srcbillentityname", "initialcard", "mergedcard", "masterid", "assetcat");

        // Nulls are dropped before the id array and the param loop are built. Param indexes, and
        // so the error keys, therefore follow the filtered list, not the caller's original list.
        finCards = finCards.stream().filter(Objects::nonNull).collect(Collectors.toList());
        // Real card ids are collected so that one IN query loads all real cards, not one query per
        // card.
        Object[] realCardIds = finCards.stream().map(v -> v.getLong(Fa.id("realcard"))).toArray();
        QFilter filter = new QFilter("id", "in", realCardIds);

        // Later checks read sourceflag, initialcard, mergedcard, masterid, srcbillid and the other
        // listed fields from these rows. A new check that needs another real-card field must add
        // it to selectFields.
        DynamicObjectCollection realCards = QueryServiceHelper.query("fa_card_real", selectFields, filter.toArray());
        // Keyed by real card id so that each financial card can find its partner in the loop
        // below.
        Map<Long, DynamicObject> realCardMap = realCards.stream()
                .collect(Collectors.toMap(v -> v.getLong("id"), v -> v));

        List<FinCardValidatorParam> validatorParams = new ArrayList<>(finCards.size());
        for (DynamicObject finCard : finCards) {
            // 获取实物卡片
            long realCardId = finCard.getLong(Fa.id("realcard"));
            // Null when the query returned no row for that id. validateMustInput reports this case
            // and checkDepreMethod skips it.
            DynamicObject realCard = realCardMap.get(realCardId);
            validatorParams.add(new FinCardValidatorParam(realCard, finCard));
        }
        // Separate financial cards build a validator with isAssetCard off, so the stricter
        // bill-status checks apply.
        return new FinCardValidator(validatorParams, false);
    }

    public static FinCardValidator getInstanceForAssetCard(List<FinCardValidatorParam> validatorParams) {
        // The caller supplies ready-made params. Marking the validator as an asset card relaxes
        // the checks described on isAssetCard.
        return new FinCardValidator(validatorParams, true);
    }

    /**
     * 保存前校验财务卡片
     *
     * @return 校验信息。key对应原始参数的索引。value:错误信息
     */
    public Map<Integer, List<String>> validateFinCardForSave() {
        // isImport is overwritten by each card that has an isimport property. isAssetImportCard
        // latches to true once any card is an import. The test after the loop checks both flags.
        boolean isImport = false;
        boolean isSplitCard = false;
        // Computed once before the loop. This call also fills the asset book cache that later
        // checks reuse.
        Set<Long> hasOtherBookOrgIds = getHasOtherBookOrgIds();
        // 缓存凭证查询结果和系统参数，避免重复查询
        Map<String, Boolean> orgIdDepreUseIdPeriodId2haVoucher = new HashMap<>(16);
        // Holds the enable_sum_mutil_voucher setting per org. The voucher map is keyed by org,
        // depreciation use and period. For example, org 100, use 7 and period 205 give key
        // "100_7_205", so cards sharing that triple cost only one hasVoucher call.
        Map<Long, Boolean> orgId2SumMutilVou = new HashMap<>(4);
        for (int i = 0; i < params.size(); i++) {
            DynamicObject finCard = params.get(i).getFinCard();
            DynamicObject realCard = params.get(i).getRealCard();

            // 实物卡片来源为拆分时，标记存在拆分卡片
            if (SourceFlagEnum.SPLIT.name().equals(realCard.getString("sourceflag"))) {
                // Any split card in the batch turns on the import validation after the loop and
                // disables its impairment check for the whole batch.
                isSplitCard = true;
            }

            // 判断卡片是否为批量导入新增卡片
            if (realCard.containsProperty("isimport")) {
                // The real-card query in getInstanceForSeparateCard doesn't select isimport. In
                // that path, only the financial card's flag below can set the import state.
                isImport = realCard.getBoolean("isimport");
                if (isImport) {
                    this.isAssetImportCard = Boolean.TRUE;
                }
            }

            // Read after the real card's flag, so when both objects have the property the
            // financial card decides this card's isImport.
            if (finCard.containsProperty("isimport")) {
                isImport = finCard.getBoolean("isimport");
                if (isImport) {
                    this.isAssetImportCard = Boolean.TRUE;
                }
            }

            // 校验金额精度
            String chResult = FaNewFinValidatorUtils.checkFinAmountPrecision(finCard, isSubmit && !isAssetCard);
            // A non-empty string is the error text, and null or empty means the check passed. The
            // second argument is true only during submit of non-asset cards, because
            // validateFinCardForSubmit sets isSubmit before calling this method.
            if (chResult != null && chResult.length() > 0) {
                addErrMsg(i, chResult);
            }

            // 存在辅账簿的核算组织不允许新增资产卡片，拆分生成的卡片除外
            long orgId = finCard.getLong(Fa.id("org"));
            // For asset cards, an org that owns a non-main book (status "D" and tax-depreciation
            // books excluded) cannot add cards, unless the real card came from a split.
            if (isAssetCard) {
                if (hasOtherBookOrgIds.contains(orgId)
                        && !SourceFlagEnum.SPLIT.name().equals(realCard.getString("sourceflag"))) {
                    this.addErrMsg(i,
                            ResManager.loadKDString("核算组织存在辅账簿，不支持新增资产卡片。", "FinCardValidator_0",
                                    "fi-fa-business", new Object[0]));
                }
            } else {
                // 校验初始化卡片不能保存
                if (this.validateSave && realCard.getBoolean("initialcard")) {
                    this.addErrMsg(i, String.format(
                            ResManager.loadKDString("编码为：%s的初始化卡片，不能保存。", "FinCardValidator_1", "fi-fa-business",
                                    new Object[0]),
                            finCard.getString("number")));
                }
            }

            // 如果是拆分生成，则不需要校验凭证
            String sourceFlag = realCard.getString("sourceflag");
            // Split cards skip the whole voucher block, so they need neither the system parameter
            // nor a hasVoucher query.
            if (!SourceFlagEnum.SPLIT.name().equals(sourceFlag)) {
                boolean enableSumMutilVoucher = false;
                // 根据核算组织，系统参数：是否允许同期间合并生成多笔凭证
                if (orgId2SumMutilVou.get(orgId) != null) {
                    enableSumMutilVoucher = orgId2SumMutilVou.get(orgId);
                } else {
                    // Read once per org. The false default applies when the parameter isn't set.
                    enableSumMutilVoucher = SystemParamHelper.getBooleanParam("enable_sum_mutil_voucher", orgId, false);
                    orgId2SumMutilVou.put(orgId, enableSumMutilVoucher);
                }
                // 数据来源为期初且开启同期间合并生成多笔凭证时，不校验凭证
                if (!(SourceFlagEnum.INITIAL.name().equals(sourceFlag) && enableSumMutilVoucher)) {
                    Long depreUseId = finCard.getLong(Fa.id("depreuse"));
                    Long periodId = finCard.getLong(Fa.id("period"));
                    StringBuilder keyBd = new StringBuilder();
                    // The key joins org, depreciation use and period with underscores. A card with
                    // no period gives a 0 segment and shares a key with other such cards.
                    keyBd.append(orgId).append("_").append(depreUseId).append("_").append(periodId);
                    String key = keyBd.toString();
                    boolean hasVoucher;

                    if (orgIdDepreUseIdPeriodId2haVoucher.get(key) != null) {
                        hasVoucher = orgIdDepreUseIdPeriodId2haVoucher.get(key);
                    } else {
                        // The last hasVoucher argument follows the parameter: false when several
                        // vouchers per period are allowed, true otherwise. The two messages below
                        // match this, giving the later-periods wording for false and the
                        // current-or-later wording for true.
                        if (enableSumMutilVoucher) {
                            hasVoucher = FaDepreUtil.hasVoucher(orgId, depreUseId, periodId, false);
                        } else {
                            hasVoucher = FaDepreUtil.hasVoucher(orgId, depreUseId, periodId, true);
                        }
                        orgIdDepreUseIdPeriodId2haVoucher.put(key, hasVoucher);
                    }

                    // Only one of the two messages is added per card, chosen by the same parameter
                    // that picked the query mode.
                    if (hasVoucher && enableSumMutilVoucher) {
                        this.addErrMsg(i, ResManager.loadKDString("后续期间折旧汇总已生成凭证，操作失败。", "FinCardValidator_2",
                                "fi-fa-business", new Object[0]));
                    } else if (hasVoucher) {
                        this.addErrMsg(i,
                                ResManager.loadKDString("当前期间或后续期间折旧汇总已生成凭证，操作失败。", "FinCardValidator_75",
                                        "fi-fa-business", new Object[0]));
                    }
                }
            }
        }

        // Runs after the loop so that flags gathered from all cards are known. isSplitCard turns
        // off the impairment check inside for every card.
        if (isImport || isAssetImportCard || isSplitCard) {
            this.validateFinCardForImportSave(isSplitCard);
        }

        // Depreciation-method checks run on every save, whether or not the import validation ran.
        checkDepreMethod();

        // 成本中心（财务）校验
        for (int i = 0; i < params.size(); i++) {
            final DynamicObject finCard = params.get(i).getFinCard();

            final long finCostCenterId = finCard.getLong(Fa.id("fincostcenter"));
            // A zero id means no cost center is set, so no scope check is needed.
            if (finCostCenterId == 0) {
                // 成本中心可以为空
                continue;
            }

            final long orgId = finCard.getLong(Fa.id("org"));
            // The cost center must pass checkCostCenterHasValidator4Org for the card's own org.
            // The card number goes to format, but the message has no placeholder to use it.
            if (!FaAssetUnitAndUseDeptUnits.checkCostCenterHasValidator4Org(orgId, finCostCenterId)) {
                this.addErrMsg(i, String.format(
                        ResManager.loadKDString("成本中心（财务）不在当前核算组织的可用范围之内。", "FinCardValidator_93",
                                "fi-fa-business", new Object[0]),
                        finCard.getString("number")));
            }
        }

        for (int i = 0; i < params.size(); i++) {
            final FinCardValidatorParam param = params.get(i);
            // The asset category consistency check runs last, after every other save check.
            checkAssetCatConsistency(i, param);
        }

        // Returns the shared map itself, so later validate calls on this instance add to what the
        // caller holds.
        return this.errorInfo;
    }

    /**
     * Runs only the depreciation-method checks and returns the map holding them together with any
     * earlier messages.
     */
    public Map<Integer, List<String>> validateFinCardche_ckDepreMethod() {
        checkDepreMethod();
        return this.errorInfo;
    }

    /**
     * 期初保存前校验财务卡片
     *
     * @return 校验信息。key对应原始参数的索引。value:错误信息
     */
    public Map<Integer, List<String>> validateInitFinCardForSave() {
        // Method types are loaded once for the batch. checkDepreRuleByMethod then looks up each
        // card's method id in this map.
        Map<Long, String> depreMethodTypeMap = DepreMethodHelper.queryAllDepreMethodTypeMap();
        // Each card gets three checks in turn: amounts against impairment and residual value, the
        // add-time rule against the method type, then asset category consistency. The
        // residual-value parameter is read again for each card through getCacheParam.
        for (int i = 0; i < params.size(); i++) {
            // 校验减值准备、累计折旧
            this.checkDecValAndDepre(i, params.get(i), FaBizUtils.getCacheParam("allowNetAmountLessNetResidualval"));
            // 校验折旧规则
            this.checkDepreRuleByMethod(i, params.get(i).getFinCard(), depreMethodTypeMap);
            // 资产类别一致性校验
            this.checkAssetCatConsistency(i, params.get(i));
        }
        return this.errorInfo;
    }

    /**
     * 期初删除前校验财务卡片
     *
     * @return 校验信息。key对应原始参数的索引。value:错误信息
     */
    public Map<Integer, List<String>> validateInitFinCardForDelete() {
        // The "syn" mode records messages per card and does not throw on the first voucher found.
        checkDepreSumHasVoucher4UnAudit("syn");
        return this.errorInfo;
    }

    /**
     * 提交前校验财务卡片
     *
     * @return 校验信息。key对应原始参数的索引。value:错误信息
     */
    public Map<Integer, List<String>> validateFinCardForSubmit() {
        // Must be set before save runs so that save's precision check sees submit mode. The flag
        // stays true on this instance afterwards.
        this.isSubmit = Boolean.TRUE;
        // The return value is ignored because save writes into the same errorInfo map.
        validateFinCardForSave();

        // 系统参数：已折旧期间与累计折旧的关系、净额是否允许小于预计净残值
        final boolean m0AndAccumdepreE0 = FaBizUtils.getCacheParam("allowDepredAmountM0AndAccumdepreE0");
        // When false, submit requires net amount to be at least the residual value. The same flag
        // is passed to checkDecValAndDepre.
        final boolean lessNetResidualval = FaBizUtils.getCacheParam("allowNetAmountLessNetResidualval");

        // 是否必须输入寿命单位
        final boolean mustInputWorkLoadUnit = FaFinCardUtil.isMustInputWorkLoadUnit();

        // The checks below use the local mustInputWorkLoadUnit. The app cache entry is written
        // only when it has no value, so this method never refreshes an existing entry.
        IAppCache appCache = AppCache.get("fa");
        Boolean mustInputWorkLoadUnitCache = appCache.get("mustInputWorkLoadUnit", Boolean.class);
        if (Objects.isNull(mustInputWorkLoadUnitCache)) {
            appCache.put("mustInputWorkLoadUnit", mustInputWorkLoadUnit);
        }

        // 各期间类型的最小日期
        final Map<Long, Date> periodTypeMinDate = PeriodUtil.getPeriodTypeMinDate();

        Map<Long, String> depreMethodTypeMap = DepreMethodHelper.queryAllDepreMethodTypeMap();
        for (int i = 0; i < params.size(); i++) {
            FinCardValidatorParam param = params.get(i);
            DynamicObject finCard = param.getFinCard();
            // Defaults to an empty string, so a card without the property fails the status check
            // below unless it is an asset card.
            String billStatus = "";
            if (finCard.containsProperty("billstatus")) {
                billStatus = finCard.getString("billstatus");
            }
            // Non-asset cards must be in BillStatus.A to submit. Asset cards skip this check.
            if (!BillStatus.A.toString().equals(billStatus) && !isAssetCard) {
                this.addErrMsg(i, ResManager.loadKDString("只有暂存的卡片才能提交。", "FinCardValidator_4",
                        "fi-fa-business", new Object[0]));
            }
            // 验证必填项
            boolean mustInputSuccess = validateMustInput(i, param, mustInputWorkLoadUnit, depreMethodTypeMap);
            // 必填项校验通过，继续走其他校验逻辑
            if (mustInputSuccess) {
                // 校验减值金额、累计折旧
                checkDecValAndDepre(i, param, lessNetResidualval);
                // 校验预计使用期间
                this.checkPreUsingAmount(i, param);
                // 校验本年累计折旧
                DynamicObject realCard = params.get(i).getRealCard();
                // Compares this year's depreciation with accumulated depreciation and checks the
                // first period of the year.
                this.checkDepreAmount(i, finCard, realCard);
                // 初始化卡片与普通录入卡片校验区分开
                if (param.getRealCard().getBoolean("initialcard")) {
                    // Initial cards are checked against the book's enable period and for later
                    // business, not against current-period dates.
                    this.checkInitBizPeriod(i, param);
                    this.checkRealFinDate(i, param);
                    // Collects every real card version with this card's masterid and asks
                    // FutureBizChecker. Any result is reported together with the checker's text.
                    Optional<String> checkResult = this.checkFutureBiz(param);
                    if (checkResult.isPresent()) {
                        String msg = String.format(ResManager.loadKDString("选择的卡片存在后续业务，无法操作：%s。",
                                "FinCardValidator_5", "fi-fa-business", new Object[0]), checkResult.get());
                        this.addErrMsg(i, msg);
                    }
                } else {
                    // Ordinary cards are checked against the book's current or closed period and
                    // the period-type minimum date.
                    this.checkFinAccountDate(i, param);
                    this.checkCapitDate(i, param, periodTypeMinDate);
                }

                // 净额不能为负数
                if (BigDecimal.ZERO.compareTo(finCard.getBigDecimal("netamount")) > 0) {
                    // compareTo returning more than zero means the value is negative. A zero net
                    // amount passes.
                    this.addErrMsg(i,
                            ResManager.loadKDString("净额为负数不能提交。", "FinCardValidator_6",
                                    "fi-fa-business", new Object[0]));
                }

                // 净值不能为负数
                if (BigDecimal.ZERO.compareTo(finCard.getBigDecimal("networth")) > 0) {
                    this.addErrMsg(i,
                            ResManager.loadKDString("净值为负数不能提交。", "FinCardValidator_7",
                                    "fi-fa-business", new Object[0]));
                }

                // 已折旧期间数不能为负数
                BigDecimal depredAmount = finCard.getBigDecimal("depredamount");
                // The depreciated-period count can be zero but must not be negative.
                if (BigDecimal.ZERO.compareTo(depredAmount) > 0) {
                    this.addErrMsg(i,
                            ResManager.loadKDString("已折旧期间数不能为负数。", "FinCardValidator_8",
                                    "fi-fa-business", new Object[0]));
                }

                // 累计折旧不能为负数
                BigDecimal accumDepre = finCard.getBigDecimal("accumdepre");
                if (BigDecimal.ZERO.compareTo(accumDepre) > 0) {
                    this.addErrMsg(i,
                            ResManager.loadKDString("累计折旧不能为负数。", "FinCardValidator_9",
                                    "fi-fa-business", new Object[0]));
                }

                // Unless the parameter allows it, the depreciated count and accumulated
                // depreciation must be both zero or both nonzero. A count of 3 with 0 accumulated
                // fails, 0 with 0 passes, and 3 with 900 passes.
                if (!m0AndAccumdepreE0
                        && (BigDecimal.ZERO.compareTo(depredAmount) == 0 && BigDecimal.ZERO.compareTo(accumDepre) != 0
                        || BigDecimal.ZERO.compareTo(depredAmount) != 0
                        && BigDecimal.ZERO.compareTo(accumDepre) == 0)) {
                    this.addErrMsg(i,
                            ResManager.loadKDString("已折旧寿命和累计折旧必须同时为0，或者同时大于0。", "FinCardValidator_10",
                                    "fi-fa-business", new Object[0]));
                }

                // 预计净残值不能大于资产原值
                BigDecimal preResidualVal = finCard.getBigDecimal("preresidualval");
                BigDecimal originalVal = finCard.getBigDecimal("originalval");
                // An original value of 100 with a residual value of 120 fails. Equal values pass.
                if (originalVal.compareTo(preResidualVal) < 0) {
                    this.addErrMsg(i,
                            ResManager.loadKDString("预计净残值不能大于资产原值。", "FinCardValidator_11",
                                    "fi-fa-business", new Object[0]));
                }

                if (BigDecimal.ZERO.compareTo(preResidualVal) > 0) {
                    this.addErrMsg(i,
                            ResManager.loadKDString("预计净残值不能为负数。", "FinCardValidator_12",
                                    "fi-fa-business", new Object[0]));
                }
            }
        }
        return this.errorInfo;
    }

    /**
     * 财务卡片审核前校验：当期或后续期间折旧汇总是否已生成凭证，原始数据与拆分开关是否匹配
     *
     * @return 校验信息。key:对应原始参数的索引。value:错误信息
     */
    public Map<Integer, List<String>> validateFinCardForAudit() {
        // Voucher check first, then the original-data switch check. Both write to errorInfo
        // without stopping.
        checkDepreSumHasVoucher();
        checkIsOriginalData(false);
        return this.errorInfo;
    }

    /**
     * 财务卡片反审核前校验
     * <p>
     * 校验单据状态、来源、入账期间、后续业务、租赁合同后续单据以及凭证生成情况
     *
     * @return 校验信息。key:对应原始参数的索引。value:错误信息
     */
    public Map<Integer, List<String>> validateFinCardForUnAudit() {
        // The unaudit mode skips merged cards in the original-data check.
        checkIsOriginalData(true);
        for (int i = 0; i < params.size(); i++) {
            FinCardValidatorParam param = params.get(i);
            DynamicObject finCard = param.getFinCard();
            String cardNum = finCard.getString("number");

            // Read directly from realcardmasterid. Null or zero means the field was never filled,
            // and the card is rejected.
            Long realCardMasterId = finCard.getLong("realcardmasterid");
            if (realCardMasterId == null || realCardMasterId == 0) {
                this.addErrMsg(i, String.format(
                        ResManager.loadKDString("财务卡片的[卡片主数据ID]字段未成功升级，请升级之后再反审核。",
                                "FinCardValidator_13", "fi-fa-business", new Object[0]),
                        cardNum));
            }

            String billStatus = finCard.getString("billstatus");
            // Non-asset cards must be in BillStatus.C to unaudit.
            if (!BillStatus.C.name().equals(billStatus) && !isAssetCard) {
                this.addErrMsg(i,
                        ResManager.loadKDString("已审核的财务卡片才能反审核。", "FinCardValidator_14",
                                "fi-fa-business", new Object[0]));
            }

            // A null entry period is treated as an initial card, which cannot be unaudited.
            DynamicObject addNewPeriod = finCard.getDynamicObject("period");

            DynamicObject realCard = param.getRealCard();
            String sourceFlag = realCard.getString("sourceflag");
            if (SourceFlagEnum.SPLIT.name().equals(sourceFlag)) {
                this.addErrMsg(i,
                        ResManager.loadKDString("拆分生成的财务卡片不能反审核。", "FinCardValidator_15",
                                "fi-fa-business", new Object[0]));
            } else {
                if (addNewPeriod == null) {
                    this.addErrMsg(i, ResManager.loadKDString("初始化卡片不能反审核。", "FinCardValidator_16",
                            "fi-fa-business", new Object[0]));
                } else {
                    long bookId = finCard.getLong(Fa.id("assetbook"));
                    Map<Object, DynamicObject> bookCache = getAssetBookCache();
                    DynamicObject book = bookCache.get(bookId);
                    // Book values come from the asset book cache, keyed by the card's book id.
                    long curPeriodId = book.getLong(Fa.id("curperiod"));
                    long mxClosePeriodId = book.getLong(Fa.id("mxcloseperiod"));
                    long addNewPeriodId = addNewPeriod.getLong("id");

                    // Compares period ids as numbers. For example, with current period 205 and
                    // closed period 204, a card entered in 205 passes, while one in 204 fails both
                    // this check and the closing check.
                    if (addNewPeriodId < curPeriodId) {
                        this.addErrMsg(i, ResManager.loadKDString("当前期间以前新增的卡片无法反审核。",
                                "FinCardValidator_17", "fi-fa-business", new Object[0]));
                    }

                    if (mxClosePeriodId >= addNewPeriodId) {
                        this.addErrMsg(i, ResManager.loadKDString("卡片入账期间已关账，不允许反审核。",
                                "FinCardValidator_79", "fi-fa-business", new Object[0]));
                    }
                }
                // 非拆分相关生成过来的财务卡片，其校验实物卡片的状态是否为移交中或者退库中
                String bizStatus = realCard.getString("bizstatus");
                // Only non-split cards reach this check. A real card in TRANSFERING or DRAWBACKING
                // status blocks unaudit.
                if (BizStatusEnum.TRANSFERING.name().equals(bizStatus)
                        || BizStatusEnum.DRAWBACKING.name().equals(bizStatus)) {
                    this.addErrMsg(i,
                            ResManager.loadKDString("移交中或者退库中财务卡片不能反审核。",
                                    "FinCardValidator_18", "fi-fa-business", new Object[0]));
                }
            }
        }

        // 存在后续业务的卡片不能反审核
        Map<Long, List<FinCardValidatorParam>> org2Params = new HashMap<>(2);

        // Maps a real card number to every param index that shares it, because several financial
        // cards, one per book, can point to the same real card. Results from the future-business
        // and lease checks come back by number and use this map to reach the right indexes.
        Map<String, List<Integer>> realCardIndexMap = new HashMap<>(params.size());
        for (int i = 0; i < params.size(); i++) {
            FinCardValidatorParam param = params.get(i);

            DynamicObject realCard = param.getRealCard();

            List<Integer> indexList = realCardIndexMap.get(realCard.getString("number"));
            if (indexList == null) {
                indexList = new ArrayList<>(4);
                realCardIndexMap.put(realCard.getString("number"), indexList);
            }

            indexList.add(i);

            long orgId;
            // org may be a loaded object or a raw id, depending on how the real card was built.
            if (realCard.get("org") instanceof DynamicObject) {
                orgId = realCard.getLong(Fa.id("org"));
            } else {
                orgId = realCard.getLong("org");
            }
            // Grouping by org lets FutureBizChecker run once per org, not once per card.
            if (org2Params.containsKey(orgId)) {
                List<FinCardValidatorParam> paramList = org2Params.get(orgId);
                paramList.add(param);
            } else {
                List<FinCardValidatorParam> paramList = new ArrayList<>();
                paramList.add(param);
                org2Params.put(orgId, paramList);
            }
        }

        for (Map.Entry<Long, List<FinCardValidatorParam>> entry : org2Params.entrySet()) {
            Long orgId = entry.getKey();
            List<FinCardValidatorParam> paramList = entry.getValue();
            // The result maps a real card number to a description of the blocking business.
            Map<String, String> resultMap = this.checkFutureBiz(orgId, paramList);
            for (Map.Entry<String, String> resultEntry : resultMap.entrySet()) {
                String number = resultEntry.getKey();
                String msgValue = resultEntry.getValue();

                List<Integer> indexList = realCardIndexMap.get(number);
                // Numbers that belong to no param in the batch are skipped.
                if (CollectionUtils.isEmpty(indexList)) {
                    continue;
                }

                for (Integer index : indexList) {
                    String msg = String.format(
                            ResManager.loadKDString("资产编码为 %1$s 的卡片存在后续业务，无法反审核，请检查%2$s。",
                                    "FinCardValidator_19", "fi-fa-business", new Object[0]),
                            number, msgValue);
                    // Each financial card sharing that real card number gets the message.
                    this.addErrMsg(index, msg);
                }
            }
        }

        // 上游租赁合同存在租赁变更单的卡片不能反审核，按实物卡片编码定位
        final Tuple<Set<String>, Set<String>> tuple = existLeaseBill(params);
        final Set<String> numbers = tuple.item1;
        for (String number : numbers) {
            List<Integer> indexList = realCardIndexMap.get(number);
            if (CollectionUtils.isEmpty(indexList)) {
                continue;
            }

            for (Integer index : indexList) {
                this.addErrMsg(index, ResManager.loadKDString("卡片的上游租赁合同存在租赁变更单，不允许反审核。",
                        "FinCardValidator_20", "fi-fa-business", new Object[0]));
            }
        }

        // 上游租赁合同存在租赁部分终止单的卡片不能反审核，按实物卡片编码定位
        final Set<String> partTerContractNumbers = tuple.item2;
        for (String number : partTerContractNumbers) {
            List<Integer> indexList = realCardIndexMap.get(number);
            if (CollectionUtils.isEmpty(indexList)) {
                continue;
            }

            for (Integer index : indexList) {
                this.addErrMsg(index,
                        ResManager.loadKDString("卡片的上游租赁合同存在租赁部分终止单，不允许反审核。",
                                "FinCardValidator_80", "fi-fa-business", new Object[0]));
            }
        }

        // The voucher checks run last. This one fails a card when it, or the card it was derived
        // from, has a voucher.
        this.checkFinCardHasVoucher();
        // The "syn" mode makes the depreciation-summary check add messages rather than throw.
        this.checkDepreSumHasVoucher4UnAudit("syn");

        return this.errorInfo;
    }

    /**
     * 校验必填项
     *
     * @param index                 索引
     * @param param                 校验入参
     * @param mustInputWorkLoadUnit 是否必填寿命单位
     * @param depreMethodTypeMap    折旧方法id与类型的映射
     * @return 校验结果
     */
    private boolean validateMustInput(int index, FinCardValidatorParam param, boolean mustInputWorkLoadUnit,
                                      Map<Long, String> depreMethodTypeMap) {
        // The result turns false when any required value is missing. Every missing field still
        // adds its own message, so one run reports all of them.
        boolean result = true;
        final DynamicObject finCard = param.getFinCard();
        final DynamicObject realCard = param.getRealCard();

        // 判断实物卡片是否存在
        if (realCard == null) {
            // result turns false, but the method goes on checking finCard fields. Save reads
            // realCard before this point.
            this.addErrMsg(index,
                    ResManager.loadKDString("未找到财务卡片对应的实物卡片，请检查数据是否有误。", "FinCardValidator_21",
                            "fi-fa-business", new Object[0]));
            result = false;
        }

        // 验证必填项：资产账簿
        final DynamicObject assetBook = finCard.getDynamicObject("assetbook");
        if (assetBook == null) {
            this.addErrMsg(index,
                    ResManager.loadKDString("未找到财务卡片对应的资产账簿，请检查数据是否有误。",
                            "FinCardValidator_22", "fi-fa-business", new Object[0]));
            result = false;
        }

        // 折旧用途
        final DynamicObject depreUse = finCard.getDynamicObject("depreuse");
        if (depreUse == null) {
            this.addErrMsg(index,
                    ResManager.loadKDString("未找到财务卡片对应的折旧用途，请检查数据是否有误。",
                            "FinCardValidator_23", "fi-fa-business", new Object[0]));
            result = false;
        }

        // 资产类别
        DynamicObject assetCat;
        if (finCard.containsProperty("realassetcat")) {
            // realassetcat is used in preference when the card type has that property.
            assetCat = finCard.getDynamicObject("realassetcat");
        } else {
            assetCat = finCard.getDynamicObject("assetcat");
        }
        // Only asset cards fall back to the real card's category.
        if (assetCat == null && this.isAssetCard && realCard != null) {
            assetCat = realCard.getDynamicObject("assetcat");
        }
        if (assetCat == null) {
            this.addErrMsg(index,
                    ResManager.loadKDString("未找到财务卡片对应的资产类别，请检查数据是否有误。",
                            "FinCardValidator_24", "fi-fa-business", new Object[0]));
            result = false;
        }

        // 卡片记账日期
        final Date finAccountDate = finCard.getDate("finaccountdate");
        if (finAccountDate == null) {
            this.addErrMsg(index, ResManager.loadKDString("记账日期不能为空。", "FinCardValidator_25",
                    "fi-fa-business", new Object[0]));
            result = false;
        }

        //财务卡片-资本化日期
        Date capitDate = finCard.getDate("capitdate");
        if (capitDate == null) {
            this.addErrMsg(index, ResManager.loadKDString("资本化日期不能为空。", "FinCardValidator_90",
                    "fi-fa-business", new Object[0]));
            result = false;
        }

        // 折旧相关数据校验
        boolean isDepre = finCard.getBoolean("isdepre");
        // Depreciating cards get the full check, which also runs the add-rule check.
        // Non-depreciating cards get only the add-rule check.
        if (isDepre) {
            boolean checkMustInput = this.checkFieldValWhenDepre(index, finCard, mustInputWorkLoadUnit, depreMethodTypeMap);
            // The call happens before the conjunction, so its messages are recorded even when
            // result is already false.
            result = result && checkMustInput;
        } else {
            this.checkDepreRuleByMethod(index, finCard, depreMethodTypeMap);
        }

        return result;
    }

    /**
     * 按折旧方法校验折旧规则
     *
     * @param index              校验参数索引
     * @param finCard            财务卡片
     * @param depreMethodTypeMap 折旧方法id与类型的映射
     */
    private void checkDepreRuleByMethod(int index, DynamicObject finCard, Map<Long, String> depreMethodTypeMap) {
        // 按日计提类折旧方法的新增时折旧规则只能为当日计提，其他方法只能为当月计提或次月计提
        final DynamicObject depreMethod = finCard.getDynamicObject("depremethod");
        // With no method, no rule can be checked. The missing-method message comes from
        // checkFieldValWhenDepre.
        if (depreMethod == null) {
            return;
        }

        // The type string from the shared map decides which add-rule ids are accepted.
        String methodType = depreMethodTypeMap.get(depreMethod.getLong("id"));
        if (DepreMethod.DAYDEPRE_SET.contains(methodType)) {
            DynamicObject addDepreRule = finCard.getDynamicObject("adddeprerule");
            // Day-type methods accept only the single rule id in this literal. A null rule passes
            // here, and the required check lives in checkFieldValWhenDepre.
            if(addDepreRule == null || 2395831382766254080L == addDepreRule.getLong("id")){
                return;
            }
            this.addErrMsg(index, ResManager.loadKDString("新增时折旧规则只能为“当日计提”。", "FinCardValidator_86", "fi-fa-business", new Object[0]));
        } else {
            DynamicObject addDepreRule = finCard.getDynamicObject("adddeprerule");
            // Methods of other types accept either of the two id literals, or a null rule.
            if(addDepreRule == null || 2395830650767931392L == addDepreRule.getLong("id") || 2395831270073818112L == addDepreRule.getLong("id")){
                return;
            }
            this.addErrMsg(index, ResManager.loadKDString("新增时折旧规则只能为“当月计提”或“次月计提”。", "FinCardValidator_88", "fi-fa-business", new Object[0]));
        }

    }

    /**
     * 计提折旧时校验折旧方法、寿命单位和新增时折旧规则
     *
     * @param index                 索引
     * @param finCard               财务卡片
     * @param mustInputWorkLoadUnit 是否必须输入寿命单位
     * @param depreMethodTypeMap    折旧方法id与类型的映射
     * @return 校验结果
     */
    private boolean checkFieldValWhenDepre(int index, DynamicObject finCard, boolean mustInputWorkLoadUnit, Map<Long, String> depreMethodTypeMap) {
        // Wrong-unit messages are added without changing result. Only a missing method, a missing
        // unit for type "5" and a missing add rule turn it false.
        boolean result = true;
        // 是否是导入的数据新增
        boolean isImport = finCard.containsProperty("isimport") && finCard.getBoolean("isimport");
        // 如果折旧方法为空
        final DynamicObject depreMethod = finCard.getDynamicObject("depremethod");
        if (depreMethod == null) {
            this.addErrMsg(index, ResManager.loadKDString("折旧方法不能为空。", "FinCardValidator_26",
                    "fi-fa-business", new Object[0]));
            result = false;
        } else {
            // 按日计提类折旧方法的寿命单位只能为天，类型"5"的方法按参数校验寿命单位必填，其他情况寿命单位只能为期
            long methodId = depreMethod.getLong("id");
            String methodType = depreMethodTypeMap.get(methodId);
            final DynamicObject workloadUnit = finCard.getDynamicObject("workloadunit");
            // Day-type methods need exactly the first unit id, and null fails. Type "5" needs some
            // unit only when the parameter requires it. Other types accept null, but any unit they
            // set must equal the second id.
            if (DepreMethod.DAYDEPRE_SET.contains(methodType)) {
                if (workloadUnit == null || 2398056729196729344L != workloadUnit.getLong("id")) {
                    this.addErrMsg(index, String.format(
                            ResManager.loadKDString("折旧方法为“%s”时寿命单位只能为“天”。", "FinCardValidator_84",
                                    "fi-fa-business", new Object[0]),depreMethod.getString("name")));
                }
            } else if ("5".equals(methodType)) {
                if (mustInputWorkLoadUnit && workloadUnit == null) {
                    this.addErrMsg(index, ResManager.loadKDString("寿命单位不能为空。", "FinCardValidator_27",
                            "fi-fa-business", new Object[0]));
                    result = Boolean.FALSE;
                }
            } else if (workloadUnit != null && 2398056813074420736L != workloadUnit.getLong("id")) {
                this.addErrMsg(index, String.format(
                        ResManager.loadKDString("折旧方法为“%s”时寿命单位只能为“期”。", "FinCardValidator_85",
                                "fi-fa-business", new Object[0]),depreMethod.getString("name")));
            }
        }
        final DynamicObject addDepreRule = finCard.getDynamicObject("adddeprerule");
        // Imported cards may leave the add rule empty.
        if (addDepreRule == null && !isImport) {
            this.addErrMsg(index, ResManager.loadKDString("新增时折旧规则不能为空。", "FinCardValidator_82",
                    "fi-fa-business", new Object[0]));
            result = false;
        }

        // Runs even when the method is null, in which case it returns at once.
        this.checkDepreRuleByMethod(index, finCard, depreMethodTypeMap);
        return result;
    }

    /**
     * 校验导入保存的数据
     *
     * @param isSplitCard 标志：是否有拆分卡片
     */
    private void validateFinCardForImportSave(boolean isSplitCard) {
        // 收集源数据：核算组织，折旧用途Id、编码
        Set<Long> orgIdSet = new HashSet<>(params.size());
        // Collects org, depreciation use and number of non-split cards so that one query finds
        // existing cards with the same numbers.
        Set<Long> depreUseIdSet = new HashSet<>(params.size());
        Set<String> finNumbersSet = new HashSet<>(params.size());
        for (FinCardValidatorParam param : params) {
            // 拆分生成的卡片不参与编码重复校验
            final DynamicObject realCard = param.getRealCard();
            // Split cards are left out of the sets, so they never take part in the
            // duplicate-number check.
            if (realCard.containsProperty("sourceflag") && SourceFlagEnum.SPLIT.name().equals(realCard.getString("sourceflag"))) {
                continue;
            }
            DynamicObject finCard = param.getFinCard();
            String number = finCard.getString("number");
            long orgId = finCard.getLong(Fa.id("org"));
            orgIdSet.add(orgId);
            long depreUseId = finCard.getLong(Fa.id("depreuse"));
            depreUseIdSet.add(depreUseId);
            finNumbersSet.add(number);
        }

        // 查询核算组织、折旧用途、编码范围内已存在的财务卡片，用于判断资产账簿下编码是否已存在
        Set<String> existFinNumbers = new HashSet<>(finNumbersSet.size());
        // With no numbers collected, no query runs and existFinNumbers stays empty.
        if (!finNumbersSet.isEmpty()) {
            final QFilter[] finFilters = new QFilter[]{new QFilter("org", "in", orgIdSet),
                    new QFilter("depreuse", "in", depreUseIdSet), new QFilter("number", "in", finNumbersSet)};
            final String selectFinFields = Fa.comma("assetbook", "number");
            // The IN filters match any combination of the three sets. The key built below narrows
            // a match to the same book and number.
            DynamicObjectCollection finCards = QueryServiceHelper.query("fa_card_fin", selectFinFields, finFilters);
            for (DynamicObject finCard : finCards) {
                String bookIdStr = finCard.getString("assetbook");
                String number = finCard.getString("number");
                // The key is book id plus number, such as "900_FA001". The new-card branch builds
                // the same form with String.valueOf, so the two formats must stay identical.
                existFinNumbers.add(String.join("_", bookIdStr, number));
            }
        }

        // 系统参数：已折旧期间与累计折旧的关系、净额是否允许小于预计净残值
        final boolean m0AndAccumdepreE0 = FaBizUtils.getCacheParam("allowDepredAmountM0AndAccumdepreE0");
        final boolean lessNetResidualval = FaBizUtils.getCacheParam("allowNetAmountLessNetResidualval");

        // 是否必须输入寿命单位
        final boolean mustInputWorkLoadUnit = FaFinCardUtil.isMustInputWorkLoadUnit();

        // Same app-cache handling as in submit. The local flag is what the checks use.
        IAppCache appCache = AppCache.get("fa");
        Boolean mustInputWorkLoadUnitCache = appCache.get("mustInputWorkLoadUnit", Boolean.class);
        if (Objects.isNull(mustInputWorkLoadUnitCache)) {
            appCache.put("mustInputWorkLoadUnit", mustInputWorkLoadUnit);
        }

        Map<Long, String> depreMethodTypeMap = DepreMethodHelper.queryAllDepreMethodTypeMap();
        for (int i = 0; i < params.size(); i++) {
            FinCardValidatorParam param = params.get(i);

            // 验证必填项
            boolean mustInputSuccess = validateMustInput(i, param, mustInputWorkLoadUnit, depreMethodTypeMap);
            // 必填项校验通过，继续走其他校验逻辑
            if (mustInputSuccess) {
                DynamicObject finCard = param.getFinCard();
                DynamicObject assetBook = finCard.getDynamicObject("assetbook");

                // 实物卡片校验：已审核
                DynamicObject realCard = param.getRealCard();
                String realCardStates = realCard.getString("billstatus");
                // Non-asset cards need a real card in BillStatus.C. Every other import check sits
                // in the else branch, so a rejected card gets only this message.
                if (!this.isAssetCard && !(realCardStates.equals(BillStatus.C.name()))) {
                    this.addErrMsg(i, ResManager.loadKDString("实物卡片单据状态为已审核才能导入财务卡片。",
                            "FinCardValidator_28", "fi-fa-business", new Object[0]));
                } else {
                    // 校验卡片记账日期，初始化的卡片不校验
                    if (!realCard.getBoolean("initialcard")) {
                        // Initial cards are not checked against book period dates here.
                        this.checkFinAccountDate(i, param);
                    }

                    // 合并生成的非初始化卡片，校验金额字段的大小关系
                    if (realCard.getBoolean("mergedcard") && !realCard.getBoolean("initialcard")) {
                        // Only merged, non-initial cards go through these amount relations.
                        BigDecimal accumDepre = finCard.getBigDecimal("accumdepre");
                        BigDecimal decval = finCard.getBigDecimal("decval");
                        BigDecimal originalval = finCard.getBigDecimal("originalval");
                        // 累计折旧不能为负数
                        if (BigDecimal.ZERO.compareTo(accumDepre) > 0) {
                            this.addErrMsg(i,
                                    ResManager.loadKDString("累计折旧不能为负数。", "FinCardValidator_9",
                                            "fi-fa-business", new Object[0]));
                        }
                        if (originalval.compareTo(accumDepre) < 0) {
                            this.addErrMsg(i, ResManager.loadKDString("原值不能小于累计折旧。", "FinCardValidator_29", "fi-fa-business", new Object[0]));
                        }
                        BigDecimal yearVal = finCard.getBigDecimal("addupyeardepre");
                        if (accumDepre.compareTo(yearVal) < 0) {
                            this.addErrMsg(i, ResManager.loadKDString("累计折旧金额不能小于本年累计折旧金额。", "FinCardValidator_30", "fi-fa-business", new Object[0]));
                        }
                        // Original value must cover accumulated depreciation plus impairment. For
                        // example, 100 against 60 + 50 = 110 fails.
                        if (originalval.compareTo(accumDepre.add(decval)) < 0) {
                            this.addErrMsg(i, ResManager.loadKDString("原值不能小于累计折旧与减值准备之和。", "FinCardValidator_31", "fi-fa-business", new Object[0]));
                        }
                        final BigDecimal depredAmount = finCard.getBigDecimal("depredamount");
                        if (!m0AndAccumdepreE0) {
                            // The same both-zero-or-both-nonzero rule as submit, reported with one
                            // message for each direction.
                            if (depredAmount.compareTo(BigDecimal.ZERO) == 0 && accumDepre.compareTo(BigDecimal.ZERO) != 0) {
                                this.addErrMsg(i, ResManager.loadKDString("已折旧寿命和累计折旧应同时为0或同时不为0。", "FinCardValidator_32", "fi-fa-business", new Object[0]));
                            }
                            if (depredAmount.compareTo(BigDecimal.ZERO) != 0 && accumDepre.compareTo(BigDecimal.ZERO) == 0) {
                                this.addErrMsg(i, ResManager.loadKDString("已折旧寿命和累计折旧应同时为0或同时不为0。", "FinCardValidator_32", "fi-fa-business", new Object[0]));
                            }
                        }
                    }

                    // 校验预计使用寿命与已折旧期间
                    final Object depreMethodObj = finCard.get("depremethod");
                    final Object workLoadUnitObj = finCard.get("workloadunit");
                    final Object preUsingAmountObj = finCard.get("preusingamount");
                    final Object depredAmountObj = finCard.get("depredamount");
                    // Method, unit, expected usage and depreciated amount are passed as raw
                    // values. The last argument is null.
                    final Set<String> errorMsgSet = CheckFaFinCardDataUtil.checkPreUsingAmountAndDepredAmount(
                            depreMethodObj, workLoadUnitObj, preUsingAmountObj, depredAmountObj, null);
                    if (errorMsgSet.size() > 0) {
                        for (String errorMsg : errorMsgSet) {
                            this.addErrMsg(i, errorMsg);
                        }
                    }

                    // isSplitCard applies to the whole batch, so one split card skips this check
                    // for every card.
                    if (!isSplitCard) {
                        // 校验减值准备、累计折旧
                        this.checkDecValAndDepre(i, param, lessNetResidualval);
                    }
                    // 租赁合同下推的卡片，校验关键字段是否被修改
                    checkUpdateFinCard4LeaseContract(i, param);

                    // 校验资产账簿是否已经启用
                    checkAssetbookStatus(i, param);

                    // 非库内卡片（新增）的校验
                    boolean fromDatabase = finCard.getDataEntityState().getFromDatabase();
                    // A card not loaded from the database is new, and only new cards get the
                    // source and duplicate checks.
                    if (!fromDatabase) {
                        String sourceFlag = realCard.getString("sourceflag");
                        // A new card needs a real card with sourceflag IMPORT or flagged
                        // mergedcard.
                        if (!sourceFlag.equals(SourceFlagEnum.IMPORT.name()) && !realCard.getBoolean("mergedcard")) {
                            this.addErrMsg(i,
                                    ResManager.loadKDString("只有导入的实物卡片才能导入财务卡片。", "FinCardValidator_33",
                                            "fi-fa-business", new Object[0]));
                        }
                        long bookId = assetBook.getLong("id");
                        String number = finCard.getString("number");
                        String finKey = String.join("_", String.valueOf(bookId), number);
                        // Once any card in the batch is an import, isAssetImportCard turns the
                        // duplicate check off for every card.
                        if (existFinNumbers.contains(finKey) && !isAssetImportCard && !finCard.getBoolean("isimport")) {
                            this.addErrMsg(i,
                                    ResManager.loadKDString("实物卡片对应资产账簿的财务卡片已存在，不能再新增。",
                                            "FinCardValidator_34", "fi-fa-business", new Object[0]));
                        }
                    }
                }
            }
        }
    }

    /**
     * 校验卡片记账日期
     *
     * @param i     索引
     * @param param 参数
     */
    private void checkFinAccountDate(int i, FinCardValidatorParam param) {
        DynamicObject finCard = param.getFinCard();
        Date finAccountDate = finCard.getDate("finaccountdate");
        DynamicObject realCard = param.getRealCard();
        Date capitDate = finCard.getDate("capitdate");
        // Both dates are compared through compareShortDate. A null capitalization date skips the
        // check.
        if(capitDate!=null && DateUtil.compareShortDate(finAccountDate, capitDate) < 0){
            this.addErrMsg(i, String.format(
                    ResManager.loadKDString("记账日期(%1$s)不能早于资本化日期(%2$s)。", "FinCardValidator_41", "fi-fa-business", new Object[0]),
                    DateUtil.formatToString(finAccountDate), DateUtil.formatToString(capitDate)));
        }
        // 卡片入账期间
        long assetBookId = finCard.getLong(Fa.id("assetbook"));
        // The card's book must be in the cache, because its period fields are read without a null
        // check.
        Map<Object, DynamicObject> assetBookCache = getAssetBookCache();
        DynamicObject assetBook = assetBookCache.get(assetBookId);
        DynamicObject curPeriod = assetBook.getDynamicObject("curperiod");
        DynamicObject mxClosePeriod = assetBook.getDynamicObject("mxcloseperiod");
        Date beginDate = curPeriod.getDate("begindate");
        String sourceFlag = realCard.getString("sourceflag");

        // 最大关账期间不为空时取最大关账期间结束日期，否则取当前期间开始日期
        if (mxClosePeriod != null) {
            // When a closed period exists, beginDate is reassigned to that period's end date, so
            // the message prints the close date. The entry date must be strictly later. If the
            // closed period ends on day 30, an entry on day 30 fails and day 31 passes.
            Date allowMinDate = beginDate = mxClosePeriod.getDate("enddate");
            if (!SourceFlagEnum.SPLIT.name().equals(sourceFlag)
                    && DateUtil.compareShortDate(finAccountDate, allowMinDate) <= 0) {
                this.addErrMsg(i,
                        String.format(
                                ResManager.loadKDString("记账日期(%1$s)必须大于账簿最大关账期间的结束日期(%2$s)。",
                                        "FinCardValidator_78", "fi-fa-business", new Object[0]),
                                DateUtil.formatToString(finAccountDate), DateUtil.formatToString(beginDate)));
            }
        } else if (!SourceFlagEnum.SPLIT.name().equals(sourceFlag)
                && DateUtil.compareShortDate(finAccountDate, beginDate) < 0) {
            // Without a closed period, the entry date may equal the current period's start but not
            // come before it. Split cards skip both bounds.
            this.addErrMsg(i,
                    String.format(
                            ResManager.loadKDString("记账日期(%1$s)必须大于等于账簿当前期间的开始日期(%2$s)。",
                                    "FinCardValidator_42", "fi-fa-business", new Object[0]),
                            DateUtil.formatToString(finAccountDate), DateUtil.formatToString(beginDate)));
        }

        long orgId = finCard.getLong(Fa.id("org"));
        // Lease-contract cards must not be entered before the begin date of the org's lease
        // initialization start period.
        if (SourceFlagEnum.LEASECONTRACT.name().equals(sourceFlag)) {
            // 新增合同下推的卡片，记账日期不能早于租赁初始化启用期间的开始日期
            final DynamicObject leaseInit = FaUtils.loadLeaseInitByOrgId(orgId);
            final Date startDate = leaseInit.getDate(Fa.dot("startperiod", "begindate"));
            if (DateUtil.compareShortDate(finAccountDate, startDate) < 0) {
                this.addErrMsg(i,
                        String.format(
                                ResManager.loadKDString(
                                        "新增合同下推的卡片，记账日期(%1$s)不能早于租赁初始化启用期间的开始日期(%2$s)。",
                                        "FinCardValidator_43", "fi-fa-business", new Object[0]),
                                DateUtil.formatToString(finAccountDate), DateUtil.formatToString(startDate)));
            }
        } else if (SourceFlagEnum.INITLEASECONTRACT.name().equals(sourceFlag)) {
            // 初始化合同下推的卡片，记账日期须在租赁初始化启用期间内
            final DynamicObject leaseInit = FaUtils.loadLeaseInitByOrgId(orgId);
            // Cards from initial lease contracts must fall inside that start period, both bounds
            // included.
            final Date startDate = leaseInit.getDate(Fa.dot("startperiod", "begindate"));
            if (DateUtil.compareShortDate(finAccountDate, startDate) < 0) {
                this.addErrMsg(i,
                        String.format(
                                ResManager.loadKDString("初始化合同下推的卡片，记账日期(%1$s)不能早于租赁初始化启用期间的开始日期(%2$s)。",
                                        "FinCardValidator_44", "fi-fa-business", new Object[0]),
                                DateUtil.formatToString(finAccountDate), DateUtil.formatToString(startDate)));
            }

            final Date endDate = leaseInit.getDate(Fa.dot("startperiod", "enddate"));
            if (DateUtil.compareShortDate(finAccountDate, endDate) > 0) {
                this.addErrMsg(i,
                        String.format(
                                ResManager.loadKDString("初始化合同下推的卡片，记账日期(%1$s)不能晚于租赁初始化启用期间的结束日期(%2$s)。",
                                        "FinCardValidator_45", "fi-fa-business", new Object[0]),
                                DateUtil.formatToString(finAccountDate), DateUtil.formatToString(endDate)));
            }
        }
    }

    /**
     * 校验资本化日期
     *
     * @param index             索引
     * @param param             参数
     * @param periodTypeMinDate 各期间类型的最小日期
     */
    private void checkCapitDate(int index, FinCardValidatorParam param, Map<Long, Date> periodTypeMinDate) {
        // 跳过资本化日期校验
        if (skipCapitDateValidate) {
            // The skip flag wins over every other condition here.
            return;
        }
        DynamicObject finCard = param.getFinCard();
        Date capitDate = finCard.getDate("capitdate");
        // A missing capitalization date is reported by validateMustInput, so this check returns
        // without a message.
        if (capitDate == null) {
            return;
        }
        // 资产账簿对应的期间类型
        final long assetBookId = finCard.getLong(Fa.id("assetbook"));
        final Map<Object, DynamicObject> assetBookCache = this.getAssetBookCache();
        final DynamicObject assetBook = assetBookCache.get(assetBookId);
        final long periodTypeId = assetBook.getLong(Fa.id("periodtype"));
        // A missing minimum date for the book's period type also fails, and the message then
        // formats a null date.
        final Date firstPeriodBeginDate = periodTypeMinDate.get(periodTypeId);
        if (firstPeriodBeginDate == null || (DateUtil.compareShortDate(capitDate, firstPeriodBeginDate) < 0)) {
            this.addErrMsg(index,
                    String.format(
                            ResManager.loadKDString("资本化日期(%1$s)不能早于会计账簿对应期间类型下的最小日期(%2$s)。",
                                    "FinCardValidator_91", "fi-fa-business", new Object[0]),
                            DateUtil.formatToString(capitDate), DateUtil.formatToString(firstPeriodBeginDate)));
        }
    }

    /**
     * 校验减值金额和累计折旧
     *
     * @param index              索引
     * @param param              参数
     * @param lessNetResidualval 是否允许净额小于预计净残值
     */
    private void checkDecValAndDepre(int index, FinCardValidatorParam param, boolean lessNetResidualval) {
        DynamicObject finCard = param.getFinCard();
        // A null impairment counts as zero for the sign check and the net-amount check.
        BigDecimal decVal = finCard.getBigDecimal("decval") == null ? BigDecimal.ZERO : finCard.getBigDecimal("decval");
        if (BigDecimal.ZERO.compareTo(decVal) > 0) {
            this.addErrMsg(index, ResManager.loadKDString("减值金额不能小于0。", "FinCardValidator_46",
                    "fi-fa-business", new Object[0]));
        }
        // 资产政策为不减值时，减值准备不能有值
        AssetPolicyEntryModel assetPolicy = this.getAssetPolicyCacheRow(index, param);
        // Under the NOT_DEVALUE policy the raw decval must compare equal to zero.
        // getAssetPolicyCacheRow may already have added its own message and returned null.
        if (assetPolicy != null && DevaluePolicy.NOT_DEVALUE.getValue().equals(assetPolicy.getDevaluePolicy())
                && !(BigDecimal.ZERO.compareTo(finCard.getBigDecimal("decval")) == 0)) {
            this.addErrMsg(index,
                    ResManager.loadKDString("资产政策是不减值，减值准备不能有值。", "FinCardValidator_47",
                            "fi-fa-business", new Object[0]));
        }

        // 原值 累计折旧 预计净残值
        BigDecimal originalVal = finCard.getBigDecimal("originalval") == null ? BigDecimal.ZERO
                : finCard.getBigDecimal("originalval");
        BigDecimal accumDepre = finCard.getBigDecimal("accumdepre") == null ? BigDecimal.ZERO
                : finCard.getBigDecimal("accumdepre");
        BigDecimal preResidualVal = finCard.getBigDecimal("preresidualval") == null ? BigDecimal.ZERO
                : finCard.getBigDecimal("preresidualval");
        // 参数不允许净额小于预计净残值时，原值-累计折旧-减值准备须大于等于预计净残值
        if (!lessNetResidualval && originalVal.subtract(accumDepre).subtract(decVal).compareTo(preResidualVal) < 0) {
            // The rule being enforced is original − accumulated − impairment ≥ residual. For
            // example, 100 − 60 − 10 = 30 against a residual of 35 fails while the parameter is
            // off.
            this.addErrMsg(index, ResManager.loadKDString("预计净残值应小于或等于净额。", "FinCardValidator_49",
                    "fi-fa-business", new Object[0]));
        }

    }

    /**
     * 校验账簿是否已启用不允许导入初始化卡片
     *
     * @param index 索引
     * @param param 参数
     */
    private void checkAssetbookStatus(int index, FinCardValidatorParam param) {
        DynamicObject finCard = param.getFinCard();
        DynamicObject realCard = param.getRealCard();
        Map<Object, DynamicObject> bookCache = getAssetBookCache();
        Long assetBookId = finCard.getLong(Fa.id("assetbook"));
        DynamicObject assetBook = bookCache.get(assetBookId);

        // A book whose status string is "C" counts as started. An initial card cannot then be
        // imported into it.
        boolean started = "C".equals(assetBook.getString("status"));
        boolean isInitCard = realCard.getBoolean("initialcard");
        if (started && isInitCard) {
            this.addErrMsg(index,
                    ResManager.loadKDString("资产账簿已经启用，不允许导入初始化卡片。", "FinCardValidator_50",
                            "fi-fa-business", new Object[0]));
        }
    }

    /**
     * 校验预计使用寿命、已折旧期间数
     *
     * @param index 索引
     * @param param 参数
     */
    private void checkPreUsingAmount(int index, FinCardValidatorParam param) {
        DynamicObject finCard = param.getFinCard();
        DynamicObject depreMethod = finCard.getDynamicObject("depremethod");
        if(depreMethod != null && !depreMethod.containsProperty("type")){
            // A method object without the type property is reloaded from cache by id, so its type
            // can be read below.
            depreMethod = BusinessDataServiceHelper.loadSingleFromCache(finCard.getLong(Fa.id("depremethod")), "fa_depremethod");
        }

        final Object workLoadUnitObj = finCard.get("workloadunit");
        final Object preUsingAmountObj = finCard.get("preusingamount");
        final Object depredAmountObj = finCard.get("depredamount");
        // The checker may return several messages. Each is added separately under this card's
        // index.
        final Set<String> errorMsgSet = CheckFaFinCardDataUtil.checkPreUsingAmountAndDepredAmount(depreMethod,
                workLoadUnitObj, preUsingAmountObj, depredAmountObj, null);
        for (String errorMsg : errorMsgSet) {
            this.addErrMsg(index, errorMsg);
        }

        if (depreMethod == null) {
            return;
        }

        // 折旧方法必须设置类型
        String depreMethodType = depreMethod.getString("type");
        // An empty type is reported. The return ends the method because no checks follow.
        if (StringUtils.isEmpty(depreMethodType)) {
            this.addErrMsg(index, ResManager.loadKDString("折旧方法未设置类型。", "FinCardValidator_51",
                    "fi-fa-business", new Object[0]));
            return;
        }
    }

    /**
     * 校验本年累计折旧金额
     *
     * @param index    索引
     * @param finCard  财务卡片
     * @param realCard 实物卡片
     */
    private void checkDepreAmount(int index, DynamicObject finCard, DynamicObject realCard) {
        BigDecimal accum = finCard.getBigDecimal("accumdepre");
        BigDecimal addupYearDepre = finCard.getBigDecimal("addupyeardepre");
        // Accumulated depreciation must cover this year's amount. For example, accumulated 50 with
        // a year amount of 60 fails.
        if (accum.compareTo(addupYearDepre) < 0) {
            this.addErrMsg(index,
                    ResManager.loadKDString("本年累计折旧金额不能大于累计折旧金额。",
                            "FinCardValidator_55", "fi-fa-business", new Object[0]));
        }

        // 拆分和 DISPATCH 来源的卡片不做后续校验
        final String sourceFlag = realCard.getString("sourceflag");
        // Split and DISPATCH cards skip the first-period rule.
        if (sourceFlag.equals(SourceFlagEnum.SPLIT.name()) || sourceFlag.equals(SourceFlagEnum.DISPATCH.name())) {
            return;
        }

        DynamicObject bizPeriod = finCard.getDynamicObject("bizperiod");
        if (bizPeriod == null) {
            return;
        }

        final Date finAccountDate = finCard.getDate("finaccountdate");
        // 入账日期处于期间类型下第一期时，本年累计折旧金额必须为0
        if (!bizPeriod.containsProperty("periodtype")) {
            // The period is reloaded when its periodtype property is missing, so the type id can
            // be read.
            bizPeriod = BusinessDataServiceHelper.loadSingleFromCache(bizPeriod.getPkValue(), "bd_period");
        }
        final long periodType = bizPeriod.getLong("periodtype_id");
        // The first-period query runs only when this year's depreciation is nonzero, because zero
        // always passes.
        if (addupYearDepre.compareTo(BigDecimal.ZERO) != 0) {
            // Cached per thread by period type. Every year's first non-adjustment period is
            // fetched once and reused by the other cards with the same type.
            final DynamicObjectCollection periodColl = ThreadCache.get("checkDepreAmount" + periodType, () -> {
                final String selectField = Fa.comma("begindate", "enddate");
                final QFilter periodNumberQ = new QFilter("periodnumber", "=", 1);
                final QFilter periodTypeQ = new QFilter("periodtype", "=", periodType);
                final QFilter adjustPeriodQ = new QFilter("isadjustperiod", "=", false);
                return QueryServiceHelper.query("bd_period", selectField,
                        new QFilter[]{periodNumberQ, periodTypeQ, adjustPeriodQ}, "periodyear DESC");
            }, true);

            boolean isFirstPeriodNumber = false;
            for (DynamicObject period : periodColl) {
                Date beginDate = period.getDate("begindate");
                Date endDate = period.getDate("enddate");
                // Both bounds are inclusive. An entry date anywhere in any year's first period
                // triggers the error.
                if (DateUtil.compareShortDate(beginDate, finAccountDate) <= 0
                        && DateUtil.compareShortDate(endDate, finAccountDate) >=0) {
                    isFirstPeriodNumber = true;
                    break;
                }
            }

            if (isFirstPeriodNumber) {
                this.addErrMsg(index,
                        ResManager.loadKDString("财务卡片入账日期为本年第一期，本年累计折旧必须等于0。",
                                "FinCardValidator_56", "fi-fa-business", new Object[0]));
            }
        }
    }

    /**
     * 校验当期或后续期间折旧汇总是否已生成凭证
     *
     * @param from 来源，"syn"时记录错误信息，否则抛出异常
     */
    public void checkDepreSumHasVoucher4UnAudit(String from) {
        // 核算组织对应的系统参数：允许同期间合并生成多笔凭证
        Map<Long, Boolean> orgId2SumMutilVou = new HashMap<>(params.size());
        // Keyed by org, depreciation use and period, like the key in save. This map caches the
        // current-or-later hasVoucher result with flag TRUE.
        Map<String, Boolean> orgIdDepreUseIdPeriodId2haVoucher = new HashMap<>(16);
        // Maps the real card master id to the period used in both loops. Cards sharing a master id
        // keep the last value written.
        Map<Long, Long> finCardPeriodMap = new HashMap<>(16);
        // Set for the whole batch. Any initial card, or a SYNC param with period 0, skips the
        // later-period check for every card and drops the period filter from getVoucherIds.
        boolean isInitialCard = false;
        int i = 0;
        for (FinCardValidatorParam param : params) {
            String sourceType = param.getSourceType();
            Long cardMasterId = param.getRealMasterId();
            Long periodId = param.getPeriodId();
            // Non-SYNC params take the param's period. In "syn" mode a split card uses its
            // financial card's bizperiod. SYNC params use their period as given.
            if (!"SYNC".equals(sourceType)) {
                String sourceFlag = param.getSourceFlag();
                if (SourceFlagEnum.INITIAL.name().equals(sourceFlag)) {
                    isInitialCard = true;
                }
                if (from.equals("syn") && SourceFlagEnum.SPLIT.name().equals(sourceFlag)) {
                    DynamicObject initFinCard = param.getFinCard();
                    periodId = initFinCard.getLong(Fa.id("bizperiod"));
                }
                finCardPeriodMap.put(cardMasterId, periodId);
            } else {
                if (0 == periodId) {
                    isInitialCard = true;
                }
                finCardPeriodMap.put(cardMasterId, periodId);
            }

            StringBuilder sb = new StringBuilder();
            sb.append(param.getOrgId()).append("_").append(param.getDepreUseId()).append("_").append(periodId);
            boolean isHasvoucher = false;
            // 校验:当期或后续期间折旧汇总已生成凭证
            if (orgIdDepreUseIdPeriodId2haVoucher.get(sb.toString()) != null) {
                isHasvoucher = orgIdDepreUseIdPeriodId2haVoucher.get(sb.toString());
            } else {
                isHasvoucher = FaDepreUtil.hasVoucher(param.getOrgId(), param.getDepreUseId(), periodId,
                        Boolean.TRUE);
                orgIdDepreUseIdPeriodId2haVoucher.put(sb.toString(), isHasvoucher);
            }

            // 核算组织对应的系统参数：允许同期间合并生成多笔凭证
            boolean enableSumMutilVoucher = false;
            Long orgId = param.getOrgId();
            if (orgId2SumMutilVou.get(orgId) != null) {
                enableSumMutilVoucher = orgId2SumMutilVou.get(orgId);
            } else {
                enableSumMutilVoucher = SystemParamHelper.getBooleanParam("enable_sum_mutil_voucher", orgId, false);
                orgId2SumMutilVou.put(orgId, enableSumMutilVoucher);
            }

            // Reported only when the org doesn't allow several vouchers per period. Any mode other
            // than "syn" throws on the first such card and stops the check.
            if (!(enableSumMutilVoucher) && isHasvoucher) {
                if (!from.equals("syn")) {
                    throw new KDBizException(ResManager.loadKDString("当期或后续期间折旧汇总已生成凭证，操作失败。",
                            "FinCardValidator_3", "fi-fa-business", new Object[0]));
                }
                this.addErrMsg(i, ResManager.loadKDString("当期或后续期间折旧汇总已生成凭证，操作失败。", "FinCardValidator_3",
                        "fi-fa-business", new Object[0]));
            }
            // i advances for every param, so the error index matches the param's position in the
            // list.
            i++;
        }

        Map<Long, Boolean> orgId2GeneraSum = new HashMap<>(16);
        Map<String, Boolean> orgIdDepreUseIdNextPeriodId2haVoucher = new HashMap<>(16);
        Map<String, Map<Integer, FinCardValidatorParam>> orgIdDUseId2ExtDataDetal = new HashMap<>(16);
        i = 0;
        Map<String, DynamicObject> orgdepreue2bookMap = new HashMap<>(4);
        // 非初始化卡片校验后续期间折旧汇总是否已生成凭证，并收集需要按折旧明细校验的卡片
        for (FinCardValidatorParam param : params) {
            Long orgId = param.getOrgId();
            Long cardMasterId = param.getRealMasterId();
            Long periodId = finCardPeriodMap.get(cardMasterId);
            Long depreUseId = param.getDepreUseId();

            // This whole block is skipped when the batch contains an initial card.
            if (!isInitialCard) {
                StringBuilder sb = new StringBuilder();
                sb.append(orgId).append("_").append(depreUseId).append("_").append(periodId);
                boolean isHasvoucherNextPeriod = false;
                if (orgIdDepreUseIdNextPeriodId2haVoucher.get(sb.toString()) != null) {
                    isHasvoucherNextPeriod = orgIdDepreUseIdNextPeriodId2haVoucher.get(sb.toString());
                } else {
                    // Each org and depreciation use pair loads its book once. The book is expected
                    // to exist, because it is dereferenced without a null check.
                    String bookKey = orgId + "_" + param.getDepreUseId();
                    DynamicObject assetBook = orgdepreue2bookMap.get(bookKey);
                    if (assetBook == null) {
                        // 根据核算组织、折旧用途查询出当前资产账簿
                        QFilter[] bookfilters = new QFilter[]{new QFilter("org", "=", orgId),
                                new QFilter("depreuse", "=", depreUseId)};
                        assetBook = BusinessDataServiceHelper.loadSingleFromCache("fa_assetbook", bookfilters);
                        orgdepreue2bookMap.put(bookKey, assetBook);
                    }

                    // When the book isn't enabled, the current period replaces the card's period
                    // for the later-period query. The result is still cached under the key built
                    // from the card's own period.
                    boolean isEnable = assetBook.getBoolean("enable");
                    if (!isEnable) {
                        // 当前期间
                        periodId = assetBook.getLong(Fa.id("curperiod"));
                    }

                    // FALSE here, unlike the TRUE in the first loop, matching the later-periods
                    // message below.
                    isHasvoucherNextPeriod = FaDepreUtil.hasVoucher(orgId, depreUseId, periodId,
                            Boolean.FALSE);
                    orgIdDepreUseIdNextPeriodId2haVoucher.put(sb.toString(), isHasvoucherNextPeriod);
                }

                if (isHasvoucherNextPeriod) {
                    if (!from.equals("syn")) {
                        throw new KDBizException(
                                ResManager.loadKDString("后续期间折旧汇总已生成凭证，操作失败。", "FinCardValidator_2",
                                        "fi-fa-business", new Object[0]));
                    }
                    this.addErrMsg(i, ResManager.loadKDString("后续期间折旧汇总已生成凭证，操作失败。",
                            "FinCardValidator_2", "fi-fa-business", new Object[0]));
                }
            }

            // 核算组织对应的系统参数：isuse_depredetail
            Boolean generaSum;
            if (orgId2GeneraSum.get(orgId) != null) {
                generaSum = orgId2GeneraSum.get(orgId);
            } else {
                generaSum = SystemParamHelper.getBooleanParam("isuse_depredetail", orgId, false);
                orgId2GeneraSum.put(orgId, generaSum);
            }

            boolean enableSumMutilVoucher = false;
            // 根据核算组织，系统参数：是否允许同期间合并生成多笔凭证
            if (orgId2SumMutilVou.get(orgId) != null) {
                enableSumMutilVoucher = orgId2SumMutilVou.get(orgId);
            } else {
                enableSumMutilVoucher = SystemParamHelper.getBooleanParam("enable_sum_mutil_voucher", orgId, false);
                orgId2SumMutilVou.put(orgId, enableSumMutilVoucher);
            }
            // Cards in orgs with isuse_depredetail off and multi-voucher on are grouped by org and
            // depreciation use for a per-card check against depreciation detail.
            if (!(generaSum) && enableSumMutilVoucher) {
                String orgIdDepreUseIdKey = orgId + "_" + depreUseId;
                Map<Integer, FinCardValidatorParam> extDataEntity = orgIdDUseId2ExtDataDetal.get(orgIdDepreUseIdKey);
                if (extDataEntity == null) {
                    extDataEntity = new HashMap<>(16);
                    orgIdDUseId2ExtDataDetal.put(orgIdDepreUseIdKey, extDataEntity);
                }

                // Stored under the param index so that detail hits can be reported on the right
                // card.
                extDataEntity.put(i, param);
            }
            i++;
        }

        // 按核算组织、折旧用途查询已生成凭证的折旧明细中的卡片
        Set<String> hasVouNumberSet = new HashSet<>(orgIdDUseId2ExtDataDetal.size(), 1f);
        // Each group shares org and depreciation use. Its period is taken from whichever card
        // HashMap iteration returns first.
        for (Map.Entry<String, Map<Integer, FinCardValidatorParam>> entry : orgIdDUseId2ExtDataDetal.entrySet()) {
            Map<Integer, FinCardValidatorParam> extList = entry.getValue();
            Long orgId = null;
            Long depreuseId = null;
            Long periodId = null;
            List<Long> masterIdList = new ArrayList<>(extList.size());
            Map<Long, String> realId2number = new HashMap<>(extList.size(), 1f);
            for (FinCardValidatorParam param : extList.values()) {
                masterIdList.add(param.getRealMasterId());
                Long cardMasterId = param.getRealMasterId();
                realId2number.put(cardMasterId, param.getNumber());
                if (orgId == null) {
                    orgId = param.getOrgId();
                }
                if (depreuseId == null) {
                    depreuseId = param.getDepreUseId();
                }
                if (periodId == null) {
                    periodId = finCardPeriodMap.get(cardMasterId);
                }
            }
            // An initial card anywhere in the batch passes null as the period.
            Set<Long> voucherIds = FaDepreUtil.getVoucherIds(orgId, depreuseId, isInitialCard ? null : periodId);

            // 根据凭证id、核算组织、折旧用途、卡片主数据id 查询折旧明细中的卡片
            if (CollectionUtils.isEmpty(voucherIds)) {
                // Without vouchers there is no detail to match, so the group adds nothing.
                continue;
            }
            SqlBuilder sbSqlDetail = new SqlBuilder();
            // Selects detail rows whose fid is in voucherIds and whose org, depreciation use and
            // real card id match the group's cards.
            sbSqlDetail.append("SELECT frealcardid frealcardid FROM t_fa_depredetailentry WHERE ", new Object[0])
                    .appendIn(" fid ", voucherIds.toArray()).append(" and forgid = ? ", new Object[]{orgId})
                    .append(" and fdepreuseid = ? ", new Object[]{depreuseId})
                    .appendIn(" and frealcardid  ", realId2number.keySet().toArray());
            DataSet detailDS = this.getDataSet("queryFincardidInfa_depredetailentry", FaConstants.faDBRoute,
                    sbSqlDetail);
            // The DataSet is closed in finally, so an exception while reading doesn't leak it.
            try {
                for (Row row : detailDS) {
                    // Matched real card ids are turned back into card numbers. Errors below are
                    // then matched by number.
                    Long frealcardid = row.getLong("frealcardid");
                    String number = realId2number.get(frealcardid);
                    hasVouNumberSet.add(number);
                }
            } finally {
                if (detailDS != null) {
                    detailDS.close();
                }
            }
        }

        // 折旧明细已生成凭证的卡片报错
        for (Map<Integer, FinCardValidatorParam> edeList : orgIdDUseId2ExtDataDetal.values()) {
            for (Map.Entry<Integer, FinCardValidatorParam> ede : edeList.entrySet()) {
                FinCardValidatorParam fin = ede.getValue();
                Integer index = ede.getKey();
                String number = fin.getNumber();
                if (hasVouNumberSet.contains(number)) {
                    // "syn" records one message per matching card. Any other mode throws on the
                    // first match.
                    if (from.equals("syn")) {
                        this.addErrMsg(index,
                                String.format(ResManager.loadKDString("(%1$s)当期或后续期间折旧汇总已生成凭证，操作失败",
                                        "FinCardValidator_57", "fi-fa-business", new Object[0]), number));

                    } else {
                        throw new KDBizException(String.format(
                                ResManager.loadKDString("(%1$s)当期或后续期间折旧汇总已生成凭证，操作失败",
                                        "FinCardValidator_57", "fi-fa-business", new Object[0]), number));
                    }
                }
            }
        }

    }

    /**
     * 审核检查当期及之后是否生成折旧汇总凭证
     */
    private void checkDepreSumHasVoucher() {
        // Maps a depreciation summary id to its book, so summaries with vouchers can be traced
        // back to books.
        Map<Long, Long> depreSumMap = new HashMap<>(params.size());
        // 核算组织开启：是否允许同期间合并生成多笔凭证
        Map<Long, Boolean> orgId2SumMutilVou = new HashMap<>(params.size());
        // 各账簿卡片的最小入账期间
        Map<Long, Long> bookIdToPeriodIdMap = new HashMap<>(params.size());

        for (FinCardValidatorParam param : params) {
            DynamicObject realCard = param.getRealCard();
            // Split cards are left out when collecting books. The case-insensitive compare also
            // accepts "split".
            if ("SPLIT".equalsIgnoreCase(realCard.getString("sourceflag"))) {
                // 拆分生成的卡片无需校验
                continue;
            }

            DynamicObject finCard = param.getFinCard();

            // 判断核算组织是否开启：是否允许同期间合并生成多笔凭证
            boolean enableSumMutilVoucher = false;
            Long orgId = finCard.getLong(Fa.id("org"));
            if (orgId2SumMutilVou.get(orgId) != null) {
                enableSumMutilVoucher = orgId2SumMutilVou.get(orgId);
            } else {
                enableSumMutilVoucher = SystemParamHelper.getBooleanParam("enable_sum_mutil_voucher", orgId, false);
                orgId2SumMutilVou.put(orgId, enableSumMutilVoucher);
            }
            // Orgs that allow several vouchers per period add no books here.
            if (enableSumMutilVoucher) {
                continue;
            }

            long assetBookId = finCard.getLong(Fa.id("assetbook"));
            long periodId = finCard.getLong(Fa.id("period"));
            Long minPeriodId = bookIdToPeriodIdMap.get(assetBookId);
            // Keeps the smallest period per book. Cards in periods 205 and 203 on one book leave
            // 203.
            if (minPeriodId != null && periodId >= minPeriodId) {
                continue;
            }
            bookIdToPeriodIdMap.put(assetBookId, periodId);
        }

        if (bookIdToPeriodIdMap.isEmpty()) {
            return;
        }

        // 取所有账簿中最小的期间作为查询起点
        Long minPeriodId = bookIdToPeriodIdMap.values().stream().min(Comparator.comparing(v -> v)).orElse(0L);
        // Queries from the smallest period across all books. Rows are then filtered against each
        // book's own minimum: with book A at 203 and book B at 207, a B summary in 205 is dropped.
        final QFilter[] filters = new QFilter[]{new QFilter("assetbook", "in", bookIdToPeriodIdMap.keySet()),
                new QFilter("period", ">=", minPeriodId)};
        final String selectFields = Fa.comma("id", "assetbook", "period");
        final DynamicObjectCollection depreSumList = QueryServiceHelper.query("fa_depre_sum", selectFields, filters);
        for (DynamicObject depreSum : depreSumList) {
            long bookId = depreSum.getLong("assetbook");
            long periodId = depreSum.getLong("period");
            Long beginPeriodId = bookIdToPeriodIdMap.get(bookId);
            if (periodId >= beginPeriodId) {
                // 折旧汇总期间不早于该账簿卡片的最小入账期间时才需要校验
                depreSumMap.put(depreSum.getLong("id"), bookId);
            }
        }

        final List<Object> depreSumIds = Arrays.asList(depreSumMap.keySet().toArray());
        // Returns the summary ids that have vouchers. Through depreSumMap they become the affected
        // books.
        final Set<Long> hasVoucher = FaDepreUtil.hasVoucher(depreSumIds, "fa_depre_sum");

        // 折旧汇总已生成凭证的账簿
        Set<Long> hasVoucherBookSet = hasVoucher.stream().map(depreSumMap::get).collect(Collectors.toSet());

        for (int i = 0; i < params.size(); i++) {
            FinCardValidatorParam param = params.get(i);
            DynamicObject finCard = param.getFinCard();
            long assetBookId = finCard.getLong(Fa.id("assetbook"));
            // Every param on an affected book gets the message, including those skipped while the
            // books were collected.
            if (hasVoucherBookSet.contains(assetBookId)) {
                this.addErrMsg(i, ResManager.loadKDString("当期或后续期间折旧汇总已生成凭证，操作失败。",
                        "FinCardValidator_3", "fi-fa-business", new Object[0]));
            }
        }
    }

    /**
     * 校验财务卡片是否原始数据与“新增当期支持做拆分”开关是否匹配
     *
     * @param isUnAudit 是否反审核，反审核时合并生成的卡片不校验
     */
    private void checkIsOriginalData(boolean isUnAudit) {
        Set<Long> finCardIds = new HashSet<>(params.size());
        Set<Long> orgIds = new HashSet<>(params.size());
        for (FinCardValidatorParam param : params) {
            DynamicObject finCard = param.getFinCard();
            finCardIds.add(finCard.getLong("id"));
            orgIds.add(finCard.getLong(Fa.id("org")));
        }
        // An empty batch has nothing to check.
        if (CollectionUtils.isEmpty(finCardIds)) {
            return;
        }
        // 是否启用:新增当期支持做拆分
        Map<Long, Boolean> orgBillParamMap = FaAssetBookDataUpgradeLogUtils.enableCurPeriodSplit(orgIds);
        SqlBuilder sqlBuilder = new SqlBuilder();
        // Reads the original-data flag directly from the table for every card in the batch.
        sqlBuilder.append("select fid,foriginaldata from t_fa_card_fin where ", new Object[0]);
        sqlBuilder.appendIn("fid", finCardIds.toArray());
        Map<Long, Boolean> finOriginalMap = new HashMap<>(params.size());
        if (!finCardIds.isEmpty()) {
            DataSet dataSet = DB.queryDataSet(this.getClass().getName(), DBRoute.of("fa"), sqlBuilder);
            try {
                for (Row row : dataSet) {
                    finOriginalMap.put(row.getLong("fid"), row.getBoolean("foriginaldata"));
                }
            } finally {
                if (dataSet != null) {
                    dataSet.close();
                }
            }
        }

        int i = 0;
        for (FinCardValidatorParam param : params) {
            DynamicObject finCard = param.getFinCard();
            DynamicObject realCard = param.getRealCard();
            // 合并产生的卡片不校验
            if (isUnAudit && realCard.getBoolean("mergedcard")) {
                // i advances before continue, keeping the index aligned with params.
                i++;
                continue;
            }
            Long orgId = finCard.getLong(Fa.id("org"));
            // An org missing from the parameter map counts as the switch being off.
            Boolean curPeriodSplitEnable = orgBillParamMap.get(orgId) == null ? Boolean.FALSE
                    : orgBillParamMap.get(orgId);
            Long finCardId = finCard.getLong("id");
            Boolean originalData = finOriginalMap.get(finCardId);
            // A card with no row in the table, for example one not yet saved, is skipped.
            if (originalData == null) {
                i++;
                continue;
            }
            // “新增当期支持做拆分” 启用时，只有原始财务卡片才能进行审核、反审核操作。
            // “新增当期支持做拆分” 禁用时，只有非原始财务卡片才能进行审核、反审核操作。
            if (!originalData && curPeriodSplitEnable) {
                // The switch on allows only original cards, and the switch off allows only
                // non-original ones, so exactly one of the two conditions can fire.
                addErrMsg(i, ResManager.loadKDString("“新增当期支持做拆分”开关打开，只有原始财务卡片才能进行审核、反审核操作。",
                        "FinCardValidator_76", "fi-fa-business", new Object[0]));
            }
            if (originalData && !curPeriodSplitEnable) {
                addErrMsg(i, ResManager.loadKDString("“新增当期支持做拆分”开关关闭，只有非原始财务卡片才能进行审核、反审核操作。",
                        "FinCardValidator_77", "fi-fa-business", new Object[0]));
            }
            i++;
        }
    }

    /**
     * 查询财务卡片是否生成凭证
     */
    private void checkFinCardHasVoucher() {
        List<Object> finCardIdList = new ArrayList<>(params.size());
        for (FinCardValidatorParam param : params) {
            DynamicObject finCard = param.getFinCard();
            long finCardId = finCard.getLong("id");
            finCardIdList.add(finCardId);
        }
        IFaFinCardDao dao = FaFinCardDaoFactory.getInstance();
        // Maps each financial card to the card it was derived from. Those source ids are added to
        // the voucher lookup.
        Map<Long, Long> finId2OriFinIdMap = dao.findOriIdsByFinIds(finCardIdList);
        // 加入来源财务卡片id一并校验
        if(finId2OriFinIdMap != null && !finId2OriFinIdMap.isEmpty()){
            for (Long oriFinId : finId2OriFinIdMap.values()) {
                // Zero, null and ids already in the list are skipped, so each id is looked up
                // once.
                if (oriFinId != null && oriFinId != 0 && !finCardIdList.contains(oriFinId)) {
                    finCardIdList.add(oriFinId);
                }
            }
        }
        // One query covers both the batch cards and their source cards.
        Set<Long> hasVoucherFinCardIdSet = FaDepreUtil.hasVoucher(finCardIdList, "fa_card_fin");
        for (int i = 0; i < params.size(); i++) {
            FinCardValidatorParam param = params.get(i);
            DynamicObject finCard = param.getFinCard();
            long finCardId = finCard.getLong("id");

            // 查询当前财务卡片的来源id
            Long oriFinId = finId2OriFinIdMap.get(finCardId);
            // A card fails when it or its source card has a voucher.
            if (hasVoucherFinCardIdSet.contains(finCardId)
                    || (oriFinId != null && oriFinId != 0 && hasVoucherFinCardIdSet.contains(oriFinId))) {
                this.addErrMsg(i, ResManager.loadKDString("财务卡片已生成凭证，操作失败。", "FinCardValidator_58",
                        "fi-fa-business", new Object[0]));
            }
        }
    }

    /**
     * 校验存在后续业务
     *
     * @param param 校验参数
     * @return 校验结果 在 Optional 容器里的错误信息
     */
    private Optional<String> checkFutureBiz(FinCardValidatorParam param) {
        DynamicObject realCard = param.getRealCard();
        DynamicObject finCard = param.getFinCard();
        Set<Object> realCardPkSet = new HashSet<>(16);
        // Collects every real card id that shares this card's masterid, so business on any version
        // is found.
        DataSet dataSet = QueryServiceHelper.queryDataSet(FinCardValidator.class.getName(), "fa_card_real", "id",
                new QFilter[]{new QFilter("masterid", "=", realCard.getLong("masterid"))}, null);
        try {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                realCardPkSet.add(row.getLong("id"));
            }
        } finally {
            dataSet.close();
        }
        Object orgId = finCard.get("org.id");
        // The checker gets the org, the collected real card ids and the REAL_FIN_CHG detail type,
        // with setFromFin set before check() runs.
        FutureBizChecker futureBizChecker = new FutureBizChecker(null, orgId, realCardPkSet, null,
                BusyTypeDetailEnum.REAL_FIN_CHG);
        futureBizChecker.setFromFin(true);
        return futureBizChecker.check();
    }

    private Map<String, String> checkFutureBiz(Long orgId, List<FinCardValidatorParam> params) {
        // Master ids of the org's cards. The query below expands them to every real card version
        // with its number.
        Set<Object> realCardPkSet = params.stream().map(v -> v.getRealCard().getLong("masterid")).collect(Collectors.toSet());

        Map<Object, String> realId2Number = new HashMap<>(params.size());
        DataSet dataSet = QueryServiceHelper.queryDataSet(FinCardValidator.class.getName(), "fa_card_real",
                Fa.comma("id", "number"), new QFilter[]{new QFilter("masterid", "in", realCardPkSet)}, null);
        try {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                realId2Number.put(row.getLong("id"), row.getString("number"));
            }
        } finally {
            dataSet.close();
        }

        FutureBizChecker futureBizChecker = new FutureBizChecker(null, orgId, null,
                BusyTypeDetailEnum.REAL_FIN_CHG, realId2Number);
        futureBizChecker.setFromFin(true);
        // checkMap returns messages keyed by real card number, which unaudit maps back to indexes
        // through realCardIndexMap.
        return futureBizChecker.checkMap();
    }

    /**
     * 是否存在后续业务的变更单、部分终止单
     *
     * @param params 校验参数
     * @return 存在租赁变更单、租赁部分终止单的实物卡片编码
     */
    private Tuple<Set<String>, Set<String>> existLeaseBill(List<FinCardValidatorParam> params) {
        // 找出租赁合同id->实物卡片number的对应关系
        final Map<Long, String> srcBillId2Number = new HashMap<>(params.size());
        final Set<Object> leaseContractIds = new HashSet<>(params.size());
        for (FinCardValidatorParam param : params) {
            DynamicObject realCard = param.getRealCard();

            // 只处理源单为租赁合同或租赁合同初始化的卡片
            String srcBillEntityName = realCard.getString("srcbillentityname");
            // Only real cards whose source bill is a lease contract or an initial lease contract
            // are considered.
            if (!"fa_lease_contract".equals(srcBillEntityName) && !"fa_lease_contract_init".equals(srcBillEntityName)) {
                continue;
            }

            Long srcBillId = realCard.getLong("srcbillid");
            leaseContractIds.add(srcBillId);

            // Two cards from one contract keep the last number written.
            srcBillId2Number.put(srcBillId, realCard.getString("number"));
        }

        final Set<String> changeBillContractNumbers = new HashSet<>(srcBillId2Number.size());
        final Set<String> partTerContractNumbers = new HashSet<>(srcBillId2Number.size());
        // With no lease-sourced cards, both empty sets are returned and no lease query runs.
        if (leaseContractIds.isEmpty()) {
            return new Tuple<>(changeBillContractNumbers, partTerContractNumbers);
        }

        // The result keys are contract ids that have change bills. Each one is turned back into a
        // real card number.
        Map<Long, String> result = LeaseFutureBizChecker.existFutureLeaseChangeBill(null, leaseContractIds, null, null);

        result.forEach((k, v) -> changeBillContractNumbers.add(srcBillId2Number.get(k)));

        QFilter qFilter = new QFilter("leasecontract", "in", leaseContractIds);
        Set<Long> leasePartTerContractIds = LeaseFutureBizChecker.getLeasePartTerContractIds(new QFilter[]{qFilter});
        // Contract ids with partial termination bills are turned into numbers the same way.
        leasePartTerContractIds.forEach(k -> partTerContractNumbers.add(srcBillId2Number.get(k)));

        return new Tuple<>(changeBillContractNumbers, partTerContractNumbers);
    }

    /**
     * 校验初始化卡片的本年累计折旧
     *
     * @param i     索引
     * @param param 参数
     */
    private void checkInitBizPeriod(int i, FinCardValidatorParam param) {
        DynamicObject finCard = param.getFinCard();
        long assetBookId = finCard.getLong(Fa.id("assetbook"));
        Map<Object, DynamicObject> assetBookCache = getAssetBookCache();
        // The book comes from the cache. Its start period and that period's number decide whether
        // this year's depreciation is allowed.
        DynamicObject assetBook = assetBookCache.get(assetBookId);
        // 本年累计折旧金额
        BigDecimal addUpYearDepre = finCard.getBigDecimal("addupyeardepre");
        // 账簿启用期间
        DynamicObject enablePeriod = assetBook.getDynamicObject("startperiod");
        // 启用期间id
        Long periodId = (Long) enablePeriod.getPkValue();
        // 账簿启用的期号
        int periodNumber = PeriodUtil.getPeriodNumberById(periodId);
        // 账簿启用的期号如果是1期，本年累计折旧金额必须为0
        if (periodNumber == 1 && addUpYearDepre.compareTo(BigDecimal.ZERO) != 0) {
            // For example, a start period numbered 1 with a year amount of 500 fails, while any
            // other period number accepts it.
            this.addErrMsg(i, ResManager.loadKDString("账簿启用期间为1期时，不允许录入本年累计折旧。",
                    "FinCardValidator_59", "fi-fa-business", new Object[0]));
        }

    }

    /**
     * 校验初始化卡片记账日期与账簿启用期间开始日期、资本化日期的关系
     *
     * @param i     索引
     * @param param 参数
     */
    private void checkRealFinDate(int i, FinCardValidatorParam param) {
        DynamicObject initCard = param.getFinCard();
        long bookId = initCard.getLong(Fa.id("assetbook"));
        Map<Object, DynamicObject> bookCache = getAssetBookCache();
        DynamicObject assetBook = bookCache.get(bookId);
        Date finRecordingPeriod = initCard.getDate("finaccountdate");
        Date capitDate = initCard.getDate("capitdate");
        // The start date is cached per period primary key, so each book's start period is loaded
        // at most once.
        Date enableStartPeriod = getTypePeriodStartDate(initCard, assetBook);
        SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);
        if (finRecordingPeriod != null) {
            // An initial card's entry date must be strictly before the book's start date. An equal
            // date fails.
            if (DateUtil.compareShortDate(enableStartPeriod,finRecordingPeriod) <= 0) {
                this.addErrMsg(i, String.format(
                        ResManager.loadKDString("记账日期“%1$s”应早于资产账簿启用期间的开始日期“%2$s”。",
                                "FinCardValidator_61", "fi-fa-business", new Object[0]),
                        dateFormat.format(finRecordingPeriod), dateFormat.format(enableStartPeriod)));
            }
            // The same entry-date against capitalization-date rule as ordinary cards, with the
            // message loaded from another resource group.
            if(capitDate!=null && DateUtil.compareShortDate(finRecordingPeriod, capitDate) < 0){
                this.addErrMsg(i, ResManager.loadKDString("记账日期不能早于资本化日期。", "FaInitFinCardSaveOp_19", "fi-fa-opplugin", new Object[0]));
            }
        }
    }

    /**
     * 获取存在辅账簿的核算组织
     *
     * @return 核算组织id集合
     */
    private Set<Long> getHasOtherBookOrgIds() {
        Set<Long> hasOtherBookOrgIds = new HashSet<>(16);
        // Books with status "D" and tax-depreciation books are removed first, so they never mark
        // an org.
        List<DynamicObject> noAbandonTaxBooks = getAssetBookCache().values().stream().filter(
                v -> !"D".equals(v.getString("status")) && !v.getBoolean(FinSwitchConstants.depreUseTaxdepre))
                .collect(Collectors.toList()); // 过滤状态为D的账簿和税务折旧账簿
        for (DynamicObject book : noAbandonTaxBooks) {
            boolean isMainBook = book.getBoolean("ismainbook");
            // Any remaining non-main book marks its org, which save then uses to block new asset
            // cards.
            if (!isMainBook) {
                hasOtherBookOrgIds.add(book.getLong(Fa.id("org")));
            }
        }
        return hasOtherBookOrgIds;
    }

    /**
     * 查询资产账簿信息
     *
     * @return 资产账簿信息
     */
    private Map<Object, DynamicObject> getAssetBookCache() {
        // Only the first call queries. Later calls return the same map even after other methods
        // change params' cards.
        if (this.assetBookCache != null) {
            return this.assetBookCache;
        }
        Set<Long> orgIdSet = new HashSet<>(params.size());
        for (FinCardValidatorParam param : params) {
            DynamicObject finCard = param.getFinCard();
            long orgId = finCard.getLong(Fa.id("org"));
            orgIdSet.add(orgId);
        }

        // Loads all books of every org in the batch in one query, keyed by primary key.
        this.assetBookCache = BusinessDataServiceHelper.loadFromCache("fa_assetbook",
                new QFilter("org", "in", orgIdSet).toArray());
        return this.assetBookCache;
    }

    /**
     * 获取对应卡片的资产类别中的资产政策
     *
     * @param index 索引
     * @param param 参数
     * @return 资产政策分录
     */
    private AssetPolicyEntryModel getAssetPolicyCacheRow(int index, FinCardValidatorParam param) {
        DynamicObject finCard = param.getFinCard();
        Map<Object, DynamicObject> bookCache = getAssetBookCache();
        Long assetBookId = finCard.getLong(Fa.id("assetbook"));
        DynamicObject assetBook = bookCache.get(assetBookId);

        DynamicObject finAssetCat = finCard.getDynamicObject("assetcat");
        // Without a book or a category, no policy lookup is made and no message is added.
        if (assetBook == null || finAssetCat == null) {
            return null;
        }

        // 资产政策
        long depreSystemId = assetBook.getLong(Fa.id("depresystem"));
        // A book with no depreciation system gets this message, and the policy checks are skipped.
        if (depreSystemId == 0) {
            this.addErrMsg(index, ResManager.loadKDString("资产账簿未关联资产政策。", "FinCardValidator_62",
                    "fi-fa-business", new Object[0]));
            return null;
        }

        String assetCatLongNumber = finAssetCat.getString("longnumber");
        // The policy entry is found by the category's longnumber within the book's depreciation
        // system.
        AssetPolicyEntryModel policyEntryModel = AssetPolicyHelper.getAssetPolicyEntryModelById(depreSystemId,
                assetCatLongNumber);
        boolean isImport = finCard.containsProperty("isimport") && finCard.getBoolean("isimport");
        // Import cards with no matching policy get no message, but still return null.
        if (policyEntryModel == null && !isImport) { // 导入时不校验
            this.addErrMsg(index, String.format(ResManager.loadKDString("根据资产类别（财务）“%s”找不到折旧政策。", "AssetPolicyUtil_0", "fi-fa-business",
                    new Object[0]), finAssetCat.getString("name")));
            return null;
        }
        return policyEntryModel;
    }

    /*
     * 获取财务卡片的资产类别，资产卡片场景下为空时取实物卡片的资产类别
     * */
    private DynamicObject getAssetCatFromFinCard(FinCardValidatorParam param) {
        DynamicObject finCard = param.getFinCard();
        DynamicObject assetCat = finCard.getDynamicObject("assetcat");
        if (assetCat == null && this.isAssetCard) {
            DynamicObject realCard = param.getRealCard();
            if (realCard != null) {
                assetCat = realCard.getDynamicObject("assetcat");
            }
        }
        return assetCat;
    }

    /**
     * 资产类别一致性校验
     * 参数"允许资产类别与资产类别（财务）不一致"为false情况下，实物卡片资产类别与财务卡片资产类别必须一致
     *
     * @param index 索引
     * @param param 参数
     */
    private void checkAssetCatConsistency(int index, FinCardValidatorParam param) {
        DynamicObject finCard = param.getFinCard(); // 财务卡片
        DynamicObject realCard = param.getRealCard(); // 实物卡片

        if (finCard == null || realCard == null) {
            return;
        }

        // 参数处理 **资产组织级启用参数**
        final Long orgId = param.getOrgId();
        // When the org parameter allows the two categories to differ, nothing is compared.
        if (FaBillParamUtils.getBooleanValueV2(orgId, null, null, "allowAssetCatDifferent")) {
            return;
        }

        DynamicObject finAssetCat = finCard.getDynamicObject("assetcat"); // 财务资产类别
        Object assetCat = realCard.get("assetcat"); // 实物资产类别
        long realCatId = 0;
        // assetcat may be a loaded object or a raw id, depending on how the real card was built.
        if (assetCat instanceof DynamicObject) {
            DynamicObject realAssetCat = realCard.getDynamicObject("assetcat");
            realCatId = realAssetCat.getLong("id");
        } else {
            realCatId = realCard.getLong("assetcat");
        }

        // 一致性比较 **为空时不进行校验**
        if (finAssetCat == null || realCatId == 0) {
            // An empty category on either side skips the comparison.
            return;
        }
        long finCatId = finAssetCat.getLong("id");
        if (finCatId != realCatId) {
            this.addErrMsg(index,
                    ResManager.loadKDString("参数“允许资产类别与资产类别（财务）不一致”未开启，资产类别与资产类别（财务）必须保持一致。",
                            "FinCardValidator_94", "fi-fa-business", new Object[0]));
        }
    }

    /**
     * 附加错误信息到errorInfo
     *
     * @param index 原始参数的索引
     * @param msg   错误信息
     */
    private void addErrMsg(int index, String msg) {
        // Creates the list on the first message for an index. Repeated messages are kept, not
        // deduplicated.
        List<String> msgList = this.errorInfo.computeIfAbsent(index, v -> new ArrayList<>());
        msgList.add(msg);
    }

    /**
     * 根据实物卡片来源标志，校验租赁合同下推的财务卡片关键字段是否被修改，以及是否通过新增导入
     *
     * @param index 索引
     * @param param 参数
     */
    protected void checkUpdateFinCard4LeaseContract(int index, FinCardValidatorParam param) {
        // 财务卡片
        final DynamicObject finCard = param.getFinCard();
        // 实物卡片
        final DynamicObject realCard = param.getRealCard();
        // 库内卡片判断
        boolean isAdd = finCard.getDataEntityState().getFromDatabase();

        // A null real card counts as an empty source flag, so neither lease branch matches.
        Object realCardSourceFlag = realCard == null ? "" : realCard.get("sourceflag");
        // isAdd holds getFromDatabase, so this branch covers cards already stored and the else
        // branch covers new cards.
        if (isAdd) {
            // 只有租赁合同下推的卡片的财务卡片做校验；其他除外
            if (SourceFlagEnum.INITLEASECONTRACT.name().equals(realCardSourceFlag)
                    || SourceFlagEnum.LEASECONTRACT.name().equals(realCardSourceFlag)) {
                final long finCardId = finCard.getLong("id");
                String queryField = String.join(",", "originalval", "preusingamount", "depredamount", "accumdepre",
                        "addupyeardepre", Fa.dot("depreuse", "id"));
                // Stored values are read by id and compared with the in-memory card. The
                // BigDecimal compareTo ignores scale, so 100 and 100.00 count as equal.
                DynamicObject finCardByData = QueryServiceHelper.queryOne("fa_card_fin", queryField,
                        new QFilter[]{new QFilter("id", "=", finCardId)});

                // 初始化租赁合同下推的卡片，以下字段禁止修改
                if (SourceFlagEnum.INITLEASECONTRACT.name().equals(realCardSourceFlag)) {
                    // Initial-lease cards protect original value, usage, depreciated count,
                    // accumulated and yearly depreciation, and depreciation use.
                    if (finCardByData.getBigDecimal("originalval").compareTo(finCard.getBigDecimal("originalval")) != 0) {
                        this.addErrMsg(index, ResManager.loadKDString("初始化租赁合同下推的初始化财务卡片，资产原值不能修改。",
                                "FinCardValidator_64", "fi-fa-business", new Object[0]));
                    }
                    if (finCardByData.getBigDecimal("preusingamount").compareTo(finCard.getBigDecimal("preusingamount")) != 0) {
                        this.addErrMsg(index, ResManager.loadKDString("初始化租赁合同下推的初始化财务卡片，预计使用期间不能修改。",
                                "FinCardValidator_65", "fi-fa-business", new Object[0]));
                    }
                    if (finCardByData.getBigDecimal("depredamount").compareTo(finCard.getBigDecimal("depredamount")) != 0) {
                        this.addErrMsg(index, ResManager.loadKDString("初始化租赁合同下推的初始化财务卡片，已折旧期间不能修改。",
                                "FinCardValidator_66", "fi-fa-business", new Object[0]));
                    }
                    if (finCardByData.getBigDecimal("accumdepre").compareTo(finCard.getBigDecimal("accumdepre")) != 0) {
                        this.addErrMsg(index, ResManager.loadKDString("初始化租赁合同下推的初始化财务卡片，累计折旧不能修改。",
                                "FinCardValidator_67", "fi-fa-business", new Object[0]));
                    }
                    if (finCardByData.getBigDecimal("addupyeardepre")
                            .compareTo(finCard.getBigDecimal("addupyeardepre")) != 0) {
                        this.addErrMsg(index, ResManager.loadKDString("初始化租赁合同下推的初始化财务卡片，本年累计折旧不能修改。",
                                "FinCardValidator_68", "fi-fa-business", new Object[0]));
                    }
                    if (finCardByData.getLong(Fa.dot("depreuse", "id")) != finCard
                            .getLong(Fa.dot("depreuse", "id"))) {
                        this.addErrMsg(index, ResManager.loadKDString("初始化租赁合同下推的初始化财务卡片，折旧用途不能修改。",
                                "FinCardValidator_69", "fi-fa-business", new Object[0]));
                    }
                } else {
                    // Lease-contract cards protect only original value, expected usage and
                    // depreciation use.
                    if (finCardByData.getBigDecimal("originalval").compareTo(finCard.getBigDecimal("originalval")) != 0) {
                        this.addErrMsg(index, ResManager.loadKDString("租赁合同下推的财务卡片，资产原值不能修改。",
                                "FinCardValidator_70", "fi-fa-business", new Object[0]));
                    }
                    if (finCardByData.getBigDecimal("preusingamount").compareTo(finCard.getBigDecimal("preusingamount")) != 0) {
                        this.addErrMsg(index, ResManager.loadKDString("租赁合同下推的财务卡片，预计使用期间不能修改。",
                                "FinCardValidator_71", "fi-fa-business", new Object[0]));
                    }
                    if (finCardByData.getLong(Fa.dot("depreuse", "id")) != finCard
                            .getLong(Fa.dot("depreuse", "id"))) {
                        this.addErrMsg(index, ResManager.loadKDString("租赁合同下推的财务卡片，折旧用途不能修改。",
                                "FinCardValidator_72", "fi-fa-business", new Object[0]));
                    }
                }
            }
        } else {
            // New cards from either lease source are rejected outright, because they must come
            // from a push-down.
            if (SourceFlagEnum.INITLEASECONTRACT.name().equals(realCardSourceFlag)) {
                this.addErrMsg(index, ResManager.loadKDString("初始化租赁合同下推的初始化财务卡片不能通过新增导入，请在初始化实物卡片中下推生成。",
                        "FinCardValidator_73", "fi-fa-business", new Object[0]));
            } else if (SourceFlagEnum.LEASECONTRACT.name().equals(realCardSourceFlag)) {
                this.addErrMsg(index, ResManager.loadKDString("租赁合同下推的财务卡片不能通过新增引入。",
                        "FinCardValidator_74", "fi-fa-business", new Object[0]));
            }
        }
    }

    /***
     * 获取资产账簿启用期间的开始日期
     * @param finCard 财务卡片
     * @param assetBook 资产账簿
     * @return 日期
     */
    private Date getTypePeriodStartDate(DynamicObject finCard, DynamicObject assetBook) {
        if (finCard == null) {
            return null;
        }
        // 资产账簿启用期间
        DynamicObject enablePeriod = assetBook.getDynamicObject("startperiod");
        // A book without a start period yields null, and the date comparison in checkRealFinDate
        // then receives it.
        if (enablePeriod == null) {
            return null;
        }
        Object enablePeriodPk = enablePeriod.getPkValue();
        // Cached per period primary key. A null begin date is never cached, so it is looked up
        // again next time.
        Date enableDate = enablePeriodMapCache.get(enablePeriodPk);
        if (enableDate != null) {
            return enableDate;
        }
        DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache(enablePeriodPk, "bd_period");
        if (period == null) {
            return null;
        }
        enableDate = period.getDate("begindate");
        enablePeriodMapCache.put(enablePeriodPk, enableDate);
        return enableDate;
    }

    private DataSet getDataSet(String algoKey, DBRoute dbRoute, SqlBuilder sql) {
        // Runs the query named by algoKey on the given route. The caller must close the returned
        // DataSet.
        return DB.queryDataSet(algoKey, dbRoute, sql);
    }

    /**
     * 校验折旧方法
     */
    private void checkDepreMethod() {
        // Ids of every day-type method, used for the lease-parameter check below.
        final Set<Object> dayTypeDepreIds = FaChangeBillUtil.getAllTypeIsDayDepre();
        final Boolean noLeaseCardWithDayDepre = FaBillParamUtils.getBooleanValue(null, null, null,
                "NO_LEASE_CARD_WITH_DAY_DEPRE");

        // 折旧方法id与类型的映射
        Map<Long, String> depreMethodTypeMap = DepreMethodHelper.queryAllDepreMethodTypeMap();

        // i is advanced on every path, including the null real card skip, so indexes stay aligned.
        int i = 0;
        for (FinCardValidatorParam validatorParam : params) {
            final DynamicObject finCard = validatorParam.getFinCard();
            final DynamicObject realCard = validatorParam.getRealCard();
            if (realCard == null) {
                i++;
                continue;
            }
            final String sourceFlag = realCard.getString("sourceflag");

            final Long depreMethodId = finCard.getLong(Fa.id("depremethod"));
            // The type string comes from the shared map. An id missing from it gives null and
            // matches neither type check.
            String methodType = depreMethodTypeMap.get(depreMethodId);
            // 折旧方法类型为"52"时
            if ("52".equals(methodType)) {
                BigDecimal preUsingAmount = finCard.getBigDecimal("preusingamount");
                int useMonth = finCard.getInt("usemonth");
                // A null expected usage counts as zero. Each value is reduced to its sign.
                int preUsingSign = preUsingAmount == null ? 0 : preUsingAmount.compareTo(BigDecimal.ZERO);
                int useMonthSign = Integer.compare(useMonth, 0);
                // Valid when neither value is negative and both are zero or both positive. For
                // example, 60 with 12 passes, 0 with 0 passes, and 60 with 0 fails.
                boolean valid = preUsingSign >= 0 && useMonthSign >= 0
                        && ((preUsingSign > 0) == (useMonthSign > 0));
                // 预计寿命和使用月数须同时大于0或同时为0，否则报错
                if (!valid) {
                    DynamicObject depreMethod = finCard.getDynamicObject("depremethod");
                    String methodName = depreMethod != null ? depreMethod.getString("name") : "";
                    this.addErrMsg(i, String.format(
                            ResManager.loadKDString("折旧方法为“%s”时，“预计寿命”与“使用月数”须同时大于0或同时为0。",
                                    "FinCardValidator_92", "fi-fa-business", new Object[0]),methodName));
                }
            }
            // 非租赁合同下推的实物卡片
            if (!SourceFlagEnum.LEASECONTRACT.name().equals(sourceFlag)
                    && !SourceFlagEnum.INITLEASECONTRACT.name().equals(sourceFlag) && !noLeaseCardWithDayDepre
                    && dayTypeDepreIds.contains(depreMethodId)) {
                // A non-lease card with a day-type method is rejected unless
                // NO_LEASE_CARD_WITH_DAY_DEPRE is on.
                this.addErrMsg(i, ResManager.loadKDString("非合同下推的卡片，请先开启“非租赁资产使用按日折旧方法”参数，才能支持按日折旧法。",
                        "FaFinCardCommonValidator_4", "fi-fa-business", new Object[0]));
            }
            i++;
        }

    }

}
