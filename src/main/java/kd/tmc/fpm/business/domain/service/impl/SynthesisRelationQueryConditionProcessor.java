/*
 * Query condition processor of the synthesis relation query: limits a query to the reports of the
 * header's system, bill and plan statuses, orgs and periods (detail or main reports, as the
 * analysis template needs), leaving out summary plan reports not yet in force.
 */
package kd.tmc.fpm.business.domain.service.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryObject;
import kd.tmc.fpm.business.domain.enums.BillState;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ReportStatus;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.report.AnalysisHeader;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.service.QueryConditionProcessor;

/**
 * 综合查询关联取数条件：查询限定为表头所选单据状态、计划状态的本体系报表（明细分析取明细表，否则取主表），
 * 且报表组织、期间在查询条件内；未生效的汇总编制表不取数
 */
public class SynthesisRelationQueryConditionProcessor implements QueryConditionProcessor<ReportDataQueryObject> {

    /**
     * beforeSearch builds one filter on fpm_report from the header and from the org and period
     * values already in the query DTO. It queries the matching reports and writes their ids back
     * into the DTO as its report restriction. When nothing matches, an empty list is written,
     * which SynthesisRelationAnalysisReportDataService reads as no report. The DTO's dimension ids
     * and values must be set before this runs.
     */
    private static final Log logger = LogFactory.getLog(SynthesisRelationQueryConditionProcessor.class);

    private final AnalysisHeader header;
    private final ReportTemplate analysisTemplate;

    public SynthesisRelationQueryConditionProcessor(AnalysisHeader header, ReportTemplate analysisTemplate) {
        this.header = header;
        this.analysisTemplate = analysisTemplate;
    }

    @Override
    public void beforeSearch(ReportDataQueryObject queryDTO) {
        // The system condition always applies. The status conditions apply only when the header
        // selects at least one state, so an empty selection allows any state.
        QFilter qFilter = new QFilter("bodysys", "=", header.getBodySystemId());
        if (!header.getBillStateList().isEmpty()) {
            qFilter.and(new QFilter("billstatus", "in", header.getBillStateList().stream().map(BillState::getNumber).collect(Collectors.toSet())));
        }
        if (!header.getReportStatusList().isEmpty()) {
            qFilter.and(new QFilter("planstatus", "in", header.getReportStatusList().stream().map(ReportStatus::getVal).collect(Collectors.toSet())));
        }
        // Org and period limits come from the DTO's own dimension values; if either dimension is
        // absent, no condition is added for it.
        List<Object> orgIds = getDimVals(queryDTO, DimensionType.ORG);
        List<Object> periodIds = getDimVals(queryDTO, DimensionType.PERIOD);
        if (orgIds != null) {
            qFilter.and(new QFilter("reportorg", "in", orgIds));
        }
        if (periodIds != null) {
            qFilter.and(new QFilter("reportperiod", "in", periodIds));
        }
        // Detail analysis templates read reports built on detail templates; any other template
        // type reads reports whose template is the main table.
        if (analysisTemplate.getTemplateType().isDetail()) {
            qFilter.and(new QFilter("template.templatetype", "=", TemplateType.DETAIL.getNumber()));
        } else {
            qFilter.and(new QFilter("template.ismaintable", "=", "1"));
        }
        List<Long> reportIds = new ArrayList<>(16);
        for (DynamicObject report : QueryServiceHelper.query("fpm_report", "id,reportplantype,planstatus", qFilter.toArray())) {
            // Summary plan reports count only when their plan status equals the enabled value;
            // reports of other plan types pass whatever their plan status, within the header's
            // filter.
            if ("sumplan".equals(report.getString("reportplantype")) && !ReportStatus.ENABLE.getVal().equals(report.getString("planstatus"))) {
                continue;
            }
            reportIds.add(report.getLong("id"));
        }
        logger.info("[SynthesisRelationQueryConditionProcessor] reports matching header: {}", reportIds);
        queryDTO.setReportIdS(reportIds.isEmpty() ? Collections.emptyList() : reportIds);
    }

    /**
     * Returns the value list at the position of the first dimension of the given type, relying on
     * dimIdList and dimValList being parallel; null when no dimension has that type.
     */
    private List<Object> getDimVals(ReportDataQueryObject queryDTO, DimensionType dimType) {
        for (int i = 0; i < queryDTO.getDimIdList().size(); i++) {
            if (queryDTO.getDimIdList().get(i).getDimType() == dimType) {
                return queryDTO.getDimValList().get(i);
            }
        }
        return null;
    }
}
