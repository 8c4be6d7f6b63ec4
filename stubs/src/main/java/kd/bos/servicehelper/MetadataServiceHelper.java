/* Stand-in for the platform's MetadataServiceHelper: entity metadata learnt by the in-memory store. */
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;
import standin.MemoryStore;

public class MetadataServiceHelper {

    public static MainEntityType getDataEntityType(String entityName) {
        return MemoryStore.get().type(entityName);
    }
}
