/*
 * Sequence of the custom dimensions taken from the loaded fund plan system: the order of
 * getCustomDimensionByDimType, counted from 1.
 */
package kd.tmc.fpm.business.service.dimension.impl;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.service.dimension.ICustomDimSeqService;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;

public class CustomDimSeqServiceImpl implements ICustomDimSeqService {

    @Override
    public Map<Long, Integer> loadCustomDimSeqMap(Long systemId) {
        // The LinkedHashMap keeps the dimensions in the system's order, so iteration yields
        // sequences 1, 2, 3 and so on.
        Map<Long, Integer> result = new LinkedHashMap<>(4);
        List<Dimension> customDims = loadCustomDims(systemId);
        for (int i = 0; i < customDims.size(); i++) {
            // Sequences count from 1. For example, custom dimensions A, B and C get 1, 2 and 3,
            // matching the custom1 to custom3 columns.
            result.put(customDims.get(i).getId(), i + 1);
        }
        return result;
    }

    @Override
    public Map<Integer, Long> loadSeqCustomDimMap(Long systemId) {
        Map<Integer, Long> result = new LinkedHashMap<>(4);
        // The inverse is built from the forward map, so the two maps always agree. It is keyed and
        // ordered by sequence.
        loadCustomDimSeqMap(systemId).forEach((dimId, seq) -> result.put(seq, dimId));
        return result;
    }

    private List<Dimension> loadCustomDims(Long systemId) {
        // Every call loads the system through the repository. loadSeqCustomDimMap loads it only
        // once, through loadCustomDimSeqMap.
        FundPlanSystem system = FpmServiceFactory.getBizService(IDimensionRepository.class).loadSystem(systemId);
        return system.getCustomDimensionByDimType();
    }
}
