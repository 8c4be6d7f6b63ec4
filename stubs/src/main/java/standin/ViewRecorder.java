// Stand-in of another module's form view: a service that takes a view (a controller) gets a proxy of the view
// interface that records each call the service makes on it, for the runner to print.
package standin;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ViewRecorder {

    private static final List<Map<String, Object>> CALLS = new ArrayList<>();

    private ViewRecorder() {
    }

    public static Object proxy(Class<?> viewType) {
        return Proxy.newProxyInstance(viewType.getClassLoader(), new Class<?>[]{viewType}, (self, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                switch (method.getName()) {
                    case "equals":
                        return self == args[0];
                    case "hashCode":
                        return System.identityHashCode(self);
                    default:
                        return viewType.getSimpleName() + " (recorded)";
                }
            }
            Map<String, Object> call = new LinkedHashMap<>();
            call.put("view", viewType.getSimpleName());
            call.put("method", method.getName());
            call.put("args", args == null ? new ArrayList<>() : Arrays.asList(args));
            synchronized (CALLS) {
                CALLS.add(call);
            }
            Class<?> r = method.getReturnType();
            if (r == boolean.class) {
                return false;
            }
            if (r.isPrimitive() && r != void.class) {
                return r == char.class ? (Object) '\0' : (Object) 0;
            }
            return null;
        });
    }

    public static List<Map<String, Object>> calls() {
        synchronized (CALLS) {
            return new ArrayList<>(CALLS);
        }
    }
}
