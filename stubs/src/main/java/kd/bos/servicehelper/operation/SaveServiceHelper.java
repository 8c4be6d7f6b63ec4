/* Stand-in for the platform's SaveServiceHelper: stores copies in the in-memory store, new objects get ids. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import standin.MemoryStore;

public class SaveServiceHelper {

    /** Saves the objects; returns them (a DynamicObject[]), new ones with their ids. */
    public static Object[] save(DynamicObject[] dataEntities) {
        return MemoryStore.get().save(dataEntities);
    }

    public static Object[] save(DynamicObject[] dataEntities, OperateOption option) {
        return save(dataEntities);
    }

    public static void update(DynamicObject[] dataEntities) {
        MemoryStore.get().save(dataEntities);
    }

    public static void update(DynamicObject dataEntity) {
        update(new DynamicObject[]{dataEntity});
    }
}
