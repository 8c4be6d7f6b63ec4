/* Stand-in for the platform's MainEntityType: the metadata of an entity number, learnt from the stored objects. */
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;

public class MainEntityType extends DynamicObjectType {

    public MainEntityType(String name) {
        super(name);
    }

    /** The main organisation property: {@code org} if the entity has it, else its first organisation reference. */
    public String getMainOrg() {
        if (findProperty("org") != null) {
            return "org";
        }
        for (IDataEntityProperty p : getProperties()) {
            if (p instanceof BasedataProp && p.getName().endsWith("org")) {
                return p.getName();
            }
        }
        return null;
    }
}
