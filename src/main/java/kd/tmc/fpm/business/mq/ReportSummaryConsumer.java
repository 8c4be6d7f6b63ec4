/*
 * Consumes FPM_SUMPLAN_SUM messages, which report generation sends with the ids of the summary
 * plan records it saved: each record's summary reports are summed from their sub reports.
 */
package kd.tmc.fpm.business.mq;

import java.util.List;

import kd.bos.exception.KDBizException;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.service.ISumPlanBizService;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.common.enums.MQBusinessTypeEnum;

public class ReportSummaryConsumer extends AbstractFpmMessageConsumer {

    @Override
    protected MQBusinessTypeEnum getBusinessType() {
        return MQBusinessTypeEnum.FPM_SUMPLAN_SUM;
    }

    @Override
    protected void consume(String msgContent) {
        ISumPlanBizService sumPlanBizService = FpmServiceFactory.getBizService(ISumPlanBizService.class);
        List<Long> sumPlanRecordIds = toIdList(msgContent);
        StringBuilder errors = new StringBuilder();
        for (Long sumPlanRecordId : sumPlanRecordIds) {
            FpmOperateResult<Void> result = sumPlanBizService.sumReportSumAllData(sumPlanRecordId);
            if (!result.isSuccess()) {
                errors.append(sumPlanRecordId).append(':').append(String.join(";", result.getMessageList())).append(' ');
            }
        }
        if (errors.length() > 0) {
            throw new KDBizException(errors.toString().trim());
        }
    }
}
