/*
 * Values shared by the steps of one operation on the current thread, such as the loaded fund plan
 * system. The operation clears the context when it ends.
 */
package kd.tmc.fpm.common.bean;

import java.util.HashMap;
import java.util.Map;

public class FpmContext {

    private static final ThreadLocal<FpmContext> CURRENT = ThreadLocal.withInitial(FpmContext::new);

    private final Map<String, Object> values = new HashMap<>(8);

    private FpmContext() {
    }

    /** The context of the current thread. */
    public static FpmContext get() {
        return CURRENT.get();
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String key) {
        return (T) values.get(key);
    }

    public void put(String key, Object value) {
        values.put(key, value);
    }

    /** Drops every value and detaches the context from the thread. */
    public void clear() {
        values.clear();
        CURRENT.remove();
    }
}
