/*
 * The holder of the trace-break elements: it is built from the control context and the parameters
 * whose bills may have their trace broken, and the break strategies are built around it to share
 * its elements. On its own it breaks no trace; it only works the elements out and logs them.
 */
package kd.tmc.fpm.business.mvc.service.control.trace.impl;

import java.util.List;

import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.ControlTraceIdInfo;
import kd.tmc.fpm.business.mvc.service.context.ControlContext;
import kd.tmc.fpm.business.mvc.service.params.ControlExecuteParam;

/**
 * @Description: 追溯id断开判断的要素来源
 */
public class CanBreakControlTraceStrategy extends AbstractControlStrategy {

    public CanBreakControlTraceStrategy(ControlContext controlContext, List<ControlExecuteParam> controlExecuteParamList) {
        super(controlContext, controlExecuteParamList);
    }

    @Override
    protected void doProcessControlTraceIds(List<BillBizInfo> bizBillList, ControlTraceIdInfo controlTraceIdInfo) {
        for (BillBizInfo billBizInfo : bizBillList) {
            logger.info("业务单据：{}，追溯id：{}，已有记录的断开要素：流向{}，主体{}；本次：流向{}，主体{}", billBizInfo.getBillNo(),
                    controlTraceIdInfo.getControlTraceId(billBizInfo.getBillId()),
                    billControlTraceBroke.get(billBizInfo.getBillId()).getFlowTypes(),
                    billControlTraceBroke.get(billBizInfo.getBillId()).getReportOrgIds(),
                    paramBillControlTraceBroke.get(billBizInfo.getBillId()).getFlowTypes(),
                    paramBillControlTraceBroke.get(billBizInfo.getBillId()).getReportOrgIds());
        }
    }
}
