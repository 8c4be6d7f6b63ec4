/*
 * Member strategy of the period dimension in synthesis queries: the analysis report's periods and
 * all their detail periods.
 */
package kd.tmc.fpm.business.domain.service.impl;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.report.AnalysisReport;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;

/**
 * 综合查询期间维成员策略：分析表的期间及其明细期间
 */
public class SynthesisPeriodMemberStrategy implements AbstractAnalysisReportDataService.DimMemberStrategy {

    /**
     * Supplies period-dimension members from the analysis report held here, not from the dimension
     * or template dimension passed in. The result is each selected period followed by all its
     * child periods. support limits the strategy to dimensions whose type is a period type.
     */
    private final AnalysisReport analysisReport;

    public SynthesisPeriodMemberStrategy(AnalysisReport analysisReport) {
        this.analysisReport = analysisReport;
    }

    @Override
    public boolean support(Dimension dimension) {
        return dimension.getDimType() != null && dimension.getDimType().isPeriodDim();
    }

    @Override
    public List<Object> getMemberIds(Dimension dimension, TemplateDim templateDim) {
        // LinkedHashSet keeps the first-seen order and drops a child that is also a selected
        // period or appears under two of them; a null period list gives an empty result.
        Set<Object> result = new LinkedHashSet<>(16);
        List<PeriodMember> periodMembers = analysisReport.getPeriodMemberList();
        if (periodMembers != null) {
            for (PeriodMember period : periodMembers) {
                result.add(period.getId());
                period.getAllChildMember().forEach(child -> result.add(child.getId()));
            }
        }
        return new ArrayList<>(result);
    }
}
