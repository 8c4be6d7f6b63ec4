/*
 * Builds Report domain objects from fpm_report: the head with its org and period members resolved
 * in the report's fund plan system, its template backup, and (for full loads) its data rows with
 * their detail values and source bills. A summary plan report becomes a SumPlanReport with its
 * summary records.
 */
package kd.tmc.fpm.business.mvc.repository.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ReportPlanType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.ReportPeriodType;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.OrgMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.report.SumPlanReport;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.service.impl.ReportService;
import kd.tmc.fpm.business.mvc.converter.ReportPoConverter;
import kd.tmc.fpm.business.mvc.repository.dto.ReportNeedPropDTO;

/**
 * Static helper only. Every load goes through load, which reads the report objects once and shares
 * systems and templates across the reports of one call.
 */
public class ReportNewRepository {

    /**
     * Entry of a summary plan report that holds its summary records.
     */
    public static final String SUM_RECORD_ENTRY = "sumrecordentry";

    private ReportNewRepository() {
    }

    /** Full reports; each data row carries the template dimensions it has a value for. */
    public static List<Report> loadReport(Collection<Long> reportIds) {
        return load(reportIds, fullProp(), true);
    }

    /** Full reports; each data row carries every template dimension, empty values included. */
    public static List<Report> loadReportWithAllDimension(Collection<Long> reportIds) {
        return load(reportIds, fullProp(), false);
    }

    /** Report heads with the parts the flags ask for, without data rows. */
    public static List<Report> loadSimpleReport(Collection<Long> reportIds, ReportNeedPropDTO needProp) {
        return load(reportIds, needProp == null ? new ReportNeedPropDTO() : needProp, true);
    }

    /**
     * Turns on every flag, so the system, template, members and data rows all load.
     */
    private static ReportNeedPropDTO fullProp() {
        ReportNeedPropDTO prop = new ReportNeedPropDTO();
        prop.setNeedTemplate(true);
        prop.setNeedCompanyMember(true);
        prop.setNeedPeriodMember(true);
        prop.setNeedReportPeriodType(true);
        prop.setNeedReportStatus(true);
        prop.setNeedSystemId(true);
        prop.setNeedInformantErId(true);
        prop.setNeedAuditErId(true);
        prop.setNeedReportData(true);
        return prop;
    }

    /**
     * Result order follows reportIds. Duplicates, nulls and ids with no stored report are skipped;
     * for example, ids 5, 3, 5, 9 with 9 not stored give reports 5 and 3. skipEmptyDim is passed
     * on to the data row conversion.
     */
    private static List<Report> load(Collection<Long> reportIds, ReportNeedPropDTO prop, boolean skipEmptyDim) {
        if (EmptyUtil.isEmpty(reportIds)) {
            return new ArrayList<>(0);
        }
        Map<Long, DynamicObject> poMap = new LinkedHashMap<>(reportIds.size());
        for (DynamicObject po : EntityLoader.loadByIds(ReportPoConverter.ENTITY, reportIds.stream().filter(Objects::nonNull).distinct().collect(Collectors.toList()))) {
            poMap.put(po.getLong("id"), po);
        }
        // The org, periods, report types and data rows all need the report's system; the other
        // flags need only the head.
        boolean needSystem = prop.isNeedCompanyMember() || prop.isNeedPeriodMember() || prop.isNeedReportPeriodType() || prop.isNeedReportData();
        DimensionRepository dimensionRepository = new DimensionRepository();
        TemplateRepository templateRepository = new TemplateRepository();
        // Caches live for this call only. computeIfAbsent stores no null, so a system or template
        // that is not found is looked up again for each report.
        Map<Long, FundPlanSystem> systemMap = new HashMap<>(2);
        Map<Long, ReportTemplate> templateMap = new HashMap<>(8);
        List<Report> result = new ArrayList<>(poMap.size());
        for (Long reportId : reportIds) {
            DynamicObject po = poMap.get(reportId);
            // The duplicate check scans the built reports, so a repeated id is built once.
            if (po == null || result.stream().anyMatch(r -> reportId.equals(r.getId()))) {
                continue;
            }
            boolean sumPlan = ReportPlanType.SUMPLAN.getNumber().equals(po.getString("reportplantype"));
            // The plan type decides the class; only SumPlanReport can take summary records further
            // down.
            Report report = sumPlan ? new SumPlanReport() : new Report();
            ReportPoConverter.convertToReportHead(po, report);
            FundPlanSystem system = needSystem ? systemMap.computeIfAbsent(report.getSystemId(), dimensionRepository::loadSystem) : null;
            if (prop.isNeedTemplate() || prop.isNeedReportData()) {
                report.setTemplate(loadTemplate(po, templateMap, templateRepository));
            }
            // Without a system the template stays the cached shared instance and is not cloned or
            // scoped. This also happens when the system is not found.
            if (system != null) {
                fillMembers(po, report, system);
                if (report.getTemplate() != null) {
                    // each report gets its own copy of the template, scoped to its org, periods and members
                    report.setTemplate(report.getTemplate().serializeClone());
                    ReportService.fillTemplateScope(report, system);
                }
            }
            if (prop.isNeedReportData()) {
                // The system may be null here; customDimSeqMap then gives an empty map.
                report.setReportDataList(loadReportData(po, report, system, skipEmptyDim));
                if (sumPlan) {
                    ((SumPlanReport) report).setSunReportSumRecordList(loadSumRecords(po));
                }
            }
            result.add(report);
        }
        return result;
    }

    /**
     * The backup is preferred, so a report keeps the template as it was when backed up. The
     * template is used when there is no backup id or the backup is not found, and null when
     * neither id is set.
     */
    private static ReportTemplate loadTemplate(DynamicObject po, Map<Long, ReportTemplate> templateMap, TemplateRepository repository) {
        long bakId = po.getLong("templatebak.id");
        if (bakId != 0L) {
            ReportTemplate template = templateMap.computeIfAbsent(bakId, repository::loadTemplateBak);
            if (template != null) {
                return template;
            }
        }
        long templateId = po.getLong("template.id");
        return templateId == 0L ? null : templateMap.computeIfAbsent(templateId, repository::loadTemplate);
    }

    /** Org, periods and report types of the report, as members and types of its system. */
    private static void fillMembers(DynamicObject po, Report report, FundPlanSystem system) {
        // An org not found among the system's org members still becomes a bare OrgMember with only
        // its id; id 0 leaves the list empty.
        long orgId = po.getLong("reportorg.id");
        Dimension orgDim = system.getMainDimensionByDimType(DimensionType.ORG);
        DimMember orgMember = orgDim == null ? null : orgDim.getDimMemberById(orgId);
        List<OrgMember> orgs = new ArrayList<>(1);
        if (orgMember instanceof OrgMember) {
            orgs.add((OrgMember) orgMember);
        } else if (orgId != 0L) {
            OrgMember bare = new OrgMember();
            bare.setId(orgId);
            orgs.add(bare);
        }
        report.setCompanyMemberList(orgs);

        long reportTypeId = po.getLong("reporttype.id");
        // Without its own report type, the report takes the report type of its report period.
        if (reportTypeId == 0L) {
            reportTypeId = po.getLong("reportperiod.reporttype.id");
        }
        ReportPeriodType reportPeriodType = system.getPeriodTypeByPeriodTypeId(reportTypeId);
        report.setReportPeriodType(reportPeriodType);
        long refTypeId = po.getLong("referencereporttype.id");
        report.setReferencePeriodType(refTypeId == 0L ? null : system.getPeriodTypeByPeriodTypeId(refTypeId));

        Dimension periodDim = system.getMainDimensionByDimType(DimensionType.PERIOD);
        List<PeriodMember> periods = new ArrayList<>(4);
        for (Long periodId : ReportPoConverter.periodIds(po)) {
            PeriodMember period = periodOf(periodDim, periodId);
            if (period != null) {
                periods.add(period);
            }
        }
        // Rolling applies only when exactly one period resolved. Periods without a start date are
        // left out of the sorted list, so such a report period gets index -1 and nothing is added.
        if (periods.size() == 1 && reportPeriodType != null && reportPeriodType.isRoll() && reportPeriodType.getRollNum() > 0) {
            // no period rows: the report period and the next rollNum periods of its report type
            List<PeriodMember> typePeriods = system.getPeriodMemberList(reportPeriodType).stream()
                    .filter(p -> p.getStartDate() != null)
                    .sorted(Comparator.comparing(PeriodMember::getStartDate)).collect(Collectors.toList());
            int index = typePeriods.indexOf(periods.get(0));
            // For example, with rollNum 2 and the report period at index 4, the periods at indexes
            // 5 and 6 are added, fewer when the list ends first.
            for (int i = index + 1; index >= 0 && i < typePeriods.size() && i <= index + reportPeriodType.getRollNum(); i++) {
                periods.add(typePeriods.get(i));
            }
        }
        report.setPeriodMemberList(periods);
        long refPeriodId = po.getLong("referenceperiod.id");
        report.setReferencePeriodMember(refPeriodId == 0L ? null : periodOf(periodDim, refPeriodId));
    }

    /**
     * A period found in the period dimension is returned as is. An id not found becomes a bare
     * PeriodMember with only its id, and a null or 0 id gives null.
     */
    private static PeriodMember periodOf(Dimension periodDim, Long periodId) {
        DimMember member = periodDim == null ? null : periodDim.getDimMemberById(periodId);
        if (member instanceof PeriodMember) {
            return (PeriodMember) member;
        }
        if (periodId == null || periodId == 0L) {
            return null;
        }
        PeriodMember bare = new PeriodMember();
        bare.setId(periodId);
        return bare;
    }

    /**
     * Main entry rows become data rows. Each is matched to its detail row by id, and to its source
     * document ids through rdi_reportdataid.
     */
    private static List<ReportData> loadReportData(DynamicObject po, Report report, FundPlanSystem system, boolean skipEmptyDim) {
        ReportTemplate template = report.getTemplate();
        Map<Long, Integer> customDimSeqMap = customDimSeqMap(system);
        Map<Long, DynamicObject> detailRows = new HashMap<>(16);
        for (DynamicObject row : po.getDynamicObjectCollection(ReportPoConverter.DETAIL_ENTRY)) {
            // If two detail rows named the same main row, the later one would win.
            detailRows.put(row.getLong("maindataid"), row);
        }
        Map<Long, List<Long>> sourceIds = new HashMap<>(16);
        for (DynamicObject row : po.getDynamicObjectCollection(ReportPoConverter.SOURCE_ENTRY)) {
            sourceIds.computeIfAbsent(row.getLong("rdi_reportdataid"), k -> new ArrayList<>(2)).add(row.getLong("sourcedocid"));
        }
        List<ReportData> dataList = new ArrayList<>(16);
        for (DynamicObject row : po.getDynamicObjectCollection(ReportPoConverter.MAIN_ENTRY)) {
            ReportData data = ReportPoConverter.convertToReportData(new ReportData(), row, detailRows.get(row.getLong("id")),
                    template == null ? new ArrayList<>(0) : template.getAllTemplateDim(), customDimSeqMap, skipEmptyDim);
            data.setReportId(report.getId());
            // Values missing on a row fall back to the report's system and the template's amount
            // unit.
            if (data.getSystemId() == null) {
                data.setSystemId(report.getSystemId());
            }
            if (data.getAmountUnit() == null && template != null) {
                data.setAmountUnit(template.getAmountUnit());
            }
            data.setSourceIdList(sourceIds.getOrDefault(data.getId(), new ArrayList<>(0)));
            // Rows are read straight from storage, so none start as changed.
            data.setDirty(Boolean.FALSE);
            dataList.add(data);
        }
        return dataList;
    }

    private static List<SumPlanReport.SunReportSumRecord> loadSumRecords(DynamicObject po) {
        List<SumPlanReport.SunReportSumRecord> records = new ArrayList<>(8);
        for (DynamicObject row : po.getDynamicObjectCollection(SUM_RECORD_ENTRY)) {
            // The stored status is matched by number; an empty or unknown number leaves the
            // record's status null.
            String status = row.getString("sumstatus");
            SumPlanReport.SumStatus sumStatus = null;
            for (SumPlanReport.SumStatus s : SumPlanReport.SumStatus.values()) {
                if (s.getNumber().equals(status)) {
                    sumStatus = s;
                }
            }
            SumPlanReport.SunReportSumRecord record = new SumPlanReport.SunReportSumRecord(row.getLong("sunreport.id"), sumStatus);
            record.setId(row.getLong("id"));
            records.add(record);
        }
        return records;
    }

    /** Custom dimension id to its sequence: the system's custom dimensions numbered from 1. */
    public static Map<Long, Integer> customDimSeqMap(FundPlanSystem system) {
        Map<Long, Integer> seqMap = new LinkedHashMap<>(4);
        if (system == null) {
            return seqMap;
        }
        List<Dimension> customDims = system.getCustomDimensionByDimType();
        // For example, custom dimensions A and B give A to 1 and B to 2, in the system's order; a
        // null system gives an empty map.
        for (int i = 0; i < customDims.size(); i++) {
            seqMap.put(customDims.get(i).getId(), i + 1);
        }
        return seqMap;
    }
}
