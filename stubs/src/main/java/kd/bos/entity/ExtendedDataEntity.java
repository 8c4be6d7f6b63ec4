/* Stand-in for the platform's ExtendedDataEntity: one object of an operation. */
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class ExtendedDataEntity {

    private final DynamicObject dataEntity;

    public ExtendedDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public Object getBillPkId() {
        return dataEntity.getPkValue();
    }

    /** The bill number: billno of a bill, number of a basedata. */
    public String getBillNo() {
        DynamicObjectType type = dataEntity.getDataEntityType();
        String field = type instanceof BillEntityType ? "billno" : "number";
        if (!dataEntity.containsProperty(field)) {
            field = dataEntity.containsProperty("billno") ? "billno" : "number";
        }
        return dataEntity.getString(field);
    }

    public Object getValue(String name) {
        return dataEntity.get(name);
    }

    public void setValue(String name, Object value) {
        dataEntity.set(name, value);
    }
}
