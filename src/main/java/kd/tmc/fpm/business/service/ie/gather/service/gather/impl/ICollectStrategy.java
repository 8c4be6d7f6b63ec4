/*
 * How a collect run is started: which main orgs of a scheme's source bills it collects (null for
 * no restriction) and which user it runs as.
 */
package kd.tmc.fpm.business.service.ie.gather.service.gather.impl;

import java.util.Set;

import kd.tmc.fpm.business.service.ie.gather.model.IntelligentGatherScheme;

public interface ICollectStrategy {

    /**
     * 采集的源单主组织范围，null 表示不限
     */
    Set<Long> getMainOrgSet(IntelligentGatherScheme scheme);

    /**
     * 执行采集的用户
     */
    Long getUser();
}
