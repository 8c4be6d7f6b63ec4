/* Stand-in for the platform's DynamicObject: an entity's values by property name, with a.b paths through references. */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import standin.MemoryStore;
import standin.Values;

public class DynamicObject extends DataEntityBase {

    private DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final DataEntityState state = new DataEntityState();
    private Object parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type == null ? new DynamicObjectType("dynamicobject") : type;
    }

    @Override
    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    /** The object that holds this entry row (null for a main object). */
    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    /** Stand-in: the values set on this object, by property name (live). */
    public Map<String, Object> getValueMap() {
        return values;
    }

    @Override
    public Object getPkValue() {
        return values.get("id");
    }

    public void setPkValue(Object pk) {
        set("id", pk);
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name) || type.findProperty(name) != null;
    }

    public Object get(IDataEntityProperty property) {
        return get(property.getName());
    }

    /** The value under a property name, or along an {@code a.b.c} path through references. */
    public Object get(String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            return walk(get(name.substring(0, dot)), name.substring(dot + 1));
        }
        if (name.endsWith("_id") && name.length() > 3) {
            String base = name.substring(0, name.length() - 3);
            if (values.containsKey(base)) {
                return Values.unref(values.get(base));
            }
        }
        DynamicProperty prop = type.findProperty(name);
        if (prop instanceof DynamicCollectionProperty) {
            return getDynamicObjectCollection(name);
        }
        return null;
    }

    private static Object walk(Object v, String rest) {
        if (v == null || v instanceof DynamicObjectCollection) {
            return null;
        }
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).get(rest);
        }
        if ("id".equals(rest)) {
            return v;
        }
        DynamicObject ref = MemoryStore.get().loadById(v);
        return ref == null ? null : ref.get(rest);
    }

    public void set(IDataEntityProperty property, Object value) {
        set(property.getName(), value);
    }

    /** Sets a value; a path {@code a.b} sets {@code b} on the object under {@code a}. */
    public void set(String name, Object value) {
        int dot = name.lastIndexOf('.');
        if (dot > 0 && !values.containsKey(name)) {
            Object owner = get(name.substring(0, dot));
            if (owner instanceof DynamicObject) {
                ((DynamicObject) owner).set(name.substring(dot + 1), value);
                return;
            }
        }
        if (name.endsWith("_id") && name.length() > 3 && !values.containsKey(name)) {
            String base = name.substring(0, name.length() - 3);
            Object ref = values.get(base);
            if (ref instanceof DynamicObject || type.findProperty(base) instanceof kd.bos.entity.property.BasedataProp) {
                if (!Values.same(Values.unref(ref), value)) {
                    values.put(base, Values.isEmptyId(value) ? null : value);
                }
                return;
            }
        }
        if (value instanceof DynamicObjectCollection) {
            ((DynamicObjectCollection) value).setParent(this);
        }
        values.put(name, value);
        type.learnProperty(name, value);
    }

    public String getString(String name) {
        Object v = get(name);
        if (v == null) {
            return null;
        }
        if (v instanceof Date) {
            return Values.formatDate((Date) v);
        }
        return Values.unref(v) == null ? null : String.valueOf(Values.unref(v));
    }

    public long getLong(String name) {
        Long v = Values.toLong(get(name));
        return v == null ? 0L : v;
    }

    public int getInt(String name) {
        Long v = Values.toLong(get(name));
        return v == null ? 0 : v.intValue();
    }

    public BigDecimal getBigDecimal(String name) {
        BigDecimal v = Values.toBigDecimal(get(name));
        return v == null ? BigDecimal.ZERO : v;
    }

    public boolean getBoolean(String name) {
        return Boolean.TRUE.equals(Values.toBoolean(get(name)));
    }

    public Date getDate(String name) {
        return Values.toDate(get(name));
    }

    /** The referred object; a bare id is looked up in the store. */
    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        if (v == null || v instanceof DynamicObject) {
            return (DynamicObject) v;
        }
        return Values.isEmptyId(v) ? null : MemoryStore.get().loadById(v);
    }

    /** The rows of an entry; an entry that was never set starts empty and is kept. */
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = name.indexOf('.') > 0 ? get(name) : values.get(name);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        if (name.indexOf('.') > 0) {
            return null;
        }
        DynamicProperty prop = type.findProperty(name);
        DynamicObjectType itemType;
        if (prop instanceof DynamicCollectionProperty) {
            itemType = ((DynamicCollectionProperty) prop).getItemType();
        } else {
            itemType = new DynamicObjectType(name);
            itemType.setParent(type);
        }
        DynamicObjectCollection coll = new DynamicObjectCollection(itemType, this);
        set(name, coll);
        return coll;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
