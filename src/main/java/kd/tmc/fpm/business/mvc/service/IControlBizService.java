/*
 * Balance query service of fund plan control: the available plan balance for a business bill's
 * control requests, and the detail balances under given plan data rows of a report, by the
 * dimensions that the subject's detail control rests on.
 */
package kd.tmc.fpm.business.mvc.service;

import java.util.List;
import java.util.Map;

import kd.tmc.fpm.business.domain.model.query.BalanceResult;
import kd.tmc.fpm.business.domain.model.query.BalanceResultInfo;
import kd.tmc.fpm.business.mvc.service.context.ControlContext;
import kd.tmc.fpm.business.mvc.service.dto.ControlExcuteServiceLogParamDTO;
import kd.tmc.fpm.business.mvc.service.dto.QueryDetailParam;

/**
 * 资金计划控制余额查询服务
 */
public interface IControlBizService {

    BalanceResult queryBalance(ControlContext controlContext, List<ControlExcuteServiceLogParamDTO> executeServiceLogParamDTOList,
                               Map<String, BalanceResultInfo.DimensionAndDetailType> configMap);

    BalanceResult queryBalanceDetail(QueryDetailParam queryDetailParam);
}
