/*
 * Stand-in for the platform's ECGlobalSession: a service call registered in a global transaction
 * runs once the surrounding transaction commits (on the thread pool when the session is async) and
 * is dropped on rollback. The call goes to the service that the product's registration file names
 * (service.NAME, as DispatchServiceHelper finds it), whose execute takes the call's CommonParam;
 * other applications' services can't be had and are only kept. Every registered call is kept for
 * the runner to print.
 */
package kd.bos.kdtx.sdk.session.ec;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DBRoute;
import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.threads.ThreadPools;
import standin.PluginRegistry;

public class ECGlobalSession {

    private static final Log LOG = LogFactory.getLog(ECGlobalSession.class);
    private static final ThreadLocal<Boolean> ASYNC = ThreadLocal.withInitial(() -> Boolean.FALSE);
    private static final List<Map<String, Object>> CALLS = Collections.synchronizedList(new ArrayList<>());

    public static void begin(String sessionName, DBRoute route, boolean newSession) {
        ASYNC.set(Boolean.FALSE);
    }

    public static void setAsync(boolean async) {
        ASYNC.set(async);
    }

    public static void register(String cloudId, String appId, String serviceName, CommonParam param) {
        boolean async = ASYNC.get();
        Map<String, Object> call = new LinkedHashMap<>();
        call.put("cloud", cloudId);
        call.put("app", appId);
        call.put("service", serviceName);
        call.put("async", async);
        call.put("param", param);
        call.put("state", "registered");
        CALLS.add(call);
        TX.addCommitListener(new CommitListener() {
            @Override
            public void onCommitted() {
                if (async) {
                    ThreadPools.executeOnce(serviceName, () -> invoke(call, cloudId, appId, serviceName, param));
                } else {
                    invoke(call, cloudId, appId, serviceName, param);
                }
            }

            @Override
            public void onRollbacked() {
                call.put("state", "rolled back");
            }
        });
    }

    /** Stand-in: every registered call (cloud, app, service, async, param, state: registered, done, kept or rolled back) in order, for the runner. */
    public static List<Map<String, Object>> getRegisteredCalls() {
        synchronized (CALLS) {
            return new ArrayList<>(CALLS);
        }
    }

    private static void invoke(Map<String, Object> call, String cloudId, String appId, String serviceName, CommonParam param) {
        if (PluginRegistry.service(serviceName) == null) {
            LOG.warn("service {} is not available here; the call is only kept", serviceName);
            call.put("state", "kept");
            return;
        }
        DispatchServiceHelper.invokeBizService(cloudId, appId, serviceName, "execute", param);
        call.put("state", "done");
    }
}
