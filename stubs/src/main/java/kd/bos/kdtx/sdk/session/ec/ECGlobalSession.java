/*
 * Stand-in for the platform's ECGlobalSession: a service call registered in a global transaction
 * runs once the surrounding transaction commits (on the thread pool when the session is async) and
 * is dropped on rollback. The call goes to the service that the product's registration file names
 * (service.NAME, as DispatchServiceHelper finds it), whose execute takes the call's CommonParam;
 * other applications' services can't be had and are skipped with a warning.
 */
package kd.bos.kdtx.sdk.session.ec;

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

    public static void begin(String sessionName, DBRoute route, boolean newSession) {
        ASYNC.set(Boolean.FALSE);
    }

    public static void setAsync(boolean async) {
        ASYNC.set(async);
    }

    public static void register(String cloudId, String appId, String serviceName, CommonParam param) {
        boolean async = ASYNC.get();
        TX.addCommitListener(new CommitListener() {
            @Override
            public void onCommitted() {
                if (async) {
                    ThreadPools.executeOnce(serviceName, () -> invoke(cloudId, appId, serviceName, param));
                } else {
                    invoke(cloudId, appId, serviceName, param);
                }
            }
        });
    }

    private static void invoke(String cloudId, String appId, String serviceName, CommonParam param) {
        if (PluginRegistry.service(serviceName) == null) {
            LOG.warn("service {} is not available here; the call is skipped", serviceName);
            return;
        }
        DispatchServiceHelper.invokeBizService(cloudId, appId, serviceName, "execute", param);
    }
}
