/* Stand-in support (not a platform type): the tables that are entities' own tables (the product's fpm-schema-entities.properties), whose rows are the stored objects. */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * An entity's table (or an entry's): before a statement names it, the H2 table is filled with the
 * entity's stored rows; after a statement that writes, the rows it changed, inserted or deleted are
 * put back into the store, through this thread's journal. A field that an object lacks is left to
 * the column's default; only the columns that a statement changed are written back, as the field's
 * type has them (a boolean field from a '1'/'0' column, a reference as the referred id).
 */
final class EntityTables {

    private static final String MAPPING = "fpm-schema-entities.properties";
    private static final Map<String, EntityTables> TABLES = load();
    private static final Pattern NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

    private final String table;
    private final String entity;
    private final String entry;
    private final List<String> keys;
    private final Map<String, String> fields = new LinkedHashMap<>();

    private EntityTables(String table, String spec) {
        String[] parts = spec.split(";");
        String[] owner = parts[0].trim().split("\\.");
        this.table = table;
        this.entity = owner[0];
        this.entry = owner.length > 1 ? owner[1] : null;
        this.keys = Arrays.asList(parts[1].trim().toLowerCase(Locale.ROOT).split("\\s*,\\s*"));
        if (parts.length > 2) {
            for (String pair : parts[2].split(",")) {
                String[] cf = pair.split("=");
                fields.put(cf[0].trim().toLowerCase(Locale.ROOT), cf[1].trim());
            }
        }
    }

    private static Map<String, EntityTables> load() {
        Properties p = new Properties();
        InputStream in = Objects.requireNonNull(EntityTables.class.getClassLoader().getResourceAsStream(MAPPING), MAPPING);
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            p.load(reader);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Map<String, EntityTables> m = new LinkedHashMap<>();
        p.stringPropertyNames().forEach(t -> m.put(t.toLowerCase(Locale.ROOT), new EntityTables(t.toLowerCase(Locale.ROOT), p.getProperty(t))));
        return m;
    }

    static boolean isEntityTable(String table) {
        return TABLES.containsKey(table.toLowerCase(Locale.ROOT));
    }

    /** The entity tables that a statement names. */
    static List<EntityTables> named(String sql) {
        List<EntityTables> out = new ArrayList<>();
        Matcher m = NAME.matcher(sql);
        while (m.find()) {
            EntityTables t = TABLES.get(m.group().toLowerCase(Locale.ROOT));
            if (t != null && !out.contains(t)) {
                out.add(t);
            }
        }
        return out;
    }

    private String field(String column) {
        return fields.getOrDefault(column, column.startsWith("f") ? column.substring(1) : column);
    }

    // ---------------------------------------------------------------- store -> table

    /** Empties the H2 table and fills it with the stored rows; returns the rows as H2 holds them, by key. */
    Map<List<Object>, Map<String, Object>> fill(Connection c) throws SQLException {
        try (Statement st = c.createStatement()) {
            st.execute("DELETE FROM " + table);
        }
        List<String> columns = columns(c);
        for (DynamicObject o : MemoryStore.get().storedObjects(entity)) {
            if (entry == null) {
                insert(c, columns, o, o);
            } else if (o.getValueMap().get(entry) instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) o.getValueMap().get(entry)) {
                    insert(c, columns, o, row);
                }
            }
        }
        return read(c);
    }

    private void insert(Connection c, List<String> columns, DynamicObject o, DynamicObject row) throws SQLException {
        Map<String, Object> values = new LinkedHashMap<>();
        values.put(keys.get(0), Values.idKey(o.getPkValue()));
        if (entry != null) {
            values.put(keys.get(1), Values.idKey(row.getPkValue()));
        }
        for (String col : columns) {
            Object v = row.getValueMap().get(field(col));
            if (!values.containsKey(col) && v != null && !(v instanceof DynamicObjectCollection)) {
                values.put(col, v instanceof DynamicObject ? Values.idKey(((DynamicObject) v).getPkValue()) : v);
            }
        }
        String sql = "INSERT INTO " + table + " (" + String.join(", ", values.keySet()) + ") VALUES ("
                + String.join(", ", Collections.nCopies(values.size(), "?")) + ")";
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            SqlDatabase.bind(ps, values.values().toArray());
            ps.executeUpdate();
        }
    }

    private List<String> columns(Connection c) throws SQLException {
        List<String> out = new ArrayList<>();
        try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery("SELECT * FROM " + table + " WHERE 1 = 0")) {
            for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                out.add(rs.getMetaData().getColumnLabel(i).toLowerCase(Locale.ROOT));
            }
        }
        return out;
    }

    private Map<List<Object>, Map<String, Object>> read(Connection c) throws SQLException {
        Map<List<Object>, Map<String, Object>> out = new LinkedHashMap<>();
        try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery("SELECT * FROM " + table)) {
            for (Map<String, Object> row : SqlDatabase.rows(rs)) {
                List<Object> key = new ArrayList<>();
                keys.forEach(k -> key.add(Values.idKey(row.get(k))));
                out.put(key, row);
            }
        }
        return out;
    }

    // ---------------------------------------------------------------- table -> store

    /** Puts what a statement changed in the H2 table back into the stored objects. */
    void writeBack(Connection c, Map<List<Object>, Map<String, Object>> before) throws SQLException {
        Map<List<Object>, Map<String, Object>> after = read(c);
        MemoryStore store = MemoryStore.get();
        Map<Object, DynamicObject> changed = new LinkedHashMap<>();
        for (Map.Entry<List<Object>, Map<String, Object>> e : before.entrySet()) {
            if (after.containsKey(e.getKey())) {
                continue;
            }
            Object id = e.getKey().get(0);
            if (entry == null) {
                changed.put(id, null);
            } else {
                rows(working(id, changed)).removeIf(r -> Objects.equals(Values.idKey(r.getPkValue()), e.getKey().get(1)));
            }
        }
        for (Map.Entry<List<Object>, Map<String, Object>> e : after.entrySet()) {
            Map<String, Object> old = before.get(e.getKey());
            Object id = e.getKey().get(0);
            DynamicObject target;
            if (entry == null) {
                target = old == null ? newObject(id, changed) : working(id, changed);
            } else {
                DynamicObjectCollection rows = rows(working(id, changed));
                target = rows.stream().filter(r -> Objects.equals(Values.idKey(r.getPkValue()), e.getKey().get(1))).findFirst().orElse(null);
                if (target == null) {
                    target = new DynamicObject(rows.getDynamicObjectType());
                    target.getValueMap().put("id", e.getKey().get(1));
                    store.seeId(e.getKey().get(1));
                    rows.add(target);
                }
            }
            for (Map.Entry<String, Object> col : e.getValue().entrySet()) {
                if (!keys.contains(col.getKey()) && (old == null ? col.getValue() != null : !Objects.equals(old.get(col.getKey()), col.getValue()))) {
                    set(target, field(col.getKey()), col.getValue());
                }
            }
        }
        changed.forEach((id, o) -> store.replace(entity, id, o));
    }

    private DynamicObject newObject(Object id, Map<Object, DynamicObject> changed) {
        DynamicObject o = new DynamicObject(MemoryStore.get().type(entity));
        o.getValueMap().put("id", id);
        changed.put(id, o);
        return o;
    }

    /** The copy of a stored object that the changes go into. */
    private DynamicObject working(Object id, Map<Object, DynamicObject> changed) {
        DynamicObject o = changed.get(id);
        if (o == null) {
            MemoryStore store = MemoryStore.get();
            if (!entity.equals(store.entityOf(id))) {
                throw new IllegalStateException("a row of " + table + " belongs to " + entity + " " + id + ", which is not stored");
            }
            o = store.copyStored(store.stored(id));
            changed.put(id, o);
        }
        return o;
    }

    private DynamicObjectCollection rows(DynamicObject o) {
        Object v = o.getValueMap().get(entry);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        DynamicObjectType type = MemoryStore.get().type(entity);
        DynamicObjectType rowType;
        if (type.findProperty(entry) instanceof DynamicCollectionProperty) {
            rowType = ((DynamicCollectionProperty) type.findProperty(entry)).getItemType();
        } else {
            rowType = new DynamicObjectType(entry);
            rowType.setParent(type);
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType, o);
        o.getValueMap().put(entry, rows);
        type.learnProperty(entry, rows);
        return rows;
    }

    /** Sets a field from a column's value, as the field keeps it. */
    private static void set(DynamicObject o, String field, Object v) {
        Object old = o.getValueMap().get(field);
        DynamicProperty p = o.getDataEntityType().findProperty(field);
        Object out = v;
        if (v == null) {
            out = null;
        } else if (old instanceof DynamicObject) {
            DynamicObject ref = new DynamicObject(((DynamicObject) old).getDataEntityType());
            ref.getValueMap().put("id", Values.idKey(v));
            out = ref;
        } else if (old instanceof Boolean || (p != null && p.getPropertyType() == Boolean.class)) {
            out = Values.toBoolean(v);
        } else if (v instanceof Integer || v instanceof Short) {
            out = ((Number) v).longValue();
        } else if (v instanceof BigDecimal) {
            BigDecimal d = ((BigDecimal) v).stripTrailingZeros();
            out = d.scale() < 0 ? d.setScale(0) : d;
        }
        o.getValueMap().put(field, out);
        o.getDataEntityType().learnProperty(field, out);
    }
}
