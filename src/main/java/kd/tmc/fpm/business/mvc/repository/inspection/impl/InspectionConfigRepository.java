/*
 * Reads inspection configurations of the "fpm_inspection_config" entity through platform cache
 * helpers and converts them to InspectionConfig models with ConverterUtils. Configurations are
 * read either by a single id or as all enabled ones of a budget system. Nothing is written.
 */
package kd.tmc.fpm.business.mvc.repository.inspection.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.business.domain.model.inspection.InspectionConfig;
import kd.tmc.fpm.business.mvc.converter.utils.ConverterUtils;
import kd.tmc.fpm.business.mvc.repository.inspection.IInspectionConfigRepository;

public class InspectionConfigRepository implements IInspectionConfigRepository {

    @Override
    public InspectionConfig load(Long id) {
        DynamicObject dynamicObject = TmcDataServiceHelper.loadSingleFromCache(id, "fpm_inspection_config");
        return ConverterUtils.convert(InspectionConfig.class, dynamicObject);
    }

    @Override
    public List<InspectionConfig> queryEnableConfigBySystemId(Long systemId) {
        final Map<Object, DynamicObject> configCacheMap =BusinessDataServiceHelper.loadFromCache(
            "fpm_inspection_config", new QFilter[]{
                new QFilter("bodysys", "=", systemId),
                new QFilter("enable", "=", "1")
            });
        // The two filters combine as AND, so a config must belong to the system and have enable
        // equal to "1". No match gives a new empty list rather than null.
        if (configCacheMap.isEmpty()) {
            return new ArrayList<>(0);
        }
        return configCacheMap.values().stream()
            .map(item -> ConverterUtils.convert(InspectionConfig.class, item))
            .collect(Collectors.toList());
    }
}
