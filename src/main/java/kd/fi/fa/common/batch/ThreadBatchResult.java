/*
 * Records the outcome of one batch in a multi-threaded batch job: its index, size, processed count
 * and any exception. Workers build results through success or failure. The caller then passes the
 * whole list to analyse, which totals the results, logs one summary line and raises a business
 * exception if any batch failed.
 */
package kd.fi.fa.common.batch;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;

/**
 * 分批多线程任务中一批的执行结果
 */
public class ThreadBatchResult {

    private final int batchIndex;

    private final int batchSize;

    private final int processCount;

    private final Exception error;

    private ThreadBatchResult(int batchIndex, int batchSize, int processCount, Exception error) {
        this.batchIndex = batchIndex;
        this.batchSize = batchSize;
        this.processCount = processCount;
        this.error = error;
    }

    public static ThreadBatchResult success(int batchIndex, int batchSize, int processCount) {
        return new ThreadBatchResult(batchIndex, batchSize, processCount, null);
    }

    public static ThreadBatchResult failure(int batchIndex, int batchSize, Exception error) {
        // A failed batch counts zero processed rows, so the processed total reflects only
        // successful batches.
        return new ThreadBatchResult(batchIndex, batchSize, 0, error);
    }

    /**
     * 汇总各批结果并记录日志，存在失败批次时抛出异常
     */
    public static void analyse(List<ThreadBatchResult> results, Log log) {
        int totalSize = 0;
        int totalProcessed = 0;
        List<Integer> failedBatches = new ArrayList<>(results.size());
        for (ThreadBatchResult result : results) {
            totalSize += result.batchSize;
            totalProcessed += result.processCount;
            if (result.error != null) {
                failedBatches.add(result.batchIndex);
            }
        }
        log.info("共{}批，{}条数据，处理{}条，失败{}批", results.size(), totalSize, totalProcessed, failedBatches.size());
        // The message lists every failed batch index, so batches 2 and 5 appear as the list text
        // [2, 5]. An empty result list only logs zeros.
        if (!failedBatches.isEmpty()) {
            throw new KDBizException(String.format(ResManager.loadKDString("第%s批数据执行失败。", "ThreadBatchResult_0",
                    "fi-fa-business", new Object[0]), failedBatches));
        }
    }
}
