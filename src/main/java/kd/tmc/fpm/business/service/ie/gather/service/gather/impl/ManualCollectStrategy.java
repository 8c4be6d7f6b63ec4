/*
 * Collect started by a user for a chosen org range: the orgs collected are the chosen ones that
 * the scheme applies to (all chosen ones when the scheme names no org; the scheme's orgs when no
 * org is chosen; none when the chosen ones and the scheme's don't meet), as the current user.
 */
package kd.tmc.fpm.business.service.ie.gather.service.gather.impl;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.service.ie.gather.model.ApplyOrg;
import kd.tmc.fpm.business.service.ie.gather.model.IntelligentGatherScheme;

public class ManualCollectStrategy implements ICollectStrategy {

    private final Set<Long> orgRange;

    public ManualCollectStrategy(Set<Long> orgRange) {
        this.orgRange = orgRange == null ? new HashSet<>(0) : orgRange;
    }

    @Override
    public Set<Long> getMainOrgSet(IntelligentGatherScheme scheme) {
        Set<Long> schemeOrgs = EmptyUtil.isEmpty(scheme.getApplyOrgs()) ? null
                : scheme.getApplyOrgs().stream().map(ApplyOrg::getOrgId).collect(Collectors.toSet());
        if (orgRange.isEmpty()) {
            return schemeOrgs;
        }
        if (schemeOrgs == null) {
            return new HashSet<>(orgRange);
        }
        Set<Long> mainOrgs = orgRange.stream().filter(schemeOrgs::contains).collect(Collectors.toSet());
        // No org in common collects nothing: incrementalCollect reads an empty set as no limit, so
        // the set holds org 0, which no bill has.
        return mainOrgs.isEmpty() ? Collections.singleton(0L) : mainOrgs;
    }

    @Override
    public Long getUser() {
        return RequestContext.get().getCurrUserId();
    }
}
