// Stand-in of the platform's start of a job (not a platform type): loads a JSON data file into the store and H2,
// runs one job the way the platform starts it, delivers the queued messages until none is left, and prints the
// result and every changed object and SQL row as JSON.
package standin;

import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.fi.ai.FIDataCheckTask;
import kd.bos.ext.fi.util.FIDataCheckUtil;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.threads.ThreadPools;

public final class Runner {

    private static final String USAGE = "usage: standin.Runner [--data FILE.json]... [--user ID]\n"
            + "  op ENTITY OPERATION ID...|FILE.json [variable=value...]\n"
            + "  task CLASS [key=value...]\n"
            + "  mq QUEUE MESSAGE.json\n"
            + "  call SERVICE METHOD ARGS.json";

    private Runner() {
    }

    public static void main(String[] argv) throws Exception {
        List<String> args = new ArrayList<>(Arrays.asList(argv));
        List<String> data = new ArrayList<>();
        RequestContext ctx = new RequestContext();
        while (!args.isEmpty() && args.get(0).startsWith("--")) {
            String opt = args.remove(0);
            if (args.isEmpty()) {
                fail(opt + " needs a value");
            }
            if ("--data".equals(opt)) {
                data.add(args.remove(0));
            } else if ("--user".equals(opt)) {
                ctx.setCurrUserId(Long.parseLong(args.remove(0)));
            } else {
                fail("unknown option " + opt);
            }
        }
        if (args.size() < 2) {
            fail("no job given");
        }
        RequestContext.set(ctx);
        // each data file is loaded on top of the ones before
        for (String file : data) {
            DataFile.load(Paths.get(file));
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("job", String.join(" ", args));
        boolean failed = false;
        try {
            out.put("result", plain(run(args)));
        } catch (Throwable t) {
            failed = true;
            Throwable cause = t instanceof java.lang.reflect.InvocationTargetException ? t.getCause() : t;
            out.put("error", String.valueOf(cause));
            cause.printStackTrace();
        }
        List<String> taskFailures = drain();
        out.put("messages", plain(MessageQueues.report()));
        if (!taskFailures.isEmpty()) {
            out.put("threadFailures", taskFailures);
        }
        if (!FIDataCheckUtil.getResults().isEmpty()) {
            out.put("dataCheckResults", FIDataCheckUtil.getResults());
        }
        if (!ViewRecorder.calls().isEmpty()) {
            out.put("viewCalls", plain(ViewRecorder.calls()));
        }
        if (!kd.bos.olap.OlapServer.report().isEmpty()) {
            out.put("olap", kd.bos.olap.OlapServer.report());
        }
        out.put("changes", DataFile.changes());
        System.out.println(JSON.toJSONString(out, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue,
                SerializerFeature.DisableCircularReferenceDetect));
        System.out.flush();
        System.exit(failed ? 1 : 0);
    }

    private static void fail(String message) {
        System.err.println(message);
        System.err.println(USAGE);
        System.exit(2);
    }

    private static Object run(List<String> args) throws Exception {
        String form = args.get(0);
        switch (form) {
            case "op":
                return op(args);
            case "task":
                return task(args);
            case "mq":
                if (args.size() != 3) {
                    fail("mq takes QUEUE MESSAGE.json");
                }
                Object message = JSON.parse(read(args.get(2)));
                return MessageQueues.publish("fpm", args.get(1), message);
            case "call":
                if (args.size() != 4) {
                    fail("call takes SERVICE METHOD ARGS.json");
                }
                // a model or a cached manager is written out as its object, "@type" keys and their order kept
                return call(args.get(1), args.get(2), (JSONArray) JSON.parse(read(args.get(3)), Feature.OrderedField,
                        Feature.DisableSpecialKeyDetect));
            default:
                fail("unknown job form " + form);
                return null;
        }
    }

    private static Object op(List<String> args) throws IOException {
        if (args.size() < 4) {
            fail("op takes ENTITY OPERATION ID... or FILE.json");
        }
        OperateOption option = OperateOption.create();
        List<Object> ids = new ArrayList<>();
        for (String a : args.subList(3, args.size())) {
            int eq = a.indexOf('=');
            if (eq > 0) {
                option.setVariableValue(a.substring(0, eq), a.substring(eq + 1));
            } else {
                ids.add(a.matches("-?\\d+") ? (Object) Long.valueOf(a) : a);
            }
        }
        if (ids.size() == 1 && String.valueOf(ids.get(0)).endsWith(".json")) {
            // a data file in place of the ids: its objects are new, unsaved ones, as a form's save hands them in
            return OperationServiceHelper.executeOperate(args.get(2), args.get(1),
                    DataFile.newObjects(Paths.get((String) ids.get(0)), args.get(1)), option);
        }
        return OperationServiceHelper.executeOperate(args.get(2), args.get(1), ids.toArray(), option);
    }

    private static Object task(List<String> args) throws Exception {
        java.lang.reflect.Constructor<?> made = Class.forName(args.get(1)).getDeclaredConstructor();
        made.setAccessible(true);
        Object task = made.newInstance();
        Map<String, Object> params = new LinkedHashMap<>();
        for (String a : args.subList(2, args.size())) {
            int eq = a.indexOf('=');
            if (eq <= 0) {
                fail("task parameters are key=value");
            }
            params.put(a.substring(0, eq), a.substring(eq + 1));
        }
        if (task instanceof AbstractTask) {
            ((AbstractTask) task).execute(RequestContext.get(), params);
            return "done";
        }
        if (task instanceof FIDataCheckTask) {
            return ((FIDataCheckTask) task).execute();
        }
        fail(args.get(1) + " is neither an AbstractTask nor an FIDataCheckTask");
        return null;
    }

    /** Calls a registered service; each JSON argument becomes the method's parameter type. */
    private static Object call(String service, String methodName, JSONArray json) throws Exception {
        String spec = PluginRegistry.service(service);
        if (spec == null) {
            fail("service " + service + " is not registered");
        }
        Class<?> cls = PluginRegistry.classOf(spec, "service " + service);
        Method target = null;
        for (Method m : cls.getMethods()) {
            if (m.getName().equals(methodName) && m.getParameterCount() == json.size()) {
                target = m;
                break;
            }
        }
        if (target == null) {
            fail(cls.getName() + " has no method " + methodName + " with " + json.size() + " argument(s)");
        }
        Object[] callArgs = new Object[json.size()];
        for (int i = 0; i < callArgs.length; i++) {
            Class<?> type = target.getParameterTypes()[i];
            if (type != DynamicObject.class && json.get(i) instanceof JSONObject && json.getJSONObject(i).containsKey("$entity")) {
                throw new IllegalArgumentException(String.format("argument %d of %s.%s is a %s, not a DynamicObject: "
                        + "write it out as a JSON object, not as a $entity reference", i + 1, cls.getSimpleName(), methodName,
                        type.getSimpleName()));
            }
            callArgs[i] = convert(json.get(i), type, target.getGenericParameterTypes()[i]);
        }
        return DispatchServiceHelper.invokeBizService("tmc", "fpm", service, methodName, callArgs);
    }

    /** A DynamicObject argument is given as {"$entity": ..., "id": ...} and loaded from the store; a model as its JSON object. */
    private static Object convert(Object value, Class<?> type, Type generic) {
        if (value == null) {
            return null;
        }
        if (type == DynamicObject.class) {
            JSONObject ref = (JSONObject) value;
            DynamicObject o = BusinessDataServiceHelper.loadSingle(ref.get("id"), ref.getString("$entity"));
            if (o == null) {
                throw new IllegalArgumentException("no " + ref.getString("$entity") + " with id " + ref.get("id"));
            }
            return o;
        }
        if (type.isArray() && type.getComponentType() == DynamicObject.class) {
            JSONArray refs = (JSONArray) value;
            Object arr = Array.newInstance(DynamicObject.class, refs.size());
            for (int i = 0; i < refs.size(); i++) {
                Array.set(arr, i, convert(refs.get(i), DynamicObject.class, DynamicObject.class));
            }
            return arr;
        }
        if (value instanceof JSONObject || value instanceof JSONArray) {
            // read again as the parameter's type, so that a JSON-text field written as its object keeps its "@type" keys
            return JSON.parseObject(JSON.toJSONString(value), generic, Feature.OrderedField, Feature.DisableSpecialKeyDetect);
        }
        return TypeUtils.cast(value, generic, ParserConfig.getGlobalInstance());
    }

    /** Waits for pool tasks and delivers queued messages until neither is left; returns the tasks' failures. */
    private static List<String> drain() throws InterruptedException {
        List<String> failures = new ArrayList<>();
        do {
            for (Throwable t : ThreadPools.awaitQuiescence()) {
                failures.add(String.valueOf(t));
            }
        } while (MessageQueues.deliverAll() > 0);
        return failures;
    }

    private static String read(String file) throws IOException {
        return new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
    }

    /** What to print for a value: objects as their stored JSON, results with their errors. */
    static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return DataFile.toJson((DynamicObject) v);
        }
        if (v instanceof OperationResult) {
            OperationResult r = (OperationResult) v;
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("success", r.isSuccess());
            m.put("message", r.getMessage());
            m.put("successPkIds", r.getSuccessPkIds());
            m.put("billNos", plain(r.getBillNos()));
            m.put("errors", plain(r.getAllErrorInfo()));
            m.put("validateErrors", plain(r.getValidateErrors()));
            return m;
        }
        if (v instanceof OperateErrorInfo) {
            OperateErrorInfo e = (OperateErrorInfo) v;
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("pkValue", e.getPkValue());
            m.put("level", String.valueOf(e.getLevel()));
            m.put("message", e.getMessage());
            return m;
        }
        if (v instanceof Map) {
            Map<String, Object> m = new LinkedHashMap<>();
            ((Map<?, ?>) v).forEach((k, x) -> m.put(String.valueOf(k), plain(x)));
            return m;
        }
        if (v instanceof Collection) {
            List<Object> l = new ArrayList<>();
            ((Collection<?>) v).forEach(x -> l.add(plain(x)));
            return l;
        }
        if (v != null && v.getClass().isArray() && !v.getClass().getComponentType().isPrimitive()) {
            return plain(Arrays.asList((Object[]) v));
        }
        if (v == null || v instanceof String || v instanceof Number || v instanceof Boolean || v instanceof Enum) {
            return v;
        }
        try {
            return JSON.toJSON(v);
        } catch (RuntimeException | StackOverflowError e) {
            return plainModel(v);
        }
    }

    /** A model with throwing getters or reference cycles: its readable properties, a repeated object as {"$ref": path}. */
    private static Object plainModel(Object v) {
        try {
            return JSON.parse(JSON.toJSONString(v, SerializerFeature.IgnoreErrorGetter), Feature.DisableSpecialKeyDetect);
        } catch (RuntimeException e) {
            return String.valueOf(v);
        }
    }
}
