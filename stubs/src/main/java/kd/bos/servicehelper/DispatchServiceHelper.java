// Stand-in of the platform's service dispatch (kd.bos.servicehelper): calls a service by the name that the
// product's registration file (service.NAME) gives it, on a new instance of the registered class.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import kd.bos.exception.KDException;
import standin.PluginRegistry;

/**
 * Calls run in-process and synchronously on a new instance of the class registered for the
 * service; cloudId and appId appear only in the error message.
 */
public class DispatchServiceHelper {

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... paras) {
        String spec = PluginRegistry.service(serviceName);
        if (spec == null) {
            throw new KDException(String.format("service %s (%s/%s) is not registered", serviceName, cloudId, appId));
        }
        Object[] args = paras == null ? new Object[0] : paras;
        Object service = PluginRegistry.newInstance(spec, "service " + serviceName, null);
        Method method = findMethod(service.getClass(), methodName, args);
        if (method == null) {
            throw new KDException(String.format("service %s has no method %s for %d argument(s)", serviceName, methodName, args.length));
        }
        try {
            method.setAccessible(true);
            return method.invoke(service, args);
        } catch (InvocationTargetException e) {
            Throwable t = e.getTargetException();
            if (t instanceof RuntimeException) {
                throw (RuntimeException) t;
            }
            throw new KDException(String.valueOf(t));
        } catch (IllegalAccessException e) {
            throw new KDException(String.valueOf(e));
        }
    }

    /** The public method of that name whose parameters take the given arguments. */
    public static Method findMethod(Class<?> cls, String name, Object[] args) {
        for (Method m : cls.getMethods()) {
            // Static methods are passed over, and a null argument fits any non-primitive
            // parameter.
            if (!m.getName().equals(name) || m.getParameterCount() != args.length || Modifier.isStatic(m.getModifiers())) {
                continue;
            }
            Class<?>[] types = m.getParameterTypes();
            boolean fits = true;
            for (int i = 0; i < types.length && fits; i++) {
                fits = args[i] == null ? !types[i].isPrimitive() : box(types[i]).isInstance(args[i]);
            }
            if (fits) {
                return m;
            }
        }
        return null;
    }

    private static Class<?> box(Class<?> t) {
        if (!t.isPrimitive()) {
            return t;
        }
        if (t == long.class) {
            return Long.class;
        }
        if (t == int.class) {
            return Integer.class;
        }
        if (t == boolean.class) {
            return Boolean.class;
        }
        if (t == double.class) {
            return Double.class;
        }
        if (t == float.class) {
            return Float.class;
        }
        if (t == short.class) {
            return Short.class;
        }
        if (t == byte.class) {
            return Byte.class;
        }
        return Character.class;
    }
}
