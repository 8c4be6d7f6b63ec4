/* Stand-in for the platform's DynamicObjectType: the properties of an entity or entry, learnt from the values set. */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.TextProp;

public class DynamicObjectType implements IDataEntityType {

    private String name;
    private DynamicObjectType parent;
    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The type of the object that holds this entry type's rows (null for a main entity). */
    public DynamicObjectType getParent() {
        return parent;
    }

    public void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    @Override
    public DynamicProperty findProperty(String name) {
        synchronized (properties) {
            return properties.get(name);
        }
    }

    public List<IDataEntityProperty> getProperties() {
        synchronized (properties) {
            return new ArrayList<>(properties.values());
        }
    }

    /** Adds or replaces a property. */
    public void addProperty(DynamicProperty property) {
        synchronized (properties) {
            properties.put(property.getName(), property);
        }
    }

    /** Stand-in: learns (or sharpens) the kind of a property from a value set under its name. */
    public void learnProperty(String propName, Object value) {
        if (propName == null || propName.indexOf('.') >= 0) {
            return;
        }
        synchronized (properties) {
            DynamicProperty old = properties.get(propName);
            if (old != null && (value == null || old.getClass() != DynamicProperty.class || old.getPropertyType() != Object.class)) {
                return;
            }
            DynamicProperty prop;
            if (value instanceof DynamicObject) {
                prop = new BasedataProp(propName, ((DynamicObject) value).getDataEntityType().getName());
            } else if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection coll = (DynamicObjectCollection) value;
                DynamicObjectType itemType = coll.getDynamicObjectType();
                if (itemType == null) {
                    itemType = new DynamicObjectType(propName);
                    coll.setDynamicObjectType(itemType);
                }
                itemType.setParent(this);
                prop = new DynamicCollectionProperty(propName, itemType);
            } else if (value instanceof Date) {
                prop = new DateProp(propName);
            } else if (value instanceof String) {
                prop = new TextProp(propName);
            } else {
                prop = new DynamicProperty(propName, value == null ? Object.class : value.getClass());
            }
            properties.put(propName, prop);
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
