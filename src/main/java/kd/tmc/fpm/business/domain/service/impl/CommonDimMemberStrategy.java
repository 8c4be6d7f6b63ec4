/*
 * Fallback member strategy of analysis queries, for any dimension: takes the analysis template's
 * member scope of the dimension, or all members of the dimension when no scope is set.
 */
package kd.tmc.fpm.business.domain.service.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;

/**
 * 通用维度成员策略：取分析模板上该维度的成员范围，未设范围时取维度的全部成员
 */
public class CommonDimMemberStrategy implements AbstractAnalysisReportDataService.DimMemberStrategy {

    @Override
    public boolean support(Dimension dimension) {
        return true;
    }

    @Override
    public List<Object> getMemberIds(Dimension dimension, TemplateDim templateDim) {
        if (templateDim != null && !templateDim.getMemberScope().isEmpty()) {
            return new ArrayList<>(templateDim.getMemberScope());
        }
        return dimension.getAllDimMemberList().stream().map(DimMember::getId).collect(Collectors.toList());
    }
}
