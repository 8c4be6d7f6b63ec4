/*
 * Reads fund plan systems (fpm_bodysysmanage) as stored, with all fields and entries.
 */
package kd.tmc.fpm.business.mvc.repository.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fpm.business.mvc.repository.IBodySystemRepository;

public class BodySystemRepository implements IBodySystemRepository {

    public static final String ENTITY = "fpm_bodysysmanage";

    @Override
    public DynamicObject loadBodySystem(Long systemId) {
        return EntityLoader.loadSingle(ENTITY, systemId);
    }
}
