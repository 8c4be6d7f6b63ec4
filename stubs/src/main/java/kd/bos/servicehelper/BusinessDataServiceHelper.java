/* Stand-in for the platform's BusinessDataServiceHelper: full objects from the in-memory store, references resolved. */
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import standin.MemoryStore;

/**
 * Every load reads the in-memory store, and neither a selector nor a type narrows the properties
 * that come back.
 */
public class BusinessDataServiceHelper {

    /** A new empty object of the entity (id 0 until saved). */
    public static DynamicObject newDynamicObject(String entityName) {
        return MemoryStore.get().newObject(entityName);
    }

    /** Copies of the stored objects with these ids (the selector is a subset of what a load gives). */
    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return MemoryStore.get().loadByIds(type.getName(), pks);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return load(entityName, selectProperties, filters, null);
    }

    /**
     * The selectProperties argument is ignored and the objects come back whole, where the platform
     * loads only the selected properties.
     */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        return MemoryStore.get().load(entityName, filters, orderBy, -1);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        DynamicObject[] found = MemoryStore.get().loadByIds(entityName, new Object[]{pk});
        if (found.length == 0) {
            throw new KDBizException(String.format("%s: no data with id %s", entityName, pk));
        }
        return found[0];
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return loadSingle(pk, type.getName());
    }

    /** The first matching object, or null. */
    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        DynamicObject[] found = MemoryStore.get().load(entityName, filters, null, 1);
        return found.length == 0 ? null : found[0];
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, DynamicObjectType type) {
        return byId(load(pks, type));
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
        return byId(MemoryStore.get().loadByIds(entityName, pks));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        return byId(MemoryStore.get().load(entityName, filters, null, -1));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadFromCache(entityName, filters);
    }

    /** The object with this id, or null. */
    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        DynamicObject[] found = MemoryStore.get().loadByIds(entityName, new Object[]{pk});
        return found.length == 0 ? null : found[0];
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
        return loadSingleFromCache(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(Object pk, DynamicObjectType type) {
        return loadSingleFromCache(pk, type.getName());
    }

    private static Map<Object, DynamicObject> byId(DynamicObject[] objs) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject o : objs) {
            map.put(o.getPkValue(), o);
        }
        return map;
    }
}
