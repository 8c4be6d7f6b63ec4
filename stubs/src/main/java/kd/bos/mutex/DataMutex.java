/*
 * Stand-in for the platform's DataMutex: network locks on data, held in one in-memory table keyed
 * by entity, group and data id. Each lock remembers the user who took it.
 */
package kd.bos.mutex;

import java.io.Closeable;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;

public class DataMutex implements Closeable {

    private static final Map<String, Map<String, String>> LOCKS = new ConcurrentHashMap<>();

    public static DataMutex create() {
        return new DataMutex();
    }

    /** Takes the lock for the current user; false when anyone already holds it. */
    public boolean require(String dataId, String group, String entityKey) {
        RequestContext ctx = RequestContext.get();
        Map<String, String> info = new HashMap<>(4);
        info.put("userid", String.valueOf(ctx.getCurrUserId()));
        info.put("name", ctx.getUserName());
        info.put("dataid", dataId);
        info.put("group", group);
        info.put("entitykey", entityKey);
        return LOCKS.putIfAbsent(key(dataId, group, entityKey), info) == null;
    }

    /** Frees the lock; false when it was not held. */
    public boolean release(String dataId, String group, String entityKey) {
        return LOCKS.remove(key(dataId, group, entityKey)) != null;
    }

    /** Who holds the lock ("userid", "name", ...), or an empty map when it is free. */
    public Map<String, String> getLockInfo(String dataId, String group, String entityKey) {
        Map<String, String> info = LOCKS.get(key(dataId, group, entityKey));
        return info == null ? Collections.emptyMap() : new HashMap<>(info);
    }

    /** Nothing to free: the lock table outlives each handle. */
    @Override
    public void close() throws IOException {
    }

    private static String key(String dataId, String group, String entityKey) {
        return entityKey + "\u0001" + group + "\u0001" + dataId;
    }
}
