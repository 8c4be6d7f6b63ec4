/*
 * Opens trace spans around the long steps of the fund plan operations.
 */
package kd.tmc.fpm.common.trace;

public interface IFpmTracer {

    IFpmTraceSpan createSpan(String name);

    static IFpmTracer getInstance() {
        return FpmTracer.INSTANCE;
    }
}
