/* Stand-in for the platform's DB: SQL on the in-memory H2 database (standin.SqlDatabase) and id generation. */
package kd.bos.db;

import java.util.List;

import standin.MemoryStore;
import standin.SqlDatabase;

public class DB {

    /** Runs the statement once per parameter row (in the current transaction, if any). */
    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        return SqlDatabase.get().executeBatch(sql, params);
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        return SqlDatabase.get().update(sql, params);
    }

    public static boolean execute(DBRoute route, String sql) {
        SqlDatabase.get().update(sql, null);
        return true;
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return SqlDatabase.get().query(sql, params, (SqlDatabase.ResultReader<T>) handler::handle);
    }

    /** A new id, unique across the store. */
    public static long genGlobalLongId() {
        return MemoryStore.get().newId();
    }

    public static long[] genGlobalLongIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = MemoryStore.get().newId();
        }
        return ids;
    }

    public static long[] genLongIds(String entityOrTable, int count) {
        return genGlobalLongIds(count);
    }
}
