/*
 * Reads inspection logs of a plan system.
 */
package kd.tmc.fpm.business.mvc.service.inspection.query;

import java.util.List;

import kd.tmc.fpm.business.domain.model.inspection.log.AmtConsistencyLog;
import kd.tmc.fpm.business.mvc.service.dto.InspectLogQueryParamDTO;

/**
 * Declares a query that returns a plan system's inspection logs that hold exceptions, narrowed by
 * inspection scope and an execution time window.
 */
public interface InspectLogQueryService {

    /**
     * 查询体系下指定巡检范围、执行时间区间内有异常的巡检日志
     */
    List<AmtConsistencyLog> queryErrorLogsByParam(InspectLogQueryParamDTO param);
}
