/*
 * Turns platform DynamicObject rows, or any other source object, into typed model objects. It gets
 * a converter from ConverterFactory, keyed on the target class and, for other sources, also on the
 * source's runtime class and optional extra arguments, then applies it to each element. The
 * DynamicObject list overloads can first reload the rows through BusinessDataServiceHelper so the
 * converter sees the entity's full field set. Null or empty input returns null or
 * Collections.emptyList() before any converter is looked up.
 */
package kd.tmc.fpm.business.mvc.converter.utils;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.mvc.converter.control.Converter;
import kd.tmc.fpm.business.mvc.converter.control.IConverter;
import kd.tmc.fpm.business.mvc.converter.control.factory.ConverterFactory;

public class ConverterUtils {

    /**
     * A call whose argument is declared as DynamicObject binds here rather than to the generic
     * convert(Class, S), because this signature is more specific. An argument declared as Object
     * goes to the generic overload and its IConverter lookup, even when it holds a DynamicObject.
     */
    public static <T> T convert(Class<T> clazz, DynamicObject dynamicObject) {
        return convertSingle(clazz, dynamicObject);
    }

    public static <T> T convertSingle(Class<T> clazz, DynamicObject dynamicObject) {
        if (Objects.isNull(dynamicObject)) {
            return null;
        }

        // The factory is only consulted for a non-null row, so a null input never needs a
        // registered converter.
        Converter<T> converter = ConverterFactory.getConverter(clazz);
        return converter.convert(dynamicObject);
    }

    public static <T> List<T> convert(Class<T> clazz, Collection<DynamicObject> dynamicObjectCollection) {
        return convert(clazz, dynamicObjectCollection, false);
    }

    public static <T> List<T> convert(Class<T> clazz, Collection<DynamicObject> colls, boolean needQuery) {
        if (Objects.isNull(colls) || colls.isEmpty()) {
            return Collections.emptyList();
        }

        // 根据实体类型重新加载一遍字段
        if (needQuery) {
            DynamicObject next = colls.iterator().next();
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(colls.stream().map(DataEntityBase::getPkValue).toArray(),
                    EntityMetadataCache.getDataEntityType(next.getDataEntityType().getName()));
            colls = Arrays.asList(dynamicObjects);
        }

        Converter<T> converter = ConverterFactory.getConverter(clazz);
        // Unlike convertList, nulls returned by the converter are kept in the result here.
        return colls.stream().map(converter::convert).collect(Collectors.toList());
    }

    /**
     * Differs from the three-argument overload in two ways: keys are read from each row's "id"
     * property, and the entity type comes from entityNumber. The input rows may therefore be
     * partial rows of any shape, as long as they carry "id".
     */
    public static <T> List<T> convert(Class<T> clazz, Collection<DynamicObject> colls, boolean needQuery, String entityNumber) {
        if (Objects.isNull(colls) || colls.isEmpty()) {
            return Collections.emptyList();
        }

        // 根据实体类型重新加载一遍字段
        if (needQuery) {
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(colls.stream().map(d -> d.get("id")).toArray(),
                    EntityMetadataCache.getDataEntityType(entityNumber));
            colls = Arrays.asList(dynamicObjects);
        }

        Converter<T> converter = ConverterFactory.getConverter(clazz);
        return colls.stream().map(converter::convert).collect(Collectors.toList());
    }

    /**
     * There is no empty guard here, since the rows come from loadFromCache with the given filters.
     * Result order follows the iteration of the returned map's values.
     */
    public static <T> List<T> convertFromCache(Class<T> clazz, QFilter[] qFilter, String entityNumber) {
        Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache(entityNumber, qFilter);
        Converter<T> converter = ConverterFactory.getConverter(clazz);
        return dynamicObjectMap.values().stream().map(converter::convert).collect(Collectors.toList());
    }

    public static <T, S> T convert(Class<T> clazz, S source) {
        if (Objects.isNull(source)) {
            return null;
        }
        // The converter is chosen by the source's runtime class, not its declared type, so a
        // subclass instance may resolve to a different converter.
        IConverter<T, S> converter = ConverterFactory.getIConverter(clazz, source.getClass());
        return converter.convert(source);
    }

    public static <T, S> List<T> convertList(Class<T> clazz, List<S> source) {
        if (EmptyUtil.isEmpty(source)) {
            return Collections.emptyList();
        }
        S s = source.get(0);
        // One converter, picked from the first element's runtime class, is applied to every
        // element. The first element must be non-null, and a list mixing subclasses is converted
        // entirely with the first one's converter.
        IConverter<T, S> converter = ConverterFactory.getIConverter(clazz, s.getClass());
        // Converter results that are null are dropped, so the returned list can be shorter than
        // the source.
        return source.stream().map(converter::convert).filter(Objects::nonNull).collect(Collectors.toList());
    }

    public static <T, S> T convertWithArgs(Class<T> clazz, S source, Object... args) {
        if (Objects.isNull(source)) {
            return null;
        }

        // With no args this falls back to the plain lookup, so getIConverterWithArgs only ever
        // receives a non-empty array.
        if (Objects.isNull(args) || args.length == 0) {
            return convert(clazz, source);
        }
        IConverter<T, S> converter = ConverterFactory.getIConverterWithArgs(clazz, source.getClass(), args);
        return converter.convert(source);
    }

    public static <T, S> List<T> convertListWithArgs(Class<T> clazz, List<S> source, Object... args) {
        if (EmptyUtil.isEmpty(source)) {
            return Collections.emptyList();
        }

        // Same fallback as convertWithArgs: an empty or null varargs array reuses convertList,
        // including its null filtering.
        if (Objects.isNull(args) || args.length == 0) {
            return convertList(clazz, source);
        }

        S s = source.get(0);
        IConverter<T, S> converter = ConverterFactory.getIConverterWithArgs(clazz, s.getClass(), args);
        return source.stream().map(converter::convert).filter(Objects::nonNull).collect(Collectors.toList());
    }
}
