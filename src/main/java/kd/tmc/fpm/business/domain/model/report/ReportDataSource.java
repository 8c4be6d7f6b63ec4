/*
 * What a report offers as a data source: template, report period type, data rows and period
 * members; Report and VerifyReport implement it. The default methods list the template's non-detail
 * dimensions with their member ranges (the report's periods for the period dimension) and build a
 * DimensionIndexTree; the summaryDimId overload only asks for summary references.
 */
package kd.tmc.fpm.business.domain.model.report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.ReportPeriodType;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.index.DimensionIndexTree;
import kd.tmc.fpm.business.domain.model.index.generate.bean.MemberInfo;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.utils.DimensionIndexTreeHelper;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 报表数据源：模板、编报类型、期间与报表数据
 */
public interface ReportDataSource extends Serializable {

    /**
     * Every default method below starts from this template, so it must not be null when they are
     * called.
     */
    ReportTemplate getTemplate();

    ReportPeriodType getReportPeriodType();

    List<ReportData> getReportDataList();

    List<PeriodMember> getPeriodMemberList();

    /**
     * Only this list, and not getPeriodMemberList, feeds the period dimension's range in
     * getTplDimAndValInfo; a null or empty result makes it fall back to the template's member
     * scope.
     */
    List<PeriodMember> getCurrentAllPeriodMembers();

    /**
     * 模板维度（明细维度除外）及各维度取值范围；期间维度取当前报表的全部期间，无期间时取模板范围
     */
    default Pair<List<Long>, List<List<Long>>> getTplDimAndValInfo(FundPlanSystem system) {
        // Template dimension order is kept after dropping detail dimensions, so both result lists
        // follow that order.
        List<TemplateDim> templateDimList = getTemplate().getAllTemplateDim().stream()
                .filter(item -> item.getDimType() != DimensionType.DETAILDIM)
                .collect(Collectors.toList());
        // Index i of dimValList is the value range of the dimension at index i of dimIdList. For
        // example, org, period and subject dimensions with report periods p1 and p2 give ids [org,
        // period, subject] and ranges [orgScope, [p1, p2], subjectScope].
        List<Long> dimIdList = new ArrayList<>(templateDimList.size());
        List<List<Long>> dimValList = new ArrayList<>(templateDimList.size());
        List<PeriodMember> periodMembers = getCurrentAllPeriodMembers();
        for (TemplateDim templateDim : templateDimList) {
            dimIdList.add(templateDim.getDimensionId());
            // The null and empty checks are both needed: an empty period list would otherwise give
            // the period dimension an empty range instead of its template scope.
            if (templateDim.getDimType() == DimensionType.PERIOD && periodMembers != null && !periodMembers.isEmpty()) {
                // Null period members are skipped, so the range can be shorter than the member
                // list.
                dimValList.add(periodMembers.stream().filter(Objects::nonNull).map(DimMember::getId).collect(Collectors.toList()));
            } else {
                List<Long> scope = templateDim.getMemberScope();
                // The scope is copied into a new list, so callers can change a range without
                // touching the template; a null scope becomes an empty list.
                dimValList.add(scope == null ? new ArrayList<>(0) : new ArrayList<>(scope));
            }
        }
        return Pair.of(dimIdList, dimValList);
    }

    /**
     * Builds the tree without summary references.
     */
    default DimensionIndexTree getIndexTree(FundPlanSystem system) {
        return getIndexTree(system, false);
    }

    default DimensionIndexTree getIndexTree(FundPlanSystem system, Long summaryDimId) {
        return getIndexTree(system, true);
    }

    default DimensionIndexTree getIndexTree(FundPlanSystem system, boolean buildSummaryReference) {
        return DimensionIndexTreeHelper.buildIndexTree(this, system, buildSummaryReference);
    }

    /**
     * Same as the three-argument form, but the page member filter is passed through unchanged to
     * the helper.
     */
    default DimensionIndexTree getIndexTree(FundPlanSystem system, boolean buildSummaryReference, List<MemberInfo> filterPageMember) {
        return DimensionIndexTreeHelper.buildIndexTree(this, system, buildSummaryReference, filterPageMember);
    }
}

