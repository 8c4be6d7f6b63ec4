/*
 * Turns a stored data object into a model object.
 */
package kd.tmc.fpm.business.mvc.converter.control;

import kd.bos.dataentity.entity.DynamicObject;

public interface Converter<T> {

    T convert(DynamicObject dynamicObject);
}
