/*
 * Reads inspection configurations.
 */
package kd.tmc.fpm.business.mvc.repository.inspection;

import java.util.List;

import kd.tmc.fpm.business.domain.model.inspection.InspectionConfig;

public interface IInspectionConfigRepository {

    InspectionConfig load(Long id);

    /** The enabled configurations of a fund plan system. */
    List<InspectionConfig> queryEnableConfigBySystemId(Long systemId);
}
