/*
 * Manager of the control trace ids of business bills: gives each bill a trace id (its own, its
 * upstream bill's or a new one), then runs the registered break strategies, which may give bills
 * new trace ids.
 */
package kd.tmc.fpm.business.mvc.service.control.trace;

import java.util.List;

import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.ControlTraceIdInfo;
import kd.tmc.fpm.business.mvc.service.control.trace.impl.AbstractControlStrategy;

/**
 * 业务单据追溯id管理器：给单据分配控制追溯id（沿用已有的、继承上游单据的或新建），再按登记的策略判断是否断开追溯
 */
public interface IBillTraceIdManager {

    ControlTraceIdInfo getControlTraceIdInfo(List<BillBizInfo> bizBillList);

    IBillTraceIdManager addControlTraceStrategy(AbstractControlStrategy controlTraceStrategy);
}
