/* Stand-in for the platform's DeleteServiceHelper: removes objects from the in-memory store. */
package kd.bos.servicehelper.operation;

import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import standin.MemoryStore;

public class DeleteServiceHelper {

    /** Deletes the objects with these ids; returns how many were deleted. */
    public static int delete(DynamicObjectType type, Object[] pks) {
        return MemoryStore.get().delete(type.getName(), pks);
    }

    /** Deletes the objects that match the filters; returns how many were deleted. */
    public static int delete(String entityName, QFilter[] filters) {
        List<Object> ids = MemoryStore.get().queryPrimaryKeys(entityName, filters, null, -1);
        return MemoryStore.get().delete(entityName, ids.toArray());
    }
}
