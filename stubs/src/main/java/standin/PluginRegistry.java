// Stand-in of the platform's plug-in registration: reads the registration file that the product ships
// (fpm-plugins.properties on the class path) and makes the plug-ins, consumers and services it names.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import kd.bos.exception.KDException;

public final class PluginRegistry {

    public static final String FILE = "fpm-plugins.properties";

    /** One registered entity operation: its type and its validator and plug-in classes, in order. */
    public static final class Operation {
        public final String entity;
        public final String key;
        public final String type;
        public final List<String> validators;
        public final List<String> plugins;

        Operation(String entity, String key, String type, List<String> validators, List<String> plugins) {
            this.entity = entity;
            this.key = key;
            this.type = type;
            this.validators = validators;
            this.plugins = plugins;
        }
    }

    private static Properties props;

    private PluginRegistry() {
    }

    private static synchronized Properties props() {
        if (props == null) {
            Properties p = new Properties();
            try (InputStream in = PluginRegistry.class.getClassLoader().getResourceAsStream(FILE)) {
                if (in == null) {
                    throw new IllegalStateException(FILE + " is not on the class path");
                }
                p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new IllegalStateException("cannot read " + FILE, e);
            }
            props = p;
        }
        return props;
    }

    private static List<String> list(String key) {
        String value = props().getProperty(key);
        if (value == null || value.trim().isEmpty()) {
            return Collections.emptyList();
        }
        return Arrays.stream(value.split(",")).map(String::trim).filter(s -> !s.isEmpty()).collect(Collectors.toList());
    }

    /** The registered operation, or null when the entity has no such operation. */
    public static Operation operation(String entity, String key) {
        String prefix = "op." + entity + "." + key;
        String type = props().getProperty(prefix + ".type");
        if (type == null) {
            return null;
        }
        return new Operation(entity, key, type.trim(), list(prefix + ".validators"), list(prefix + ".plugins"));
    }

    public static String consumer(String queue) {
        String value = props().getProperty("mq." + queue);
        return value == null ? null : value.trim();
    }

    public static List<String> queues() {
        List<String> queues = new ArrayList<>();
        for (String name : props().stringPropertyNames()) {
            if (name.startsWith("mq.")) {
                queues.add(name.substring(3));
            }
        }
        Collections.sort(queues);
        return queues;
    }

    public static String service(String name) {
        String value = props().getProperty("service." + name);
        return value == null ? null : value.trim();
    }

    /** The class that a spec names; one that is not in the build gives a KDException naming it. */
    public static Class<?> classOf(String spec, String registeredAs) {
        int paren = spec.indexOf('(');
        String className = paren > 0 ? spec.substring(0, paren).trim() : spec;
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException | LinkageError e) {
            throw new KDException(String.format("%s registers %s, which is not in the build (%s)",
                    registeredAs, className, e));
        }
    }

    /**
     * Makes an instance of a registered class. A spec {@code a.b.C(var)} hands the value of
     * variable {@code var} (null when absent) to C's one-String constructor; a plain spec uses the
     * no-argument constructor, or else one taking views, which get recording ones. A class that
     * is not in the build gives a KDException naming it.
     */
    public static Object newInstance(String spec, String registeredAs, Map<String, String> variables) {
        String className = spec;
        String var = null;
        int paren = spec.indexOf('(');
        if (paren > 0 && spec.endsWith(")")) {
            className = spec.substring(0, paren).trim();
            var = spec.substring(paren + 1, spec.length() - 1).trim();
        }
        Class<?> cls = classOf(spec, registeredAs);
        try {
            if (var != null) {
                Constructor<?> c = cls.getDeclaredConstructor(String.class);
                c.setAccessible(true);
                return c.newInstance(variables == null ? null : variables.get(var));
            }
            for (Constructor<?> c : cls.getDeclaredConstructors()) {
                if (c.getParameterCount() == 0) {
                    c.setAccessible(true);
                    return c.newInstance();
                }
            }
            // a controller takes its form's view: it gets a recording one
            for (Constructor<?> c : cls.getDeclaredConstructors()) {
                if (Arrays.stream(c.getParameterTypes()).allMatch(Class::isInterface)) {
                    Object[] views = Arrays.stream(c.getParameterTypes()).map(ViewRecorder::proxy).toArray();
                    c.setAccessible(true);
                    return c.newInstance(views);
                }
            }
            throw new KDException(String.format("%s: %s has no constructor that the platform can call", registeredAs, className));
        } catch (ReflectiveOperationException e) {
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            throw new KDException(String.format("%s: cannot make %s (%s)", registeredAs, className, cause));
        }
    }
}
