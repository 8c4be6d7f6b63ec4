/*
 * Control execution manager: matches a business bill's control requests to plan data, checks the
 * balance, writes the execution records and updates the executed amounts of the plan data.
 */
package kd.tmc.fpm.business.mvc.service;

import java.util.List;

import kd.tmc.fpm.business.domain.service.ControlResult;
import kd.tmc.fpm.business.mvc.service.context.ControlContext;
import kd.tmc.fpm.business.mvc.service.dto.ControlExcuteServiceLogParamDTO;

/**
 * 控制执行管理：把业务单据的控制请求匹配到计划数据，校验余额，写执行记录并更新计划数据的执行金额
 */
public interface IControlExecuteManager {

    ControlResult prepare(ControlContext controlContext, List<ControlExcuteServiceLogParamDTO> executeServiceLogParamDTOList);
}
