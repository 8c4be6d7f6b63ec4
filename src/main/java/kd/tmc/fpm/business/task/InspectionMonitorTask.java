/*
 * Data-check task that reports pending amount-consistency problems found by report inspections in
 * the last day. For each enabled body system, check queries error inspection logs for that window
 * and keeps up to 50 pending exception details. It loads the related reports and formats one
 * localized line per detail. execute records a failed check result when the combined text is
 * non-empty and returns true otherwise.
 */
package kd.tmc.fpm.business.task;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.fi.ai.FIDataCheckTask;
import kd.bos.ext.fi.util.FIDataCheckUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.InspectionRepairResult;
import kd.tmc.fpm.business.domain.enums.InspectionScope;
import kd.tmc.fpm.business.domain.model.inspection.log.AmtConsistencyLog;
import kd.tmc.fpm.business.domain.model.inspection.log.AmtExceptionInfo;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.mvc.repository.impl.ReportRepository;
import kd.tmc.fpm.business.mvc.service.dto.InspectLogQueryParamDTO;
import kd.tmc.fpm.business.mvc.service.inspection.query.InspectLogQueryService;
import kd.tmc.fpm.business.mvc.service.inspection.query.impl.InspectLogQueryServiceImpl;

/**
 * @description: 定时巡检异常通知
 **/
public class InspectionMonitorTask implements FIDataCheckTask {

    //以类名创建日志实例
    private static final Log LOGGER = LogFactory.getLog(InspectionMonitorTask.class);

    /**
     * Created once per task instance and reused for every body system in a run.
     */
    private InspectLogQueryService queryService = new InspectLogQueryServiceImpl();

    private ReportRepository reportRepository = new ReportRepository();


	/**
	 * Returns false without checking when the framework signals a stop. Otherwise it saves a
	 * failed result named after this class when issues exist, and returns true when none exist.
	 */
	@Override
	public boolean execute() {
        if (FIDataCheckUtil.isStop()) {
            return false;
        }
        String checkMsg = check();
        if (EmptyUtil.isNoEmpty(checkMsg)){
            String errorMsg = String.format(ResManager.loadKDString("资金计划计划控制数据检查异常，请查看：\n%1$s。", "InspectionMonitorTask_0", "tmc-fpm-business", new Object[0]), checkMsg);
            FIDataCheckUtil.saveResult("InspectionMonitorTask", "fpm", false, errorMsg, "kd.tmc.fpm.business.task.InspectionMonitorTask");
            return false;
        }
        return true;
	}

    /**
     * 遍历启用的体系，查询近一天内待修复的编制表巡检异常，拼接为检查结果信息
     *
     * @return 检查结果信息，无异常时为空串
     */
    private String check() {
        // The window runs from one day before now up to now, and each body system is queried with
        // it.
        Date currentDate = DateUtils.getCurrentTime();
        Date lastDay = DateUtils.getLastDay(currentDate, 1);
        StringBuilder result = new StringBuilder();
        // Only enabled body systems are read, from cache. If there are none, an empty string is
        // returned and execute reports success.
        Map<Object, DynamicObject> bodySysCacheMap = BusinessDataServiceHelper.loadFromCache("fpm_bodysysmanage", new QFilter[]{new QFilter("enable", "=", '1')});
        if (EmptyUtil.isEmpty(bodySysCacheMap)) {
            return result.toString();
        }
        Collection<DynamicObject> bodySystems = bodySysCacheMap.values();
        for (DynamicObject bodySystem : bodySystems) {
            InspectLogQueryParamDTO inspectLogQueryParamDTO = new InspectLogQueryParamDTO();
            inspectLogQueryParamDTO.setSystemId(bodySystem.getLong("id"));
            // Limits the query to report inspections.
            inspectLogQueryParamDTO.setInspectLogScope(InspectionScope.REPORT_INSPECTION.getNumber());
            inspectLogQueryParamDTO.setExecuteTimeStart(lastDay);
            inspectLogQueryParamDTO.setExecuteTimeEnd(currentDate);
            List<AmtConsistencyLog> inspectionLogs = queryService.queryErrorLogsByParam(inspectLogQueryParamDTO);
            if (CollectionUtils.isEmpty(inspectionLogs)) {
                continue;
            }
            // Exception details of all logs for the system are flattened and only PENDING repair
            // results kept. At most 50 are kept per system, so a system with 80 pending issues
            // lists the first 50.
            List<AmtExceptionInfo> errorInspectionDetails = inspectionLogs.stream()
                    .map(AmtConsistencyLog::getAmtExceptionInfoList)
                    .flatMap(Collection::stream)
                    .filter(item -> item.getRepairResult() == InspectionRepairResult.PENDING)
                    .limit(50)
                    .collect(Collectors.toList());
            if (CollectionUtils.isEmpty(errorInspectionDetails)) {
                continue;
            }
            // A set, so several details on one report load that report once.
            Set<Long> reportIds = errorInspectionDetails.stream()
                    .map(AmtExceptionInfo::getReportId)
                    .collect(Collectors.toSet());
            if (CollectionUtils.isEmpty(reportIds)) {
                LOGGER.info("体系：{}下执行额度不一致巡检日志中关联的编制表数据为空", bodySystem.getString("number"));
                continue;
            }
            // Company members, period members and period type are requested because the message
            // below uses the first company member and the current report period.
            List<Report> reports = reportRepository.loadSimpleReport(reportIds, t -> {
                t.setNeedCompanyMember(true);
                t.setNeedPeriodMember(true);
                t.setNeedReportPeriodType(true);
            });
            if (CollectionUtils.isEmpty(reports)) {
                LOGGER.info("体系：{}下巡检日志查询编制表数据为空", bodySystem.getString("number"));
                continue;
            }

            // Maps report id to report so each detail can find its report.
            Map<Long, Report> reportMap = reports.stream().collect(Collectors.toMap(Report::getId, v -> v));
            // Six positional placeholders: system number, report number-name, company, period,
            // dimension combination, error text.
            String checkMsg = ResManager.loadKDString("体系：%1$s，计划编制表：%2$s，编报主体：%3$s，编报期间：%4$s，存在异常的维度组合：%5$s，异常情况：%6$s。",
                    "InspectionMonitorTask_3", "tmc-fpm-business", new Object[0]);
            for (AmtExceptionInfo exceptionInfo : errorInspectionDetails) {
                Long reportId = exceptionInfo.getReportId();
                Report report = reportMap.get(reportId);
                // Details whose report did not load are left out of the message.
                if (Objects.isNull(report)) {
                    continue;
                }
                String format = String.format(checkMsg,
                        bodySystem.getString("number"),
                        report.getNumber() + "-" + report.getName(),
                        report.getCompanyMemberList().get(0).getName(),
                        report.getCurrentReportPeriod().getName(),
                        exceptionInfo.getDimensionCombo(),
                        exceptionInfo.getErrorInfo());
                // Entries are separated by a newline plus tab; the string ends with that
                // separator.
                result.append(format).append("\n\t");
            }

        }

        return result.toString();
    }
}
