/*
 * Outcome of one run of an AbstractTraceIdTask: the trace id of the run, whether it finished
 * without an exception, its message and how long it took.
 */
package kd.tmc.fpm.business.task.result;

public class TaskResult {

    private String traceId;

    private boolean success = true;

    private String message;

    private long costTime;

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public long getCostTime() {
        return costTime;
    }

    public void setCostTime(long costTime) {
        this.costTime = costTime;
    }

    @Override
    public String toString() {
        return "TaskResult{traceId=" + traceId + ", success=" + success + ", message=" + message + ", costTime=" + costTime + "}";
    }
}
