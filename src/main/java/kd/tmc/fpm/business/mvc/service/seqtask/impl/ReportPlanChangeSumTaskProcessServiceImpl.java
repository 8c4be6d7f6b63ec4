/*
 * Carries a plan change of a report up the summary chain. doProcess reads reportId and systemId
 * from the task's JSON info and loads that report. It walks up the report's summary organisation
 * chain through the summary parameter config and loads the summary plan records of those parent
 * organisations for the report's current period, nearest first. In each record's summary reports
 * the sub reports already summed (the changed plan among them) are summed again with their present
 * data in place of their old contribution, and the sub reports not summed yet are summed in, so a
 * record sums after the ones below it. A failed record fails the task with the joined messages.
 */
package kd.tmc.fpm.business.mvc.service.seqtask.impl;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.TaskStatus;
import kd.tmc.fpm.business.domain.enums.TaskType;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.SumPlanReport;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfig;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanRecord;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanUpdateInfo;
import kd.tmc.fpm.business.domain.model.task.TaskRecord;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.domain.service.ISumPlanService;
import kd.tmc.fpm.business.helper.SumPlanRelationHelper;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.mvc.repository.ISumPlanRepository;
import kd.tmc.fpm.business.mvc.service.ISumPlanBizService;
import kd.tmc.fpm.business.mvc.service.SumPlanDataService;
import kd.tmc.fpm.business.mvc.service.seqtask.TaskProcessService;
import kd.tmc.fpm.business.service.sumreport.service.ISummaryConfigService;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.business.utils.CommonUtils;
import kd.tmc.fpm.common.utils.FpmAssertUtil;

/**
 * @Description <p> 计划调整后重新汇总 </p>
 */
public class ReportPlanChangeSumTaskProcessServiceImpl implements TaskProcessService {

    private static final Log logger = LogFactory.getLog(ReportPlanChangeSumTaskProcessServiceImpl.class);

    /**
     * All services are taken from FpmServiceFactory once per instance and reused for every task
     * this instance processes.
     */
    private IReportRepository iReportRepository = FpmServiceFactory.getBizService(IReportRepository.class);
    private ISummaryConfigService iSummaryConfigService = FpmServiceFactory.getBizService(ISummaryConfigService.class);
    private ISumPlanRepository iSumPlanRepository = FpmServiceFactory.getBizService(ISumPlanRepository.class);
    private ISumPlanBizService iSumPlanBizService = FpmServiceFactory.getBizService(ISumPlanBizService.class);
    private ISumPlanService iSumPlanService = FpmServiceFactory.getBizService(ISumPlanService.class);
    private SumPlanDataService sumPlanDataService = FpmServiceFactory.getBizService(SumPlanDataService.class);
    private IDimensionRepository iDimensionRepository = FpmServiceFactory.getBizService(IDimensionRepository.class);

    @Override
    public TaskType getTaskType() {
        return TaskType.REPORT_PLAN_CHANGE_TASK;
    }

    @Override
    public void doProcess(TaskRecord taskRecord) {
        // Only reportId is read from the parsed map in this method.
        Map<String, Object> params = SerializationUtils.fromJsonString(taskRecord.getTaskInfo(), HashMap.class);
        Object reportId = params.get("reportId");
        // Fails before the status is touched when the JSON has no reportId.
        FpmAssertUtil.isNotNull(reportId, "reportId is null");
        // Marked DONE up front, so the early returns below (report not found, no parent summary
        // org) end the task as done. Only the error path further down throws instead.
        taskRecord.setStatus(TaskStatus.DONE.name());

        Set<Long> reportIdSet = new HashSet<>(1);
        // JSON may yield reportId as a number or as text; going through String.valueOf handles
        // both. For example Integer 123 becomes "123" and then 123L.
        reportIdSet.add(Long.valueOf(String.valueOf(reportId)));
        // The options ask for the system id, company members and period members, which the summary
        // config lookup, the parent org walk and the period filter below rely on.
        List<Report> reportList = iReportRepository.loadSimpleReport(reportIdSet, t -> {
            t.setNeedSystemId(true);
            t.setNeedCompanyMember(true);
            t.setNeedPeriodMember(true);
        });
        if (EmptyUtil.isEmpty(reportList)) {
            return;
        }
        Report report = reportList.get(0);
        SumPlanParamConfig sumPlanParamConfig = iSummaryConfigService.getSummaryParamConfig(report);
        // Only the first company member of the report is used to find the parent summary orgs.
        List<Long> parentSumOrgIds = SumPlanRelationHelper.listAllParentSumOrgId(report.getCompanyMemberList().get(0).getId(), sumPlanParamConfig);
        if (EmptyUtil.isEmpty(parentSumOrgIds)) {
            return;
        }
        // Copied into a new list so it can be sorted in place.
        List<SumPlanRecord> sumPlanRecords = new ArrayList<>(iSumPlanRepository.loadSumPlanRecord(parentSumOrgIds, report.getCurrentReportPeriod().getId()));
        // 由近及远逐级重新汇总
        sumPlanRecords.sort(Comparator.comparingInt(r -> parentSumOrgIds.indexOf(r.getOrgId())));
        // Holds one entry per failed record, so every record is still tried before the task fails.
        List<String> errors = new ArrayList<>(0);
        for (SumPlanRecord sumRecord : sumPlanRecords) {
            // 已汇总的编制表（含调整的计划）撤回原汇总额后按调整后的数据重新汇总，未汇总的再汇总进来
            FpmOperateResult<Void> result = reSumSummedReports(sumRecord);
            if (result.isSuccess()) {
                // Summing the not yet summed sub reports runs only when the re-sum of the summed
                // ones succeeded.
                result = iSumPlanBizService.sumReportSumAllData(sumRecord.getId());
            }
            if (!result.isSuccess()) {
                // A null message list counts as empty. Record 42 with messages ["x", "y"] gives
                // "42:x;y".
                errors.add(sumRecord.getId() + ":" + String.join(";", CommonUtils.getOrDefault(result.getMessageList(), new ArrayList<>(0))));
            }
        }
        logger.info("计划调整任务-{}-errorMsg：{}", String.valueOf(reportId), errors);
        if (!errors.isEmpty()) {
            // The retry value is set on the record before the exception leaves doProcess, which
            // discards the DONE status set earlier.
            taskRecord.setRetry(9);
            throw new KDBizException(String.join(";", errors));
        }
    }

    private FpmOperateResult<Void> reSumSummedReports(SumPlanRecord sumRecord) {
        // The system is loaded from each record's own systemId, not from the task info.
        FundPlanSystem system = iDimensionRepository.loadSystem(sumRecord.getSystemId());
        // No extra load options are passed (null), and the record is loaded without reference
        // data.
        FpmOperateResult<SumPlanRecord> loadResult = iSumPlanBizService.loadWithOutReference(sumRecord.getId(), system, null);
        if (!loadResult.isSuccess()) {
            return FpmOperateResult.error(loadResult.getMessageList());
        }
        // All summary reports of this record are re-summed and saved under one transaction handle.
        // A failure on any report marks it for rollback, so the saves already made for earlier
        // reports in the loop go back too.
        try (TXHandle tx = TX.required()) {
            try {
                for (SumPlanReport sumReport : loadResult.getData().getSumPlanReportList()) {
                    // Only sub reports in SUMMED state are re-summed here. The rest are left to
                    // sumReportSumAllData in doProcess.
                    Set<Long> summedIds = sumReport.getSunReportSumRecordList().stream()
                            .filter(r -> r.getSumStatus() == SumPlanReport.SumStatus.SUMMED)
                            .map(SumPlanReport.SunReportSumRecord::getSunReportId).collect(Collectors.toSet());
                    // A summary report with nothing summed yet has no old contribution to replace.
                    if (summedIds.isEmpty()) {
                        continue;
                    }
                    // The summed sub reports are loaded with all dimensions and re-summed into
                    // this summary report, producing the update to save.
                    FpmOperateResult<SumPlanUpdateInfo> result = iSumPlanService.reSumPlanReportUpper(
                            iReportRepository.loadReportWithAllDimension(summedIds), sumReport, system);
                    if (!result.isSuccess()) {
                        tx.markRollback();
                        return FpmOperateResult.error(result.getMessageList());
                    }
                    // The loaded record is attached to the update info before the batch save.
                    result.getData().setSumPlanRecord(loadResult.getData());
                    sumPlanDataService.batchSaveSumPlanUpdateInfo(result.getData());
                }
            } catch (Throwable e) {
                // Any Throwable, checked or not, marks the transaction for rollback before it is
                // rethrown, so closing the handle does not keep partial saves.
                tx.markRollback();
                throw e;
            }
        }
        // Reached only when every summary report of the record was re-summed and saved.
        return FpmOperateResult.success();
    }
}
