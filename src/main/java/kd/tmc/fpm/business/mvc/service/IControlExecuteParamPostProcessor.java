/*
 * A step that checks or adjusts the control execution parameters after they are built and before
 * the execute strategies run. Processors run in ascending order; each may change or remove
 * parameters in the shared list.
 */
package kd.tmc.fpm.business.mvc.service;

import java.util.List;

import kd.tmc.fpm.business.mvc.service.context.ControlContext;
import kd.tmc.fpm.business.mvc.service.params.ControlExecuteParam;

public interface IControlExecuteParamPostProcessor {

    int getOrder();

    void postProcess(ControlContext controlContext, List<ControlExecuteParam> controlExecuteParamList);
}
