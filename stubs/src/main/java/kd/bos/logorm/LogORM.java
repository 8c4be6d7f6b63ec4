/* Stand-in for the platform's LogORM: log objects are stored in the in-memory store like other objects. */
package kd.bos.logorm;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import standin.MemoryStore;

public class LogORM {

    public static LogORM create() {
        return new LogORM();
    }

    /** Stores the log objects; returns their ids. */
    public Object[] insert(List<DynamicObject> logs) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject o : MemoryStore.get().save(logs.toArray(new DynamicObject[0]))) {
            ids.add(o.getPkValue());
        }
        return ids.toArray();
    }

    public Object insert(DynamicObject log) {
        return insert(java.util.Collections.singletonList(log))[0];
    }
}
