/*
 * Consumes FPM_SUMPLAN_OFFSET_AMT messages: for each summary plan record id in the message, the
 * summary scheme's offset amounts are generated as adjustment data on its entries.
 */
package kd.tmc.fpm.business.mq;

import kd.bos.exception.KDBizException;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.service.ISumPlanBizService;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.common.enums.MQBusinessTypeEnum;

public class SumPlanOffSetAmtConsumer extends AbstractFpmMessageConsumer {

    @Override
    protected MQBusinessTypeEnum getBusinessType() {
        return MQBusinessTypeEnum.FPM_SUMPLAN_OFFSET_AMT;
    }

    @Override
    protected void consume(String msgContent) {
        ISumPlanBizService sumPlanBizService = FpmServiceFactory.getBizService(ISumPlanBizService.class);
        StringBuilder errors = new StringBuilder();
        for (Long sumPlanRecordId : toIdList(msgContent)) {
            FpmOperateResult<Void> result = sumPlanBizService.genSumOrgOffsetAmt(sumPlanRecordId);
            if (!result.isSuccess()) {
                errors.append(sumPlanRecordId).append(':').append(String.join(";", result.getMessageList())).append(' ');
            }
        }
        if (errors.length() > 0) {
            throw new KDBizException(errors.toString().trim());
        }
    }
}
