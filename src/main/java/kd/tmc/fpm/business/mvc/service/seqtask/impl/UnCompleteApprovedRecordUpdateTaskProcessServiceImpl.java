/*
 * Brings a not yet completed approved-amount record up to date after more reports were summed
 * into its summary plan. doProcess reads sumPlanRecordId and systemId from the task's JSON info,
 * loads the summary record with its summary reports and the record's approved amounts, and adds a
 * row, without an approved amount yet, for every data row of the plan reports summed into them
 * that the approved record does not hold.
 */
package kd.tmc.fpm.business.mvc.service.seqtask.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fpm.business.domain.enums.ReportPlanType;
import kd.tmc.fpm.business.domain.enums.TaskStatus;
import kd.tmc.fpm.business.domain.enums.TaskType;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.report.SumPlanReport;
import kd.tmc.fpm.business.domain.model.sumplan.ApprovedAmountAmtDetailInfo;
import kd.tmc.fpm.business.domain.model.sumplan.ApprovedAmountRecord;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanRecord;
import kd.tmc.fpm.business.domain.model.task.TaskRecord;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.mvc.repository.ISumPlanRepository;
import kd.tmc.fpm.business.mvc.service.ISumPlanBizService;
import kd.tmc.fpm.business.mvc.service.seqtask.TaskProcessService;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.common.utils.FpmAssertUtil;

/**
 * @Description <p> 更新未完全核定的核定记录 </p>
 */
public class UnCompleteApprovedRecordUpdateTaskProcessServiceImpl implements TaskProcessService {

    private static final Log logger = LogFactory.getLog(UnCompleteApprovedRecordUpdateTaskProcessServiceImpl.class);

    /**
     * Services taken from FpmServiceFactory once per instance.
     */
    private final ISumPlanRepository iSumPlanRepository = FpmServiceFactory.getBizService(ISumPlanRepository.class);
    private final ISumPlanBizService iSumPlanBizService = FpmServiceFactory.getBizService(ISumPlanBizService.class);
    private final IDimensionRepository iDimensionRepository = FpmServiceFactory.getBizService(IDimensionRepository.class);
    private final IReportRepository iReportRepository = FpmServiceFactory.getBizService(IReportRepository.class);

    @Override
    public TaskType getTaskType() {
        return TaskType.UN_COMPLETE_APPROVED_RECORD_UPDATE_TASK;
    }

    @Override
    public void doProcess(TaskRecord taskRecord) {
        // Both ids are required; a missing one fails the task through the asserts before the
        // status is changed.
        Map<String, Object> params = SerializationUtils.fromJsonString(taskRecord.getTaskInfo(), HashMap.class);
        Object sumPlanRecordId = params.get("sumPlanRecordId");
        Object systemId = params.get("systemId");
        FpmAssertUtil.isNotNull(sumPlanRecordId, "sumPlanRecordId is null");
        FpmAssertUtil.isNotNull(systemId, "systemId id is null");
        // DONE is set first, so a summary record without an approved record ends as done.
        taskRecord.setStatus(TaskStatus.DONE.name());

        Long recordId = Long.valueOf(String.valueOf(sumPlanRecordId));
        // The approved record is looked up by the summary record id. Without one there is nothing
        // to update.
        ApprovedAmountRecord approvedRecord = iSumPlanRepository.loadApprovedAmtBySumId(recordId);
        if (approvedRecord == null) {
            return;
        }
        // The system id from the task info selects the system the summary record is loaded with.
        FpmOperateResult<SumPlanRecord> loadResult = iSumPlanBizService.loadWithOutReference(recordId,
                iDimensionRepository.loadSystem(Long.valueOf(String.valueOf(systemId))), null);
        if (!loadResult.isSuccess()) {
            // A failed load sets retry and throws with the joined messages, replacing the DONE
            // status.
            taskRecord.setRetry(9);
            throw new KDBizException(String.join(";", loadResult.getMessageList()));
        }
        // Report data ids already in the approved record; details without a data id are ignored.
        Set<Long> approvedDataIds = approvedRecord.getAmtDetailInfoList().stream()
                .map(ApprovedAmountAmtDetailInfo::getReportDataId).filter(Objects::nonNull).collect(Collectors.toSet());
        // 核定明细为参与核定的下级计划编制表数据（已汇总的计划编制表，不含下级汇总表）
        Set<Long> summedIds = loadResult.getData().getSumPlanReportList().stream()
                .flatMap(report -> report.getSunReportSumRecordList().stream())
                .filter(r -> r.getSumStatus() == SumPlanReport.SumStatus.SUMMED)
                .map(SumPlanReport.SunReportSumRecord::getSunReportId).collect(Collectors.toSet());
        // New details are built from the summed sub reports as follows. SUMPLAN reports, auxiliary
        // rows and rows without an id are skipped. distinct keeps a data id found in two reports
        // from being added twice. For example, approved {1, 2} and summed data {1, 2, 3, 3} give
        // one new detail for 3. With nothing summed, no reports are loaded.
        List<ApprovedAmountAmtDetailInfo> newDetails = new ArrayList<>(16);
        (summedIds.isEmpty() ? new ArrayList<Report>(0) : iReportRepository.loadReport(summedIds)).stream()
                .filter(report -> report.getReportPlanType() != ReportPlanType.SUMPLAN)
                .flatMap(report -> report.getReportDataList().stream())
                .filter(rd -> !rd.isAuxiliaryInfo() && rd.getId() != null)
                .map(ReportData::getId).distinct()
                .filter(dataId -> !approvedDataIds.contains(dataId))
                .forEach(dataId -> {
                    // Each new detail carries only the summary record id and the data id.
                    ApprovedAmountAmtDetailInfo detail = new ApprovedAmountAmtDetailInfo();
                    detail.setSumPlanRecordId(recordId);
                    detail.setReportDataId(dataId);
                    newDetails.add(detail);
                });
        // The count returned by the append is the one logged.
        int count = iSumPlanRepository.appendApprovedAmtDetails(approvedRecord.getId(), newDetails);
        logger.info("更新未完全核定的核定记录-{}-新增核定明细{}条", approvedRecord.getId(), count);
    }
}
