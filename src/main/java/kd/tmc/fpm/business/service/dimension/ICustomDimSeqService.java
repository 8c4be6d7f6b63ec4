/*
 * Numbers the custom dimensions of a fund plan system: the n-th custom dimension (in the system's
 * order) has sequence n, which names the custom1..customN columns of the stored report data.
 */
package kd.tmc.fpm.business.service.dimension;

import java.util.Map;

public interface ICustomDimSeqService {

    /**
     * key：自定义维度 id，value：序号（从 1 开始）
     */
    Map<Long, Integer> loadCustomDimSeqMap(Long systemId);

    /**
     * key：序号（从 1 开始），value：自定义维度 id
     */
    Map<Integer, Long> loadSeqCustomDimMap(Long systemId);
}
