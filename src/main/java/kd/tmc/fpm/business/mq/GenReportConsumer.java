/*
 * Consumes FPM_GEN_REPORT messages: generates the reports of each report preparation id in the
 * message through ReportBizService.generateReportByPrepareId.
 */
package kd.tmc.fpm.business.mq;

import java.util.List;

import kd.bos.exception.KDBizException;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.service.impl.ReportBizService;
import kd.tmc.fpm.common.enums.MQBusinessTypeEnum;

public class GenReportConsumer extends AbstractFpmMessageConsumer {

    @Override
    protected MQBusinessTypeEnum getBusinessType() {
        return MQBusinessTypeEnum.FPM_GEN_REPORT;
    }

    @Override
    protected void consume(String msgContent) {
        generate(toIdList(msgContent));
    }

    /**
     * Every preparation is run even after one fails, and each failure adds "id:messages " to one
     * buffer, so a single exception carries all of them and AbstractFpmMessageConsumer records
     * that text as the FAIL error. Example: ids 5, 6 and 7 where 5 fails with "a" and 7 with "b"
     * and "c" gives "5:a 7:b;c". An empty id list runs nothing and throws nothing.
     * GenFixedFreqReportConsumer calls this after filtering to enabled preparations.
     */
    static void generate(List<Long> prepareIds) {
        ReportBizService reportBizService = new ReportBizService();
        StringBuilder errors = new StringBuilder();
        for (Long prepareId : prepareIds) {
            FpmOperateResult<List<Long>> result = reportBizService.generateReportByPrepareId(prepareId);
            if (!result.isSuccess()) {
                errors.append(prepareId).append(':').append(String.join(";", result.getMessageList())).append(' ');
            }
        }
        if (errors.length() > 0) {
            // trim drops the trailing space that the last append leaves.
            throw new KDBizException(errors.toString().trim());
        }
    }
}
