/*
 * Finds the enabled inspection configs of the system (of the asked scope when one is given),
 * loads their logs executed in the time window and keeps the logs that found exceptions.
 */
package kd.tmc.fpm.business.mvc.service.inspection.query.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.inspection.InspectionConfig;
import kd.tmc.fpm.business.domain.model.inspection.log.AmtConsistencyLog;
import kd.tmc.fpm.business.mvc.repository.inspection.IInspectionConfigRepository;
import kd.tmc.fpm.business.mvc.repository.inspection.IInspectionLogRepository;
import kd.tmc.fpm.business.mvc.repository.inspection.impl.InspectionConfigRepository;
import kd.tmc.fpm.business.mvc.repository.inspection.impl.InspectionLogRepository;
import kd.tmc.fpm.business.mvc.service.dto.InspectLogQueryParamDTO;
import kd.tmc.fpm.business.mvc.service.inspection.query.InspectLogQueryService;
import kd.tmc.fpm.common.utils.FpmAssertUtil;

public class InspectLogQueryServiceImpl implements InspectLogQueryService {

    /**
     * Each service instance creates its own config and log repositories when it is constructed.
     */
    private final IInspectionConfigRepository configRepository = new InspectionConfigRepository();
    private final IInspectionLogRepository logRepository = new InspectionLogRepository();

    @Override
    public List<AmtConsistencyLog> queryErrorLogsByParam(InspectLogQueryParamDTO param) {
        // The parameter and its system id are checked before any repository call, so neither
        // reaches a query unchecked.
        FpmAssertUtil.isNotNull(param, "param is null");
        FpmAssertUtil.isNotNull(param.getSystemId(), "systemId is null");
        String scope = param.getInspectLogScope();
        // A scope that EmptyUtil treats as empty keeps every enabled config. Otherwise a config is
        // kept only when it has a scope whose number equals the requested one, so with scope "A"
        // configs with no scope or scope "B" are dropped.
        List<Long> configIds = configRepository.queryEnableConfigBySystemId(param.getSystemId()).stream()
                .filter(c -> EmptyUtil.isEmpty(scope)
                        || (c.getInspectionScope() != null && scope.equals(c.getInspectionScope().getNumber())))
                .map(InspectionConfig::getId).collect(Collectors.toList());
        // When no config matches, the log query is skipped and an empty list is returned.
        if (configIds.isEmpty()) {
            return new ArrayList<>(0);
        }
        // The time bounds go to the repository as given. Only logs with a non-empty amount
        // exception list are kept, so logs that found nothing are dropped.
        return logRepository.queryBillInspectionLogByParam(configIds, param.getExecuteTimeStart(), param.getExecuteTimeEnd())
                .stream()
                .filter(log -> EmptyUtil.isNoEmpty(log.getAmtExceptionInfoList()))
                .collect(Collectors.toList());
    }
}
