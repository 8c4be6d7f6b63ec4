/* Stand-in support (not a platform type): the in-memory entity store behind the data service helpers. */
package standin;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;

/**
 * Entity number -> objects by id. Ids are unique across the store. Stored objects are copies and are
 * never changed in place (a save replaces them), so a transaction's journal keeps the replaced ones.
 * A reference is stored as a stub (its id and plain values) and resolved by id when read.
 */
public final class MemoryStore {

    private static final MemoryStore INSTANCE = new MemoryStore();
    private static final long FIRST_ID = 1_000_000L;
    private static final DynamicObject NO_ROW = new DynamicObject(new DynamicObjectType("none"));

    private final Map<String, MainEntityType> types = new HashMap<>();
    private final Map<String, LinkedHashMap<Object, DynamicObject>> data = new LinkedHashMap<>();
    private final Map<Object, String> owners = new HashMap<>();
    private final ThreadLocal<Deque<Map<Object, Object[]>>> journals = ThreadLocal.withInitial(ArrayDeque::new);
    private long lastId = FIRST_ID;

    private MemoryStore() {
    }

    public static MemoryStore get() {
        return INSTANCE;
    }

    /** Empties the store and forgets the learnt types. */
    public synchronized void clear() {
        types.clear();
        data.clear();
        owners.clear();
        lastId = FIRST_ID;
    }

    // ---------------------------------------------------------------- types and ids

    /** The metadata of an entity number: a bill type if its objects hold billno, else a basedata type. */
    public synchronized MainEntityType type(String entity) {
        MainEntityType t = types.get(entity);
        if (t == null) {
            boolean bill = data.containsKey(entity)
                    && data.get(entity).values().stream().anyMatch(o -> o.getValueMap().containsKey("billno"));
            t = bill ? new BillEntityType(entity) : new BasedataEntityType(entity);
            types.put(entity, t);
        }
        return t;
    }

    /** Marks an entity as a bill (its number field is billno) once an object of it holds billno. */
    synchronized void markBill(String entity) {
        MainEntityType old = type(entity);
        if (!(old instanceof BillEntityType)) {
            BillEntityType t = new BillEntityType(entity);
            for (IDataEntityProperty p : old.getProperties()) {
                t.addProperty((kd.bos.dataentity.metadata.dynamicobject.DynamicProperty) p);
            }
            types.put(entity, t);
        }
    }

    /** A new id, unique across the store (and above every id seen). */
    public synchronized long newId() {
        return ++lastId;
    }

    /** Keeps new ids above an id that is in use. */
    public synchronized void seeId(Object id) {
        Object k = Values.idKey(id);
        if (k instanceof Long && (Long) k > lastId) {
            lastId = (Long) k;
        }
    }

    /** A new empty object of an entity, its id 0 until it is saved. */
    public DynamicObject newObject(String entity) {
        DynamicObject o = new DynamicObject(type(entity));
        o.set("id", 0L);
        return o;
    }

    // ---------------------------------------------------------------- reading

    /** The entity numbers that hold objects. */
    public synchronized List<String> entities() {
        return new ArrayList<>(data.keySet());
    }

    /** The stored objects of an entity (read only). */
    synchronized List<DynamicObject> storedObjects(String entity) {
        LinkedHashMap<Object, DynamicObject> m = data.get(entity);
        return m == null ? new ArrayList<>() : new ArrayList<>(m.values());
    }

    /** The stored object with an id (read only), or null. */
    synchronized DynamicObject stored(Object id) {
        Object k = Values.idKey(id);
        String entity = k == null ? null : owners.get(k);
        return entity == null ? null : data.get(entity).get(k);
    }

    /** The entity number of the object with an id, or null. */
    public synchronized String entityOf(Object id) {
        return owners.get(Values.idKey(id));
    }

    /** A copy of the object with an id (references resolved), or null. */
    public synchronized DynamicObject loadById(Object id) {
        DynamicObject s = stored(id);
        return s == null ? null : resolved(s, new HashMap<>());
    }

    /** Copies of an entity's objects with the given ids, in that order (missing ids are skipped). */
    public synchronized DynamicObject[] loadByIds(String entity, Object[] ids) {
        Map<Object, DynamicObject> memo = new HashMap<>();
        List<DynamicObject> out = new ArrayList<>();
        LinkedHashMap<Object, DynamicObject> m = data.get(entity);
        Set<Object> seen = new LinkedHashSet<>();
        for (Object id : ids == null ? new Object[0] : ids) {
            Object k = Values.idKey(id);
            if (m != null && k != null && m.containsKey(k) && seen.add(k)) {
                out.add(resolved(m.get(k), memo));
            }
        }
        return out.toArray(new DynamicObject[0]);
    }

    /** Copies of the objects that match all filters, ordered and limited (top < 0: all). */
    public synchronized DynamicObject[] load(String entity, QFilter[] filters, String orderBy, int top) {
        Map<Object, DynamicObject> memo = new HashMap<>();
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject s : match(entity, filters, orderBy, top)) {
            out.add(resolved(s, memo));
        }
        return out.toArray(new DynamicObject[0]);
    }

    /** The ids of the objects that match all filters. */
    public synchronized List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int top) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject s : match(entity, filters, orderBy, top)) {
            ids.add(s.getPkValue());
        }
        return ids;
    }

    public synchronized int count(String entity, QFilter[] filters) {
        return match(entity, filters, null, -1).size();
    }

    private List<DynamicObject> match(String entity, QFilter[] filters, String orderBy, int top) {
        List<DynamicObject> hits = new ArrayList<>();
        for (DynamicObject s : storedObjects(entity)) {
            if (matches(s, filters, Collections.emptyMap())) {
                hits.add(s);
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            hits.sort(order(orderBy, o -> o, o -> Collections.emptyMap(), null));
        }
        return top >= 0 && hits.size() > top ? new ArrayList<>(hits.subList(0, top)) : hits;
    }

    /**
     * Flat rows of the objects that match: one value per selected field, named as selected
     * ({@code x as y} renames); selecting an entry's field gives one row per entry row, and a
     * reference alone gives its id.
     */
    public synchronized List<Map<String, Object>> queryRows(String entity, String selector, QFilter[] filters, String orderBy, int top) {
        List<String[]> fields = parseSelector(selector);
        List<String> paths = new ArrayList<>();
        fields.forEach(f -> paths.add(f[0]));
        List<Object[]> hits = new ArrayList<>();
        for (DynamicObject s : storedObjects(entity)) {
            for (Map<String, DynamicObject> ctx : contexts(s, paths)) {
                if (matches(s, filters, ctx)) {
                    hits.add(new Object[]{s, ctx});
                }
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            hits.sort(order(orderBy, h -> (DynamicObject) h[0], h -> ctxOf(h), fields));
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Object[] h : hits) {
            if (top >= 0 && rows.size() >= top) {
                break;
            }
            Map<String, Object> row = new LinkedHashMap<>();
            for (String[] f : fields) {
                row.put(f[1], plain(first(values((DynamicObject) h[0], f[0], ctxOf(h)))));
            }
            rows.add(row);
        }
        return rows;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, DynamicObject> ctxOf(Object[] h) {
        return (Map<String, DynamicObject>) h[1];
    }

    /** The selected fields as [path, name] pairs. */
    public static List<String[]> parseSelector(String selector) {
        List<String[]> out = new ArrayList<>();
        if (selector == null) {
            return out;
        }
        for (String part : selector.split(",")) {
            String p = part.trim();
            if (p.isEmpty()) {
                continue;
            }
            String[] as = p.split("(?i)\\s+as\\s+");
            out.add(new String[]{as[0].trim(), as.length > 1 ? as[1].trim() : as[0].trim()});
        }
        return out;
    }

    private static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return Values.idKey(((DynamicObject) v).getPkValue());
        }
        return v instanceof DynamicObjectCollection ? null : v;
    }

    private static Object first(List<Object> vs) {
        return vs.isEmpty() ? null : vs.get(0);
    }

    private <T> Comparator<T> order(String orderBy, java.util.function.Function<T, DynamicObject> root,
                                    java.util.function.Function<T, Map<String, DynamicObject>> ctx, List<String[]> fields) {
        Comparator<T> cmp = (a, b) -> 0;
        for (String part : orderBy.split(",")) {
            String[] w = part.trim().split("\\s+");
            if (w[0].isEmpty()) {
                continue;
            }
            String path = w[0];
            if (fields != null) {
                for (String[] f : fields) {
                    if (f[1].equals(path)) {
                        path = f[0];
                    }
                }
            }
            boolean desc = w.length > 1 && "desc".equalsIgnoreCase(w[1]);
            String p = path;
            Comparator<T> c = (a, b) -> Values.compare(plain(first(values(root.apply(a), p, ctx.apply(a)))),
                    plain(first(values(root.apply(b), p, ctx.apply(b)))));
            cmp = cmp.thenComparing(desc ? c.reversed() : c);
        }
        return cmp;
    }

    // ---------------------------------------------------------------- paths and filters

    /**
     * The row choices for the entries that the paths cross: one map (entry path -> row) per flat row.
     * An empty entry gives one choice with no row.
     */
    private List<Map<String, DynamicObject>> contexts(DynamicObject root, List<String> paths) {
        List<Map<String, DynamicObject>> ctxs = new ArrayList<>();
        ctxs.add(new LinkedHashMap<>());
        boolean changed = true;
        while (changed) {
            changed = false;
            List<Map<String, DynamicObject>> next = new ArrayList<>();
            for (Map<String, DynamicObject> ctx : ctxs) {
                Object[] open = null;
                for (String p : paths) {
                    open = unboundEntry(root, p, ctx);
                    if (open != null) {
                        break;
                    }
                }
                if (open == null) {
                    next.add(ctx);
                    continue;
                }
                changed = true;
                DynamicObjectCollection rows = (DynamicObjectCollection) open[1];
                if (rows.isEmpty()) {
                    Map<String, DynamicObject> c = new LinkedHashMap<>(ctx);
                    c.put((String) open[0], NO_ROW);
                    next.add(c);
                }
                for (DynamicObject row : rows) {
                    Map<String, DynamicObject> c = new LinkedHashMap<>(ctx);
                    c.put((String) open[0], row);
                    next.add(c);
                }
            }
            ctxs = next;
        }
        return ctxs;
    }

    /** The first entry along a path that the context chose no row for: [entry path, rows], or null. */
    private Object[] unboundEntry(DynamicObject root, String path, Map<String, DynamicObject> ctx) {
        String[] segs = path.split("\\.");
        Object cur = root;
        StringBuilder prefix = new StringBuilder();
        for (int i = 0; i < segs.length; i++) {
            if (!(cur instanceof DynamicObject) || cur == NO_ROW) {
                return null;
            }
            DynamicObject o = (DynamicObject) cur;
            if (o.getValueMap().containsKey(join(segs, i))) {
                return null;
            }
            Object v = read(o, segs[i]);
            prefix.append(i == 0 ? "" : ".").append(segs[i]);
            if (v instanceof DynamicObjectCollection) {
                if (i == segs.length - 1) {
                    return null;
                }
                DynamicObject chosen = ctx.get(prefix.toString());
                if (chosen == null) {
                    return new Object[]{prefix.toString(), v};
                }
                cur = chosen;
            } else if (i < segs.length - 1) {
                cur = follow(v);
            }
        }
        return null;
    }

    private static String join(String[] segs, int from) {
        return String.join(".", java.util.Arrays.asList(segs).subList(from, segs.length));
    }

    /** The stored object that a reference (or a bare id) points at; else the reference itself. */
    private Object follow(Object v) {
        if (v instanceof DynamicObject) {
            DynamicObject s = stored(((DynamicObject) v).getPkValue());
            return s != null ? s : v;
        }
        if (v == null || v instanceof DynamicObjectCollection) {
            return v;
        }
        DynamicObject s = stored(v);
        return s != null ? s : new IdOnly(v);
    }

    /** A bare id whose object is not in the store: only its id can be read. */
    private static final class IdOnly {
        final Object id;

        IdOnly(Object id) {
            this.id = id;
        }
    }

    /**
     * The values a path reaches from an object: through references (stored objects by id) and
     * entries (the row the context chose, else every row; an empty entry gives null).
     */
    private List<Object> values(DynamicObject root, String path, Map<String, DynamicObject> ctx) {
        List<Object> out = new ArrayList<>();
        collect(root, path.split("\\."), 0, "", ctx, out);
        return out;
    }

    private void collect(Object cur, String[] segs, int i, String prefix, Map<String, DynamicObject> ctx, List<Object> out) {
        if (cur == null || cur == NO_ROW) {
            out.add(null);
            return;
        }
        if (cur instanceof IdOnly) {
            out.add(i == segs.length - 1 && "id".equals(segs[i]) ? ((IdOnly) cur).id : null);
            return;
        }
        if (!(cur instanceof DynamicObject)) {
            out.add(null);
            return;
        }
        DynamicObject o = (DynamicObject) cur;
        String rest = join(segs, i);
        if (o.getValueMap().containsKey(rest)) {
            out.add(o.getValueMap().get(rest));
            return;
        }
        Object v = read(o, segs[i]);
        String p = prefix.isEmpty() ? segs[i] : prefix + "." + segs[i];
        if (i == segs.length - 1) {
            out.add(v);
            return;
        }
        if (v instanceof DynamicObjectCollection) {
            DynamicObject chosen = ctx.get(p);
            if (chosen != null) {
                collect(chosen, segs, i + 1, p, ctx, out);
            } else if (((DynamicObjectCollection) v).isEmpty()) {
                out.add(null);
            } else {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    collect(row, segs, i + 1, p, ctx, out);
                }
            }
            return;
        }
        collect(follow(v), segs, i + 1, p, ctx, out);
    }

    private boolean matches(DynamicObject root, QFilter[] filters, Map<String, DynamicObject> ctx) {
        if (filters == null) {
            return true;
        }
        for (QFilter f : filters) {
            if (f != null && !test(root, f, ctx)) {
                return false;
            }
        }
        return true;
    }

    /** Evaluates a filter and its and/or nests, left to right. */
    public synchronized boolean test(DynamicObject root, QFilter f, Map<String, DynamicObject> ctx) {
        boolean r = testOne(root, f, ctx);
        for (QFilter.QFilterNest nest : f.getNests(false)) {
            r = "or".equals(nest.getOp()) ? r || test(root, nest.getFilter(), ctx) : r && test(root, nest.getFilter(), ctx);
        }
        return r;
    }

    private boolean testOne(DynamicObject root, QFilter f, Map<String, DynamicObject> ctx) {
        String cp = f.getCP();
        Object want = f.getValue();
        if ("1".equals(f.getProperty()) && "=".equals(cp)) {
            return Values.same(1, want);
        }
        for (Object raw : values(root, f.getProperty(), ctx)) {
            Object v = plain(raw);
            if (compare(v, cp, want)) {
                return true;
            }
        }
        return false;
    }

    private static boolean compare(Object v, String cp, Object want) {
        switch (cp) {
            case "=":
                return want == null ? v == null : v != null && Values.same(v, want);
            case "!=":
            case "<>":
                return want == null ? v != null : v == null || !Values.same(v, want);
            case ">":
                return v != null && want != null && Values.compare(v, want) > 0;
            case ">=":
                return v != null && want != null && Values.compare(v, want) >= 0;
            case "<":
                return v != null && want != null && Values.compare(v, want) < 0;
            case "<=":
                return v != null && want != null && Values.compare(v, want) <= 0;
            case "in":
                return v != null && Values.members(want).stream().anyMatch(w -> w != null && Values.same(v, w));
            case "not in":
                return v == null || Values.members(want).stream().noneMatch(w -> w != null && Values.same(v, w));
            case "like":
                return v != null && like(v.toString(), String.valueOf(want));
            case "not like":
                return v == null || !like(v.toString(), String.valueOf(want));
            case "is null":
                return v == null || (v instanceof String && ((String) v).trim().isEmpty());
            case "is not null":
                return v != null && !(v instanceof String && ((String) v).trim().isEmpty());
            default:
                throw new IllegalArgumentException("QFilter operator not supported: " + cp);
        }
    }

    private static boolean like(String text, String pattern) {
        StringBuilder re = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            if (c == '%') {
                re.append(".*");
            } else if (c == '_') {
                re.append('.');
            } else {
                re.append(java.util.regex.Pattern.quote(String.valueOf(c)));
            }
        }
        return java.util.regex.Pattern.compile(re.toString(), java.util.regex.Pattern.DOTALL).matcher(text).matches();
    }

    // ---------------------------------------------------------------- copies

    /** A new object as a form holds it: its references resolved to copies of the stored objects, itself not read from the store. */
    public synchronized DynamicObject resolvedNew(DynamicObject o) {
        DynamicObject c = resolved(o, new HashMap<>());
        c.getDataEntityState().setFromDatabase(false);
        return c;
    }

    /** A copy of a stored object with its references resolved to copies of the stored objects. */
    private DynamicObject resolved(DynamicObject s, Map<Object, DynamicObject> memo) {
        Object id = Values.idKey(s.getPkValue());
        if (id != null && memo.containsKey(id)) {
            return memo.get(id);
        }
        String entity = id == null ? null : owners.get(id);
        DynamicObject c = new DynamicObject(entity != null ? type(entity) : s.getDataEntityType());
        if (id != null) {
            memo.put(id, c);
        }
        fill(s, c, memo);
        return c;
    }

    private void fill(DynamicObject src, DynamicObject dst, Map<Object, DynamicObject> memo) {
        DynamicObjectType t = src.getDataEntityType();
        for (Map.Entry<String, Object> e : src.getValueMap().entrySet()) {
            Object v = e.getValue();
            Object out;
            if (v instanceof DynamicObject) {
                DynamicObject s = stored(((DynamicObject) v).getPkValue());
                out = s != null ? resolved(s, memo) : copyStub((DynamicObject) v);
            } else if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) v;
                DynamicObjectCollection coll = new DynamicObjectCollection(rows.getDynamicObjectType(), dst);
                for (DynamicObject row : rows) {
                    DynamicObject r = new DynamicObject(row.getDataEntityType());
                    fill(row, r, memo);
                    coll.add(r);
                }
                out = coll;
            } else if (v != null && t.findProperty(e.getKey()) instanceof BasedataProp && stored(v) != null) {
                out = resolved(stored(v), memo);
            } else {
                out = copyPlain(v);
            }
            dst.getValueMap().put(e.getKey(), out);
        }
        dst.getDataEntityState().setFromDatabase(true);
    }

    private static Object copyPlain(Object v) {
        if (v instanceof Date) {
            return v instanceof java.sql.Timestamp ? new java.sql.Timestamp(((Date) v).getTime()) : new Date(((Date) v).getTime());
        }
        if (v instanceof List) {
            return new ArrayList<>((List<?>) v);
        }
        return v;
    }

    private static DynamicObject copyStub(DynamicObject ref) {
        DynamicObject c = new DynamicObject(ref.getDataEntityType());
        ref.getValueMap().forEach((k, v) -> c.getValueMap().put(k, v instanceof DynamicObject ? copyStub((DynamicObject) v)
                : v instanceof DynamicObjectCollection ? null : copyPlain(v)));
        return c;
    }

    /** The copy that is stored: plain values copied, entries copied with their rows, references as stubs. */
    private DynamicObject toStored(DynamicObject o, DynamicObjectType t, IdentityHashMap<DynamicObject, Boolean> path) {
        DynamicObject c = new DynamicObject(t);
        path.put(o, Boolean.TRUE);
        for (Map.Entry<String, Object> e : o.getValueMap().entrySet()) {
            String k = e.getKey();
            Object v = e.getValue();
            t.learnProperty(k, v);
            Object out;
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) v;
                DynamicObjectType rowType = t.findProperty(k) instanceof DynamicCollectionProperty
                        ? ((DynamicCollectionProperty) t.findProperty(k)).getItemType() : rows.getDynamicObjectType();
                DynamicObjectCollection coll = new DynamicObjectCollection(rowType, c);
                for (DynamicObject row : rows) {
                    coll.add(toStored(row, rowType == null ? row.getDataEntityType() : rowType, path));
                }
                out = coll;
            } else if (v instanceof DynamicObject) {
                out = stub((DynamicObject) v, path);
            } else if ("id".equals(k)) {
                out = Values.idKey(v);
            } else {
                out = copyPlain(v);
            }
            c.getValueMap().put(k, out);
        }
        path.remove(o);
        return c;
    }

    private DynamicObject stub(DynamicObject ref, IdentityHashMap<DynamicObject, Boolean> path) {
        DynamicObject c = new DynamicObject(ref.getDataEntityType());
        for (Map.Entry<String, Object> e : ref.getValueMap().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection || (v instanceof DynamicObject && path.containsKey(v))) {
                continue;
            }
            if (v instanceof DynamicObject) {
                Object refId = ((DynamicObject) v).getPkValue();
                if (Values.isEmptyId(refId)) {
                    continue;
                }
                DynamicObject idOnly = new DynamicObject(((DynamicObject) v).getDataEntityType());
                idOnly.getValueMap().put("id", Values.idKey(refId));
                c.getValueMap().put(e.getKey(), idOnly);
            } else {
                c.getValueMap().put(e.getKey(), "id".equals(e.getKey()) ? Values.idKey(v) : copyPlain(v));
            }
        }
        return c;
    }

    // ---------------------------------------------------------------- writing

    /**
     * Stores copies of the objects: a new object (id empty) and new entry rows get ids (set on the
     * given objects too); an existing object keeps the stored values that the saved one lacks.
     */
    public synchronized DynamicObject[] save(DynamicObject[] objs) {
        if (objs == null) {
            return new DynamicObject[0];
        }
        for (DynamicObject o : objs) {
            if (o == null) {
                continue;
            }
            String entity = o.getDataEntityType().getName();
            assignIds(o);
            Object id = Values.idKey(o.getPkValue());
            String prev = owners.get(id);
            if (prev != null && !prev.equals(entity)) {
                throw new IllegalStateException("id " + id + " is already used by " + prev + ", cannot save it as " + entity);
            }
            LinkedHashMap<Object, DynamicObject> m = data.computeIfAbsent(entity, k -> new LinkedHashMap<>());
            DynamicObject before = m.get(id);
            journal(entity, id, before);
            MainEntityType t = type(entity);
            DynamicObject copy = toStored(o, t, new IdentityHashMap<>());
            DynamicObject merged;
            if (before == null) {
                merged = copy;
            } else {
                merged = new DynamicObject(t);
                merged.getValueMap().putAll(before.getValueMap());
                merged.getValueMap().putAll(copy.getValueMap());
                copy.getValueMap().values().stream().filter(v -> v instanceof DynamicObjectCollection)
                        .forEach(v -> ((DynamicObjectCollection) v).setParent(merged));
            }
            m.put(id, merged);
            owners.put(id, entity);
            if (merged.getValueMap().containsKey("billno")) {
                markBill(entity);
            }
            o.getDataEntityState().setFromDatabase(true);
        }
        return objs;
    }

    private void assignIds(DynamicObject o) {
        if (Values.isEmptyId(o.getPkValue())) {
            o.getValueMap().put("id", newId());
        } else {
            o.getValueMap().put("id", Values.idKey(o.getPkValue()));
            seeId(o.getPkValue());
        }
        for (Object v : o.getValueMap().values()) {
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    assignIds(row);
                }
            }
        }
    }

    /** Removes an entity's objects by id; returns how many were removed. */
    public synchronized int delete(String entity, Object[] ids) {
        LinkedHashMap<Object, DynamicObject> m = data.get(entity);
        int n = 0;
        for (Object id : ids == null ? new Object[0] : ids) {
            Object k = Values.idKey(id);
            if (m != null && k != null && m.containsKey(k)) {
                journal(entity, k, m.get(k));
                m.remove(k);
                owners.remove(k);
                n++;
            }
        }
        return n;
    }

    /** A copy of a stored object to change and put back with {@link #replace}: its entries and their rows are new. */
    synchronized DynamicObject copyStored(DynamicObject s) {
        DynamicObject c = new DynamicObject(s.getDataEntityType());
        for (Map.Entry<String, Object> e : s.getValueMap().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = new DynamicObjectCollection(((DynamicObjectCollection) v).getDynamicObjectType(), c);
                ((DynamicObjectCollection) v).forEach(r -> rows.add(copyStored(r)));
                v = rows;
            }
            c.getValueMap().put(e.getKey(), v);
        }
        return c;
    }

    /** Puts an object as it is to be stored (null removes it), recorded in this thread's journal. */
    synchronized void replace(String entity, Object id, DynamicObject o) {
        Object k = Values.idKey(id);
        String prev = owners.get(k);
        if (prev != null && !prev.equals(entity)) {
            throw new IllegalStateException("id " + k + " is already used by " + prev + ", cannot store it as " + entity);
        }
        LinkedHashMap<Object, DynamicObject> m = data.computeIfAbsent(entity, x -> new LinkedHashMap<>());
        journal(entity, k, m.get(k));
        if (o == null) {
            m.remove(k);
            owners.remove(k);
        } else {
            seeId(k);
            m.put(k, o);
            owners.put(k, entity);
        }
    }

    /** Puts a loaded object into the store as it is (no journal). */
    synchronized void putLoaded(String entity, DynamicObject o) {
        assignIds(o);
        Object id = Values.idKey(o.getPkValue());
        String prev = owners.get(id);
        if (prev != null && !prev.equals(entity)) {
            throw new IllegalStateException("id " + id + " is used by both " + prev + " and " + entity);
        }
        data.computeIfAbsent(entity, k -> new LinkedHashMap<>()).put(id, o);
        owners.put(id, entity);
    }

    // ---------------------------------------------------------------- transactions

    /** Starts recording the objects that this thread's transaction replaces or removes. */
    public void beginJournal() {
        journals.get().push(new LinkedHashMap<>());
    }

    /** Ends the innermost journal; on rollback puts back what it recorded. */
    public synchronized void endJournal(boolean rollback) {
        Deque<Map<Object, Object[]>> stack = journals.get();
        if (stack.isEmpty()) {
            return;
        }
        Map<Object, Object[]> j = stack.pop();
        if (!rollback) {
            return;
        }
        List<Map.Entry<Object, Object[]>> entries = new ArrayList<>(j.entrySet());
        Collections.reverse(entries);
        for (Map.Entry<Object, Object[]> e : entries) {
            String entity = (String) e.getValue()[0];
            DynamicObject before = (DynamicObject) e.getValue()[1];
            LinkedHashMap<Object, DynamicObject> m = data.computeIfAbsent(entity, k -> new LinkedHashMap<>());
            if (before == null) {
                m.remove(e.getKey());
                owners.remove(e.getKey());
            } else {
                m.put(e.getKey(), before);
                owners.put(e.getKey(), entity);
            }
        }
    }

    private void journal(String entity, Object id, DynamicObject before) {
        Deque<Map<Object, Object[]>> stack = journals.get();
        if (!stack.isEmpty()) {
            stack.peek().putIfAbsent(id, new Object[]{entity, before});
        }
    }

    /** A property's value without changing the object ({@code x_id} reads the id of reference x). */
    private static Object read(DynamicObject o, String name) {
        Map<String, Object> vals = o.getValueMap();
        if (vals.containsKey(name)) {
            return vals.get(name);
        }
        if (name.endsWith("_id") && vals.containsKey(name.substring(0, name.length() - 3))) {
            return Values.unref(vals.get(name.substring(0, name.length() - 3)));
        }
        return null;
    }
}
