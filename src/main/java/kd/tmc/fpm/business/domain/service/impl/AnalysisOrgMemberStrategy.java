/*
 * Member strategy of the org dimension in analysis queries: takes the selected orgs (or, when none
 * is selected, the template's org scope) and, when asked, adds all their lower orgs.
 */
package kd.tmc.fpm.business.domain.service.impl;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;

/**
 * 分析表组织维成员策略：取选定组织（未选时取模板范围），按需带出全部下级组织
 */
public class AnalysisOrgMemberStrategy implements AbstractAnalysisReportDataService.DimMemberStrategy {

    /**
     * Org ids picked for the query. When this is null or empty, getMemberIds uses the template
     * dimension's member scope instead, or an empty list when there is no template dimension.
     */
    private final List<Long> orgIds;
    /**
     * When true, getMemberIds adds every lower member of each selected org that the dimension can
     * find. When false, it returns only the selected ids.
     */
    private final boolean containsChildren;

    public AnalysisOrgMemberStrategy(List<Long> orgIds, boolean containsChildren) {
        this.orgIds = orgIds;
        this.containsChildren = containsChildren;
    }

    @Override
    public boolean support(Dimension dimension) {
        // A dimension whose type is null is not supported, which also keeps isOrgDim from being
        // called on null.
        return dimension.getDimType() != null && dimension.getDimType().isOrgDim();
    }

    @Override
    public List<Object> getMemberIds(Dimension dimension, TemplateDim templateDim) {
        List<Long> selected = orgIds != null && !orgIds.isEmpty() ? orgIds
                : templateDim != null ? templateDim.getMemberScope() : new ArrayList<>(0);
        // The LinkedHashSet keeps the selected ids first, in their given order, and drops
        // duplicates. For example, selected [1, 2] where 2 is a child of 1 gives [1, 2, ...other
        // children of 1]: 2 appears once, at its selected position.
        Set<Object> result = new LinkedHashSet<>(selected);
        if (containsChildren) {
            for (Long orgId : selected) {
                DimMember member = dimension.getDimMemberById(orgId);
                // An id the dimension cannot resolve stays in the result but adds no children.
                if (member != null) {
                    member.getAllChildMember().forEach(child -> result.add(child.getId()));
                }
            }
        }
        return new ArrayList<>(result);
    }
}
