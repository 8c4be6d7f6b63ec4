/*
 * Runs internal offsetting again on the summary plans above a report after that report has been
 * adjusted. doProcess reads mainReportId and systemId from the task's JSON info and loads that
 * report. It walks up the report's summary organisation chain through the summary parameter config
 * and loads the summary plan records of those parent organisations for the report's current
 * period. It then calls innerCancelAmt on each record that is flagged for inner cancel and
 * enabled. Failures of single records are only gathered into a log line, not thrown.
 */
package kd.tmc.fpm.business.mvc.service.seqtask.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.ReportStatus;
import kd.tmc.fpm.business.domain.enums.TaskStatus;
import kd.tmc.fpm.business.domain.enums.TaskType;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfig;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanRecord;
import kd.tmc.fpm.business.domain.model.task.TaskRecord;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.helper.SumPlanRelationHelper;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.mvc.repository.ISumPlanRepository;
import kd.tmc.fpm.business.mvc.repository.impl.DimensionRepository;
import kd.tmc.fpm.business.mvc.service.ISumPlanBizService;
import kd.tmc.fpm.business.mvc.service.seqtask.TaskProcessService;
import kd.tmc.fpm.business.service.sumreport.service.ISummaryConfigService;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.business.utils.CommonUtils;
import kd.tmc.fpm.common.utils.FpmAssertUtil;

/**
 * @Description <p> 调整后重新触发内部抵消 </p>
 */
public class AgainInnerCancelAfterAdjustTaskProcessServiceImpl implements TaskProcessService {

    private static Log logger = LogFactory.getLog(AgainInnerCancelAfterAdjustTaskProcessServiceImpl.class);
    /**
     * The services are resolved once per instance; because TaskSequentFactory keeps one instance
     * per task type, every task of this type shares them.
     */
    private IReportRepository iReportRepository = FpmServiceFactory.getBizService(IReportRepository.class);
    private ISummaryConfigService iSummaryConfigService = FpmServiceFactory.getBizService(ISummaryConfigService.class);
    private ISumPlanRepository iSumPlanRepository = FpmServiceFactory.getBizService(ISumPlanRepository.class);
    private ISumPlanBizService iSumPlanBizService = FpmServiceFactory.getBizService(ISumPlanBizService.class);
    private IDimensionRepository iDimensionRepository = new DimensionRepository();

    @Override
    public TaskType getTaskType() {
        return TaskType.AGAIN_INNER_CANCEL_AFTER_ADJUST;
    }

    @Override
    public void doProcess(TaskRecord taskRecord) {
        String taskInfo = taskRecord.getTaskInfo();
        // Ids read from the JSON may come back as Integer, Long or String, so both ids below are
        // converted through their string form, e.g. Integer 42 becomes "42" and then 42L.
        Map<String, Object> params = SerializationUtils.fromJsonString(taskInfo, HashMap.class);
        Object mainReportId = params.get("mainReportId");
        Object systemId = params.get("systemId");

        FpmAssertUtil.isNotNull(mainReportId, "mainReportId is null");
        FpmAssertUtil.isNotNull(systemId, "systemId id is null");

        // Set before any work, so each early return below, such as no report, no parent summary
        // orgs or no records to handle, still leaves the record marked DONE.
        taskRecord.setStatus(TaskStatus.DONE.name());

        Set<Long> reportIdSet = new HashSet<>(1);
        reportIdSet.add(Long.valueOf(String.valueOf(mainReportId)));
        // The loader is asked for the system id, company members and period members; the first
        // company member and the current period are read below.
        List<Report> reportList = iReportRepository.loadSimpleReport(reportIdSet, t -> {
            t.setNeedSystemId(true);
            t.setNeedCompanyMember(true);
            t.setNeedPeriodMember(true);
        });
        if (EmptyUtil.isEmpty(reportList)) {
            return;
        }
        Report mainReport = reportList.get(0);
        // 获取主表的汇总节点
        SumPlanParamConfig sumPlanParamConfig = iSummaryConfigService.getSummaryParamConfig(mainReport);
        // Only the first company member is used as the starting org of the parent chain.
        List<Long> parentSumOrgIds = SumPlanRelationHelper.listAllParentSumOrgId(mainReport.getCompanyMemberList().get(0).getId(), sumPlanParamConfig);
        if (EmptyUtil.isEmpty(parentSumOrgIds)) {
            return;
        }
        List<SumPlanRecord> sumPlanRecords = iSumPlanRepository.loadSumPlanRecord(parentSumOrgIds, mainReport.getCurrentReportPeriod().getId());
        // A record is kept only when isInnerCancel is true and its report status is ENABLE; every
        // other status is skipped without a message.
        List<SumPlanRecord> waitDealSumRecords = sumPlanRecords.stream().filter(SumPlanRecord::isInnerCancel)
                .filter(sumPlanRecord -> sumPlanRecord.getReportStatus() == ReportStatus.ENABLE)
                .collect(Collectors.toList());
        if (EmptyUtil.isEmpty(waitDealSumRecords)) {
            return;
        }
        // The system is loaded only once there is at least one record to handle, and once for all
        // of them.
        FundPlanSystem fundPlanSystem = iDimensionRepository.loadSystem(Long.parseLong(systemId.toString()));

        StringBuilder builder = new StringBuilder();
        // A failure does not stop the loop. Messages of one record are joined with ';' but results
        // of different records are appended with no separator, e.g. [a, b] and then [c] give
        // "a;bc".
        for (SumPlanRecord sumRecord : waitDealSumRecords) {
            FpmOperateResult<SumPlanRecord> result = iSumPlanBizService.innerCancelAmt(sumRecord, fundPlanSystem);
            if (!result.isSuccess()) {
                String errorMsg = String.join(";", CommonUtils.getOrDefault(result.getMessageList(), new ArrayList<>(0)));
                builder.append(errorMsg);
            }
        }
        // An empty errorMsg in this line means every innerCancelAmt call succeeded.
        logger.info("调整后内部抵消任务-{}-errorMsg：{}", String.valueOf(mainReportId), builder.toString());
    }
}
