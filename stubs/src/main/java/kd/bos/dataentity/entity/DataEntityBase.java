/* Stand-in for the platform's DataEntityBase: the base of every data entity (a primary key and a type). */
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.IDataEntityType;

public abstract class DataEntityBase {

    /** The primary key value of this entity. */
    public abstract Object getPkValue();

    /** The type that describes this entity's properties. */
    public abstract IDataEntityType getDataEntityType();
}
