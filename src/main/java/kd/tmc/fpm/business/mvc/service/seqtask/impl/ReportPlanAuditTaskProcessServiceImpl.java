/*
 * Audits a report whose audit operation was queued behind the roll-up lock: with the fund system,
 * its members and the period in FpmContext, as the audit operation sets them, the report and its
 * sub reports are audited and summed into the parent summary org's summary report.
 */
package kd.tmc.fpm.business.mvc.service.seqtask.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.ReportProcessStatus;
import kd.tmc.fpm.business.domain.enums.TaskType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.repository.impl.DimensionRepository;
import kd.tmc.fpm.common.bean.FpmContext;

/**
 * @Description <p> 排队的报表审核任务 </p>
 */
public class ReportPlanAuditTaskProcessServiceImpl extends AbstractReportMutexTaskProcessService {

    /**
     * Shared by every run of this service; it is used only to load the fund system that is put
     * into FpmContext.
     */
    private final IDimensionRepository dimensionRepository = new DimensionRepository();

    @Override
    public TaskType getTaskType() {
        return TaskType.REPORT_PLAN_AUDIT;
    }

    @Override
    protected FpmOperateResult<?> process(DynamicObject reportDy, Map<String, Object> params) {
        // The task's own systemId wins; only when toLong gives null for it is the report's
        // bodysys.id used.
        Long systemId = toLong(params.get("systemId"));
        if (systemId == null) {
            systemId = reportDy.getLong("bodysys.id");
        }
        // Same fallback as systemId: the task's periodId first, else the report's own
        // reportperiod.id.
        Long periodId = toLong(params.get("periodId"));
        if (periodId == null) {
            periodId = reportDy.getLong("reportperiod.id");
        }
        FundPlanSystem system = dimensionRepository.loadSystem(systemId);
        // Maps each member id to its member across all dimensions of the system. The merge
        // function keeps the first member when an id appears more than once, so toMap does not
        // throw IllegalStateException on a duplicate key.
        Map<Long, DimMember> dimMemberMap = system.getDimList().stream().map(Dimension::getAllDimMemberList)
                .flatMap(Collection::stream).collect(Collectors.toMap(DimMember::getId, Function.identity(), (a, b) -> a));
        // These three entries are written to the current FpmContext before auditReport runs. They
        // are not passed to it as arguments.
        FpmContext fpmContext = FpmContext.get();
        fpmContext.put("fundSystem", system);
        fpmContext.put("dimMemberMap", dimMemberMap);
        fpmContext.put("periodId", periodId);
        Object subIds = params.get("subIdList");
        // subIdList is read as comma-separated text; blank pieces are dropped. For example "101,
        // 102,,103" gives [101, 102, 103], and a missing or empty value gives an empty list. A
        // piece that is not a number throws NumberFormatException.
        List<Long> subReportIdList = EmptyUtil.isEmpty(subIds) ? new ArrayList<>(0)
                : Arrays.stream(String.valueOf(subIds).split(",")).map(String::trim).filter(s -> !s.isEmpty())
                .map(Long::valueOf).collect(Collectors.toList());
        // sumOrgId is passed through as toLong gives it, possibly null. The main-table flag comes
        // from the report's template.
        return reportBizService.auditReport(reportDy.getLong("id"), subReportIdList, toLong(params.get("sumOrgId")),
                reportDy.getBoolean("template.ismaintable"));
    }

    @Override
    protected ReportProcessStatus successStatus() {
        // Process status that stands for a successful run of this task.
        return ReportProcessStatus.AUDIT;
    }
}
