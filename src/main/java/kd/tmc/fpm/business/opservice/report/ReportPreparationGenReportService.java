/*
 * The genreportop operation of the report preparation, which ReportGenTask runs: generates the
 * reports of each preparation through ReportBizService.generateReportByPrepareId; a preparation
 * that reports an error is left out of the success ids.
 */
package kd.tmc.fpm.business.opservice.report;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.service.IReportBizService;
import kd.tmc.fpm.business.mvc.service.impl.ReportBizService;

/**
 * 编制表准备-生成编制表
 */
public class ReportPreparationGenReportService extends AbstractTmcBizOppService {

    /**
     * A single service instance is created with the operation service and reused for every
     * preparation handled in process.
     */
    private IReportBizService reportBizService = new ReportBizService();

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        for (DynamicObject prepare : dataEntities) {
            // Each preparation is generated separately by its id. A failed result does not end the
            // loop, so the preparations after it are still generated.
            FpmOperateResult<List<Long>> result = reportBizService.generateReportByPrepareId(prepare.getLong("id"));
            if (!result.isSuccess()) {
                OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                operateErrorInfo.setLevel(ErrorLevel.Error);
                // The message puts the preparation number before the result's messages joined with
                // ";". For example, number P01 with messages a and b gives "P01:a;b".
                operateErrorInfo.setMessage(prepare.get("number") + ":" + String.join(";", result.getMessageList()));
                // The pk value links the error to this preparation, and afterProcess matches on
                // it.
                operateErrorInfo.setPkValue(prepare.getLong("id"));
                operationResult.addErrorInfo(operateErrorInfo);
                operationResult.setSuccess(false);
            }
        }
    }

    @Override
    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
        // After super.afterProcess, any success id that equals the pk value of an error info added
        // in process is removed.
        super.afterProcess(dataEntities);
        // 报错的编制表准备不算成功
        operationResult.getSuccessPkIds().removeIf(id -> operationResult.getAllErrorInfo().stream().anyMatch(e -> id.equals(e.getPkValue())));
    }
}
