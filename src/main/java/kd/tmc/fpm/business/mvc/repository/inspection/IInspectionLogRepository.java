package kd.tmc.fpm.business.mvc.repository.inspection;

import java.util.Date;
import java.util.List;

import kd.tmc.fpm.business.domain.model.inspection.log.AmtConsistencyLog;
import kd.tmc.fpm.business.domain.model.inspection.log.BaseLog;

/**
 * 类功能描述 校验字段规则存储层接口
 *
 * 
 */
public interface IInspectionLogRepository {

    /**
     * 方法功能描述 校验字段规则存储
     *
     * @param baseLog 校验日志
     */
    void insert(BaseLog baseLog);

    /**
     * 方法功能描述 按校验配置和执行时间区间查询校验日志
     *
     * @param configIds 校验配置id
     * @param executeTimeStart 执行开始时间
     * @param executeTimeEnd 执行结束时间
     * @return java.util.List<kd.tmc.fpm.business.domain.model.inspection.log.AmtConsistencyLog>
     */
    List<AmtConsistencyLog> queryBillInspectionLogByParam(List<Long> configIds, Date executeTimeStart, Date executeTimeEnd);
}
