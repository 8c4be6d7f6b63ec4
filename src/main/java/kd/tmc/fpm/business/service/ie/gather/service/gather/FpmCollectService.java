/*
 * Collects source bills into gathering schemes, either as a full pass over every bill matching a
 * scheme or as an incremental pass over pending sync records. collect groups the requested schemes
 * by source entity, sends discarded sync records to BalancePoolDiscardService, then runs doWork
 * per scheme or incrementalCollect for the whole group. Both paths page through bill ids and take
 * per-bill mutex locks under MUTEXLOCK_MARK. Inside a new transaction they convert the locked
 * bills with FpmCollectTransfer, write a gather log, and register an asynchronous
 * FpmETLUpdateDataService call that writes back sync status for bills that succeeded. Locks are
 * always released in a finally block, and syncedRecordIdSet carries already-queued ids across
 * doWork calls on the same instance.
 */
package kd.tmc.fpm.business.service.ie.gather.service.gather;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.exception.KDBizException;
import kd.bos.ext.tmc.bizrule.fpm.sync.SyncData;
import kd.bos.ext.tmc.bizrule.fpm.sync.SyncDataManager;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.logorm.LogORM;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.service.ie.gather.convert.GatherLoggerConvert;
import kd.tmc.fpm.business.service.ie.gather.convert.IEGatherSchemeDataConvert;
import kd.tmc.fpm.business.service.ie.gather.helper.MetadateDealHelper;
import kd.tmc.fpm.business.service.ie.gather.helper.SchemeGatherHelper;
import kd.tmc.fpm.business.service.ie.gather.model.GatherLogger;
import kd.tmc.fpm.business.service.ie.gather.model.GatherRecord;
import kd.tmc.fpm.business.service.ie.gather.model.IntelligentGatherScheme;
import kd.tmc.fpm.business.service.ie.gather.service.gather.impl.BalancePoolDiscardService;
import kd.tmc.fpm.business.service.ie.gather.service.gather.impl.ICollectStrategy;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * Instances hold state: syncedRecordIdSet grows with each doWork call, so a new instance starts a
 * run with no ids remembered.
 */
public class FpmCollectService {
    private static final Log logger = LogFactory.getLog(FpmCollectService.class);

    /**
     * Rows per page: the fixed page size for incrementalCollect, and the fallback in doWork when a
     * scheme's batch size is 0.
     */
    private static final int DEFAULT_PAGE_SIZE = 800;

    /**
     * Passed with the entity type to every batchRequest and batchRelease, so a lock taken here is
     * released under the same id, entity and mark.
     */
    public static final String MUTEXLOCK_MARK = "_collect_";

    /**
     * Only read by collect, which copies it into a set, so duplicate ids are collapsed before
     * schemes are loaded.
     */
    private List<Long> schemeIdList;

    /**
     * Supplies the main-org restriction for each scheme and the user stamped on transfers and
     * gather logs.
     */
    private ICollectStrategy strategy;

    /**
     * Source bill ids whose sync status doWork has already queued for write-back. It is never
     * cleared, so it spans every scheme processed by this instance and keeps a bill from being
     * queued twice.
     */
    private Set<Long> syncedRecordIdSet;

    /**
     * 处理进入后台定时执行任务的流程
     */
    private boolean isTask;

    /**
     * Defaults to manual mode (isTask false), in which getSameSourcebillScheme widens each group
     * to every scheme sharing its source bill.
     */
    public FpmCollectService(List<Long> schemeIdList, ICollectStrategy strategy) {
        this(schemeIdList, strategy, false);
    }

    public FpmCollectService(List<Long> schemeIdList, ICollectStrategy strategy, boolean isTask) {
        this.schemeIdList = schemeIdList;
        this.strategy = strategy;

        syncedRecordIdSet = new HashSet<>(8);
        this.isTask = isTask;
    }

    /**
     * 采集入口, 批量进入, 按同一个基础实体进行合并处理
     */
    public void collect(boolean entireCollect) {
        // 获取所有采集方案  
        List<IntelligentGatherScheme> schemes = IEGatherSchemeDataConvert.getSmartCollectScheme(new HashSet<>(schemeIdList));
        
        // Schemes are grouped by source bill entity, so each entity's sync records, discards and
        // locks are handled once per group. For example, three schemes on two entities give two
        // iterations.
        Map<String, List<IntelligentGatherScheme>> groupedMap = schemes.stream()
                .collect(Collectors.groupingBy(IntelligentGatherScheme::getSourceBill));

        for (Map.Entry<String, List<IntelligentGatherScheme>> entry : groupedMap.entrySet()) {
            String entityType = entry.getKey();

            // 初始化同源 source 的同步信息管理器
            Map<String, SyncDataManager> dataMgrMap = new HashMap<>(8);

            // This manager is used only to fetch discarded records; collection below uses a
            // separate manager taken from dataMgrMap.
            SyncDataManager syncDataMgr = new SyncDataManager(entityType);

            // 获取丢弃的单据
            List<SyncData> discardList = syncDataMgr.getDiscardIdList();
            // Discarded records go to the balance pool before collection, stamped with the current
            // time, and only when the list is non-empty.
            if (EmptyUtil.isNoEmpty(discardList)) {
                BalancePoolDiscardService.getInstance().discard(entityType, discardList, new Date());
            }

            // dataMgrMap is recreated on each iteration, so this always builds a fresh manager for
            // the current entity type.
            SyncDataManager mgr = dataMgrMap.computeIfAbsent(entityType, SyncDataManager::new);
            //根据方案功能点，查找对应相同采集方案
            List<IntelligentGatherScheme> schemeList = getSameSourcebillScheme(entry);
            // Full mode runs each scheme on its own through doWork, each with its own paging and
            // gather log. Incremental mode processes all schemes of the group together, one page
            // of sync records at a time.
            if (entireCollect) {
                // 全量采集
                for (IntelligentGatherScheme scheme : schemeList) {
                    doWork(scheme, mgr, entireCollect);
                }
            } else {
                // 增量采集
                incrementalCollect(schemeList, mgr, entityType);
            }
        }
    }
    
    /**
     * 根据方案功能点，查找相同采集方案;
     * 手动触发采集走方案采集，获取方案对应功能点的所有采集方案批量执行;
     */
    private List<IntelligentGatherScheme> getSameSourcebillScheme(Map.Entry<String, List<IntelligentGatherScheme>> entry) {
        // In task mode the group built by collect is used as it is.
        List<IntelligentGatherScheme> schemeList = entry.getValue();
        if (!isTask) {
            // Manual mode keeps only the first scheme of the group as the selected one and
            // replaces the list with all schemes loaded for its source bill.
            IntelligentGatherScheme selectScheme = schemeList.get(0);
            String sourceBill = selectScheme.getSourceBill();
            List<IntelligentGatherScheme> sameSchemeList = IEGatherSchemeDataConvert.loadSmartCollectSchemeBySourceBill(sourceBill);
            // Removing by id and re-adding at index 0 keeps the selected scheme exactly once and
            // makes it run first. For example, selected 7 with loaded [3,7,9] gives [7,3,9].
            sameSchemeList.removeIf(i -> Objects.equals(selectScheme.getId(), i.getId()));
            sameSchemeList.add(0, selectScheme);
            schemeList = sameSchemeList;
        }
        return schemeList;
    }

    /**
     * Walks pending sync records in pages of DEFAULT_PAGE_SIZE ordered by id, and runs every
     * scheme in schemeList over the same page inside one new transaction. A bill counts as
     * succeeded if any scheme produced a successful record for it. Only those ids are sent for
     * status write-back, each with the version held in its sync record. Errors in a page are
     * logged by the outer catch, and the while loop continues from the maxId already recorded;
     * a failed page query is logged and ends the loop.
     */
    @SuppressWarnings("unchecked")
    private void incrementalCollect(List<IntelligentGatherScheme> schemeList, SyncDataManager mgr, String entityType) {
        // Set by the scheme that fails and handed to that scheme's gather log. Because the failure
        // is rethrown, later schemes of that page do not run.
        String breakError = null;

        // Keyset cursor: each page asks for sync records after this id, so the cursor only grows.
        Long maxId = 0L;

        // Ends when a page comes back empty, its maximum id is empty, or the page query fails.
        while (true) {

            // 成功的锁单据ID，需要手动去释放的单据ID列表
            Set<String> successLockIds = new HashSet<>(8);
            // Both lock sets are rebuilt per page, so the finally block releases exactly this
            // page's locks.
            Set<String> failedLockIds = new HashSet<>(8);

            // 每次规定取800条待同步数据
            try {
                // 获取待同步的数据
                List<SyncData> syncDataList;
                try {
                    syncDataList = mgr.queryWaitSyncDataByMaxId(maxId, DEFAULT_PAGE_SIZE);
                } catch (Exception queryEx) {
                    logger.error("采集中断异常，排查：{}", queryEx.getMessage(), queryEx);
                    break;
                }
                if (EmptyUtil.isEmpty(syncDataList)) {
                    break;
                }

                // 记录本批最大ID，作为下一批查询的起点
                maxId = syncDataList.stream()
                        .mapToLong(SyncData::getId)
                        .max()
                        .orElse(0L);
                if (EmptyUtil.isEmpty(maxId)) {
                    break;
                }

                // A sync record's id is used directly as the source bill id, both for locking and
                // for the id filter on the bill query.
                List<Long> sourceIdList = syncDataList.stream()
                        .map(SyncData::getId)
                        .collect(Collectors.toList());

                // Shared by all schemes of this page, so a bill that succeeds under any one scheme
                // is written back once.
                Set<Long> successIdSet = new HashSet<>(syncDataList.size());
                MainEntityType sourceMainEntityType = MetadataServiceHelper.getDataEntityType(entityType);

                String mainOrg = sourceMainEntityType.getMainOrg();

                // The cast requires the source entity to be a bill type; the bill number property
                // is needed for failure records.
                String numberProp = ((BillEntityType) sourceMainEntityType).getBillNo();

                // 批量加锁
                List<String> lockIds = sourceIdList.stream()
                		    .map(String::valueOf)
                		    .collect(Collectors.toList());
                // Locks every id of the page before any scheme runs. Ids that fail stay in
                // failedLockIds and are reported instead of collected.
                Map<String, Boolean> lockResult = MutexServiceHelper.batchRequest(lockIds, entityType, MUTEXLOCK_MARK);
                for (Map.Entry<String, Boolean> entry : lockResult.entrySet()) {
                    String key = entry.getKey();
                    if (entry.getValue()) {
                        // 这些单据表示上加锁成功
                        successLockIds.add(key);
                    } else {
                        // 这些单据表示上加锁不成功
                        failedLockIds.add(key);
                    }
                }

                // One new transaction spans all schemes of the page and the write-back
                // registration, so a failure in any scheme rolls back the whole page.
                try (TXHandle tx = TX.requiresNew()) {
                    for (IntelligentGatherScheme scheme : schemeList) {
                        // Reset per scheme so each gather log reports only its own bill count and
                        // records.
                        int billSize = 0;
                        List<GatherRecord> records = new ArrayList<>(10);
                        breakError = null;
                        try {
                            // Here an empty org set means no org restriction, while doWork only
                            // checks for null.
                            Set<Long> mainOrgSet = strategy.getMainOrgSet(scheme);

                            CRCondition applyFilter = SerializationUtils.fromJsonString(scheme.getApplyCondi(), CRCondition.class);
                            Set<String> attrs = SchemeGatherHelper.collectQueryAttr(scheme, sourceMainEntityType, applyFilter);

                            String queryProps = String.join(",", attrs);

                            // The scheme's apply condition is rebuilt into a QFilter against the
                            // source entity. A null result is treated as an invalid scheme and
                            // aborts the page.
                            FilterBuilder filterBuilder = new FilterBuilder(sourceMainEntityType, applyFilter.getFilterCondition(), true);
                            filterBuilder.buildFilter(true);

                            QFilter qFilter = filterBuilder.getQFilter();
                            if (qFilter == null) {
                                throw new KDBizException(ResManager.loadKDString("异常：适用条件为空，检查插件校验。",
                                        "FpmETLSyncDataService_0", "tmc-fpm-business"));
                            }

                            if (EmptyUtil.isNoEmpty(mainOrgSet)) {
                                // Mutates qFilter in place to add the main-org restriction.
                                qFilter.and(new QFilter(mainOrg, "in", mainOrgSet));
                            }

                            // Restricts the scheme query to this page's ids, so bills outside the
                            // apply condition simply do not come back.
                            QFilter idFilter = new QFilter("id", "in", sourceIdList);
                            DataSet dsn = ORM.create().queryDataSet(FpmCollectService.class.getName(), scheme.getSourceBill(), queryProps, new QFilter[]{
                                    idFilter,
                                    qFilter
                            });
                            // item1 holds the flattened rows, and item2 holds the property map
                            // that the transfer needs alongside them.
                            Tuple<DynamicObjectCollection, Map<String, DynamicProperty>> tuple = MetadateDealHelper.toPlainDynamicObject(dsn, attrs, scheme);
                          //获取到源单数据值
                            DynamicObjectCollection rets = tuple.item1;
                            DynamicObject[] bills = rets.toArray(new DynamicObject[0]);
                            //采集源单数据值按id分组
                            Map<String, List<DynamicObject>> billMap = Arrays.stream(bills)
                                    .filter(Objects::nonNull)
                                    .collect(Collectors.groupingBy(o -> o.getString("id")));

                            // Counts the rows returned, not the distinct ids in billMap.
                            billSize = bills.length;
                            
                            //加锁失败的单据，记录采集日志提醒-源单据正在采集中无法进行采集
                            if (EmptyUtil.isNoEmpty(failedLockIds)) {
                                // Each locked-out bill is reported once per page. The first scheme
                                // whose query returns it logs the failure and removes it from
                                // failedLockIds, so later schemes skip it. Ids that no scheme has
                                // returned yet stay in the set for the next scheme.
                                for (Iterator<String> iterator = failedLockIds.iterator(); iterator.hasNext();) {
                                    String failedId = iterator.next();
                                    List<DynamicObject> dynamicObjects = billMap.get(failedId);
                                    if (EmptyUtil.isEmpty(dynamicObjects)) {
                                        continue;
                                    }

                                    DynamicObject sourceBill = dynamicObjects.get(0);
                                    String message = String.format(ResManager.loadKDString("单据“%1$s”正在采集中，无法重复进行采集。",
                                            "FpmCollectService_1", "tmc-fpm-business"),
                                            sourceBill.getString("id"));
                                    GatherRecord gatherRecord = GatherLoggerConvert.createGatherRecord(
                                            sourceBill, message, Boolean.FALSE, true, numberProp
                                    );
                                    records.add(gatherRecord);
                                    iterator.remove();
                                }
                            }

                            // Only bills whose lock was obtained are transferred; the failed ones
                            // were already turned into records above.
                            DynamicObject[] needGatherBills = Arrays.stream(bills)
                                    .filter(Objects::nonNull)
                                    .filter(o -> successLockIds.contains(o.getString("id")))
                                    .toArray(DynamicObject[]::new);

                            // A new transfer per scheme carries the scheme, the strategy's user
                            // and the current time.
                            FpmCollectTransfer transfer = new FpmCollectTransfer(scheme, strategy.getUser(), new Date());
                            List<GatherRecord> gatherRecordLst = transfer.transfer(needGatherBills, tuple.item2);
                            // records now holds both lock failures and transfer results. Only
                            // those whose execute result is true add their source id to
                            // successIdSet below.
                            records.addAll(gatherRecordLst);

                            //统计采集成功的源单数据id
                            records.stream()
                                    .filter(GatherRecord::getExecuteResult)
                                    .map(GatherRecord::getSourceBillId)
                                    .forEach(successIdSet::add);

                        } catch (Exception ex) {
                            // Rolling back and then rethrowing lets the outer catch log the error,
                            // while the finally still writes this scheme's gather log with the
                            // stack trace.
                            tx.markRollback();
                            breakError = ExceptionUtils.getStackTrace(ex);
                            throw ex;
                        } finally {
                            // Written whether the scheme succeeded or failed; the org set is
                            // passed as null on this path.
                            GatherLogger gatherLogger = GatherLoggerConvert.createGatherLogger(billSize, breakError, records, null, scheme);
                            DynamicObject gatherLoggerDy = GatherLoggerConvert.convert(gatherLogger, strategy.getUser());
                            LogORM.create().insert(Collections.singletonList(gatherLoggerDy));
                        }
                    }

                    // Builds the write-back payload only for ids in successIdSet, pairing each
                    // with the version read from its sync record.
                    CommonParam param = new CommonParam();
                    List<Map<String, Object>> needSyncStatusList = new ArrayList<>(syncDataList.size());
                    for (SyncData syncData : syncDataList) {
                        if (!successIdSet.contains(syncData.getId())) {
                            continue;
                        }

                        Map<String, Object> syncInfoMap = new HashMap<>();
                        syncInfoMap.put("__KEY_DATA_ID", syncData.getId());
                        syncInfoMap.put("__KEY_VERSION", syncData.getVersion());
                        needSyncStatusList.add(syncInfoMap);
                    }

                    // Uses the same keys and operate type as doWork, so FpmETLUpdateDataService
                    // receives one payload shape from both paths.
                    param.put("__ENTITY_TYPE", entityType);
                    param.put("__DATA", needSyncStatusList);
                    param.put("__OPERATE_TYPE", "UPDATE");

                    // Registered as an asynchronous global session inside the page transaction.
                    // Unlike doWork, this path registers even when no id succeeded, with an empty
                    // data list.
                    ECGlobalSession.begin("fpm_etlupdate", DBRoute.of("tmc"), true);
                    ECGlobalSession.setAsync(true);
                    ECGlobalSession.register("tmc", "fpm", "FpmETLUpdateDataService", param);
                }
            } catch (Exception ex) {
                // Catching here keeps paging going; the next iteration continues from the maxId
                // recorded before the failure.
                logger.error("采集中断异常，排查：{}", ex.getMessage(), ex);
            } finally {
                // Only locks this page obtained are released; failed ids were never held here.
                MutexServiceHelper.batchRelease(new ArrayList<>(successLockIds), entityType, FpmCollectService.MUTEXLOCK_MARK);
            }
        }
    }

    /**
     * Full or incremental collection for one scheme, paging by id over every bill that matches its
     * apply condition and org set. Incremental mode drops bills whose sync status is non-zero,
     * while full mode keeps them all. Each page is locked, transferred and queued for write-back
     * in its own new transaction. records and billCount accumulate over all pages into a single
     * gather log written in finally, and any exception ends the run and is stored there as
     * breakError.
     */
    public void doWork(IntelligentGatherScheme scheme, SyncDataManager syncDataManager, boolean entireCollect) {
        // A batch size of 0 falls back to DEFAULT_PAGE_SIZE; for example, 0 gives 800 and 200
        // gives 200.
        int pageSize = scheme.getBatchSize() == 0 ? DEFAULT_PAGE_SIZE : scheme.getBatchSize();

        int billCount = 0;

        logger.info(String.format("%s 采集方案开始采集：采集分页大小为-> %d，开始采集时间为 -> %s",
                scheme.getName(),
                pageSize,
                DateUtils.formatString(new Date(), "yyyyMMdd HH:mm:ss")));

        String breakError = null;

        // Accumulates across all pages, which is why the success set derived from it is filtered
        // by syncedRecordIdSet.
        List<GatherRecord> records = new ArrayList<>(10);

        MainEntityType sourceMainEntityType = MetadataServiceHelper.getDataEntityType(scheme.getSourceBill());

        String numberProp = ((BillEntityType) sourceMainEntityType).getBillNo();
        String mainOrg = sourceMainEntityType.getMainOrg();

        // Starts as an empty set so the gather log still gets an org set if getMainOrgSet throws.
        Set<Long> orgs = Sets.newHashSetWithExpectedSize(0);
        try {
            orgs = strategy.getMainOrgSet(scheme);

            CRCondition applyFilter = SerializationUtils.fromJsonString(scheme.getApplyCondi(), CRCondition.class);
            Set<String> attrs = SchemeGatherHelper.collectQueryAttr(scheme, sourceMainEntityType, applyFilter);

            String queryProps = String.join(",", attrs);
            logger.info(String.format("本次需要查询的属性有：%s", queryProps));

            FilterBuilder filterBuilder = new FilterBuilder(sourceMainEntityType, applyFilter.getFilterCondition(), true);
            filterBuilder.buildFilter(true);

            QFilter qFilter = filterBuilder.getQFilter();
            if (qFilter == null) {
                throw new KDBizException(ResManager.loadKDString("异常：适用条件为空，检查插件校验。",
                        "FpmCollectService_0", "tmc-fpm-business"));
            }

            // Only null skips the org filter; an empty set still adds the in condition on mainOrg.
            if (orgs != null) {
                qFilter.and(new QFilter(mainOrg, "in", orgs));
            }

            logger.info(String.format("适用条件过滤 QFilter：%s", qFilter));

            long lastId = 0L;

            // Each pass fetches only ids first, ordered by id and capped at pageSize, then loads
            // full rows just for the ids that still need collection.
            while (true) {
                QFilter pageFilter = new QFilter("id", ">", lastId);
                String entityName = scheme.getSourceBill();

                // 先只查询每一页的id，后面通过判断id是否存在，在查询所需的字段信息
                DynamicObjectCollection idCollection = QueryServiceHelper.query(entityName, "id", new QFilter[]{
                        pageFilter,
                        qFilter
                }, "id", pageSize);

                if (idCollection.isEmpty()) {
                    break;
                }

                // Ordering by id makes the last row the page's maximum. For example, ids 5, 9 and
                // 12 set lastId to 12, and the next page asks for id > 12. The cursor advances
                // before any filtering, so skipped pages still move on.
                lastId = idCollection.get(idCollection.size() - 1).getLong("id");

                Set<Long> waitSyncIdSet = idCollection.stream()
                        .map(o -> o.getLong("id"))
                        .collect(Collectors.toSet());

                // Some ids may have no sync info; those stay in waitSyncIdSet and are later sent
                // with version 1.
                List<SyncData> syncInfo = syncDataManager.getSyncInfo(new ArrayList<>(waitSyncIdSet));
                Map<Long, SyncData> syncMap = new HashMap<>(8);

                for (SyncData syncData : syncInfo) {
                    // Incremental mode removes ids whose status is non-zero and treats only status
                    // 0 as pending. Full mode keeps every id and remembers its sync info for the
                    // version.
                    if (!entireCollect) {
                        // 增量采集
                        if (syncData.getStatus() != 0) {
                            waitSyncIdSet.remove(syncData.getId());
                        } else {
                            syncMap.put(syncData.getId(), syncData);
                        }
                    } else {
                        syncMap.put(syncData.getId(), syncData);
                    }
                }

                // When no id on the page still needs collection, the loop moves to the next page;
                // lastId has already advanced, so the same page is not fetched again.
                if (waitSyncIdSet.isEmpty()) {
                    continue;
                }

                // The apply filter is applied again together with the id set, so only rows that
                // still match are loaded.
                QFilter idFilter = new QFilter("id", "in", waitSyncIdSet);
                DataSet dsn = QueryServiceHelper.queryDataSet(FpmCollectService.class.getName(), entityName, queryProps, new QFilter[]{
                        idFilter,
                        qFilter
                }, null);

                Tuple<DynamicObjectCollection, Map<String, DynamicProperty>> tuple = MetadateDealHelper.toPlainDynamicObject(dsn, attrs, scheme);
                DynamicObjectCollection rets = tuple.item1;

                DynamicObject[] bills = rets.toArray(new DynamicObject[0]);

                // billCount adds every row returned, including rows whose lock fails later.
                billCount = billCount + rets.size();
              //以源单id分组
                Map<String, List<DynamicObject>> billMap = Arrays.stream(bills)
                        .filter(Objects::nonNull)
                        .collect(Collectors.groupingBy(o -> o.getString("id")));

                // success 为可以进行采集的单据
                List<String> lockIds = new ArrayList<>(billMap.keySet());
                // Lock keys come from billMap, so every failed key has at least one row there,
                // which the failure record below relies on.
                Map<String, Boolean> lockResult = MutexServiceHelper.batchRequest(lockIds, scheme.getSourceBill(), MUTEXLOCK_MARK);

                Set<String> successLockIds = new HashSet<>();
                Set<String> failedLockIds = new HashSet<>();

                // The outer finally releases locks even when the transaction body throws.
                try {
                    try (TXHandle tx = TX.requiresNew()) {
                        try {
                            for (Map.Entry<String, Boolean> entry : lockResult.entrySet()) {
                                String key = entry.getKey();
                                if (entry.getValue()) {
                                    // 这些单据表示上加锁成功
                                    successLockIds.add(key);
                                } else {
                                    // 这些单据表示上加锁不成功
                                    failedLockIds.add(key);
                                }
                            }

                            // Locked-out bills become failed records with the localized message
                            // saying the bill is already being collected.
                            if (failedLockIds.size() > 0) {
                                for (String failedLockId : failedLockIds) {
                                    DynamicObject sourceBill = billMap.get(failedLockId).get(0);
                                    String message = String.format(ResManager.loadKDString("单据“%1$s”正在采集中，无法重复进行采集。",
                                            "FpmCollectService_1", "tmc-fpm-business"),
                                            sourceBill.getString("id"));

                                    GatherRecord gatherRecord = GatherLoggerConvert.createGatherRecord(sourceBill, message, Boolean.FALSE, true, numberProp);
                                    records.add(gatherRecord);
                                }
                            }

                            DynamicObject[] needGatherBills = Arrays.stream(bills)
                                    .filter(Objects::nonNull)
                                    .filter(o -> successLockIds.contains(o.getString("id")))
                                    .toArray(DynamicObject[]::new);

                            FpmCollectTransfer transfer = new FpmCollectTransfer(scheme, strategy.getUser(), new Date());
                            List<GatherRecord> gatherRecordLst = transfer.transfer(needGatherBills, tuple.item2);
                            records.addAll(gatherRecordLst);

                            // Built from all records of the scheme so far, not only this page,
                            // hence the subtraction of syncedRecordIdSet below.
                            Set<Long> successIdSet = records.stream()
                                    .filter(GatherRecord::getExecuteResult)
                                    .map(GatherRecord::getSourceBillId)
                                    .collect(Collectors.toSet());

                            CommonParam param = new CommonParam();
                            List<Map<String, Object>> syncDataList = new ArrayList<>(waitSyncIdSet.size());
                            // 需要进行回写同步状态的单据ID集合
                            waitSyncIdSet = successIdSet;
                            // Drops ids already queued earlier in this run or by an earlier scheme
                            // on this instance. For example, successes {1,2,3} with synced {1,2}
                            // leave {3}.
                            waitSyncIdSet.removeAll(syncedRecordIdSet);
                            if (waitSyncIdSet.isEmpty()) {
                                // This continue still runs the outer finally and releases the
                                // locks, but skips adding to syncedRecordIdSet, since nothing was
                                // queued.
                                continue;
                            }

                            for (Long dataId : waitSyncIdSet) {
                                SyncData prevSyncInfo = syncMap.get(dataId);

                                Map<String, Object> syncInfoMap = new HashMap<>();
                                syncInfoMap.put("__KEY_DATA_ID", dataId);
                                // Ids for which getSyncInfo returned no row are sent with version
                                // 1.
                                int version = 1;
                                if (prevSyncInfo != null) {
                                    version = prevSyncInfo.getVersion();
                                }

                                syncInfoMap.put("__KEY_VERSION", version);
                                syncDataList.add(syncInfoMap);
                            }

                            param.put("__ENTITY_TYPE", entityName);
                            param.put("__DATA", syncDataList);
                            param.put("__OPERATE_TYPE", "UPDATE");

                            // Registered inside the page transaction as an asynchronous global
                            // session, and only reached when at least one id needs write-back.
                            ECGlobalSession.begin("fpm_etlupdate", DBRoute.of("tmc"), true);
                            ECGlobalSession.setAsync(true);
                            ECGlobalSession.register("tmc", "fpm", "FpmETLUpdateDataService", param);

                        } catch (Exception e) {
                            // Marks the transaction for rollback and rethrows, so the outer catch
                            // ends the scheme's run and records breakError.
                            tx.markRollback();
                            // 内层异常的错误要向外层传播
                            throw e;
                        }
                    }
                } finally {
                    // Releases only the locks obtained on this page, using the scheme's source
                    // bill as the entity.
                    MutexServiceHelper.batchRelease(new ArrayList<>(successLockIds), scheme.getSourceBill(), MUTEXLOCK_MARK);
                }

                // Reached only after the transaction body completes. It remembers the queued ids
                // so later pages and later schemes on this instance do not queue them again.
                syncedRecordIdSet.addAll(waitSyncIdSet);
            }

        } catch (Exception ex) {
            logger.error("采集中断异常，排查：", ex);
            // The stack trace goes into the gather log, which the finally block still writes.
            breakError = ExceptionUtils.getStackTrace(ex);
        } finally {
            // One gather log per doWork call, covering all pages and including the org set used
            // for filtering.
            GatherLogger gatherLogger = GatherLoggerConvert.createGatherLogger(billCount, breakError, records, orgs, scheme);
            DynamicObject gatherLoggerDy = GatherLoggerConvert.convert(gatherLogger, strategy.getUser());
            LogORM.create().insert(Collections.singletonList(gatherLoggerDy));
        }
    }

}
