/*
 * One timed step of an operation. Tags mark the stages inside the step; closing the span logs how
 * long the step and each stage took.
 */
package kd.tmc.fpm.common.trace;

public interface IFpmTraceSpan extends AutoCloseable {

    void addTag(String tag);

    @Override
    void close();
}
