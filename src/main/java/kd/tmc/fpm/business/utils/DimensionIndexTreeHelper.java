/*
 * Builds the index tree ("Z tree") of a report: its levels are the template's dimensions (detail
 * fields and virtual dimensions left out), it holds a leaf for every combination of the
 * dimensions' member scopes (the period scope being the report's own periods) and, for each amount
 * row of the report, a leaf at the row's coordinate carrying the row. Auxiliary (remark) rows are
 * not put in the tree. With summary references, each leaf is linked to the leaves of its period's
 * child periods. A page filter keeps only the given members of those dimensions.
 */
package kd.tmc.fpm.business.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;

import com.google.common.collect.Lists;

import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.index.DimensionIndexTree;
import kd.tmc.fpm.business.domain.model.index.generate.bean.MemberInfo;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.helper.ReportHelper;
import kd.tmc.fpm.common.bean.DimensionInfoBean;

public class DimensionIndexTreeHelper {

    public static DimensionIndexTree buildIndexTree(ReportDataSource dataSource, FundPlanSystem system, boolean buildSummaryReference) {
        return buildIndexTree(dataSource, system, buildSummaryReference, null);
    }

    public static DimensionIndexTree buildIndexTree(ReportDataSource dataSource, FundPlanSystem system, boolean buildSummaryReference,
                                                    List<MemberInfo> filterPageMember) {
        Pair<List<Long>, List<List<Long>>> dimAndVal = dataSource.getTplDimAndValInfo(system);
        Map<Long, TemplateDim> tplDimMap = new HashMap<>(16);
        for (TemplateDim templateDim : dataSource.getTemplate().getAllTemplateDim()) {
            tplDimMap.putIfAbsent(templateDim.getDimensionId(), templateDim);
        }
        Map<Long, List<Object>> pageFilter = filterPageMember == null ? new HashMap<>(0) : filterPageMember.stream()
                .collect(Collectors.groupingBy(MemberInfo::getDimensionId, Collectors.mapping(MemberInfo::getMemberId, Collectors.toList())));
        List<Long> treeDimIds = new ArrayList<>(dimAndVal.getLeft().size());
        List<List<Long>> scopes = new ArrayList<>(dimAndVal.getLeft().size());
        for (int i = 0; i < dimAndVal.getLeft().size(); i++) {
            Long dimId = dimAndVal.getLeft().get(i);
            TemplateDim templateDim = tplDimMap.get(dimId);
            if (templateDim != null && (templateDim.isDetailDim() || templateDim.isViDim())) {
                continue;
            }
            List<Long> scope = dimAndVal.getRight().get(i);
            if (pageFilter.containsKey(dimId)) {
                List<Object> allowed = pageFilter.get(dimId);
                scope = scope.stream().filter(m -> allowed.stream().anyMatch(a -> sameMember(a, m))).collect(Collectors.toList());
            }
            treeDimIds.add(dimId);
            scopes.add(scope);
        }
        DimensionIndexTree tree = new DimensionIndexTree(treeDimIds);
        // Every combination of the member scopes gets a leaf, so cells without data are found too.
        if (!treeDimIds.isEmpty() && scopes.stream().noneMatch(List::isEmpty)) {
            for (List<Long> combination : Lists.cartesianProduct(scopes)) {
                tree.addData(new DimensionInfoBean(treeDimIds, new ArrayList<>(combination)), null);
            }
        }
        List<ReportData> dataList = dataSource.getReportDataList() == null ? new ArrayList<>(0) : dataSource.getReportDataList();
        List<ReportData> mountList = dataList.stream().filter(Objects::nonNull).filter(rd -> !rd.isAuxiliaryInfo())
                .filter(rd -> inPageFilter(rd, pageFilter)).collect(Collectors.toList());
        ReportHelper.mountReportData(tree, mountList);
        if (buildSummaryReference) {
            tree.setSummaryDimension(system.getMainDimensionByDimType(DimensionType.PERIOD));
            tree.doBuildSumReference(null);
        }
        return tree;
    }

    private static boolean inPageFilter(ReportData reportData, Map<Long, List<Object>> pageFilter) {
        for (Map.Entry<Long, List<Object>> entry : pageFilter.entrySet()) {
            Object value = reportData.getDimValByDimensionId(entry.getKey());
            if (entry.getValue().stream().noneMatch(a -> sameMember(a, value))) {
                return false;
            }
        }
        return true;
    }

    private static boolean sameMember(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return ((Number) a).longValue() == ((Number) b).longValue();
        }
        return Objects.equals(a, b);
    }

    private DimensionIndexTreeHelper() {
    }
}
