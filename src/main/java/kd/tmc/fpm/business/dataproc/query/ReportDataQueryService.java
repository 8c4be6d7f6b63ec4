/*
 * Finds report data rows (the maindimentry rows of fpm_report) by the conditions of a query
 * object. Reports are narrowed first (ids, org, period, origin template, main table, or the
 * reports holding the asked rows), then every row of them is read with its report's template
 * dimensions, its amounts taken from the SQL amount rows, and kept when it meets the row and
 * dimension conditions.
 */
package kd.tmc.fpm.business.dataproc.query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.mvc.converter.ReportPoConverter;
import kd.tmc.fpm.business.mvc.repository.impl.DimensionRepository;
import kd.tmc.fpm.business.mvc.repository.impl.ReportNewRepository;
import kd.tmc.fpm.business.mvc.repository.impl.TemplateRepository;

/**
 * Works in two stages. The database picks the report ids, and the field, row, dimension and effect
 * checks then run in memory over the loaded reports.
 */
public class ReportDataQueryService implements IReportDataQueryService {

    /**
     * A system's custom dimension order and each template backup are loaded once per call and
     * shared by every report that uses them. With 10 reports over 2 systems, loadSystem runs
     * twice.
     */
    @Override
    public List<ReportDataQueryResult> queryReportData(ReportDataQueryObject query) {
        List<Object> reportIds = queryReportIds(query);
        // No matching report means nothing is loaded and an empty list is returned.
        if (reportIds.isEmpty()) {
            return new ArrayList<>(0);
        }
        // All matched reports are loaded in one call, with their entries, and walked in the
        // returned order.
        DynamicObject[] reports = BusinessDataServiceHelper.load(reportIds.toArray(),
                EntityMetadataCache.getDataEntityType(ReportPoConverter.ENTITY));
        DimensionRepository dimensionRepository = new DimensionRepository();
        TemplateRepository templateRepository = new TemplateRepository();
        Map<Long, Map<Long, Integer>> seqMapBySystem = new HashMap<>(2);
        Map<Long, ReportTemplate> templateMap = new HashMap<>(8);
        boolean queryDetail = !Boolean.FALSE.equals(query.isQueryDetail());
        // Detail rows are also read when a condition names a detail dimension, so matchDims can
        // test it. They are still not handed to the converter unless queryDetail is on.
        boolean detailCondition = query.getDimIdList() != null && query.getDimIdList().stream()
                .anyMatch(d -> d != null && d.getDimType() == DimensionType.DETAILDIM);
        // Null means no row-id condition; otherwise a row is kept only if its id is in this set.
        Set<Long> idSet = EmptyUtil.isEmpty(query.getIdList()) ? null : new HashSet<>(query.getIdList());
        List<ReportDataQueryResult> results = new ArrayList<>(64);
        for (DynamicObject report : reports) {
            long systemId = report.getLong("bodysys.id");
            Map<Long, Integer> seqMap = seqMapBySystem.computeIfAbsent(systemId, id -> {
                FundPlanSystem system = dimensionRepository.loadSystem(id);
                return ReportNewRepository.customDimSeqMap(system);
            });
            long bakId = report.getLong("templatebak.id");
            // A template backup id of 0 means no template: the row gets no template dimensions and
            // no fallback amount unit.
            ReportTemplate template = bakId == 0L ? null : templateMap.computeIfAbsent(bakId, templateRepository::loadTemplateBak);
            // Detail template dimensions are dropped when detail data is not wanted.
            List<TemplateDim> dims = template == null ? new ArrayList<>(0) : template.getAllTemplateDim().stream()
                    .filter(d -> queryDetail || d.getDimType() != DimensionType.DETAILDIM).collect(Collectors.toList());
            Map<Long, DynamicObject> detailRows = new HashMap<>(16);
            if (queryDetail || detailCondition) {
                // Detail rows are keyed by the main row id they belong to; if two share one, the
                // later row wins.
                report.getDynamicObjectCollection(ReportPoConverter.DETAIL_ENTRY).forEach(r -> detailRows.put(r.getLong("maindataid"), r));
            }
            Map<Long, List<Long>> sourceIds = new HashMap<>(16);
            if (query.isNeedSourceIdEntry()) {
                // Source bill ids are grouped by the main row id they link to, in entry order.
                report.getDynamicObjectCollection(ReportPoConverter.SOURCE_ENTRY).forEach(r ->
                        sourceIds.computeIfAbsent(r.getLong("rdi_reportdataid"), k -> new ArrayList<>(2)).add(r.getLong("sourcedocid")));
            }
            List<ReportDataQueryResult> reportResults = new ArrayList<>(16);
            for (DynamicObject row : report.getDynamicObjectCollection(ReportPoConverter.MAIN_ENTRY)) {
                if (idSet != null && !idSet.contains(row.getLong("id"))) {
                    continue;
                }
                DynamicObject detailRow = detailRows.get(row.getLong("id"));
                // Rows are matched before conversion, so rejected rows are never built.
                if (!matchDims(query, row, detailRow, seqMap)) {
                    continue;
                }
                ReportDataQueryResult result = ReportPoConverter.convertToReportData(new ReportDataQueryResult(), row, queryDetail ? detailRow : null,
                        dims, seqMap, query.isNeedDimIfValueIsNotEmpty());
                result.setReportId(report.getLong("id"));
                // The report's system id fills in only when the converted row has none.
                if (result.getSystemId() == null) {
                    result.setSystemId(systemId);
                }
                // The template's amount unit is used only when the row has none and a template
                // exists.
                if (result.getAmountUnit() == null && template != null) {
                    result.setAmountUnit(template.getAmountUnit());
                }
                result.setReportNumber(report.getString("billno"));
                result.setReportName(report.getString("name"));
                result.setReportOrgId(report.getLong("reportorg.id"));
                result.setTemplateId(report.getLong("template.id"));
                long reportTypeId = report.getLong("reporttype.id");
                // Falls back to the period's report type when the report's own is 0. This mirrors
                // the OR filter in queryReportIds, so rows match either way the type was stored.
                result.setReportTypeId(reportTypeId != 0L ? reportTypeId : report.getLong("reportperiod.reporttype.id"));
                // A row with no source links gets an empty list, not null, while source ids are
                // asked for.
                result.setSourceIdList(query.isNeedSourceIdEntry() ? sourceIds.getOrDefault(result.getId(), new ArrayList<>(0)) : null);
                reportResults.add(result);
            }
            reportResults.stream().filter(r -> query.getEffectFlag() == null || query.getEffectFlag() == r.isEffectFlag())
                    .forEach(results::add);
        }
        return results;
    }

    /**
     * A fresh query object is passed to the consumer to fill. With a null consumer no condition is
     * set and rows of every report are returned. The results are copied into a list typed as
     * ReportData.
     */
    @Override
    public List<ReportData> queryReportDataForAllSystem(Consumer<ReportDataQueryObject> queryObjectConsumer) {
        ReportDataQueryObject query = new ReportDataQueryObject();
        if (queryObjectConsumer != null) {
            queryObjectConsumer.accept(query);
        }
        return new ArrayList<>(queryReportData(query));
    }

    /**
     * Each set condition adds one filter to the report id lookup. Conditions on rows and
     * dimensions are not part of it and are checked later in memory.
     */
    private List<Object> queryReportIds(ReportDataQueryObject query) {
        List<QFilter> filters = new ArrayList<>(8);
        if (query.getReportIdS() != null) {
            // An explicit empty id list ends the lookup before any database query.
            if (query.getReportIdS().isEmpty()) {
                return new ArrayList<>(0);
            }
            filters.add(new QFilter("id", "in", query.getReportIdS()));
        }
        if (EmptyUtil.isNoEmpty(query.getIdList())) {
            // Picks reports holding any of the asked rows; which rows are kept is decided later by
            // idSet.
            filters.add(new QFilter(ReportPoConverter.MAIN_ENTRY + ".id", "in", query.getIdList()));
        }
        if (query.getReportOrgId() != null) {
            // The single org and the org list may both be set, and both filters then apply; the
            // same holds for the period pair below.
            filters.add(new QFilter("reportorg", "=", query.getReportOrgId()));
        }
        if (EmptyUtil.isNoEmpty(query.getReportOrgIds())) {
            filters.add(new QFilter("reportorg", "in", query.getReportOrgIds()));
        }
        if (query.getReportPeriodId() != null) {
            filters.add(new QFilter("reportperiod", "=", query.getReportPeriodId()));
        }
        if (EmptyUtil.isNoEmpty(query.getReportPeriodIds())) {
            filters.add(new QFilter("reportperiod", "in", query.getReportPeriodIds()));
        }
        if (query.getReportTypeId() != null) {
            // A report matches on its own report type or on the report type of its period.
            filters.add(new QFilter("reporttype", "=", query.getReportTypeId())
                    .or("reportperiod.reporttype", "=", query.getReportTypeId()));
        }
        if (query.getOrgTemplateId() != null) {
            filters.add(new QFilter("template", "=", query.getOrgTemplateId()));
        }
        if (query.getMainTable() != null) {
            filters.add(new QFilter("template.ismaintable", "=", query.getMainTable()));
        }
        return QueryServiceHelper.queryPrimaryKeys(ReportPoConverter.ENTITY, filters.toArray(new QFilter[0]), null, -1);
    }

    /** Whether the row takes one of the allowed values of every asked dimension and metric. */
    private boolean matchDims(ReportDataQueryObject query, DynamicObject row, DynamicObject detailRow, Map<Long, Integer> seqMap) {
        if (EmptyUtil.isNoEmpty(query.getMetricMemberScope())
                && !contains(query.getMetricMemberScope(), row.getLong(ReportPoConverter.dimField(DimensionType.METRIC, null, seqMap)))) {
            return false;
        }
        List<Dimension> dims = query.getDimIdList();
        List<List<Object>> vals = query.getDimValList();
        // Stops at the shorter list: with 3 dimensions and 2 value lists, the third dimension is
        // not checked.
        for (int i = 0; dims != null && vals != null && i < dims.size() && i < vals.size(); i++) {
            Dimension dim = dims.get(i);
            List<Object> allowed = vals.get(i);
            if (dim == null || EmptyUtil.isEmpty(allowed)) {
                continue;
            }
            Object value;
            if (dim.getDimType() == DimensionType.DETAILDIM) {
                // A detail dimension is read from the detail row under its detail type's number.
                // With no detail row the value is null, which matches only if some allowed value's
                // idOf is null.
                value = detailRow == null || dim.getDetailDimType() == null ? null : detailRow.get(dim.getDetailDimType().getNumber());
            } else {
                String field = ReportPoConverter.dimField(dim.getDimType(), dim.getId(), seqMap);
                // A dimension with no field in this system's layout is skipped, not treated as a
                // mismatch.
                if (field == null) {
                    continue;
                }
                value = row.getLong(field);
            }
            // One mismatching dimension rejects the row, so all asked dimensions must match.
            if (!contains(allowed, value)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Both sides pass through idOf and then compare by equals or by text. If idOf yields a Long 5
     * and an Integer 5, equals fails but both texts are "5", so they match.
     */
    private static boolean contains(Collection<?> allowed, Object value) {
        Object id = ReportPoConverter.idOf(value);
        String text = Objects.toString(id, null);
        return allowed.stream().map(ReportPoConverter::idOf).anyMatch(a -> Objects.equals(a, id)
                || (a != null && text != null && a.toString().equals(text)));
    }
}
