/*
 * Builds the bill trace-id managers used during control. The plain variant only wraps the control
 * context. The break variant first puts the context and the parameter list into one
 * CanBreakControlTraceStrategy. It then hands that same instance to three break strategies, which
 * it registers on a DefaultBillTraceIdManager before returning it.
 */
package kd.tmc.fpm.business.mvc.service.control.factory;

import java.util.List;

import kd.tmc.fpm.business.mvc.service.context.ControlContext;
import kd.tmc.fpm.business.mvc.service.control.trace.IBillTraceIdManager;
import kd.tmc.fpm.business.mvc.service.control.trace.impl.AbstractControlStrategy;
import kd.tmc.fpm.business.mvc.service.control.trace.impl.AmountOppositeControlTraceStrategy;
import kd.tmc.fpm.business.mvc.service.control.trace.impl.CanBreakControlTraceStrategy;
import kd.tmc.fpm.business.mvc.service.control.trace.impl.DefaultBillTraceIdManager;
import kd.tmc.fpm.business.mvc.service.control.trace.impl.ReportOrgChangeControlTraceStrategy;
import kd.tmc.fpm.business.mvc.service.control.trace.impl.SubjectFlowChangeControlTraceStrategy;
import kd.tmc.fpm.business.mvc.service.params.ControlExecuteParam;

/**
 * @Description 业务单据追溯id管理器工厂
 */
public class BillTraceIdManagerFactory {

    /**
     * 默认业务单据追溯Id管理器
     * @param controlContext
     * @return
     */
    public static IBillTraceIdManager getDefaultBillTraceIdManager(ControlContext controlContext){
        // No strategies are added here, so this manager carries only the control context.
        return new DefaultBillTraceIdManager(controlContext);
    }

    /**
     * 追溯id是否断开追溯管理器
     * @param controlContext
     * @param controlExecuteParamList 需要判断追溯id是否断开的参数
     * @return
     */
    public static IBillTraceIdManager getControlTraceBreakManager(ControlContext controlContext, List<ControlExecuteParam> controlExecuteParamList){
        // One shared instance holds the context and the parameters to check, and all three
        // strategies below are built around it rather than each getting its own copy.
        AbstractControlStrategy controlStrategy = new CanBreakControlTraceStrategy(controlContext, controlExecuteParamList);

        // Strategies are added in this order: report org change, subject flow change, amount
        // opposite. Each call is chained on the value the previous call returned, and the final
        // value is returned.
        return new DefaultBillTraceIdManager(controlContext)
                .addControlTraceStrategy(new ReportOrgChangeControlTraceStrategy(controlStrategy))
                .addControlTraceStrategy(new SubjectFlowChangeControlTraceStrategy(controlStrategy))
                .addControlTraceStrategy(new AmountOppositeControlTraceStrategy(controlStrategy));
    }


}
