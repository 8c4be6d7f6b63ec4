package standin;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.fi.ai.FIDataCheckTask;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.threads.ThreadPools;

/**
 * Starts jobs in tests the way {@link Runner} does: data files loaded into the store, a registered
 * operation, task, service or queue message, then pool work and queued messages drained; the
 * changes since the load are read from {@link DataFile#changes()}.
 */
public final class JobTestSupport {

    public static final String EXAMPLE = "examples/fpm.json";

    private JobTestSupport() {
    }

    /** Empties the store and loads the files, each on top of the ones before. */
    public static void load(String... files) {
        DataFile.reset();
        RequestContext.set(new RequestContext());
        try {
            for (String file : files) {
                DataFile.load(Paths.get(file));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A registered operation on stored objects; an argument {@code key=value} is an operation variable. */
    public static OperationResult op(String entity, String operation, Object... idsAndVariables) {
        OperateOption option = OperateOption.create();
        List<Object> ids = new ArrayList<>();
        for (Object a : idsAndVariables) {
            String s = String.valueOf(a);
            if (a instanceof String && s.indexOf('=') > 0) {
                option.setVariableValue(s.substring(0, s.indexOf('=')), s.substring(s.indexOf('=') + 1));
            } else {
                ids.add(a);
            }
        }
        return drained(OperationServiceHelper.executeOperate(operation, entity, ids.toArray(), option));
    }

    /** A registered operation on objects as a form hands them in. */
    public static OperationResult opOn(String entity, String operation, DynamicObject... objects) {
        return drained(OperationServiceHelper.executeOperate(operation, entity, objects, OperateOption.create()));
    }

    /** A scheduled task with its {@code key=value} parameters. */
    public static Object task(Class<?> taskClass, String... params) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (String p : params) {
            map.put(p.substring(0, p.indexOf('=')), p.substring(p.indexOf('=') + 1));
        }
        try {
            Constructor<?> made = taskClass.getDeclaredConstructor();
            made.setAccessible(true);
            Object task = made.newInstance();
            Object result = "done";
            if (task instanceof AbstractTask) {
                ((AbstractTask) task).execute(RequestContext.get(), map);
            } else {
                result = ((FIDataCheckTask) task).execute();
            }
            return drained(result);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A service by its registered name. */
    public static Object call(String service, String method, Object... args) {
        return drained(DispatchServiceHelper.invokeBizService("tmc", "fpm", service, method, args));
    }

    /** Publishes a message to a registered queue; returns what its consumer did with it. */
    public static String mq(String queue, Object message) {
        String id = MessageQueues.publish("fpm", queue, message);
        drained(null);
        return MessageQueues.all().stream().filter(m -> m.id.equals(id)).findFirst().map(m -> m.outcome).orElse(null);
    }

    /** What changed since the last load (see {@link DataFile#changes()}). */
    public static JSONObject changes() {
        return DataFile.changes();
    }

    /** The created objects of an entity, as JSON. */
    public static JSONArray created(String entity) {
        return part(entity, "created");
    }

    /** The updated objects of an entity: {"id", "changes": {field: {"before", "after"}}}. */
    public static JSONArray updated(String entity) {
        return part(entity, "updated");
    }

    public static JSONArray deleted(String entity) {
        return part(entity, "deleted");
    }

    /** The plan amount of each subject row of a stored report (fpm_report maindimentry), by subject id. */
    public static Map<Long, Long> planAmounts(long reportId) {
        Map<Long, Long> m = new TreeMap<>();
        for (DynamicObject row : stored(reportId).getDynamicObjectCollection("maindimentry")) {
            m.put(row.getLong("subjectmem.id"), row.getBigDecimal("planamt").longValue());
        }
        return m;
    }

    /** The stored object, or null. */
    public static DynamicObject stored(Object id) {
        return MemoryStore.get().loadById(id);
    }

    /** The messages of the validators' errors, in order. */
    public static List<String> errors(OperationResult result) {
        return result.getValidateErrors().stream().map(OperateErrorInfo::getMessage).collect(Collectors.toList());
    }

    private static JSONArray part(String entity, String part) {
        JSONObject d = changes().getJSONObject("entities").getJSONObject(entity);
        return d == null ? new JSONArray() : d.getJSONArray(part);
    }

    private static <T> T drained(T result) {
        List<Throwable> failures = new ArrayList<>();
        try {
            do {
                failures.addAll(ThreadPools.awaitQuiescence());
            } while (MessageQueues.deliverAll() > 0);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (!failures.isEmpty()) {
            throw new IllegalStateException("pool work failed: " + failures, failures.get(0));
        }
        return result;
    }
}
