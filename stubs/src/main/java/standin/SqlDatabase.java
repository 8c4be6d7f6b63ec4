/* Stand-in support (not a platform type): the in-memory H2 database behind DB, its tables from the product's fpm-schema.sql;
   the rows of an entity's table are the entity's stored objects (see EntityTables). */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * One named in-memory H2 database. SQL runs on the connection of this thread's transaction (see
 * {@link #begin()}), else on an auto-commit connection. A statement that names an entity's table
 * runs, under the store's lock, on the auto-commit connection over the stored rows, and what it
 * writes goes into the store (whose journal rolls it back with the transaction).
 */
public final class SqlDatabase {

    /** The schema file that ships with the product (on the class path). */
    public static final String SCHEMA = "fpm-schema.sql";
    private static final String URL = "jdbc:h2:mem:fpm_standin;DB_CLOSE_DELAY=-1;LOCK_TIMEOUT=3000";
    private static final SqlDatabase INSTANCE = new SqlDatabase();

    private final ThreadLocal<java.util.Deque<Connection[]>> txs = ThreadLocal.withInitial(java.util.ArrayDeque::new);
    private Connection autoCommit;
    private boolean ready;

    private SqlDatabase() {
    }

    public static SqlDatabase get() {
        return INSTANCE;
    }

    /** The auto-commit connection; creates the tables from the schema on first use. */
    private synchronized Connection shared() throws SQLException {
        if (autoCommit == null || autoCommit.isClosed()) {
            autoCommit = DriverManager.getConnection(URL);
        }
        if (!ready) {
            ready = true;
            runSchema(autoCommit);
        }
        return autoCommit;
    }

    private static void runSchema(Connection c) throws SQLException {
        String text;
        try (InputStream in = SqlDatabase.class.getClassLoader().getResourceAsStream(SCHEMA)) {
            if (in == null) {
                throw new SQLException(SCHEMA + " is not on the class path");
            }
            text = new String(readAll(in), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new SQLException(e);
        }
        StringBuilder sql = new StringBuilder();
        for (String line : text.split("\n")) {
            if (!line.trim().startsWith("--")) {
                sql.append(line).append('\n');
            }
        }
        try (Statement st = c.createStatement()) {
            for (String s : sql.toString().split(";")) {
                if (!s.trim().isEmpty()) {
                    st.execute(s);
                }
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** Drops every table and creates them again from the schema. */
    public synchronized void reset() {
        try {
            try (Statement st = shared().createStatement()) {
                st.execute("DROP ALL OBJECTS");
            }
            runSchema(shared());
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- transactions

    /** Starts a transaction of this thread; its connection opens with the first statement. */
    public void begin() {
        txs.get().push(new Connection[1]);
    }

    /** Ends this thread's innermost transaction, committing or rolling back what it ran. */
    public void end(boolean rollback) {
        java.util.Deque<Connection[]> stack = txs.get();
        if (stack.isEmpty()) {
            return;
        }
        Connection c = stack.pop()[0];
        if (c == null) {
            return;
        }
        try {
            if (rollback) {
                c.rollback();
            } else {
                c.commit();
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        } finally {
            try {
                c.close();
            } catch (SQLException ignored) {
                // closed anyway
            }
        }
    }

    private Connection connection() throws SQLException {
        java.util.Deque<Connection[]> stack = txs.get();
        if (stack.isEmpty()) {
            return shared();
        }
        Connection[] holder = stack.peek();
        if (holder[0] == null) {
            shared();
            holder[0] = DriverManager.getConnection(URL);
            holder[0].setAutoCommit(false);
        }
        return holder[0];
    }

    // ---------------------------------------------------------------- statements

    private interface Work<T> {
        T run(Connection c) throws Exception;
    }

    /** Runs SQL work on its connection; over the stored rows if it names an entity's table. */
    private <T> T run(String sql, boolean writes, Work<T> work) {
        List<EntityTables> tables = EntityTables.named(sql);
        try {
            if (tables.isEmpty()) {
                Connection c = connection();
                synchronized (c) {
                    return work.run(c);
                }
            }
            synchronized (MemoryStore.get()) {
                Connection c = shared();
                synchronized (c) {
                    List<Map<List<Object>, Map<String, Object>>> before = new ArrayList<>();
                    for (EntityTables t : tables) {
                        before.add(t.fill(c));
                    }
                    T result = work.run(c);
                    for (int i = 0; writes && i < tables.size(); i++) {
                        tables.get(i).writeBack(c, before.get(i));
                    }
                    return result;
                }
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("SQL failed: " + sql + ": " + e.getMessage(), e);
        }
    }

    /** Runs one statement for each parameter row; returns the counts. */
    public int[] executeBatch(String sql, List<Object[]> params) {
        return run(sql, true, c -> {
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                int[] counts = new int[params == null ? 0 : params.size()];
                for (int i = 0; i < counts.length; i++) {
                    bind(ps, params.get(i));
                    counts[i] = ps.executeUpdate();
                }
                return counts;
            }
        });
    }

    /** Runs one statement; returns the count of rows changed. */
    public int update(String sql, Object[] params) {
        List<Object[]> p = new ArrayList<>();
        p.add(params == null ? new Object[0] : params);
        return executeBatch(sql, p)[0];
    }

    /** Runs a query; returns its rows as column (lower case) -> value. */
    public List<Map<String, Object>> query(String sql, Object[] params) {
        return query(sql, params, SqlDatabase::rows);
    }

    /** Reads a query's result. */
    public interface ResultReader<T> {
        T read(ResultSet rs) throws Exception;
    }

    /** Runs a query and hands its ResultSet to the reader. */
    public <T> T query(String sql, Object[] params, ResultReader<T> reader) {
        return run(sql, false, c -> {
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                bind(ps, params == null ? new Object[0] : params);
                try (ResultSet rs = ps.executeQuery()) {
                    return reader.read(rs);
                }
            }
        });
    }

    static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        for (int i = 0; i < params.length; i++) {
            Object v = params[i];
            if (v instanceof java.util.Date && !(v instanceof java.sql.Timestamp) && !(v instanceof java.sql.Date)) {
                v = new java.sql.Timestamp(((java.util.Date) v).getTime());
            } else if (v instanceof Enum) {
                v = ((Enum<?>) v).name();
            } else if (v instanceof Character || v instanceof Boolean) {
                v = v instanceof Boolean ? ((Boolean) v ? "1" : "0") : v.toString();
            }
            ps.setObject(i + 1, v);
        }
    }

    static List<Map<String, Object>> rows(ResultSet rs) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        List<Map<String, Object>> out = new ArrayList<>();
        while (rs.next()) {
            Map<String, Object> row = new LinkedHashMap<>();
            for (int i = 1; i <= md.getColumnCount(); i++) {
                Object v = rs.getObject(i);
                if (v instanceof java.sql.Timestamp) {
                    v = new java.util.Date(((java.sql.Timestamp) v).getTime());
                }
                row.put(md.getColumnLabel(i).toLowerCase(Locale.ROOT), v);
            }
            out.add(row);
        }
        return out;
    }

    /** Inserts rows given as column -> value into a table; a row with the key of a row there replaces its values. */
    public void insert(String table, List<Map<String, Object>> rows) {
        List<String> pk = primaryKey(table);
        for (Map<String, Object> row : rows) {
            List<String> cols = new ArrayList<>(row.keySet());
            StringBuilder sql = new StringBuilder(pk.isEmpty() ? "INSERT INTO " : "MERGE INTO ").append(checkName(table)).append(" (");
            StringBuilder marks = new StringBuilder();
            Object[] params = new Object[cols.size()];
            for (int i = 0; i < cols.size(); i++) {
                sql.append(i == 0 ? "" : ", ").append(checkName(cols.get(i)));
                marks.append(i == 0 ? "?" : ", ?");
                Object v = row.get(cols.get(i));
                params[i] = v instanceof BigDecimal || v == null || v instanceof Number ? v : v.toString();
            }
            sql.append(')').append(pk.isEmpty() ? "" : " KEY (" + String.join(", ", pk) + ")");
            update(sql.append(" VALUES (").append(marks).append(')').toString(), params);
        }
    }

    private static String checkName(String name) {
        if (!name.matches("[A-Za-z_][A-Za-z0-9_]*")) {
            throw new IllegalArgumentException("not a table or column name: " + name);
        }
        return name;
    }

    /** The schema's tables (lower case). */
    public List<String> tables() {
        List<String> out = new ArrayList<>();
        for (Map<String, Object> r : query("SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = 'PUBLIC' ORDER BY TABLE_NAME", null)) {
            out.add(String.valueOf(r.get("table_name")).toLowerCase(Locale.ROOT));
        }
        return out;
    }

    /** A table's primary key columns (lower case). */
    public List<String> primaryKey(String table) {
        List<String> out = new ArrayList<>();
        try {
            DatabaseMetaData md = shared().getMetaData();
            try (ResultSet rs = md.getPrimaryKeys(null, "PUBLIC", table.toUpperCase(Locale.ROOT))) {
                while (rs.next()) {
                    out.add(rs.getString("COLUMN_NAME").toLowerCase(Locale.ROOT));
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        return out;
    }

    /** Every row of a table, in key order. */
    public List<Map<String, Object>> rows(String table) {
        List<String> pk = primaryKey(table);
        return query("SELECT * FROM " + checkName(table) + (pk.isEmpty() ? "" : " ORDER BY " + String.join(", ", pk)), null);
    }
}
