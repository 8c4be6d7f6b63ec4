/*
 * Builds an InspectionConfig from an fpm_inspection_config object (the fields that
 * InspectionConfigHelper sets up).
 */
package kd.tmc.fpm.business.mvc.converter.inspection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fpm.business.domain.enums.ITypeEnum;
import kd.tmc.fpm.business.domain.enums.InspectionScope;
import kd.tmc.fpm.business.domain.model.inspection.InspectionConfig;
import kd.tmc.fpm.business.mvc.converter.control.Converter;

/**
 * Registered in ConverterFactory under InspectionConfig, so each getConverter call returns a new
 * instance. The scope is mapped from its stored number through ITypeEnum.getByNumber, the same
 * mapping AmtExceptionInfoPOConverter uses for a log's scope. The object must carry id, number,
 * name, bodysys, inspectionscope and enable.
 */
public class InspectionConfigPOConverter implements Converter<InspectionConfig> {

    @Override
    public InspectionConfig convert(DynamicObject dy) {
        InspectionConfig config = new InspectionConfig();
        config.setId(dy.getLong("id"));
        config.setNumber(dy.getString("number"));
        config.setName(dy.getString("name"));
        config.setSystemId(dy.getLong("bodysys.id"));
        config.setInspectionScope(ITypeEnum.getByNumber(dy.getString("inspectionscope"), InspectionScope.class));
        config.setEnable(dy.getBoolean("enable"));
        return config;
    }
}
