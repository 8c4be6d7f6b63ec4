/* Stand-in for the platform's DistributeSessionlessCache: a shared key-value cache, held in memory with expiry. */
package kd.bos.cache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DistributeSessionlessCache {

    private static final class Entry {
        final Object value;
        final long expireAt;

        Entry(Object value, int timeoutSeconds) {
            this.value = value;
            this.expireAt = timeoutSeconds > 0 ? System.currentTimeMillis() + timeoutSeconds * 1000L : Long.MAX_VALUE;
        }

        boolean expired() {
            return System.currentTimeMillis() >= expireAt;
        }
    }

    private final Map<String, Entry> entries = new ConcurrentHashMap<>();

    DistributeSessionlessCache(String region) {
    }

    /** Stores value under key for timeoutSeconds seconds. */
    public void put(String key, String value, int timeoutSeconds) {
        entries.put(key, new Entry(value, timeoutSeconds));
    }

    /** Appends values to the list under key and (re)sets its expiry to timeoutSeconds. */
    public synchronized void addList(String key, String[] values, int timeoutSeconds) {
        Entry old = live(key);
        List<String> list = new ArrayList<>();
        if (old != null && old.value instanceof List) {
            for (Object o : (List<?>) old.value) {
                list.add((String) o);
            }
        }
        list.addAll(Arrays.asList(values));
        entries.put(key, new Entry(list, timeoutSeconds));
    }

    public void remove(String... keys) {
        for (String key : keys) {
            entries.remove(key);
        }
    }

    /** Stand-in: the live value under key (a String, or a List of String for addList keys), else null. */
    public Object get(String key) {
        Entry e = live(key);
        return e == null ? null : e.value;
    }

    private Entry live(String key) {
        Entry e = entries.get(key);
        if (e != null && e.expired()) {
            entries.remove(key, e);
            return null;
        }
        return e;
    }
}
