/* Stand-in for the platform's QueryServiceHelper: flat queries over the in-memory store (standin.MemoryStore). */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import standin.MemoryStore;

/**
 * Rows are read from the in-memory store and returned as fully built lists.
 */
public class QueryServiceHelper {

    /** Flat rows of the matching objects, named as selected (a.b of a reference gives the referred value). */
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return query(entityName, selectFields, filters, orderBys, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        List<Map<String, Object>> rows = MemoryStore.get().queryRows(entityName, selectFields, filters, orderBys, top);
        DynamicObjectType rowType = new DynamicObjectType(entityName);
        DynamicObjectCollection coll = new DynamicObjectCollection(rowType, null);
        for (Map<String, Object> row : rows) {
            DynamicObject o = new DynamicObject(rowType);
            row.forEach((k, v) -> {
                o.getValueMap().put(k, v);
                rowType.learnProperty(k, v);
            });
            coll.add(o);
        }
        return coll;
    }

    /** The first flat row, or null. */
    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBys, int top) {
        return MemoryStore.get().queryPrimaryKeys(entityName, filters, orderBys, top);
    }

    /** The flat rows as a DataSet of Row. */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return queryDataSet(algoKey, entityName, selectFields, filters, orderBys, -1);
    }

    /**
     * The algoKey argument is not used here, and the whole result is built in memory at once.
     */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        List<String> names = new ArrayList<>();
        MemoryStore.parseSelector(selectFields).forEach(f -> names.add(f[1]));
        return new DataSet(names, MemoryStore.get().queryRows(entityName, selectFields, filters, orderBys, top));
    }

    /** Whether an object of the entity has this id. */
    public static boolean exists(String entityName, Object pk) {
        // A pk matches only under the one entity name the store records for that id.
        return pk != null && entityName.equals(MemoryStore.get().entityOf(pk));
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return MemoryStore.get().count(entityName, filters) > 0;
    }
}
