/*
 * Common helpers of the business layer: null defaults, distinct and truncated lists, pre-generated
 * ids, running a supplier under a named distributed lock or inside a trace span, and the OLAP
 * (shrek) data key of a dimension member.
 */
package kd.tmc.fpm.business.utils;

import java.math.BigDecimal;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.common.trace.IFpmTraceSpan;
import kd.tmc.fpm.common.trace.IFpmTracer;
import kd.tmc.fpm.common.utils.GlobalIdUtil;

public class CommonUtils {

    private static final Log logger = LogFactory.getLog(CommonUtils.class);

    /** Entity and group under which the named locks of processInDLock are taken. */
    private static final String DLOCK_ENTITY = "fpm_dlock";
    /**
     * The same entity and group go to both batchRequest and batchRelease, so the release frees the
     * lock taken in tryLock.
     */
    private static final String DLOCK_GROUP = "processInDLock";
    /**
     * Longest pause, in milliseconds, between two lock attempts.
     */
    private static final long DLOCK_RETRY_INTERVAL = 100L;

    public static BigDecimal getValueIfNull(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    public static <T> T getOrDefault(T value, T defaultValue) {
        return value == null ? defaultValue : value;
    }

    /**
     * 数值对象转 BigDecimal，null 或空串为 0
     */
    public static BigDecimal getBigDecimalValue(Object value) {
        if (value == null) {
            return BigDecimal.ZERO;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            // Goes through toString, so a Double 0.1 becomes 0.1 and not its full binary
            // expansion.
            return new BigDecimal(value.toString());
        }
        String str = value.toString().trim();
        // The text is trimmed first, so " 12.5 " gives 12.5. Text that is not a number makes the
        // BigDecimal constructor throw NumberFormatException.
        return str.isEmpty() ? BigDecimal.ZERO : new BigDecimal(str);
    }

    /**
     * 按 key 去重，保留首次出现的元素及原有顺序
     */
    public static <T, K> List<T> getDistinctList(List<T> list, Function<T, K> keyFunction) {
        if (list == null) {
            // A null list gives a new, modifiable empty list.
            return new ArrayList<>(0);
        }
        Set<K> keys = new HashSet<>(list.size());
        List<T> result = new ArrayList<>(list.size());
        for (T item : list) {
            // Set.add returns false for a key already seen, so only the first item with each key
            // is kept. For example, [a1, b, a2] keyed by letter gives [a1, b].
            if (keys.add(keyFunction.apply(item))) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * 取列表前 size 个元素（用于日志打印）
     */
    public static <T> List<T> getSubListForSize(List<T> list, int size) {
        if (list == null) {
            // Unlike getDistinctList, this null case returns an immutable empty list.
            return Collections.emptyList();
        }
        // The result is copied, so it does not depend on the source list. A negative size makes
        // subList throw.
        return new ArrayList<>(list.subList(0, Math.min(size, list.size())));
    }

    /**
     * 预先批量生成全局 id
     */
    public static Deque<Long> batchGenerateIds(int size) {
        Deque<Long> deque = new ArrayDeque<>(Math.max(size, 1));
        // A size of zero or less returns an empty deque and does not call the id generator.
        if (size <= 0) {
            return deque;
        }
        for (long id : GlobalIdUtil.genGlobalLongIds(size)) {
            deque.add(id);
        }
        return deque;
    }

    /**
     * 在分布式锁内执行；在 waitTime 毫秒内获取不到锁时返回失败结果，不执行 supplier
     */
    public static <T> FpmOperateResult<T> processInDLock(String lockName, long waitTime, Supplier<FpmOperateResult<T>> supplier) {
        List<String> lockIds = Collections.singletonList(lockName);
        // A negative wait time counts as zero, which means a single attempt.
        long deadline = System.currentTimeMillis() + Math.max(waitTime, 0L);
        // The first attempt comes before the loop, so a wait time of zero still tries once.
        boolean locked = tryLock(lockIds);
        while (!locked && System.currentTimeMillis() < deadline) {
            try {
                // Each pause lasts at most DLOCK_RETRY_INTERVAL, at least 1 ms, and never runs
                // past the deadline. For example, a wait of 250 ms gives attempts at about 0, 100,
                // 200 and 250 ms.
                Thread.sleep(Math.min(DLOCK_RETRY_INTERVAL, Math.max(1L, deadline - System.currentTimeMillis())));
            } catch (InterruptedException e) {
                // The interrupt flag is set again and waiting stops, so the lock counts as not
                // taken.
                Thread.currentThread().interrupt();
                break;
            }
            locked = tryLock(lockIds);
        }
        if (!locked) {
            logger.info("获取锁失败：{}", lockName);
            // The supplier does not run when the lock was not taken.
            return FpmOperateResult.error(ResManager.loadKDString("数据正在被其他操作处理中，请稍后再试。", "CommonUtils_0", "tmc-fpm-business"));
        }
        try {
            return supplier.get();
        } finally {
            // The lock is released in finally, whether the supplier returns or throws.
            MutexServiceHelper.batchRelease(lockIds, DLOCK_ENTITY, DLOCK_GROUP);
        }
    }

    private static boolean tryLock(List<String> lockIds) {
        Map<String, Boolean> result = MutexServiceHelper.batchRequest(lockIds, DLOCK_ENTITY, DLOCK_GROUP);
        // A missing or null entry for the lock name counts as not locked.
        return Boolean.TRUE.equals(result.get(lockIds.get(0)));
    }

    /**
     * 在以 spanName 命名的追踪节点内执行
     */
    public static <T> T traceInTracer(String spanName, Function<IFpmTraceSpan, T> function) {
        // Try-with-resources closes the span even when the function throws.
        try (IFpmTraceSpan span = IFpmTracer.getInstance().createSpan(spanName)) {
            return function.apply(span);
        }
    }

    /**
     * 维度成员同步到多维数据库（shrek）时使用的数据键：成员编码
     */
    public static String getSyncShrekKey(DimMember dimMember) {
        return dimMember.getNumber();
    }
}
