/*
 * Stand-in for the platform's PluginProxy: calls the extension plug-ins registered for an
 * extension point. No extension is registered here, so every call reaches no plug-in: callReplace
 * returns an empty list and the caller keeps its default.
 */
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

public class PluginProxy<T> {

    private final List<T> plugins;

    private PluginProxy(List<T> plugins) {
        this.plugins = plugins;
    }

    public static <T> PluginProxy<T> create(Class<T> extPointType, String extPointName) {
        return new PluginProxy<>(Collections.emptyList());
    }

    /** One result per registered plug-in, in registration order. */
    public <R> List<R> callReplace(Function<T, R> call) {
        List<R> results = new ArrayList<>(plugins.size());
        for (T plugin : plugins) {
            results.add(call.apply(plugin));
        }
        return results;
    }
}
