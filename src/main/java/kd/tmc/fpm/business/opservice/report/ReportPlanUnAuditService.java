/*
 * Rolls back the audit of report plans, deciding per report whether to do it now or queue it
 * behind another report. beforeProcess must run first: it builds the mutex lock service from the
 * selected entities and calls tryLock. process and beforeCommit then branch on isLocked. When it
 * is true, every report is unaudited synchronously. When it is false, reports with no mutex
 * request are unaudited now, the rest become waiting sequential tasks announced over MQ, and their
 * status is rewritten by SQL. onReturnOperation releases the lock and removes failed ids from the
 * success list.
 */
package kd.tmc.fpm.business.opservice.report;

import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.IOperationResult;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.dataproc.save.IDataSaveService;
import kd.tmc.fpm.business.dataproc.save.impl.DataSaveServiceImpl;
import kd.tmc.fpm.business.domain.enums.ReportOpType;
import kd.tmc.fpm.business.domain.enums.ReportProcessStatus;
import kd.tmc.fpm.business.domain.enums.TaskStatus;
import kd.tmc.fpm.business.domain.enums.TaskType;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.task.TaskRecord;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mq.TMCMQPublisher;
import kd.tmc.fpm.business.mvc.repository.impl.ReportRepository;
import kd.tmc.fpm.business.mvc.service.impl.ReportBizService;
import kd.tmc.fpm.business.mvc.service.seqtask.TaskHandleService;
import kd.tmc.fpm.business.mvc.service.seqtask.impl.TaskHandleServiceImpl;
import kd.tmc.fpm.business.opservice.report.mutex.MutexRequestInfo;
import kd.tmc.fpm.business.opservice.report.mutex.ReportMutexLockService;
import kd.tmc.fpm.business.utils.CommonUtils;
import kd.tmc.fpm.common.enums.MQBusinessTypeEnum;

/**
 * 反审核
 */
public class ReportPlanUnAuditService extends AbstractTmcBizOppService {

    private final ReportBizService reportBizService = new ReportBizService();

    private final ReportRepository repository = new ReportRepository();

    /**
     * Not final because it is assigned in beforeProcess; process and beforeCommit dereference it
     * without a null check, so they rely on beforeProcess having run.
     */
    private ReportMutexLockService reportMutexLockService;

    private final IDataSaveService dataSaveService = new DataSaveServiceImpl();

    private final TaskHandleService taskHandleService = new TaskHandleServiceImpl();

    @Override
    public List<String> getSelector() {
        // The loaded entities carry only selected fields, so fields read later, such as id and
        // billno in doUnAudit, must be listed here.
        List<String> selector = super.getSelector();
        selector.add("bodysys");
        selector.add("billno");
        selector.add("id");
        selector.add("template.ismaintable");
        selector.add("reportorg");
        selector.add("reportperiod.reporttype.id");
        selector.add("reportperiod.id");
        return selector;
    }

    public void process(DynamicObject[] dynamicObjects) throws KDException {
        String reportOpType = this.getOperationVariable().get("ReportOpType");
        // Calls marked SERVICE do nothing here; beforeProcess gave them an empty lock service and
        // never called tryLock.
        if (ReportOpType.SERVICE.getNumber().equals(reportOpType)) {
            return;
        }
        // With the lock not held, reports are routed by sendMessageIfMainReport; with it held, the
        // loop below unaudits each report directly.
        if (!this.reportMutexLockService.isLocked()) {
            // 没有关联主表的报表可以直接反审核
            this.sendMessageIfMainReport(dynamicObjects);
            return;
        }
        for (DynamicObject dynamicObject : dynamicObjects) {
            this.doUnAudit(dynamicObject);
        }
    }

    private void doUnAudit(DynamicObject dynamicObject) {
        // The report is reloaded with all dimensions by id, so the in-memory entity supplies only
        // the id and billno.
        Report report = this.repository.loadReportWithAllDimension(dynamicObject.getLong("id"));
        FpmOperateResult unAudit = this.reportBizService.unAuditReport(report, ReportOpType.OP);
        if (!unAudit.isSuccess()) {
            // Messages are joined with ";" and then stripped of any exception-class prefix, e.g.
            // "KDBizException: period closed" becomes "period closed".
            String singleErrMsg = packageExceptionErrorMsg(String.join(";", unAudit.getMessageList()));
            String errMsg = dynamicObject.get("billno") + ":" + singleErrMsg;
            OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
            operateErrorInfo.setLevel(ErrorLevel.Error);
            operateErrorInfo.setMessage(errMsg);
            // Setting the pk value lets onReturnOperation remove this report from the success ids.
            operateErrorInfo.setPkValue(dynamicObject.getPkValue());
            operationResult.addErrorInfo(operateErrorInfo);
            // One failure marks the whole operation unsuccessful, but the remaining reports are
            // still processed.
            operationResult.setSuccess(false);
            // 反审核失败，回写状态为审核
            dynamicObject.set("billstatus", BillStatusEnum.AUDIT.getValue());
        }
    }

    private void sendMessageIfMainReport(DynamicObject[] dynamicObjects) {
        String repulseFlagStr = this.getOperationVariable().get("repulseFlag");
        List<MutexRequestInfo> mutexRequestInfoList = this.reportMutexLockService.getMutexRequestInfoList();
        // One id is pre-generated per mutex request and one is polled per queued report.
        Deque<Long> deque = CommonUtils.batchGenerateIds(mutexRequestInfoList.size());
        Map<Long, MutexRequestInfo> mutexRequestInfoMap = mutexRequestInfoList.stream()
                .collect(Collectors.toMap(MutexRequestInfo::getReportPlanId, Function.identity(), (a, b) -> a));
        for (DynamicObject dynamicObject : dynamicObjects) {
            long reportId = dynamicObject.getLong("id");
            MutexRequestInfo mutexRequestInfo = mutexRequestInfoMap.get(reportId);
            if (Objects.isNull(mutexRequestInfo)) {
                this.doUnAudit(dynamicObject);
            }else {
                // The request fields plus the caller's repulseFlag string, which may be null,
                // become the task's JSON payload.
                Map<String, String> param = mutexRequestInfo.toMap();
                param.put("repulseFlag", repulseFlagStr);
                // Tasks are grouped by the id of the report whose lock they wait for, and start as
                // WAITING with taskNum 0.
                TaskRecord taskRecord = TaskRecord.builder()
                        .id(deque.poll())
                        .taskType(TaskType.REPORT_PLAN_UN_AUDIT.name())
                        .objectId(reportId)
                        .name("reportPlanUnAudit")
                        .taskNum(0)
                        .createTime(new Date())
                        .groupId(mutexRequestInfo.getWaitLockReportId())
                        .objectEntityNumber("fpm_report")
                        .status(TaskStatus.WAITING.name())
                        .taskInfo(SerializationUtils.toJsonString(param)).build();
                // The record is saved before the message is published, so it already exists when
                // the message goes out.
                this.taskHandleService.saveTaskIfNotRepeat(taskRecord);
                TMCMQPublisher.sendFpmDefaultMsg(MQBusinessTypeEnum.LOCAL_SEQUENT_TASK, SerializationUtils.toJsonString(taskRecord));
            }
        }
    }

    @Override
    public void beforeCommit(DynamicObject[] dataEntities) throws KDException {
        super.beforeCommit(dataEntities);
        // 没有关联主表可以直接反审核
        if (this.reportMutexLockService.isLocked()) {
            return;
        }
        List<MutexRequestInfo> mutexRequestInfoList = this.reportMutexLockService.getMutexRequestInfoList();
        // For each mutex request this runs one update, binding the AUDIT process status first and
        // the report plan id second to match the two placeholders.
        this.dataSaveService.updateAndCheckResult(
                () -> "update t_fpm_report set fbillstatus=? where fid=?",
                mutexRequestInfoList,
                (t, d) -> {
                    d.add(ReportProcessStatus.AUDIT.getValue());
                    d.add(t.getReportPlanId());
                }
        );
        // Queued reports finish asynchronously, so the result carries a "still processing"
        // message, with showMessage set to false.
        String message = ResManager.loadKDString("数据正在处理中，请稍后查看。", "ReportPlanUnAuditService_0", "tmc-fpm-business");
        this.getOperationResult().setMessage(message);
        this.getOperationResult().setShowMessage(false);
    }

    @Override
    public void beforeProcess(List<ExtendedDataEntity> dataEntities) throws KDException {
        super.beforeProcess(dataEntities);
        String reportOpType = this.getOperationVariable().get("ReportOpType");
        if (ReportOpType.SERVICE.getNumber().equals(reportOpType)) {
            this.reportMutexLockService = new ReportMutexLockService(Collections.emptyList());
            return;
        }
        // The requests are derived from the selected entities, and tryLock is then attempted; its
        // outcome is what isLocked reports later.
        this.reportMutexLockService = new ReportMutexLockService(MutexRequestInfo.getMutexRequestInfoList(dataEntities.stream()
                .map(ExtendedDataEntity::getDataEntity).collect(Collectors.toList())));
        this.reportMutexLockService.tryLock();
    }

    @Override
    public void onReturnOperation(IOperationResult e) throws KDException {
        super.onReturnOperation(e);
        // Guards against the field never having been assigned before the operation returns.
        if (Objects.nonNull(this.reportMutexLockService)) {
            this.reportMutexLockService.unLock();
        }
        // IOperationResult 方法没有去除有错误或异常的id
        Set<Object> failPkSet = e.getAllErrorInfo().stream().map(OperateInfo::getPkValue)
                .filter(EmptyUtil::isNoEmpty).collect(Collectors.toSet());
        // Error entries with empty pk values are ignored; e.g. success ids {1,2,3} with an error
        // on 2 leave {1,3}.
        e.getSuccessPkIds().removeIf(failPkSet::contains);
        if (e.getSuccessPkIds().isEmpty()) {
            // If every report failed, the operation as a whole is reported as failed.
            this.getOperationResult().setSuccess(false);
        }
    }

    private static String packageExceptionErrorMsg(String errorMsg) {
        String subString = KDBizException.class.getSimpleName();
        // Only messages containing the simple class name are trimmed; others pass through
        // unchanged, and a null or empty message is returned as is.
        if (EmptyUtil.isNoEmpty(errorMsg) && errorMsg.contains(subString)) {
            String[] msgArray = errorMsg.split(": ");
            // Keeps the text after the last ": ", so "a: KDBizException: x: y" yields just "y".
            return msgArray[msgArray.length - 1];
        }
        return errorMsg;
    }
}
