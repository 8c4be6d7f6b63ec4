/*
 * Turns an object of the source type S into the target type T.
 */
package kd.tmc.fpm.business.mvc.converter.control;

public interface IConverter<T, S> {

    T convert(S source);
}
