/*
 * Matches each control parameter to the plan data: it queries the effective report rows whose
 * main dimension values equal the parameter's (the period taken as the parameter's own period and
 * its report period, the metric limited to the plan amount metric) and fills them back onto the
 * parameter: the rows of its own period as matched rows, and the report period rows of the same
 * reports as the same-report rows. Its validate step fails a parameter whose report org, subject
 * or report period could not be told, then hands on to the wrapped strategy.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.tmc.fpm.business.dataproc.query.IReportDataQueryService;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.TemplateMetricType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.MetricMember;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.service.ControlResult;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.service.params.ControlExecuteParam;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.common.bean.DimensionInfoBean;

/**
 * Decorator step of the control chain. It fills in the match data before the wrapped strategy
 * runs, and in validate it stops the chain when match data is missing.
 */
public class NewMatchInfoBackFillControlExecuteStrategy extends AbstractControlExecuteStrategy {

    public NewMatchInfoBackFillControlExecuteStrategy(AbstractControlExecuteStrategy controlStrategyDelegate) {
        super(controlStrategyDelegate);
    }

    @Override
    public void beforeDoControl() {
        // Matching runs before the delegate's beforeDoControl so the wrapped strategies already
        // find the matched lists filled.
        fillParamDimInfoIfNeed();
        backFillMatchInfo();
        controlStrategyDelegate.beforeDoControl();
    }

    @Override
    public FpmOperateResult<ControlResult> validate() {
        List<String> errList = checkMatchInfo();
        // On any error the delegate's validate is not called, and all collected messages are
        // returned together.
        if (!errList.isEmpty()) {
            return FpmOperateResult.error(errList);
        }
        return controlStrategyDelegate.validate();
    }

    /**
     * 参数须能确定编报主体、计划科目及编报期间
     */
    protected List<String> checkMatchInfo() {
        List<String> errList = new ArrayList<>(2);
        for (ControlExecuteParam param : controlContext.getControlExecuteParamList()) {
            // One message is added for each parameter that lacks any of the three ids; the bill
            // number and the system name are filled into it.
            if (param.getReportOrgId() == null || param.getSubjectId() == null || param.getReportPeriodId() == null) {
                errList.add(String.format(ResManager.loadKDString("单据“%1$s”在体系“%2$s”没有确定的编报主体、计划科目或编报期间。",
                                "NewMatchInfoBackFillControlExecuteStrategy_0", "tmc-fpm-business"),
                        param.getBillBizInfo().getBillNo(), controlContext.getSystem(param.getSystemId()).getName()));
            }
        }
        return errList;
    }

    protected void backFillMatchInfo() {
        IReportDataQueryService reportDataQueryService = FpmServiceFactory.getBizService(IReportDataQueryService.class);
        for (ControlExecuteParam param : controlContext.getControlExecuteParamList()) {
            // A parameter that already holds matched or same-report rows is not queried again, so
            // running this step twice leaves earlier results in place.
            if (param.getSystemId() == null || !param.getMatchedReportDataList().isEmpty() || !param.getMatchedSameReportDataList().isEmpty()) {
                continue;
            }
            FundPlanSystem system = controlContext.getSystem(param.getSystemId());
            Dimension periodDim = system.getMainDimensionByDimType(DimensionType.PERIOD);
            DimensionInfoBean bean = param.getDimensionInfoBean();
            // With no period main dimension the period stays null, and the period filter below
            // then lets every row through.
            Long periodId = periodDim == null ? null : toLong(bean.getMemberByDimensionId(periodDim.getId()));
            List<Dimension> dimList = new ArrayList<>(8);
            List<List<Object>> valList = new ArrayList<>(8);
            for (int i = 0; i < bean.getDimensionIdList().size(); i++) {
                Dimension dimension = system.getMainDimensionByDimensionId(bean.getDimensionIdList().get(i));
                if (dimension == null) {
                    continue;
                }
                dimList.add(dimension);
                // The period dimension gets a mutable list so the report period can be added. For
                // example, own period P2 and report period P1 give [P2, P1], while a report period
                // equal to P2 gives just [P2].
                if (dimension.getDimType() == DimensionType.PERIOD) {
                    valList.add(new ArrayList<>(Collections.singleton(periodId)));
                    if (param.getReportPeriodId() != null && !Objects.equals(periodId, param.getReportPeriodId())) {
                        valList.get(valList.size() - 1).add(param.getReportPeriodId());
                    }
                } else {
                    // Other main dimensions are queried on the parameter's single member, taken
                    // from the same index as the dimension id.
                    valList.add(Collections.singletonList(bean.getMemberIdList().get(i)));
                }
            }
            List<Long> planAmtMetricIds = getPlanAmtMetricIds(system);
            List<ReportData> rows = reportDataQueryService.queryReportDataForAllSystem(q -> {
                q.setDimIdList(dimList);
                q.setDimValList(valList);
                q.setEffectFlag(Boolean.TRUE);
                q.setNeedSourceIdEntry(false);
                // The metric scope is set only when the system has plan-amount metric members;
                // with none, rows of every metric come back.
                if (!planAmtMetricIds.isEmpty()) {
                    q.setMetricMemberScope(planAmtMetricIds);
                }
            });
            // Matched rows are those on the parameter's own period. Rows on the report period are
            // the remainder.
            List<ReportData> matched = rows.stream()
                    .filter(rd -> periodDim == null || Objects.equals(toLong(rd.getDimValByDimensionId(periodDim.getId())), periodId))
                    .collect(Collectors.toList());
            Set<Long> reportIds = matched.stream().map(ReportData::getReportId).collect(Collectors.toSet());
            // Same-report rows are the rows not matched whose report also holds a matched row. For
            // example, matched rows in reports R1 and R2 keep only report-period rows of R1 and
            // R2. When nothing matched, the report id set is empty and every report-period row is
            // kept.
            List<ReportData> sameReport = rows.stream()
                    .filter(rd -> !matched.contains(rd))
                    .filter(rd -> reportIds.isEmpty() || reportIds.contains(rd.getReportId()))
                    .collect(Collectors.toList());
            param.setMatchedReportDataList(matched);
            param.setMatchedSameReportDataList(sameReport);
            logger.info("控制参数：{}，匹配到计划数据：{}，同报表编报期间数据：{}", param, matched.size(), sameReport.size());
        }
    }

    /**
     * 体系指标维度中的计划金额指标成员
     */
    protected List<Long> getPlanAmtMetricIds(FundPlanSystem system) {
        // Returns an empty list when the system has no metric main dimension; otherwise it keeps
        // only the members that are MetricMember instances typed as plan amount.
        Dimension metricDim = system.getMainDimensionByDimType(DimensionType.METRIC);
        if (metricDim == null) {
            return Collections.emptyList();
        }
        return metricDim.getAllDimMemberList().stream()
                .filter(member -> member instanceof MetricMember && ((MetricMember) member).getTemplateMetricType() == TemplateMetricType.PLANAMT)
                .map(DimMember::getId)
                .collect(Collectors.toList());
    }
}
