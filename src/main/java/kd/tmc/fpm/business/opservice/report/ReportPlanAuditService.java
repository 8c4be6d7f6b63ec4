/*
 * Audits report plans under a report mutex lock. beforeProcess builds the lock from the selected
 * reports and tries to take it. process then either audits each report directly or, when the lock
 * was not taken, queues main-table reports as sequential tasks sent over MQ. When the lock was not
 * taken, beforeCommit writes the queued reports back to submitted status. afterProcess drops
 * failed ids from the success list, and onReturnOperation releases the lock. The lock service and
 * sumConfigReportIdMap are shared across these hooks. FpmContext carries the fund system, the
 * dimension members and the period for the duration of process.
 */
package kd.tmc.fpm.business.opservice.report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.IOperationResult;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.dataproc.save.IDataSaveService;
import kd.tmc.fpm.business.dataproc.save.impl.DataSaveServiceImpl;
import kd.tmc.fpm.business.domain.enums.ReportProcessStatus;
import kd.tmc.fpm.business.domain.enums.TaskStatus;
import kd.tmc.fpm.business.domain.enums.TaskType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.task.TaskRecord;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mq.TMCMQPublisher;
import kd.tmc.fpm.business.mvc.repository.impl.DimensionRepository;
import kd.tmc.fpm.business.mvc.service.impl.ReportBizService;
import kd.tmc.fpm.business.mvc.service.seqtask.TaskHandleService;
import kd.tmc.fpm.business.mvc.service.seqtask.impl.TaskHandleServiceImpl;
import kd.tmc.fpm.business.opservice.report.mutex.MutexRequestInfo;
import kd.tmc.fpm.business.opservice.report.mutex.ReportMutexLockService;
import kd.tmc.fpm.business.utils.CommonUtils;
import kd.tmc.fpm.common.bean.FpmContext;
import kd.tmc.fpm.common.enums.MQBusinessTypeEnum;
import kd.tmc.fpm.common.helper.StringHelper;

/**
 * @Description 报表编制审核服务
 */
public class ReportPlanAuditService extends AbstractTmcBizOppService {

    private final ReportBizService reportBizService = new ReportBizService();

    private final TaskHandleService taskHandleService = new TaskHandleServiceImpl();

    /**
     * Stays null until beforeProcess runs, which is why onReturnOperation checks it before
     * unlocking.
     */
    private ReportMutexLockService reportMutexLockService;

    private final IDataSaveService dataSaveService = new DataSaveServiceImpl();

    /**
     * Passed to MutexRequestInfo.getMutexRequestInfoList in beforeProcess. doAudit looks it up by
     * reporting org id and passes the result to auditReport. An org with no entry passes null.
     */
    private final Map<Long, Long> sumConfigReportIdMap = new HashMap<>(16);


    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        // 上报人
        selector.add("informant");
        // 从参考周期导入
        selector.add("initflag");
        // 系统
        selector.add("bodysys");
        // 编号
        selector.add("billno");
        // 主键
        selector.add("id");
        // 名称
        selector.add("name");
        // 申报截止日期
        selector.add("declaredeadline");
        // 模板类型
        selector.add("template.templatetype");
        // 模板的表类型
        selector.add("template.ismaintable");
        // 上报组织
        selector.add("reportorg.id");
        // 模板原始id
        selector.add("templatebak.templateid");
        //申报周期类型
        selector.add("reportperiod.reporttype.id");
        //申报周期
        selector.add("reportperiod.id");

        return selector;
    }

    @Override
    public void process(DynamicObject[] dynamicObjects) throws KDException {
        // The context is cleared in finally, so values put there during the audit do not outlive
        // this call, even when an audit throws.
        FpmContext fpmContext = FpmContext.get();
        try {
            initFpmContextIfNeed(dynamicObjects);
            // Without the lock, reports are queued or audited one by one in
            // sendMessageIfMainReport instead of the loop in doProcessWithInLock.
            if (!reportMutexLockService.isLocked()) {
                sendMessageIfMainReport(dynamicObjects);
                return;
            }
            doProcessWithInLock(dynamicObjects);
        } finally {
            fpmContext.clear();
        }

    }

    private void doProcessWithInLock(DynamicObject[] dynamicObjects) {
        for (DynamicObject dynamicObject : dynamicObjects) {
            doAudit(dynamicObject);
        }
    }

    private void doAudit(DynamicObject dynamicObject) {
        FpmContext fpmContext = FpmContext.get();
        // A sub-table report gets an empty list here, and its ismaintable flag of false is passed
        // along.
        List<Long> subReportIdList = getSubReportIdList(dynamicObject);
        long periodId = dynamicObject.getLong("reportperiod.id");
        // 上下文放入本期
        fpmContext.put("periodId", periodId);
        long reportOrgId = dynamicObject.getLong("reportorg.id");
        FpmOperateResult<Void> audit = reportBizService.auditReport(dynamicObject.getLong("id"), subReportIdList, sumConfigReportIdMap.get(reportOrgId), dynamicObject.getBoolean("template.ismaintable"));
        if (!audit.isSuccess()) {
            recordAuditFailure(dynamicObject, audit);
        }
    }

    private void recordAuditFailure(DynamicObject dynamicObject, FpmOperateResult<Void> audit) {
        // 处理错误
        OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
        operateErrorInfo.setLevel(ErrorLevel.Error);
        operateErrorInfo.setMessage(dynamicObject.get("billno") + ":" + String.join(";", audit.getMessageList()));
        operateErrorInfo.setPkValue(dynamicObject.getLong("id"));
        // A failed report is recorded with its bill number and all audit messages joined by
        // ";". For example, bill R01 with messages a and b gives "R01:a;b". Its pk value is
        // set so afterProcess can remove it from the success ids.
        operationResult.addErrorInfo(operateErrorInfo);
        operationResult.setSuccess(false);
        // 回写
        dynamicObject.set("billstatus", BillStatusEnum.SUBMIT.getValue());
        dynamicObject.set("auditor", null);
    }

    private List<Long> getSubReportIdList(DynamicObject dynamicObject) {
        List<Long> subIdList = new ArrayList<>(16);
        // 子报表直接返回
        if (!dynamicObject.getBoolean("template.ismaintable")) {
            return subIdList;
        }

        String selectFields = String.join(",", "id", "name", "billstatus");
        // Sub-reports are the fpm_report rows whose parent template is this report's original
        // template and that share its period and reporting org.
        DynamicObject[] subReportDYArr = TmcDataServiceHelper.load("fpm_report", selectFields,
                new QFilter[]{new QFilter("parenttemplate.id", "=", dynamicObject.get("templatebak.templateid")),
                        new QFilter("reportperiod", "=", dynamicObject.get("reportperiod.id")),
                        new QFilter("reportorg", "=", dynamicObject.get("reportorg.id"))});
        return Arrays.stream(subReportDYArr).map(item -> item.getLong("id")).collect(Collectors.toList());

    }

    // 当前锁获取失败时，进行排队操作
    private void sendMessageIfMainReport(DynamicObject[] dynamicObjects) {
        List<MutexRequestInfo> mutexRequestInfoList = reportMutexLockService.getMutexRequestInfoList();
        // One id is generated in advance for each mutex request, and each queued task takes the
        // next one. If two requests share a report plan id, the first request is kept.
        Deque<Long> deque = CommonUtils.batchGenerateIds(mutexRequestInfoList.size());
        Map<Long, MutexRequestInfo> mutexRequestInfoMap = mutexRequestInfoList.stream().collect(Collectors.toMap(MutexRequestInfo::getReportPlanId, Function.identity(), (a, b) -> a));
        for (DynamicObject dynamicObject : dynamicObjects) {
            boolean mainTable = dynamicObject.getBoolean("template.ismaintable");
            long reportId = dynamicObject.getLong("id");
            if (!mainTable) {
                // Sub-table reports are audited at once with no sub-reports and no sum
                // configuration. A failed result is recorded the same way as in doAudit.
                FpmOperateResult<Void> audit = reportBizService.auditReport(reportId, Collections.emptyList(), null, false);
                if (!audit.isSuccess()) {
                    recordAuditFailure(dynamicObject, audit);
                }
                continue;
            }
            MutexRequestInfo mutexRequestInfo = mutexRequestInfoMap.get(reportId);
            List<Long> subReportIdList = getSubReportIdList(dynamicObject);
            if (mutexRequestInfo == null) {
                // Main-table reports with no waiting mutex request are audited directly, the same
                // way they would be under the lock.
                doAudit(dynamicObject);
                continue;
            }
            Map<String, String> taskInfoMap = mutexRequestInfo.toMap();
            // Sub-report ids are stored comma-joined. For example, sub-reports 11 and 12 give
            // "11,12".
            taskInfoMap.put("subIdList", subReportIdList.stream().map(StringHelper::getStringValue).collect(Collectors.joining(",")));
            taskInfoMap.put("systemId", String.valueOf(dynamicObject.getLong("bodysys.id")));
            long periodId = dynamicObject.getLong("reportperiod.id");
            taskInfoMap.put("periodId", String.valueOf(periodId));
            // The task is grouped under the report that holds the lock it waits for. It starts in
            // WAITING status with taskNum 0, and its taskInfo is the JSON of the map built above.
            TaskRecord taskRecord = TaskRecord.builder()
                    .id(deque.poll())
                    .taskType(TaskType.REPORT_PLAN_AUDIT.name())
                    .objectId(reportId)
                    .name("reportPlanAudit")
                    .taskNum(0)
                    .createTime(new Date())
                    .groupId(mutexRequestInfo.getWaitLockReportId())
                    .objectEntityNumber("fpm_report")
                    .status(TaskStatus.WAITING.name())
                    .taskInfo(SerializationUtils.toJsonString(taskInfoMap))
                    .build();
            // 防止重复提交
            taskHandleService.saveTaskIfNotRepeat(taskRecord);
            // 发消息
            TMCMQPublisher.sendFpmDefaultMsg(MQBusinessTypeEnum.LOCAL_SEQUENT_TASK, SerializationUtils.toJsonString(taskRecord));
        }
    }

    // 未获取到锁时，先将单据状态回写为已提交
    @Override
    public void beforeCommit(DynamicObject[] dataEntities) throws KDException {
        super.beforeCommit(dataEntities);
        // With the lock held, the audit results stand and nothing is rewritten here.
        if (reportMutexLockService.isLocked()) {
            return;
        }
        List<MutexRequestInfo> mutexRequestInfoList = reportMutexLockService.getMutexRequestInfoList();
        dataSaveService.updateAndCheckResult(() -> {
            // The parameters are added in placeholder order: first the submitted status value,
            // then the report plan id of each mutex request.
            return "update t_fpm_report set fbillstatus=? where fid=?";
        }, mutexRequestInfoList, (t, d) -> {
            d.add(ReportProcessStatus.SUBMIT.getValue());
            d.add(t.getReportPlanId());
        });
        String message = ResManager.loadKDString("数据正在处理中，请稍后查看。", "ReportPlanAuditService_0", "tmc-fpm-business");
        getOperationResult().setMessage(message);
        // The user is told, through an unshown message, that the data is still being processed.
        getOperationResult().setShowMessage(false);

    }

    private void initFpmContextIfNeed(DynamicObject[] dynamicObjects) {
        // Loading is skipped when every report is a sub-table, because only main-table audits use
        // the fund system.
        Optional<DynamicObject> first = Arrays.stream(dynamicObjects).filter(dy -> dy.getBoolean("template.ismaintable")).findFirst();
        // 所有都是子表时
        if (!first.isPresent()) {
            return;
        }
        FpmContext fpmContext = FpmContext.get();
        // The system is taken from the first report in the array, not from the first main table,
        // so the batch is treated as sharing one system.
        FundPlanSystem system = new DimensionRepository().loadSystem(dynamicObjects[0].getLong("bodysys.id"));
        fpmContext.put("fundSystem", system);
        // Maps every member id across all dimensions to its member. If the same id appears twice,
        // Collectors.toMap throws IllegalStateException.
        Map<Long, DimMember> dimMemberMap = system.getDimList().stream().map(Dimension::getAllDimMemberList).flatMap(Collection::stream).collect(Collectors.toMap(DimMember::getId, Function.identity()));
        fpmContext.put("dimMemberMap", dimMemberMap);

    }

    @Override
    public void beforeProcess(List<ExtendedDataEntity> dataEntities) throws KDException {
        super.beforeProcess(dataEntities);
        reportMutexLockService = new ReportMutexLockService(MutexRequestInfo.getMutexRequestInfoList(dataEntities.stream().map(ExtendedDataEntity::getDataEntity).collect(Collectors.toList()), sumConfigReportIdMap));
        // The result of tryLock is read later through isLocked in process and beforeCommit.
        reportMutexLockService.tryLock();
    }

    @Override
    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
        super.afterProcess(dataEntities);
        // 去掉明细错误
        List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
        if (EmptyUtil.isEmpty(allErrorOrValidateInfo)) {
            return;
        }
        // Each error's pk value is parsed as a Long. For example, a report with id 42 that failed
        // in doAudit is removed from the success ids even though the operation ran for it.
        List<Long> errIdList = allErrorOrValidateInfo.stream().map(item -> Long.valueOf(item.getPkValue().toString())).collect(Collectors.toList());
        operationResult.getSuccessPkIds().removeAll(errIdList);
    }

    @Override
    public void onReturnOperation(IOperationResult e) throws KDException {
        super.onReturnOperation(e);
        if (Objects.nonNull(reportMutexLockService)) {
            reportMutexLockService.unLock();
        }
    }

}
