/*
 * Narrows a multi-dimension data query to the reports that match an analysis header. beforeSearch
 * reads fpm_report rows on main-table templates. Their bill status and plan status must be among
 * those chosen in the header, and their report type, system and reporting org must match the DTO.
 * Summary plans that are not enabled are then dropped, and if nothing is left the DTO is marked as
 * not needing a search. Otherwise the distinct report period ids of the kept reports, both effect
 * flags and all amount units are written into the DTO.
 */
package kd.tmc.fpm.business.domain.service.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.dataproc.query.ShrekReportDataQueryDTO;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.BillState;
import kd.tmc.fpm.business.domain.enums.ReportStatus;
import kd.tmc.fpm.business.domain.model.report.AnalysisHeader;
import kd.tmc.fpm.business.domain.service.QueryConditionProcessor;

import org.apache.commons.collections4.CollectionUtils;

public class SynthesisShrekQueryConditionProcessor implements QueryConditionProcessor<ShrekReportDataQueryDTO> {

    private static final Log logger = LogFactory.getLog(SynthesisShrekQueryConditionProcessor.class);

    /**
     * Supplies the bill states and report statuses that form the first two filter conditions and
     * the logged text.
     */
    private AnalysisHeader header;

    public SynthesisShrekQueryConditionProcessor(AnalysisHeader analysisHeader) {
        this.header = analysisHeader;
    }

    @Override
    public void beforeSearch(ShrekReportDataQueryDTO shrekReportDataQueryDTO) {
        // Each condition is built from a set, so duplicate states in the header collapse into one
        // value.
        QFilter qFilter = new QFilter("billstatus", "in", header.getBillStateList().stream().map(BillState::getNumber).collect(Collectors.toSet()));
        qFilter.and(new QFilter("planstatus", "in", header.getReportStatusList().stream().map(ReportStatus::getVal).collect(Collectors.toSet())));
        qFilter.and(new QFilter("reportperiod.reporttype", "=", shrekReportDataQueryDTO.getReportTypeId()));
        qFilter.and(new QFilter("bodysys", "=", shrekReportDataQueryDTO.getSystem().getId()));
        qFilter.and(new QFilter("template.ismaintable", "=", "1"));
        qFilter.and(new QFilter("reportorg", "=", shrekReportDataQueryDTO.getOrgId()));
        // Only these columns are read. reportperiod.id feeds the query, and the others serve the
        // summary-plan check and logging.
        String prop = String.join(",", "id", "billno", "reportplantype", "planstatus", "reportorg", "reportperiod.id");
        DynamicObjectCollection needQueryReports = QueryServiceHelper.query("fpm_report", prop, new QFilter[]{qFilter});
        // An empty result stops early, so the data query never runs with an empty period list.
        if (EmptyUtil.isEmpty(needQueryReports)) {
            shrekReportDataQueryDTO.setNeedSearch(false);
            return;
        }

        List<DynamicObject> filterReportDOList = new ArrayList<>(needQueryReports.size());
        for (DynamicObject needQueryReport : needQueryReports) {
            // A summary plan is kept only when its plan status equals ENABLE's value. Every other
            // plan type is kept with any status that passed the query filter.
            if ("sumplan".equals(needQueryReport.getString("reportplantype"))
                    && !ReportStatus.ENABLE.getVal().equals(needQueryReport.getString("planstatus"))) {
                continue;
            }
            Object orgName = needQueryReport.get("reportorg");
            String reportPlanType = needQueryReport.getString("reportplantype");
            String planStatus = needQueryReport.getString("planstatus");
            String number = needQueryReport.getString("billno");

            logger.info(String.format("[SynthesisShrekQueryConditionProcessor] >>>>> After Query Filter Added "
                            + "Report:[number:[%s], orgName:[%s], reportPlanType:[%s], reportStatus:[%s]]",
                    number, orgName, reportPlanType, planStatus));

            filterReportDOList.add(needQueryReport);
        }
        // Reached when every row found was a summary plan that is not enabled.
        if (CollectionUtils.isEmpty(filterReportDOList)) {
            shrekReportDataQueryDTO.setNeedSearch(false);
            return;
        }
        String billStateStr = header.getBillStateList().stream().map(BillState::getName).collect(Collectors.joining(","));
        String reportStatusStr = header.getReportStatusList().stream().map(ReportStatus::getName).collect(Collectors.joining(","));
        String billNoStr = filterReportDOList.stream().map(o -> o.getString("billno")).collect(Collectors.joining(","));
        logger.info(String.format("[SynthesisShrekQueryConditionProcessor] >>>>> Synthesis MultiDimension Query via"
                        + " bill state:[%s] and report status:[%s], then get reports:[%s]",
                billStateStr, reportStatusStr, billNoStr));

        // Several reports can share a period, so ids are de-duplicated: reports in periods 7, 7
        // and 9 give [7, 9].
        List<Long> reportPeriodIdList = filterReportDOList
                .stream().map(o -> o.getLong(String.join(".",
                        "reportperiod", "id"))).distinct().collect(Collectors.toList());

        // The single effect flag is cleared and replaced by the list "0" and "1", so rows with
        // either flag value are matched.
        shrekReportDataQueryDTO.setEffectFlag(null);
        shrekReportDataQueryDTO.setEffectFlags(Arrays.asList("0", "1"));
        shrekReportDataQueryDTO.setAmountUnitList(AmountUnit.getAmountUnitList());
        shrekReportDataQueryDTO.setReportPeriodList(reportPeriodIdList);
        shrekReportDataQueryDTO.setReportIdList(filterReportDOList.stream().map(o -> o.getLong("id")).collect(Collectors.toList()));
    }
}
