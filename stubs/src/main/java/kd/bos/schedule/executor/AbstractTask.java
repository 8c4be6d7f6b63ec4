// Stand-in of the platform's scheduled task base (kd.bos.schedule): the scheduler (here the runner's `task` form)
// calls execute with the request context and the job's parameters.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public abstract class AbstractTask {

    public abstract void execute(RequestContext requestContext, Map<String, Object> map) throws KDException;

    /** Whether the scheduler may start the task again after a failure. */
    public boolean isSupportReSchedule() {
        return false;
    }
}
