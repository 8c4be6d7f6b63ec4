/*
 * One report's request for the roll-up lock: auditing or unauditing a main-table report sums its
 * data into (or takes it out of) the summary plan report of its parent summary org for the same
 * period, so two reports rolling up into the same summary report must not run at once. The lock
 * is taken on that summary report (waitLockReportId). Reports with no parent summary org, sub
 * tables, and parents without a summary report in the period make no request.
 */
package kd.tmc.fpm.business.opservice.report.mutex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fpm.business.helper.SumPlanRelationHelper;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfig;
import kd.tmc.fpm.business.service.sumreport.service.ISummaryConfigService;
import kd.tmc.fpm.business.service.sumreport.service.impl.SummaryConfigServiceImpl;
import kd.tmc.fpm.common.enums.ReportPlanTypeEnum;

/**
 * Instances are filled only by getMutexRequestInfoList, because the fields have no setters.
 * Callers read them through the getters or toMap.
 */
public class MutexRequestInfo {

    /** 请求锁的报表 */
    private Long reportPlanId;

    /** 报表的编报组织 */
    private Long reportOrgId;

    /** 上级汇总组织 */
    private Long sumOrgId;

    /** 需要等待锁的汇总报表 */
    private String waitLockReportId;

    public Long getReportPlanId() {
        return reportPlanId;
    }

    public Long getReportOrgId() {
        return reportOrgId;
    }

    public Long getSumOrgId() {
        return sumOrgId;
    }

    public String getWaitLockReportId() {
        return waitLockReportId;
    }

    /**
     * 任务参数
     */
    public Map<String, String> toMap() {
        // The LinkedHashMap keeps the keys in field order, which keeps toString output stable. A
        // null id is written as the text "null" by String.valueOf.
        Map<String, String> map = new LinkedHashMap<>(8);
        map.put("reportPlanId", String.valueOf(reportPlanId));
        map.put("reportOrgId", String.valueOf(reportOrgId));
        map.put("sumOrgId", String.valueOf(sumOrgId));
        map.put("waitLockReportId", waitLockReportId);
        return map;
    }

    /**
     * This overload gives the org mapping a throwaway map, so only the returned requests matter to
     * its callers.
     */
    public static List<MutexRequestInfo> getMutexRequestInfoList(List<DynamicObject> reports) {
        return getMutexRequestInfoList(reports, new HashMap<>(8));
    }

    /**
     * 计算各主表报表的汇总锁请求，并把“编报组织 -> 上级汇总组织”写入 sumConfigReportIdMap
     */
    public static List<MutexRequestInfo> getMutexRequestInfoList(List<DynamicObject> reports, Map<Long, Long> sumConfigReportIdMap) {
        // Only reports whose template is a main table are kept, so sub-table reports never produce
        // a request or a map entry.
        List<DynamicObject> mainReports = reports.stream()
                .filter(dy -> dy.getBoolean("template.ismaintable")).collect(Collectors.toList());
        // With no main reports the method returns early and never loads summary configs.
        if (mainReports.isEmpty()) {
            return new ArrayList<>(0);
        }
        // The distinct systems and report types of the whole batch are collected so their enabled
        // configs load in one call rather than one call per report.
        Set<Long> systemIds = mainReports.stream().map(dy -> dy.getLong("bodysys.id")).collect(Collectors.toSet());
        Set<Long> reportTypeIds = mainReports.stream().map(dy -> dy.getLong("reportperiod.reporttype.id")).collect(Collectors.toSet());
        ISummaryConfigService summaryConfigService = new SummaryConfigServiceImpl();
        List<SumPlanParamConfig> configs = summaryConfigService.loadEnableSumConfigBySystems(systemIds, reportTypeIds);
        List<MutexRequestInfo> requests = new ArrayList<>(mainReports.size());
        for (DynamicObject report : mainReports) {
            long systemId = report.getLong("bodysys.id");
            long reportTypeId = report.getLong("reportperiod.reporttype.id");
            long reportOrgId = report.getLong("reportorg.id");
            // The config for this report is chosen from the batch's loaded configs by its own
            // system and report type.
            SumPlanParamConfig config = SummaryConfigServiceImpl.selectConfig(configs, systemId, reportTypeId);
            Long sumOrgId = SumPlanRelationHelper.getParentSumOrgId(reportOrgId, config);
            // When the report org has no parent summary org under that config, no request is made
            // and nothing is added to the map.
            if (sumOrgId == null) {
                continue;
            }
            // The org mapping is recorded before the summary report lookup. An org whose parent
            // has no summary report in this period is therefore still mapped even though it makes
            // no request. For example, org 10 under 5 with no summary report gives {10=5} and an
            // empty list.
            sumConfigReportIdMap.put(reportOrgId, sumOrgId);
            // This runs one query per main report that has a parent summary org.
            Long sumReportId = querySumReportId(systemId, sumOrgId, report.getLong("reportperiod.id"));
            if (sumReportId == null) {
                continue;
            }
            MutexRequestInfo info = new MutexRequestInfo();
            info.reportPlanId = report.getLong("id");
            info.reportOrgId = reportOrgId;
            info.sumOrgId = sumOrgId;
            // The summary report id is stored as text because ReportMutexLockService passes it as
            // a lock id.
            info.waitLockReportId = String.valueOf(sumReportId);
            requests.add(info);
        }
        return requests;
    }

    private static Long querySumReportId(Long systemId, Long sumOrgId, Long periodId) {
        // The query returns the first summary plan report of the org in that system and period,
        // sorted by id. It returns null when there is none.
        return QueryServiceHelper.query("fpm_report", "id", new QFilter[]{
                new QFilter("bodysys", "=", systemId),
                new QFilter("reportorg", "=", sumOrgId),
                new QFilter("reportperiod", "=", periodId),
                new QFilter("reportplantype", "=", ReportPlanTypeEnum.SUMPLAN.getValue())}, "id")
                .stream().map(dy -> dy.getLong("id")).filter(Objects::nonNull).findFirst().orElse(null);
    }

    @Override
    public String toString() {
        return "MutexRequestInfo" + toMap();
    }
}
