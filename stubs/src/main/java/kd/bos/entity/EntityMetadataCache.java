/* Stand-in for the platform's EntityMetadataCache: entity metadata learnt by the in-memory store. */
package kd.bos.entity;

import standin.MemoryStore;

public class EntityMetadataCache {

    public static MainEntityType getDataEntityType(String entityName) {
        return MemoryStore.get().type(entityName);
    }
}
