/*
 * Fills in the capitalization date and related derived fields on financial asset cards that still
 * lack one, working through one asset book (org plus depreciation use) at a time. The public entry
 * points take a shared distributed lock. upgradeByBook then records progress in an upgrade log
 * keyed by org, depreciation use and purpose, and loads shared reference data once into an
 * UpgradeContext. It splits the affected real card master ids into batches of up to 2000 and runs
 * each batch on the thread service, with at most five in flight. Each batch goes through
 * upgradeWithCard and processBatch, which read physical card and policy data and write the results
 * in their own transaction; the batch tasks only read the context after prepareData has filled it.
 */
package kd.fi.fa.business.service;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.fa.business.depreciation.SystemDepreMethod;
import kd.fi.fa.business.finbd.policy.AssetPolicyEntryModel;
import kd.fi.fa.business.finbd.policy.AssetPolicyHelper;
import kd.fi.fa.business.po.FaAssetBookDataUpgradeLogPo;
import kd.fi.fa.business.po.FaDataUpgradeStatus;
import kd.fi.fa.business.utils.FaAssetBookDataUpgradeLogUtils;
import kd.fi.fa.common.batch.ThreadBatchResult;

public class FinCardCapitDateUpgradeService {

    private static final Log logger = LogFactory.getLog(FinCardCapitDateUpgradeService.class);
    /**
     * Used as the query name for the card, physical card and reference data queries below.
     */
    private final String algoKey = "fi.fa.upgrade.FinCardCapitDateUpgradeService";
    private final DBRoute dbRoute = DBRoute.of("fa");

    /**
     * Upper bound on real card master ids per submitted batch; also the initial capacity of the
     * per-batch collections.
     */
    private final static int MAX_BATCH_SIZE = 2000;

    /**
     * Total row count of t_fa_card_fin above which upgrade(false) does nothing; checkCardCount
     * compares against it.
     */
    private static final int UPGRADE_DATA_LIMIT = 8000000;

    /**
     * tryLock does not wait: if another holder of the same lock is running, this throws at once
     * instead of queuing. Passing true skips the card count limit, so a user-triggered run always
     * processes every book.
     */
    public void upgradeFromUser() {
        try (DLock lock = DLock.create("fi.fa.upgradeCard")) {
            if (!lock.tryLock()) {
                throw new KDBizException(
                    ResManager.loadKDString("存在前序升级任务未完成，请稍后检查升级状态后重试", "FinCardCapitDateUpgradeService_1", "fi-fa-business"));
            }
            this.upgrade(true);
        }
    }

    /**
     * Shares the lock name with upgradeFromUser, so a whole-data-center run and a single-book run
     * never overlap through these entry points. The boxed ids are unboxed when passed to
     * upgradeByBook.
     */
    public void upgradeByBookFromUser(Long org, Long depreuse) {
        try (DLock lock = DLock.create("fi.fa.upgradeCard")) {
            if (!lock.tryLock()) {
                throw new KDBizException(
                    ResManager.loadKDString("存在前序升级任务未完成，请稍后检查升级状态后重试", "FinCardCapitDateUpgradeService_1", "fi-fa-business"));
            }
            this.upgradeByBook(org, depreuse);
        }
    }


    /**
     * Books are processed one after another in query order. upgradeByBook rethrows on failure, so
     * an error in one book stops the remaining books in this call; books already marked SUCCESS
     * are skipped cheaply on the next run.
     */
    public void upgrade(boolean skipDataLimitCheck) {
        if (!skipDataLimitCheck) {
            boolean overLimit = checkCardCount();
            if (overLimit) {
                logger.warn("当前数据中心财务卡片数据超过升级限制[{}]，不执行升级程序。", UPGRADE_DATA_LIMIT);
                return;
            }
        }

        DataSet bookDataSet = DB.queryDataSet("FinCardCapitDateUpgradeService.queryBook", dbRoute,
            "select forgid,fdepreuse from t_fa_assetbook");
        try {
            for (Row row : bookDataSet) {
                Long orgId = row.getLong("forgid");
                Long depreUseId = row.getLong("fdepreuse");
                this.upgradeByBook(orgId, depreUseId);
            }
        } finally {
            if (bookDataSet != null) {
                bookDataSet.close();
            }
        }
    }


    /**
     * The log decides rerun behaviour: no record inserts a DOING record and runs, SUCCESS returns
     * immediately, and any other status reuses the existing log id and runs again. Rerunning is
     * possible because only cards whose fcapitdate is still null are selected.
     */
    public void upgradeByBook(long orgId, long depreuseId) {
        // 查询升级任务的状态，成功结束不在执行，其他状态重新执行
        long logId = 0l;
        FaDataUpgradeStatus upStatus = FaAssetBookDataUpgradeLogUtils
            .queryByPurposeByDB(orgId, depreuseId, "upgrad_fa_card_fin_capitdate");
        if (upStatus == null) {
            logId = FaAssetBookDataUpgradeLogUtils
                .insertLogByDB(orgId, depreuseId, "upgrad_fa_card_fin_capitdate", "DOING");
        } else if ("SUCCESS".equals(upStatus.getStatus())) {
            return;
        } else {
            logId = upStatus.getId();
        }

        // A fresh context per book, filled before any task is submitted; the batch tasks only read
        // from it afterwards.
        final UpgradeContext ctx = new UpgradeContext();

        try {
            // 准备基础数据即可，不执行更新
            this.prepareData(ctx);
            AtomicInteger totalProcessCnt = new AtomicInteger(0);
            List<Future<ThreadBatchResult>> futures = new ArrayList<>(50);

            // The bounded queue works as a counting semaphore: each submission puts one token and
            // each finished task removes one. The submitting thread therefore blocks once five
            // batches are in flight.
            final int MAX_CONCURRENT_TASKS = 5;  // 最大并发线程数
            final ArrayBlockingQueue<Object> taskQueue = new ArrayBlockingQueue<>(MAX_CONCURRENT_TASKS);
            final Object SLOT = new Object();

            // Selects master ids having at least one card in this book without a capitalization
            // date; all cards of those masters are fetched later per batch.
            DataSet orgAllCardMasterId = DB.queryDataSet("upgradeByBook", dbRoute,
                "select distinct frealcardmasterid from t_fa_card_fin where forg = ? and fdepreuseid = ? and fcapitdate is null",
                new Object[] {orgId, depreuseId});

            try {
                final Set<Long> realCardMasterIds = new HashSet<>(MAX_BATCH_SIZE);
                for (Row row : orgAllCardMasterId) {
                    Long cardid = row.getLong("frealcardmasterid");
                    realCardMasterIds.add(cardid);

                    // A full batch is copied before clearing, because the task captures its own
                    // set while the outer set keeps being reused for the next ids.
                    if (realCardMasterIds.size() >= MAX_BATCH_SIZE) {

                        Set<Long> batch = new HashSet<>(realCardMasterIds);
                        realCardMasterIds.clear();
                        // Blocks here while five tasks hold tokens, which keeps reading the query
                        // result paced to the thread pool.
                        taskQueue.put(SLOT);

                        // 任务提交
                        Future<ThreadBatchResult> future = ThreadService.submit(() -> {
                            // 线程任务
                            int batchIndex = totalProcessCnt.incrementAndGet();
                            try {
                                int processCnt = this.upgradeWithCard(orgId, depreuseId, batch, ctx);
                                logger.info("org={},depreuse={},第{}批数据处理完成，共{}条", orgId, depreuseId, batchIndex, processCnt);
                                return ThreadBatchResult.success(batchIndex, batch.size(), processCnt);
                            } catch (Exception ex) {
                                logger.error("org={},depreuse={},第{}批数据升级任务执行出错", orgId, depreuseId, batchIndex, ex);
                                return ThreadBatchResult.failure(batchIndex, batch.size(), ex);
                            } finally {
                                // Runs on success and failure alike, so a failing batch still
                                // frees its slot and the submitting loop cannot block forever.
                                taskQueue.poll();
                            }
                        }, TaskType.FA_QUERY_UPGRADE, RequestContext.get());

                        futures.add(future);
                    }
                }

                // Submits the leftover ids. For example, 4500 matching master ids give batches of
                // 2000, 2000 and 500.
                if (realCardMasterIds.size() > 0) {
                    Set<Long> batch = new HashSet<>(realCardMasterIds);
                    realCardMasterIds.clear();
                    taskQueue.put(SLOT);

                    // 任务提交
                    Future<ThreadBatchResult> future = ThreadService.submit(() -> {
                        // 线程任务
                        int batchIndex = totalProcessCnt.incrementAndGet();
                        try {
                            int processCnt = this.upgradeWithCard(orgId, depreuseId, batch, ctx);
                            logger.info("org={},depreuse={},第{}批数据处理完成，共{}条", orgId, depreuseId, batchIndex, processCnt);
                            return ThreadBatchResult.success(batchIndex, batch.size(), processCnt);
                        } catch (Exception ex) {
                            logger.error("org={},depreuse={},第{}批数据升级任务执行出错", orgId, depreuseId, batchIndex, ex);
                            return ThreadBatchResult.failure(batchIndex, batch.size(), ex);
                        } finally {
                            taskQueue.poll();
                        }
                    }, TaskType.FA_QUERY_UPGRADE, RequestContext.get());
                    futures.add(future);
                }

            } finally {
                if (orgAllCardMasterId != null) {
                    orgAllCardMasterId.close();
                }
            }

            // Waits for every batch in submission order. A failure inside a batch comes back as a
            // failure result; an exception from get itself is only logged and leaves that batch
            // out of allResults.
            List<ThreadBatchResult> allResults = new ArrayList<>(futures.size());
            for (Future<ThreadBatchResult> future : futures) {
                try {
                    allResults.add(future.get());
                } catch (Exception e) {
                    logger.error("获取批次执行结果异常", e);
                }
            }
            ThreadBatchResult.analyse(allResults, logger);

            // Reached once analyse returns. Any exception thrown earlier in this try, including
            // from prepareData's callers above or a blocked put being interrupted, records ERROR
            // with its message and is rethrown wrapped.
            FaAssetBookDataUpgradeLogUtils.updateLog(logId, FaAssetBookDataUpgradeLogPo.UpgradeStatusEnum.SUCCESS, "");
        } catch (Exception e) {
            logger.error("卡片数据升级异常，org={},depreuse={}", orgId, depreuseId);
            FaAssetBookDataUpgradeLogUtils.updateLog(logId, FaAssetBookDataUpgradeLogPo.UpgradeStatusEnum.ERROR,
                e.getMessage());
            throw new RuntimeException(e);
        }

    }


    private DataSet queryFinCardDataSet(long orgId, long depreuseId, Set<Long> realCardMasterIds) {
        SqlBuilder querySql = new SqlBuilder();
        querySql.append(
            "SELECT fid,fcapitdate,fassetcatid,frealcardid,fassetbookid,foriginalval,fpreresidualval,fdepremethodid,fworkloadunitid FROM t_fa_card_fin ");
        // An empty id set produces a query that can never match, so callers get an empty result
        // instead of an empty IN list.
        if (CollectionUtils.isEmpty(realCardMasterIds)) {
            // 查询无结果
            querySql.append(" where 1 != 1 ");
        } else {
            querySql.append(" where forg = ? and fdepreuseid = ? and ", orgId, depreuseId);
            querySql.appendIn(" frealcardmasterid", realCardMasterIds.toArray());
        }

        // Rows come grouped by master card; nothing below depends on the grouping.
        querySql.append(" order by frealcardmasterid");

        return DB.queryDataSet(algoKey, dbRoute, querySql);
    }


    /**
     * 检查当前的财务卡片数据是否超过升级的限制
     */
    private boolean checkCardCount() {
        // The count query returns a single row; true only when that count is strictly greater than
        // the limit.
        DataSet dataSet =
            DB.queryDataSet("FinCardCapitDateUpgradeService.checkCardCount", dbRoute,
                "select count(1) as totalcard from t_fa_card_fin");
        try {
            for (Row row : dataSet) {
                Long totalcard = row.getLong("totalcard");
                if (totalcard > UPGRADE_DATA_LIMIT) {
                    return true;
                }
            }
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }

        return false;
    }


    /**
     * 升级数据
     *
     * @param ctx
     */
    public int upgradeWithCard(long orgId, long depreuseId, Set<Long> realCardMasterIds, UpgradeContext ctx) {
        // Collects one UpdateParam per card still needing a date. The batch holds master ids, so
        // it can contain more card rows than 2000.
        List<UpdateParam> needUpdateRow = new ArrayList<>(MAX_BATCH_SIZE);

        DataSet allFinCardDataSet = queryFinCardDataSet(orgId, depreuseId, realCardMasterIds);
        try {
            for (Row row : allFinCardDataSet) {
                // Cards without an asset book or without a physical card are left untouched, since
                // neither the policy nor the account date can be resolved.
                if (row.getLong("fassetbookid") == 0l) {
                    continue;
                }

                if (row.getLong("frealcardid") == 0l) {
                    continue;
                }

                // The batch query returns every card of the selected masters, including siblings
                // that already have a date; those are not overwritten.
                if (row.getDate("fcapitdate") != null) {
                    // 已有资本化日期的跳过更新
                    continue;
                }
                UpdateParam rowParam = convertRowParam(row, ctx.assetBookPolicyMap);
                needUpdateRow.add(rowParam);
            }
        } finally {
            if (allFinCardDataSet != null) {
                allFinCardDataSet.close();
            }
        }

        // Returns before processBatch when nothing qualifies, which also keeps processBatch from
        // building an empty IN list.
        if (needUpdateRow.isEmpty()) {
            return 0;
        }

        return processBatch(needUpdateRow, ctx);
    }


    private int processBatch(List<UpdateParam> updateParams, final UpgradeContext ctx) {
        // 查询实物资产的入账日期
        SqlBuilder realQuerySql = new SqlBuilder();
        // The inner join drops physical cards whose use status row is missing, so such cards are
        // treated the same as unknown physical cards below.
        realQuerySql.append(
            "select a.fid,a.frealaccountdate,a.fusestatusid,c.fisdepre from t_fa_card_real a " +
                " inner join t_fa_usestatus c on c.fid = a.fusestatusid where ");
        // Several financial cards can share one physical card, so ids are deduplicated before
        // building the IN list.
        realQuerySql.appendIn("a.fid", updateParams.stream().map(p -> p.realCardId).distinct().toArray());

        Map<Long, RealCardInfo> realCardMap = new HashMap<>(MAX_BATCH_SIZE, 1f);

        DataSet realCardDataSet = DB.queryDataSet(algoKey, dbRoute, realQuerySql);
        try {
            for (Row row : realCardDataSet) {
                RealCardInfo realCardInfo = new RealCardInfo(row.getLong("fid"), row.getDate("frealaccountdate"));
                // A null fisdepre counts as not depreciating.
                realCardInfo.isDepre = row.getBoolean("fisdepre") != null && row.getBoolean("fisdepre") == true;
                realCardMap.put(row.getLong("fid"), realCardInfo);
            }
        } finally {
            if (realCardDataSet != null) {
                realCardDataSet.close();
            }
        }

        for (UpdateParam updateParam : updateParams) {
            Long realCardId = updateParam.realCardId;

            RealCardInfo realCardInfo = realCardMap.get(realCardId);
            if (realCardInfo == null) {
                // 未查到对应的实物资产卡片
                continue;
            }

            // The capitalization date is copied from the physical card's account date, and the
            // physical card's depreciation flag holds until a policy entry refines it.
            updateParam.capitDate = realCardInfo.accountDate;
            updateParam.isDepre = realCardInfo.isDepre;

            // 残值率
            if (updateParam.preResidualVal != null && updateParam.originalVal != null
                && BigDecimal.ZERO.compareTo(updateParam.originalVal) != 0) {
                // Uses the policy's derived scale, or 4 when the policy is unknown. Example:
                // preResidualVal 500 and originalVal 10000 at scale 4 give 0.0500. A zero original
                // value leaves the rate unset to avoid division by zero.
                int scale = ctx.policyResidualRateMaxScaleMap.getOrDefault(updateParam.assetBookPolicyId, 4);
                updateParam.netResidualValRate =
                    updateParam.preResidualVal.divide(updateParam.originalVal, scale, RoundingMode.HALF_UP);
            }

            // 计量单位
            String methodType = ctx.depreMethodTypeMap.get(updateParam.depreMethodId);
            // With no known method type the workload unit read from the card is kept. Day-based
            // types get one fixed unit, type "5" keeps the card's unit, and every other type gets
            // the other fixed unit.
            if (StringUtils.isNotEmpty(methodType)) {
                if (SystemDepreMethod.DAYDEPRE_SET.contains(methodType)) {
                    // 按日折旧的计量单位
                    updateParam.workloadUnitId = 2398056729196729344L;
                } else if (!"5".equals(methodType)) {
                    // 按月折旧的计量单位
                    updateParam.workloadUnitId = 2398056813074420736L;
                }
            }


            // "计提折旧"
            String finAssetCatLongNumber = ctx.finAssetLongNumberMap.get(updateParam.assetCatId);
            // Without a category long number no policy entry can be matched, so isDepre keeps the
            // physical card's flag and no depreciation rule is set.
            if (StringUtils.isEmpty(finAssetCatLongNumber)) {
                continue;
            }
            // The policy id comes from the asset book map built in prepareData and is null when
            // the book was not found there.
            if (updateParam.assetBookPolicyId == null || !ctx.allAssetPolicyMap.containsKey(updateParam.assetBookPolicyId)) {
                logger.error("当前卡片数据异常，账簿关联的资产政策不存在, cardId={}", updateParam.id);
                continue;
            }

            Map<String, AssetPolicyEntryModel> policyEntryModelMap = ctx.allAssetPolicyMap.get(updateParam.assetBookPolicyId);
            // Memoizes the entry match per policy id and category long number in the current
            // thread, so repeated cards of one category in a batch skip the matching call.
            AssetPolicyEntryModel policyEntryModel = ThreadCache.get("fi.fa.up." + updateParam.assetBookPolicyId + "." + finAssetCatLongNumber, () -> {
                return AssetPolicyHelper.matchEntryModelByLongNumber(finAssetCatLongNumber, policyEntryModelMap);
            });

            // With no matching policy entry, the physical card's depreciation flag is used alone
            // and no depreciation rule is set.
            if (policyEntryModel == null) {
                // 没有匹配到资产政策的分录
                updateParam.isDepre = realCardInfo.isDepre;
                continue;
            }

            // 替换成实物卡片的计提折旧
            updateParam.isDepre = realCardInfo.isDepre && !policyEntryModel.getNoDepre();
            // 加计减计的规则
            updateParam.addDepreRuleId = policyEntryModel.getAddDepreRuleId();
        }

        if (!updateParams.isEmpty()) {
            String updateSql = "update t_fa_card_fin set fisdepre=?,fcapitdate=?,fadddepreruleid=?,fnetresidualvalrate=?,fworkloadunitid=? where fid = ?";
            List<Object[]> params = new ArrayList<>(updateParams.size());
            for (UpdateParam updateParam : updateParams) {
                // A card whose physical card was not found is left untouched.
                if (!realCardMap.containsKey(updateParam.realCardId)) {
                    continue;
                }
                params.add(new Object[] {updateParam.isDepre, updateParam.capitDate, updateParam.addDepreRuleId, updateParam.netResidualValRate, updateParam.workloadUnitId, updateParam.id});
            }

            // A new transaction commits each batch independently of the caller and of other
            // batches. An error in a later batch therefore does not roll back earlier ones, and
            // the rerun selects only cards still without a date.
            try (TXHandle txHandle = TX.requiresNew()) {
                DB.executeBatch(dbRoute, updateSql, params);
            }
        } else {
            return 0;
        }

        // Counts every collected param, including those whose physical card was not found and
        // which were left untouched.
        return updateParams.size();
    }


    private UpdateParam convertRowParam(Row row, Map<Long, Long> assetBookPolicyMap) {
        UpdateParam updateParam = new UpdateParam(row.getLong("fid"), row.getLong("frealcardid"));
        updateParam.assetCatId = row.getLong("fassetcatid");
        // Null when the card's asset book was not loaded by prepareData; processBatch then logs it
        // only after the category long number check passes.
        updateParam.assetBookPolicyId = assetBookPolicyMap.get(row.getLong("fassetbookid"));
        updateParam.depreMethodId = row.getLong("fdepremethodid");
        updateParam.originalVal = row.getBigDecimal("foriginalval");
        updateParam.preResidualVal = row.getBigDecimal("fpreresidualval");
        updateParam.workloadUnitId = row.getLong("fworkloadunitid");

        return updateParam;
    }


    /**
     * 准备升级所需的基础数据
     */
    protected void prepareData(UpgradeContext ctx) {
        //折旧方法
        DataSet dataSet = DB.queryDataSet(algoKey, dbRoute, "SELECT fid,ftype FROM T_FA_DEPREMETHOD");
        try {
            for (Row row : dataSet) {
                // Maps depreciation method id to its type code, which processBatch uses to choose
                // the workload unit.
                ctx.depreMethodTypeMap.put(row.getLong("fid"), row.getString("ftype"));
            }
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }


        //资产类别
        DataSet assetCateDataSet = DB.queryDataSet(algoKey, dbRoute, "SELECT fid,flongnumber FROM t_fa_assetcategory");
        try {
            for (Row row : assetCateDataSet) {
                // Maps asset category id to its long number, the key used to match policy entries.
                ctx.finAssetLongNumberMap.put(row.getLong("fid"), row.getString("flongnumber"));
            }
        } finally {
            if (assetCateDataSet != null) {
                assetCateDataSet.close();
            }
        }

        Set<Long> assetPolicyIdSet = new HashSet<>(10);
        DataSet assetBookDataSet = DB.queryDataSet(algoKey, dbRoute, "SELECT fid,fdepresystemid FROM t_fa_assetbook");
        try {
            for (Row assetBookRow : assetBookDataSet) {
                Long assetPolicyId = assetBookRow.getLong("fdepresystemid");
                // Maps every asset book to its policy id and collects the distinct policy ids to
                // load in one call.
                ctx.assetBookPolicyMap.put(assetBookRow.getLong("fid"), assetPolicyId);
                assetPolicyIdSet.add(assetPolicyId);
            }
        } finally {
            if (assetBookDataSet != null) {
                assetBookDataSet.close();
            }
        }

        // Loads the entry models of all collected policies at once, keyed by policy id and then by
        // a string key that matchEntryModelByLongNumber searches.
        Map<Long, Map<String, AssetPolicyEntryModel>> policyMap = AssetPolicyHelper.queryAssetPolicyEntryMap(assetPolicyIdSet);
        ctx.allAssetPolicyMap.putAll(policyMap);


        for (Map.Entry<Long, Map<String, AssetPolicyEntryModel>> policyEntry : ctx.allAssetPolicyMap.entrySet()) {
            int maxScale = 0;
            for (AssetPolicyEntryModel entryModel : policyEntry.getValue().values()) {
                BigDecimal rate = entryModel.getResidualValueRate();
                if (rate != null) {
                    // stripTrailingZeros removes padding before measuring, so a stored 0.0500
                    // counts as scale 2, not 4.
                    int scale = rate.stripTrailingZeros().scale();
                    if (scale > maxScale) {
                        maxScale = scale;
                    }
                }
            }

            // Adds two digits to the largest scale seen. Example: entry rates 0.05 and 0.125 give
            // a max scale of 3, so residual rates for that policy are divided at scale 5. A policy
            // whose entries have no rates gets scale 2.
            ctx.policyResidualRateMaxScaleMap.put(policyEntry.getKey(), maxScale + 2);
        }
    }


    /**
     * 升级所需的基础数据，提交批次前准备好，批次任务只读
     */
    static class UpgradeContext {
        // 折旧方法id → 类型
        final Map<Long, String> depreMethodTypeMap = new HashMap<>();
        // 资产类别id → 长编码
        final Map<Long, String> finAssetLongNumberMap = new HashMap<>();
        // 资产账簿id → 资产政策id
        final Map<Long, Long> assetBookPolicyMap = new HashMap<>();
        // 资产政策id → (资产类别长编码 → 分录)
        final Map<Long, Map<String, AssetPolicyEntryModel>> allAssetPolicyMap = new HashMap<>();
        // 资产政策id → 净残值率的计算精度
        final Map<Long, Integer> policyResidualRateMaxScaleMap = new HashMap<>();
    }

    /**
     * 一张财务卡片的升级值
     */
    static class UpdateParam {
        final Long id;
        final Long realCardId;
        Long assetCatId;
        Long assetBookPolicyId;
        Long depreMethodId;
        BigDecimal originalVal;
        BigDecimal preResidualVal;
        Long workloadUnitId;
        BigDecimal netResidualValRate;
        Date capitDate;
        boolean isDepre;
        Long addDepreRuleId;

        UpdateParam(Long id, Long realCardId) {
            this.id = id;
            this.realCardId = realCardId;
        }
    }

    /**
     * 实物卡片的入账日期与使用状态的计提折旧
     */
    static class RealCardInfo {
        final Long id;
        final Date accountDate;
        boolean isDepre;

        RealCardInfo(Long id, Date accountDate) {
            this.id = id;
            this.accountDate = accountDate;
        }
    }
}
