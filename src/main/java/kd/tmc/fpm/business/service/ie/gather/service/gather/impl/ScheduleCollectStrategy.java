/*
 * Collect started by the scheduled task: each scheme collects the orgs it applies to, or every org
 * when it names none, as the task's user.
 */
package kd.tmc.fpm.business.service.ie.gather.service.gather.impl;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.service.ie.gather.model.ApplyOrg;
import kd.tmc.fpm.business.service.ie.gather.model.IntelligentGatherScheme;

public class ScheduleCollectStrategy implements ICollectStrategy {

    @Override
    public Set<Long> getMainOrgSet(IntelligentGatherScheme scheme) {
        if (EmptyUtil.isEmpty(scheme.getApplyOrgs())) {
            return null;
        }
        return scheme.getApplyOrgs().stream().map(ApplyOrg::getOrgId).collect(Collectors.toSet());
    }

    @Override
    public Long getUser() {
        return RequestContext.get().getCurrUserId();
    }
}
