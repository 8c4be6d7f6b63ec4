/*
 * Consumes FPM_GEN_FIXED_FREQ_REPORT messages, the fixed-frequency (scheduled) report generation:
 * the message names the report preparations to run, or none for every enabled preparation, and
 * each is generated through ReportBizService.generateReportByPrepareId.
 */
package kd.tmc.fpm.business.mq;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fpm.common.enums.MQBusinessTypeEnum;

public class GenFixedFreqReportConsumer extends AbstractFpmMessageConsumer {

    @Override
    protected MQBusinessTypeEnum getBusinessType() {
        return MQBusinessTypeEnum.FPM_GEN_FIXED_FREQ_REPORT;
    }

    @Override
    protected void consume(String msgContent) {
        List<Long> prepareIds = toIdList(msgContent);
        QFilter filter = new QFilter("enable", "=", "1");
        if (!prepareIds.isEmpty()) {
            filter.and(new QFilter("id", "in", prepareIds));
        }
        // Only enabled preparations are generated, also when the message names disabled ones.
        List<Long> enabledIds = QueryServiceHelper.query("fpm_reportpreparation", "id", new QFilter[]{filter}, "id").stream()
                .map(row -> row.getLong("id")).collect(Collectors.toList());
        GenReportConsumer.generate(enabledIds);
    }
}
