/*
 * Base of scheduled tasks that run under one trace id: execute opens a trace span named after the
 * task, gives the run a trace id, runs doExecute with a TaskResult and logs the result with that
 * id. An exception marks the result failed and is rethrown, so the scheduler sees the failure.
 */
package kd.tmc.fpm.business.task;

import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.tmc.fpm.business.task.result.TaskResult;
import kd.tmc.fpm.common.trace.IFpmTraceSpan;
import kd.tmc.fpm.common.trace.IFpmTracer;

public abstract class AbstractTraceIdTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(AbstractTraceIdTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        TaskResult taskResult = new TaskResult();
        String taskName = getClass().getSimpleName();
        taskResult.setTraceId(taskName + "-" + UUID.randomUUID().toString().replace("-", ""));
        long start = System.currentTimeMillis();
        try (IFpmTraceSpan span = IFpmTracer.getInstance().createSpan(taskName)) {
            span.addTag("traceId " + taskResult.getTraceId());
            logger.info("[{}] task start, traceId: {}", taskName, taskResult.getTraceId());
            doExecute(requestContext, params, taskResult);
        } catch (RuntimeException e) {
            taskResult.setSuccess(false);
            taskResult.setMessage(e.getMessage());
            throw e;
        } finally {
            taskResult.setCostTime(System.currentTimeMillis() - start);
            logger.info("[{}] task end, result: {}", taskName, taskResult);
        }
    }

    /**
     * 任务的具体执行逻辑
     */
    abstract void doExecute(RequestContext requestContext, Map<String, Object> params, TaskResult taskResult);
}
