/*
 * Loads whole stored objects (all fields and entries) of an entity by filter or by ids.
 */
package kd.tmc.fpm.business.mvc.repository.impl;

import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Each load is two steps: find the primary keys, then load the full objects with all fields and
 * entries.
 */
final class EntityLoader {

    private EntityLoader() {
    }

    /**
     * The -1 passed to queryPrimaryKeys puts no limit on the ids. No matches give an empty array
     * without the second call.
     */
    static DynamicObject[] load(String entity, QFilter... filters) {
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys(entity, filters, null, -1);
        return ids.isEmpty() ? new DynamicObject[0] : loadByIds(entity, ids);
    }

    /**
     * Null or empty ids give an empty array without calling the platform.
     */
    static DynamicObject[] loadByIds(String entity, Collection<?> ids) {
        if (ids == null || ids.isEmpty()) {
            return new DynamicObject[0];
        }
        return BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType(entity));
    }

    /**
     * Checks that the id exists before loading, so a null or unknown id gives null.
     */
    static DynamicObject loadSingle(String entity, Object id) {
        if (id == null || !QueryServiceHelper.exists(entity, id)) {
            return null;
        }
        DynamicObject[] objs = BusinessDataServiceHelper.load(new Object[]{id}, EntityMetadataCache.getDataEntityType(entity));
        return objs.length == 0 ? null : objs[0];
    }
}
