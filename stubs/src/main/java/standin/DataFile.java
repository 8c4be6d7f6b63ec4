/* Stand-in support (not a platform type): loads a JSON data file into the store and H2, and lists what changed since. */
package standin;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.ext.tmc.bizrule.fpm.sync.SyncData;
import kd.bos.ext.tmc.bizrule.fpm.sync.SyncDataManager;

/**
 * The data file: {@code { "entity_number": [ {object}, ... ], "sql:table": [ {column: value}, ... ] }}.
 * A reference is an object holding at least {@code id}; an entry is an array of objects; a text
 * {@code yyyy-MM-dd[ HH:mm:ss]} is a date, and {@code now} or {@code now-N(d|h|m)} ({@code now+N(d|h|m)}) is
 * the load time less (plus) N days, hours or minutes. Objects and entry rows without id get one.
 * {@code "sync:ENTITY": [ {"id", "version", "status"} ]} are the smart-collect sync records of a source entity.
 * An object with the id of a stored one replaces it, an SQL row with the key of a stored row the values it gives;
 * the rows of an entity's table are the entity's objects (loaded after them).
 */
public final class DataFile {

    private static final String SQL = "sql:";
    private static final String SYNC = "sync:";
    private static final Pattern RELATIVE_NOW = Pattern.compile("now(([-+])(\\d+)([dhm]))?");
    private static Map<String, Map<Object, JSONObject>> baseEntities = new LinkedHashMap<>();
    private static Map<String, List<Map<String, Object>>> baseTables = new LinkedHashMap<>();
    private static Map<String, List<SyncData>> baseSync = new LinkedHashMap<>();

    private DataFile() {
    }

    /** Loads a data file on top of what is stored, then takes it as the base of {@link #changes()}. */
    public static void load(Path file) throws IOException {
        loadJson(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
    }

    /** Loads data file text on top of what is stored, then takes it as the base of {@link #changes()}. */
    public static synchronized void loadJson(String json) {
        JSONObject root = JSON.parseObject(json, Feature.OrderedField);
        MemoryStore store = MemoryStore.get();
        Map<Object, String> owners = new HashMap<>();
        for (Map.Entry<String, Object> e : root.entrySet()) {
            if (e.getKey().startsWith(SQL) || e.getKey().startsWith(SYNC)) {
                for (Object row : (JSONArray) e.getValue()) {
                    for (Object v : ((JSONObject) row).values()) {
                        store.seeId(v instanceof Number ? v : null);
                    }
                }
                continue;
            }
            for (Object o : (JSONArray) e.getValue()) {
                seeIds(o, store);
                Object id = ((JSONObject) o).get("id");
                if (id != null) {
                    owners.put(Values.idKey(id), e.getKey());
                }
            }
        }
        for (Map.Entry<String, Object> e : root.entrySet()) {
            if (e.getKey().startsWith(SQL)) {
                continue;
            }
            if (e.getKey().startsWith(SYNC)) {
                for (Object row : (JSONArray) e.getValue()) {
                    JSONObject r = (JSONObject) row;
                    SyncDataManager.put(e.getKey().substring(SYNC.length()), new SyncData(r.getLong("id"),
                            r.getIntValue("version") == 0 ? 1 : r.getIntValue("version"), r.getIntValue("status")));
                }
                continue;
            }
            String entity = e.getKey();
            for (Object o : (JSONArray) e.getValue()) {
                if (((JSONObject) o).containsKey("billno")) {
                    store.markBill(entity);
                }
            }
            DynamicObjectType type = store.type(entity);
            for (Object o : (JSONArray) e.getValue()) {
                store.putLoaded(entity, fromJson((JSONObject) o, type, owners));
            }
        }
        // SQL rows last: a row of an entity's table is a row of the objects loaded above
        for (Map.Entry<String, Object> e : root.entrySet()) {
            if (e.getKey().startsWith(SQL)) {
                List<Map<String, Object>> rows = new ArrayList<>();
                for (Object row : (JSONArray) e.getValue()) {
                    rows.add((JSONObject) row);
                }
                SqlDatabase.get().insert(e.getKey().substring(SQL.length()), rows);
            }
        }
        markBase();
    }

    /** The objects of an entity in a data file, as a form hands new, unsaved objects to its save (not stored here). */
    public static DynamicObject[] newObjects(Path file, String entity) throws IOException {
        JSONArray objs = JSON.parseObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8), Feature.OrderedField).getJSONArray(entity);
        if (objs == null) {
            throw new IllegalArgumentException(file + " holds no " + entity + " objects");
        }
        MemoryStore store = MemoryStore.get();
        List<DynamicObject> out = new ArrayList<>();
        for (Object o : objs) {
            out.add(store.resolvedNew(fromJson((JSONObject) o, store.type(entity), new HashMap<>())));
        }
        return out.toArray(new DynamicObject[0]);
    }

    private static void seeIds(Object o, MemoryStore store) {
        if (o instanceof JSONObject) {
            for (Map.Entry<String, Object> e : ((JSONObject) o).entrySet()) {
                if ("id".equals(e.getKey())) {
                    store.seeId(e.getValue());
                }
                seeIds(e.getValue(), store);
            }
        } else if (o instanceof JSONArray) {
            ((JSONArray) o).forEach(x -> seeIds(x, store));
        }
    }

    private static DynamicObject fromJson(JSONObject jo, DynamicObjectType type, Map<Object, String> owners) {
        DynamicObject o = new DynamicObject(type);
        for (Map.Entry<String, Object> e : jo.entrySet()) {
            String k = e.getKey();
            Object v = e.getValue();
            Object out;
            if (v instanceof JSONObject) {
                String refEntity = owners.get(Values.idKey(((JSONObject) v).get("id")));
                DynamicObjectType refType = refEntity != null ? MemoryStore.get().type(refEntity) : new DynamicObjectType(k);
                out = fromJson((JSONObject) v, refType, owners);
            } else if (v instanceof JSONArray && ((JSONArray) v).stream().allMatch(x -> x instanceof JSONObject)) {
                DynamicProperty p = type.findProperty(k);
                DynamicObjectType rowType;
                if (p instanceof DynamicCollectionProperty) {
                    rowType = ((DynamicCollectionProperty) p).getItemType();
                } else {
                    rowType = new DynamicObjectType(k);
                    rowType.setParent(type);
                }
                DynamicObjectCollection rows = new DynamicObjectCollection(rowType, o);
                for (Object r : (JSONArray) v) {
                    rows.add(fromJson((JSONObject) r, rowType, owners));
                }
                out = rows;
            } else if (v instanceof JSONArray) {
                List<Object> list = new ArrayList<>();
                for (Object x : (JSONArray) v) {
                    list.add(plainValue(x));
                }
                out = list;
            } else if ("id".equals(k)) {
                out = Values.idKey(v);
            } else {
                out = plainValue(v);
            }
            o.getValueMap().put(k, out);
            type.learnProperty(k, out);
        }
        return o;
    }

    private static Object plainValue(Object v) {
        if (v instanceof Integer || v instanceof Short || v instanceof Byte) {
            return ((Number) v).longValue();
        }
        if (v instanceof BigInteger) {
            return new BigDecimal((BigInteger) v);
        }
        if (v instanceof String && Values.isDateText((String) v)) {
            return Values.parseDate((String) v);
        }
        Matcher now = v instanceof String ? RELATIVE_NOW.matcher((String) v) : null;
        if (now != null && now.matches()) {
            long minutes = now.group(3) == null ? 0L
                    : Long.parseLong(now.group(3)) * ("d".equals(now.group(4)) ? 1440L : "h".equals(now.group(4)) ? 60L : 1L);
            return new Date(System.currentTimeMillis() + ("+".equals(now.group(2)) ? minutes : -minutes) * 60_000L);
        }
        return v;
    }

    // ---------------------------------------------------------------- changes

    /** Takes what is stored now as the base of {@link #changes()}. */
    public static synchronized void markBase() {
        baseEntities = snapshotEntities();
        baseTables = snapshotTables();
        baseSync = SyncDataManager.snapshot();
    }

    /** Empties the store and the SQL tables, and the base of {@link #changes()}. */
    public static synchronized void reset() {
        MemoryStore.get().clear();
        SqlDatabase.get().reset();
        SyncDataManager.clear();
        baseEntities = new LinkedHashMap<>();
        baseTables = new LinkedHashMap<>();
        baseSync = new LinkedHashMap<>();
    }

    /**
     * What changed since the load: {@code {"entities": {entity: {"created": [..], "updated": [{"id",
     * "changes": {field: {"before", "after"}}}], "deleted": [..]}}, "sql": {table: {...}}}}, with
     * "sync": {entity: {...}} when smart-collect sync records changed.
     */
    public static synchronized JSONObject changes() {
        JSONObject out = new JSONObject(true);
        JSONObject ents = new JSONObject(true);
        Map<String, Map<Object, JSONObject>> now = snapshotEntities();
        Set<String> names = new LinkedHashSet<>(baseEntities.keySet());
        names.addAll(now.keySet());
        for (String entity : names) {
            JSONObject d = diffById(baseEntities.getOrDefault(entity, new LinkedHashMap<>()), now.getOrDefault(entity, new LinkedHashMap<>()));
            if (d != null) {
                ents.put(entity, d);
            }
        }
        out.put("entities", ents);
        JSONObject sql = new JSONObject(true);
        Map<String, List<Map<String, Object>>> tables = snapshotTables();
        for (Map.Entry<String, List<Map<String, Object>>> t : tables.entrySet()) {
            List<String> pk = SqlDatabase.get().primaryKey(t.getKey());
            JSONObject d = diffById(keyed(baseTables.getOrDefault(t.getKey(), new ArrayList<>()), pk), keyed(t.getValue(), pk));
            if (d != null) {
                sql.put(t.getKey(), d);
            }
        }
        out.put("sql", sql);
        JSONObject sync = new JSONObject(true);
        SyncDataManager.snapshot().forEach((entity, rows) -> {
            JSONObject d = diffById(syncRows(baseSync.get(entity)), syncRows(rows));
            if (d != null) {
                sync.put(entity, d);
            }
        });
        if (!sync.isEmpty()) {
            out.put("sync", sync);
        }
        return out;
    }

    private static Map<Object, JSONObject> syncRows(List<SyncData> rows) {
        Map<Object, JSONObject> out = new LinkedHashMap<>();
        for (SyncData d : rows == null ? new ArrayList<SyncData>() : rows) {
            JSONObject jo = new JSONObject(true);
            jo.put("id", d.getId());
            jo.put("version", d.getVersion());
            jo.put("status", d.getStatus());
            out.put(d.getId(), jo);
        }
        return out;
    }

    private static Map<Object, JSONObject> keyed(List<Map<String, Object>> rows, List<String> pk) {
        Map<Object, JSONObject> out = new LinkedHashMap<>();
        int i = 0;
        for (Map<String, Object> r : rows) {
            JSONObject jo = new JSONObject(true);
            r.forEach((k, v) -> jo.put(k, jsonValue(v)));
            List<Object> key = new ArrayList<>();
            pk.forEach(c -> key.add(jo.get(c)));
            out.put(pk.isEmpty() ? JSON.toJSONString(jo) + "#" + i++ : key.size() == 1 ? key.get(0) : key.toString(), jo);
        }
        return out;
    }

    private static Map<String, Map<Object, JSONObject>> snapshotEntities() {
        MemoryStore store = MemoryStore.get();
        Map<String, Map<Object, JSONObject>> out = new LinkedHashMap<>();
        for (String entity : store.entities()) {
            Map<Object, JSONObject> m = new LinkedHashMap<>();
            for (DynamicObject o : store.storedObjects(entity)) {
                m.put(Values.idKey(o.getPkValue()), toJson(o));
            }
            out.put(entity, m);
        }
        return out;
    }

    private static Map<String, List<Map<String, Object>>> snapshotTables() {
        Map<String, List<Map<String, Object>>> out = new LinkedHashMap<>();
        for (String t : SqlDatabase.get().tables()) {
            if (!EntityTables.isEntityTable(t)) {
                out.put(t, SqlDatabase.get().rows(t));
            }
        }
        return out;
    }

    private static JSONObject diffById(Map<Object, JSONObject> before, Map<Object, JSONObject> after) {
        JSONArray created = new JSONArray();
        JSONArray updated = new JSONArray();
        JSONArray deleted = new JSONArray();
        for (Map.Entry<Object, JSONObject> e : after.entrySet()) {
            JSONObject b = before.get(e.getKey());
            if (b == null) {
                created.add(e.getValue());
            } else {
                JSONObject fields = diffFields(b, e.getValue());
                if (!fields.isEmpty()) {
                    JSONObject u = new JSONObject(true);
                    u.put("id", e.getKey());
                    u.put("changes", fields);
                    updated.add(u);
                }
            }
        }
        for (Map.Entry<Object, JSONObject> e : before.entrySet()) {
            if (!after.containsKey(e.getKey())) {
                deleted.add(e.getValue());
            }
        }
        if (created.isEmpty() && updated.isEmpty() && deleted.isEmpty()) {
            return null;
        }
        JSONObject d = new JSONObject(true);
        d.put("created", created);
        d.put("updated", updated);
        d.put("deleted", deleted);
        return d;
    }

    private static JSONObject diffFields(JSONObject b, JSONObject a) {
        JSONObject out = new JSONObject(true);
        Set<String> keys = new LinkedHashSet<>(b.keySet());
        keys.addAll(a.keySet());
        for (String k : keys) {
            Object bv = b.get(k);
            Object av = a.get(k);
            if (Objects.equals(JSON.toJSONString(bv), JSON.toJSONString(av))) {
                continue;
            }
            if (isRows(bv) && isRows(av)) {
                JSONObject d = diffById(rowsById((JSONArray) bv), rowsById((JSONArray) av));
                if (d != null) {
                    out.put(k, d);
                    continue;
                }
            }
            JSONObject c = new JSONObject(true);
            c.put("before", bv);
            c.put("after", av);
            out.put(k, c);
        }
        return out;
    }

    private static boolean isRows(Object v) {
        return v instanceof JSONArray && ((JSONArray) v).stream().allMatch(x -> x instanceof JSONObject && ((JSONObject) x).get("id") != null);
    }

    private static Map<Object, JSONObject> rowsById(JSONArray rows) {
        Map<Object, JSONObject> m = new LinkedHashMap<>();
        rows.forEach(r -> m.put(((JSONObject) r).get("id"), (JSONObject) r));
        return m;
    }

    /** A stored object as JSON: references as {"id": ..}, entries as arrays of rows, dates as text. */
    public static JSONObject toJson(DynamicObject o) {
        JSONObject jo = new JSONObject(true);
        for (Map.Entry<String, Object> e : o.getValueMap().entrySet()) {
            jo.put(e.getKey(), jsonValue(e.getValue()));
        }
        return jo;
    }

    private static Object jsonValue(Object v) {
        if (v instanceof DynamicObject) {
            JSONObject ref = new JSONObject(true);
            ref.put("id", Values.idKey(((DynamicObject) v).getPkValue()));
            return ref;
        }
        if (v instanceof DynamicObjectCollection) {
            JSONArray rows = new JSONArray();
            ((DynamicObjectCollection) v).forEach(r -> rows.add(toJson(r)));
            return rows;
        }
        if (v instanceof Date) {
            return Values.formatDate((Date) v);
        }
        if (v instanceof BigDecimal || v instanceof Double || v instanceof Float) {
            BigDecimal d = Values.toBigDecimal(v).stripTrailingZeros();
            return d.scale() <= 0 ? (Object) d.toBigInteger().longValue() : d;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof List) {
            JSONArray a = new JSONArray();
            ((List<?>) v).forEach(x -> a.add(jsonValue(x)));
            return a;
        }
        return v;
    }
}
