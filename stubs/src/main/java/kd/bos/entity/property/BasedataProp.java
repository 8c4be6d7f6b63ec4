/* Stand-in for the platform's BasedataProp: a property that refers to another entity's object by id. */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BasedataProp extends DynamicProperty {

    private final String baseEntityId;

    public BasedataProp(String name, String baseEntityId) {
        super(name, DynamicObject.class);
        this.baseEntityId = baseEntityId;
    }

    /** The entity number of the referred objects. */
    public String getBaseEntityId() {
        return baseEntityId;
    }
}
