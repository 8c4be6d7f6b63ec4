/*
 * Saves report data. Report data rows are the entry rows of fpm_report (maindimentry, with
 * detaildimentry and sourceidentry); saving a report writes all its rows, drops the rows it no
 * longer has, and relinks the in/out collect bills the rows were planned from. The SQL methods run
 * the caller's statement once per element.
 */
package kd.tmc.fpm.business.dataproc.save.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.dataproc.save.IDataSaveService;
import kd.tmc.fpm.business.dataproc.save.IInOutCollectSaveService;
import kd.tmc.fpm.business.dataproc.save.IReportDataSaveService;
import kd.tmc.fpm.business.dataproc.save.domain.DataSaveResult;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.report.SumPlanReport;
import kd.tmc.fpm.business.domain.model.sumplan.DetailEntryReportData;
import kd.tmc.fpm.business.domain.model.sumplan.MainEntryReportData;
import kd.tmc.fpm.business.domain.model.sumplan.SourceIdEntryData;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.converter.ReportPoConverter;
import kd.tmc.fpm.business.mvc.repository.impl.DimensionRepository;
import kd.tmc.fpm.business.mvc.repository.impl.ReportNewRepository;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;

/**
 * Two write paths share this class. One runs caller SQL on the treasury route; the other edits the
 * loaded report entity in memory and saves it with SaveServiceHelper.
 */
public class DataSaveServiceImpl implements IDataSaveService, IReportDataSaveService {

    /**
     * Entity of the in/out collect bills; used to find which source bill ids are collect bills
     * before relinking.
     */
    private static final String INOUT_COLLECT = "fpm_inoutcollect";

    // ------------------------------------------------------------------ SQL

    @Override
    public <T> int[] updateTmcDb(String sql, List<T> dataList, BiConsumer<T, List<Object>> paramBinder) {
        // A null or empty list returns an empty count array without touching the database.
        if (EmptyUtil.isEmpty(dataList)) {
            return new int[0];
        }
        // Each element gets a fresh parameter list that the binder fills in placeholder order.
        // This gives one Object[] per element, and executeBatch returns one count per element.
        List<Object[]> params = new ArrayList<>(dataList.size());
        for (T data : dataList) {
            List<Object> values = new ArrayList<>(8);
            paramBinder.accept(data, values);
            params.add(values.toArray());
        }
        return DB.executeBatch(DBRouteConst.TMC, sql, params);
    }

    @Override
    public <T> int[] update(String sql, List<T> dataList, BiConsumer<T, List<Object>> paramBinder) {
        return updateTmcDb(sql, dataList, paramBinder);
    }

    @Override
    public <T> int updateSingle(String sql, T data, BiConsumer<T, List<Object>> paramBinder) {
        // Null data returns 0 without running the SQL.
        if (data == null) {
            return 0;
        }
        List<T> single = new ArrayList<>(1);
        single.add(data);
        // The batch holds exactly one parameter set, so the first count is the count for that one
        // statement.
        return updateTmcDb(sql, single, paramBinder)[0];
    }

    @Override
    public <T> int[] updateAndCheckResult(Supplier<String> sqlSupplier, List<T> dataList, BiConsumer<T, List<Object>> paramBinder) {
        // The supplier is read once. The whole batch runs before any count is checked, and the
        // first 0 count is reported by its 1-based position: counts {1, 0, 1} name item 2. An
        // empty list runs nothing and throws nothing.
        int[] counts = updateTmcDb(sqlSupplier.get(), dataList, paramBinder);
        for (int i = 0; i < counts.length; i++) {
            if (counts[i] == 0) {
                throw new KDBizException(String.format(ResManager.loadKDString("数据更新失败，第%1$s条数据不存在或已被删除。",
                        "DataSaveServiceImpl_0", "tmc-fpm-business"), i + 1));
            }
        }
        return counts;
    }

    // ------------------------------------------------------------------ report data

    @Override
    public FpmOperateResult<Boolean> saveReportData(Report report) {
        // An existing report is loaded with its rows; otherwise a new entity is filled from the
        // report head.
        DynamicObject po = loadOrNewReport(report);
        Map<Long, Integer> seqMap = customDimSeqMap(report.getSystemId());
        DataSaveResult result = new DataSaveResult();
        DynamicObjectCollection mainRows = po.getDynamicObjectCollection(ReportPoConverter.MAIN_ENTRY);
        Set<Long> keepIds = new HashSet<>(16);
        // Ids are assigned before the keep set is built, so new rows are counted as kept and are
        // not mistaken for deleted ones.
        for (ReportData data : report.getReportDataList()) {
            ensureId(data);
            keepIds.add(data.getId());
        }
        // rows the report no longer has are deleted, together with their detail and source rows
        List<DynamicObject> removed = mainRows.stream().filter(r -> !keepIds.contains(r.getLong("id"))).collect(Collectors.toList());
        Set<Long> removedIds = removed.stream().map(r -> r.getLong("id")).collect(Collectors.toSet());
        // Source links of removed rows are recorded before those links are dropped, so their
        // collect bills are relinked too.
        for (DynamicObject row : po.getDynamicObjectCollection(ReportPoConverter.SOURCE_ENTRY)) {
            if (removedIds.contains(row.getLong("rdi_reportdataid"))) {
                result.addSourceId(row.getLong("sourcedocid"), row.getLong("rdi_reportdataid"));
            }
        }
        mainRows.removeAll(removed);
        po.getDynamicObjectCollection(ReportPoConverter.DETAIL_ENTRY).removeIf(r -> removedIds.contains(r.getLong("maindataid")));
        po.getDynamicObjectCollection(ReportPoConverter.SOURCE_ENTRY).removeIf(r -> removedIds.contains(r.getLong("rdi_reportdataid")));
        // Runs after the removals, so the row indexes in writeRows are built only from rows that
        // remain.
        writeRows(po, report.getReportDataList(), report.getSystemId(), seqMap, result);
        if (report instanceof SumPlanReport) {
            writeSumRecords(po, ((SumPlanReport) report).getSunReportSumRecordList());
        }
        // The zero-report flag is always written. The head fields below are written only when the
        // report has a value, so a null keeps what is stored.
        po.set("zeroreport", report.isZeroReport());
        // the head fields that the callers set on the report before they save its data
        if (report.getInitFlag() != null) {
            po.set("initflag", report.getInitFlag());
        }
        if (report.getInformantErId() != null) {
            po.set("informant", report.getInformantErId());
            po.set("informantname", report.getInformanStr());
        }
        if (report.getReportStatus() != null) {
            po.set("planstatus", report.getReportStatus().getVal());
        }
        SaveServiceHelper.save(new DynamicObject[]{po});
        // Taken after the save, so the list holds every main row the report now has, both new and
        // unchanged.
        List<DynamicObject> savedRows = new ArrayList<>(po.getDynamicObjectCollection(ReportPoConverter.MAIN_ENTRY));
        result.setSaveMainDataList(savedRows);
        // The removed rows are no longer in any collection, so their parent is set back to the
        // report entity; readers of the result can still reach the report from them.
        removed.forEach(r -> r.setParent(po));
        result.setDeleteMainDataList(removed);
        // Relinking runs only after the save has completed.
        relinkInOutCollect(result);
        return FpmOperateResult.success(Boolean.TRUE);
    }

    @Override
    public FpmOperateResult<Boolean> saveReportData(List<ReportData> reportDataList, Long systemId) {
        // Nothing to write: success is returned without loading any report.
        if (EmptyUtil.isEmpty(reportDataList)) {
            return FpmOperateResult.success(Boolean.TRUE);
        }
        Map<Long, Integer> seqMap = customDimSeqMap(systemId);
        // Groups keep first-seen order: rows of reports A, B, A give two groups, A then B.
        Map<Long, List<ReportData>> byReport = new LinkedHashMap<>(4);
        for (ReportData data : reportDataList) {
            // Thrown on the first row without a report id, before any report is loaded or saved.
            if (data.getReportId() == null) {
                throw new KDBizException(ResManager.loadKDString("报表数据缺少所属报表，无法保存。", "DataSaveServiceImpl_1", "tmc-fpm-business"));
            }
            ensureId(data);
            byReport.computeIfAbsent(data.getReportId(), k -> new ArrayList<>(16)).add(data);
        }
        DataSaveResult result = new DataSaveResult();
        List<DynamicObject> pos = new ArrayList<>(byReport.size());
        for (Map.Entry<Long, List<ReportData>> entry : byReport.entrySet()) {
            DynamicObject po = TmcDataServiceHelper.loadSingle(entry.getKey(), ReportPoConverter.ENTITY);
            writeRows(po, entry.getValue(), systemId, seqMap, result);
            pos.add(po);
        }
        // All touched reports are saved in one call. Rows not in the list are neither written nor
        // deleted.
        SaveServiceHelper.save(pos.toArray(new DynamicObject[0]));
        for (DynamicObject po : pos) {
            // Only rows written in this call enter saveMainDataList; this overload records no
            // deletions.
            Set<Long> written = byReport.get(po.getLong("id")).stream().map(ReportData::getId).collect(Collectors.toSet());
            List<DynamicObject> rows = po.getDynamicObjectCollection(ReportPoConverter.MAIN_ENTRY).stream()
                    .filter(r -> written.contains(r.getLong("id"))).collect(Collectors.toList());
            result.getSaveMainDataList().addAll(rows);
        }
        relinkInOutCollect(result);
        return FpmOperateResult.success(Boolean.TRUE);
    }

    /** Writes the main, detail and source rows of the data, replacing rows with the same id. */
    private void writeRows(DynamicObject po, List<ReportData> dataList, Long systemId, Map<Long, Integer> seqMap, DataSaveResult result) {
        // Both indexes are built once from the stored rows; rows added below by addNew are not put
        // into them.
        Map<Long, DynamicObject> mainRows = index(po.getDynamicObjectCollection(ReportPoConverter.MAIN_ENTRY), "id");
        Map<Long, DynamicObject> detailRows = index(po.getDynamicObjectCollection(ReportPoConverter.DETAIL_ENTRY), "maindataid");
        DynamicObjectCollection sourceRows = po.getDynamicObjectCollection(ReportPoConverter.SOURCE_ENTRY);
        for (ReportData data : dataList) {
            DynamicObject row = mainRows.get(data.getId());
            if (row == null) {
                row = po.getDynamicObjectCollection(ReportPoConverter.MAIN_ENTRY).addNew();
            }
            ReportPoConverter.fillMainRow(data, row, systemId, seqMap);
            DynamicObject detailRow = detailRows.get(data.getId());
            if (detailRow == null) {
                detailRow = po.getDynamicObjectCollection(ReportPoConverter.DETAIL_ENTRY).addNew();
            }
            ReportPoConverter.fillDetailRow(data, detailRow);
            // A null source list leaves that row's links unchanged, while an empty list removes
            // all of them.
            if (data.getSourceIdList() != null) {
                // The old links are recorded before removal, so a bill that loses this row is
                // still relinked.
                for (DynamicObject old : sourceRows) {
                    if (Objects.equals(old.getLong("rdi_reportdataid"), data.getId())) {
                        result.addSourceId(old.getLong("sourcedocid"), data.getId());
                    }
                }
                sourceRows.removeIf(r -> Objects.equals(r.getLong("rdi_reportdataid"), data.getId()));
                // Duplicates are dropped in first-seen order: [7, 7, 9] gives link rows for 7 and
                // 9.
                for (Long sourceId : new java.util.LinkedHashSet<>(data.getSourceIdList())) {
                    DynamicObject sourceRow = sourceRows.addNew();
                    sourceRow.set("rdi_reportdataid", data.getId());
                    sourceRow.set("sourcedocid", sourceId);
                    result.addSourceId(sourceId, data.getId());
                }
            }
            // Marked clean once copied into the entity, before it is saved.
            data.setDirty(Boolean.FALSE);
        }
    }

    /**
     * A null list writes nothing. Rows are matched by record id, and a record with no id gets a
     * new one written back to it.
     */
    private void writeSumRecords(DynamicObject po, List<SumPlanReport.SunReportSumRecord> records) {
        if (records == null) {
            return;
        }
        Map<Long, DynamicObject> rows = index(po.getDynamicObjectCollection(ReportNewRepository.SUM_RECORD_ENTRY), "id");
        for (SumPlanReport.SunReportSumRecord record : records) {
            if (record.getId() == null || record.getId() == 0L) {
                record.setId(DB.genGlobalLongId());
            }
            DynamicObject row = rows.get(record.getId());
            if (row == null) {
                row = po.getDynamicObjectCollection(ReportNewRepository.SUM_RECORD_ENTRY).addNew();
                row.set("id", record.getId());
            }
            row.set("sunreport", record.getSunReportId());
            // Stores the status number, or null when the record has no status.
            row.set("sumstatus", record.getSumStatus() == null ? null : record.getSumStatus().getNumber());
        }
    }

    /** Relinks the in/out collect bills among the source bills of the saved and deleted rows. */
    private void relinkInOutCollect(DataSaveResult result) {
        // Holds source ids from both saved and deleted rows, so bills losing a row are relinked as
        // well as bills gaining one.
        Set<Long> sourceIds = result.getSourceIdAndIdMap().keySet();
        if (sourceIds.isEmpty()) {
            return;
        }
        // Keeps only the source ids that exist as in/out collect bills, turned into Long via their
        // text.
        List<Long> collectIds = QueryServiceHelper.queryPrimaryKeys(INOUT_COLLECT,
                new QFilter[]{new QFilter("id", "in", sourceIds)}, null, -1).stream()
                .map(id -> Long.valueOf(id.toString())).collect(Collectors.toList());
        // No collect bill among the sources means the relation service is not called.
        if (collectIds.isEmpty()) {
            return;
        }
        FpmServiceFactory.getBizService(IInOutCollectSaveService.class).saveOrUpdateReportRelation(collectIds, result);
    }

    private DynamicObject loadOrNewReport(Report report) {
        // A report with no id, or with an id not stored yet, is built as a new entity.
        if (report.getId() != null && QueryServiceHelper.exists(ReportPoConverter.ENTITY, report.getId())) {
            return TmcDataServiceHelper.loadSingle(report.getId(), ReportPoConverter.ENTITY);
        }
        DynamicObject po = TmcDataServiceHelper.newDynamicObject(ReportPoConverter.ENTITY);
        ReportPoConverter.convertToReportPo(report, po);
        return po;
    }

    /**
     * Null or 0 gets a new global id, written back to the data so the caller sees it.
     */
    private static void ensureId(ReportData data) {
        if (data.getId() == null || data.getId() == 0L) {
            data.setId(DB.genGlobalLongId());
        }
    }

    /**
     * When two rows share a key value, the later row replaces the earlier one in the map.
     */
    private static Map<Long, DynamicObject> index(Collection<DynamicObject> rows, String key) {
        Map<Long, DynamicObject> map = new HashMap<>(rows.size());
        rows.forEach(r -> map.put(r.getLong(key), r));
        return map;
    }

    /**
     * A null system gives an empty order map, so no custom dimension field can be resolved.
     */
    private static Map<Long, Integer> customDimSeqMap(Long systemId) {
        if (systemId == null) {
            return new HashMap<>(0);
        }
        FundPlanSystem system = new DimensionRepository().loadSystem(systemId);
        return ReportNewRepository.customDimSeqMap(system);
    }

    // ------------------------------------------------------------------ entry rows

    @Override
    public void saveEntryDataThrow(List<?> entryDataList, Long reportId) {
        // An empty list returns before the report is loaded.
        if (EmptyUtil.isEmpty(entryDataList)) {
            return;
        }
        DynamicObject po = TmcDataServiceHelper.loadSingle(reportId, ReportPoConverter.ENTITY);
        if (po == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("报表[%1$s]不存在，无法保存分录数据。",
                    "DataSaveServiceImpl_2", "tmc-fpm-business"), reportId));
        }
        // Items are applied in list order to the in-memory entity. An unsupported type throws
        // before the single save below, so nothing from the call is saved.
        for (Object entryData : entryDataList) {
            if (entryData instanceof MainEntryReportData) {
                writeMainEntry(po, (MainEntryReportData) entryData);
            } else if (entryData instanceof DetailEntryReportData) {
                writeDetailEntry(po, (DetailEntryReportData) entryData);
            } else if (entryData instanceof SourceIdEntryData) {
                writeSourceEntry(po, (SourceIdEntryData) entryData);
            } else if (entryData instanceof SumPlanReport.SunReportSumRecord) {
                List<SumPlanReport.SunReportSumRecord> single = new ArrayList<>(1);
                single.add((SumPlanReport.SunReportSumRecord) entryData);
                writeSumRecords(po, single);
            } else {
                throw new KDBizException(String.format(ResManager.loadKDString("不支持保存的分录数据类型：%1$s。",
                        "DataSaveServiceImpl_3", "tmc-fpm-business"), entryData == null ? null : entryData.getClass().getName()));
            }
        }
        SaveServiceHelper.save(new DynamicObject[]{po});
    }

    private void writeMainEntry(DynamicObject po, MainEntryReportData data) {
        DynamicObjectCollection rows = po.getDynamicObjectCollection(ReportPoConverter.MAIN_ENTRY);
        // A missing or 0 id becomes a new global id, written back to the data.
        Long id = data.getId() == null || data.getId() == 0L ? DB.genGlobalLongId() : data.getId();
        data.setId(id);
        // Linear search of the main rows, done for each item.
        DynamicObject row = rows.stream().filter(r -> r.getLong("id") == id).findFirst().orElse(null);
        if (row == null) {
            row = rows.addNew();
            row.set("id", id);
        }
        row.set("system", data.getSystemId());
        row.set("entryreportperiod", data.getReportPeriodId());
        row.set("version", data.getVersion());
        row.set("maintable", data.isMainTable());
        setDim(row, DimensionType.ORG, data.getOrgId());
        setDim(row, DimensionType.PERIOD, data.getPeriodId());
        setDim(row, DimensionType.SUBJECTS, data.getSubjectId());
        setDim(row, DimensionType.CURRENCY, data.getCurrencyId());
        setDim(row, DimensionType.COMPANY, data.getCompanyId());
        setDim(row, DimensionType.SETTLEMENT_TYPE, data.getSettlementTypeId());
        setDim(row, DimensionType.METRIC, data.getMetricId());
        // Each custom value goes to the field named by the prefix plus its order number: key 3
        // writes CUSTOM_DIM_PREFIX + 3.
        for (Map.Entry<Integer, Object> custom : data.getCustomDimValMap().entrySet()) {
            row.set(ReportPoConverter.CUSTOM_DIM_PREFIX + custom.getKey(), ReportPoConverter.idOf(custom.getValue()));
        }
        // A null amount is stored as zero, not null.
        row.set("planamt", amount(data.getPlanAmt()));
        row.set("reportplanamt", amount(data.getReportPlanAmt()));
        row.set("orgplanamt", amount(data.getOriginalPlanAmt()));
        row.set("planreferenceamt", amount(data.getPlanReferenceAmt()));
        row.set("precalcrealamt", amount(data.getPreCalcActAmt()));
        row.set("realamt", amount(data.getActAmt()));
        row.set("lockamt", amount(data.getLockAmt()));
        row.set("offsetamt", amount(data.getOffsetAmt()));
    }

    private static void setDim(DynamicObject row, DimensionType dimType, Object value) {
        // A null dimension id and order map select the fixed field of that dimension type.
        row.set(ReportPoConverter.dimField(dimType, null, null), ReportPoConverter.idOf(value));
    }

    private static BigDecimal amount(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    private void writeDetailEntry(DynamicObject po, DetailEntryReportData data) {
        DynamicObjectCollection rows = po.getDynamicObjectCollection(ReportPoConverter.DETAIL_ENTRY);
        // The detail row is found through the main row id it belongs to.
        DynamicObject row = rows.stream().filter(r -> Objects.equals(r.getLong("maindataid"), data.getId())).findFirst().orElse(null);
        if (row == null) {
            row = rows.addNew();
            row.set("maindataid", data.getId());
        }
        row.set("value", data.getValue() == null ? null : data.getValue().toString());
        // Each map key is used directly as a field name of the detail row.
        for (Map.Entry<String, Object> detail : data.getDetailDimValMap().entrySet()) {
            row.set(detail.getKey(), detail.getValue());
        }
        // Auxiliary values are stored as one JSON string, or null when there are none.
        row.set("auxvals", EmptyUtil.isEmpty(data.getAuxiliaryValMap()) ? null : JSON.toJSONString(data.getAuxiliaryValMap()));
    }

    private void writeSourceEntry(DynamicObject po, SourceIdEntryData data) {
        DynamicObjectCollection rows = po.getDynamicObjectCollection(ReportPoConverter.SOURCE_ENTRY);
        // A link already stored for the same row and bill is not added again, so repeated saves
        // create no duplicate links.
        boolean exists = rows.stream().anyMatch(r -> Objects.equals(r.getLong("rdi_reportdataid"), data.getReportDataId())
                && Objects.equals(r.getLong("sourcedocid"), data.getSourceDocId()));
        if (!exists) {
            DynamicObject row = rows.addNew();
            row.set("rdi_reportdataid", data.getReportDataId());
            row.set("sourcedocid", data.getSourceDocId());
        }
    }
}
