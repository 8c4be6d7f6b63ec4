/*
 * Reads fund plan systems as stored.
 */
package kd.tmc.fpm.business.mvc.repository;

import kd.bos.dataentity.entity.DynamicObject;

public interface IBodySystemRepository {

    DynamicObject loadBodySystem(Long systemId);
}
