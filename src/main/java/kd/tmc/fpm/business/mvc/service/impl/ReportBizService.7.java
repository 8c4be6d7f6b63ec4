/*
 * Handles audit, reverse audit and reverse submit of fund plan reports, writing flags and statuses
 * straight to the report tables. Auditing a main table marks the report and its sub reports
 * effective or reporting. If the report org has a parent summary org, the report is rolled up into
 * that org's sum plan report. In/out collection statuses are then updated, and enabled reports get
 * a deferred real-amount recalculation. Reverse audit does the opposite inside one transaction: it
 * disables everything, reverses the roll-up and clears inner trade pool data for detail templates.
 * auditReport depends on the caller having put "dimMemberMap", "fundSystem" and "periodId" into
 * FpmContext beforehand.
 */
package kd.tmc.fpm.business.mvc.service.impl;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.db.DB;
import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.dataproc.save.IInOutCollectSaveService;
import kd.tmc.fpm.business.dataproc.save.ISyncShrekReportDataService;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.MemberType;
import kd.tmc.fpm.business.domain.enums.ReportOpType;
import kd.tmc.fpm.business.domain.enums.ReportPlanType;
import kd.tmc.fpm.business.domain.enums.ReportStatus;
import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.BizProps;
import kd.tmc.fpm.business.domain.model.control.MatchMapping;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.OrgMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.SumPlanReport;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfig;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanUpdateInfo;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.domain.service.ISumPlanService;
import kd.tmc.fpm.business.helper.FpmAsyncCalculateHelper;
import kd.tmc.fpm.business.helper.SumPlanRelationHelper;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.mvc.repository.ISumPlanRepository;
import kd.tmc.fpm.business.mvc.repository.dto.ReportQDTO;
import kd.tmc.fpm.business.mvc.service.IReportBizService;
import kd.tmc.fpm.business.mvc.service.SumPlanDataService;
import kd.tmc.fpm.business.provider.BaseDataByNameProvider;
import kd.tmc.fpm.business.service.innertrade.IReportInnerTradeCheckService;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.business.utils.CommonUtils;
import kd.tmc.fpm.common.bean.FpmContext;
import kd.tmc.fpm.common.trace.IFpmTraceSpan;
import kd.tmc.fpm.common.trace.IFpmTracer;

/**
 * Holds no per-call state beyond its service references, so each method works only from its
 * arguments and FpmContext.
 */
public class ReportBizService implements IReportBizService {

    private static Log logger = LogFactory.getLog(ReportBizService.class);

    /**
     * Repositories and the sum-plan domain service are resolved from FpmServiceFactory once, when
     * the instance is built.
     */
    private IDimensionRepository dimRepo = FpmServiceFactory.getBizService(IDimensionRepository.class);

    private IReportRepository reportRepo = FpmServiceFactory.getBizService(IReportRepository.class);

    private ISumPlanRepository sumPlanRepository = FpmServiceFactory.getBizService(ISumPlanRepository.class);

    private ISumPlanService sumPlanService = FpmServiceFactory.getBizService(ISumPlanService.class);
    /**
     * Used to sync report data after an audit or reverse audit, but only when there is no parent
     * summary org.
     */
    private ISyncShrekReportDataService shrekReportDataService;
    private SumPlanDataService sumPlanDataService;

    /**
     * Used to move in/out collection records to their audited or reverse-audited status.
     */
    private IInOutCollectSaveService iInOutCollectSaveService;
    private IReportInnerTradeCheckService iReportInnerTradeCheckService;

    /**
     * Groups the base-data values found on the bills by base-data entity, so the provider can
     * resolve them by name; values of the same entity from all bills share one list.
     */
    private BaseDataByNameProvider getBaseDataProvider(List<BillBizInfo> billBizInfoS, Map<Long, Dimension> dimMap, List<MatchMapping> mappings) {
        // Collectors.toMap throws IllegalStateException if two mappings share a bizProp, and
        // NullPointerException if a mapping has a null dimId.
        Map<String, Long> propAndDimMap = mappings.stream().collect(Collectors.toMap(MatchMapping::getBizProp, MatchMapping::getDimId));
        List<List<BizProps>> bizPropsList = billBizInfoS.stream().map(BillBizInfo::getBizProps).collect(Collectors.toList());
        Map<String,List<String>> entityAndNameListMap = new HashMap<>();
        for (List<BizProps> bizProps : bizPropsList) {
            // Keeps a property only if its mapped dimension exists, is a detail dimension, and has
            // a single or multi base-data member type.
            List<BizProps> needHandleList = bizProps.stream().filter(item -> {
                Dimension currDim = dimMap.get(propAndDimMap.get(item.getBizProp()));
                if (currDim == null) {
                    return false;
                }
                //只处理基础资料类型的明细维度
                if (currDim.getDimType() != DimensionType.DETAILDIM) {
                    return false;
                }
                return MemberType.BASE_DATA == currDim.getMemberType() || MemberType.MUTI_BASE_DATA == currDim.getMemberType();
            }).collect(Collectors.toList());
            if (EmptyUtil.isEmpty(needHandleList)) {
                continue;
            }
            //相对方信息用于赋值#对方单位#字段
            Optional<BizProps> first = needHandleList.stream().filter(item -> {
                Dimension currDim = dimMap.get(propAndDimMap.get(item.getBizProp()));
                return currDim.getDetailDimType() == DetailDimType.CONNTERPARTY_TYPE;
            }).findFirst();
            BizProps opTypeInfo = null;
            if (first.isPresent()) {
                opTypeInfo = first.get();
            }
            for (BizProps props : needHandleList) {
                Dimension currDim = dimMap.get(propAndDimMap.get(props.getBizProp()));
                // Multi-base-data values and null values are never collected; only single
                // base-data values reach the map.
                if (MemberType.MUTI_BASE_DATA == currDim.getMemberType() || props.getValue() == null) {
                    continue;
                }
                DetailDimType detailDimType = currDim.getDetailDimType();
                // Example: a counterparty-type value "T" and a name value "N" yield {"T": ["N"]}.
                // If the bill has no counterparty-type property, the name is dropped.
                if (detailDimType == DetailDimType.COUNTERPARTY_NAME) {
                    if (opTypeInfo != null) {
                        entityAndNameListMap.computeIfAbsent(opTypeInfo.getValue().toString(), o -> new ArrayList<>(16)).add(props.getValue().toString());
                    }
                    continue;
                }
                // The entity key comes from the detail dimension type's extVal when it is set, and
                // otherwise from the dimension's own base-data type.
                String entity = Objects.isNull(detailDimType.getExtVal()) ? currDim.getBaseDataType() : detailDimType.getExtVal().toString();
                entityAndNameListMap.computeIfAbsent(entity, o -> new ArrayList<>(16)).add(props.getValue().toString());
            }
        }
        return new BaseDataByNameProvider(entityAndNameListMap);
    }

    @Override
    public FpmOperateResult<Void> auditReport(Long reportId, List<Long> subReportIdList, Long sumOrgId, boolean mainTable) {
        return CommonUtils.traceInTracer("auditReport", span -> {
            FpmContext fpmContext = FpmContext.get();
            // These lookups depend on the caller; dimMemberMap must map sumOrgId to an OrgMember,
            // or the cast on the next line fails.
            Map<Long, DimMember> dimMemberMap = fpmContext.get("dimMemberMap");
            FundPlanSystem fundPlanSystem = fpmContext.get("fundSystem");
            Long periodId = fpmContext.get("periodId");
            span.addTag("start audit report");
            if (mainTable) {
                //全部汇总编制单生效或者已上报，根据其是否存在上报对象
                OrgMember sumOrgMember = sumOrgId != null ? (OrgMember) dimMemberMap.get(sumOrgId) : null;
                ReportStatus tempFinalStatus = sumOrgMember == null ? ReportStatus.ENABLE : ReportStatus.REPORTING;
                // Copies the plan amount into both the org and report amounts and sets the effect
                // flag, which is "1" only for ENABLE.
                String reportMainDataUpdateSql = "update t_fpm_reportdatamain set forgplanamt=fplanamt,freportplanamt=fplanamt, feffectflag =? where fid=?";
                String reportUpdateSql = "update t_fpm_report set fplanstatus=? where fid=?";
                List<Object[]> mainDataExeParams = new LinkedList<>();
                List<Object[]> dataExeParams = new LinkedList<>();
                // The main report and every sub report get identical parameters; subReportIdList
                // must be non-null, though it may be empty.
                mainDataExeParams.add(new Object[]{tempFinalStatus == ReportStatus.ENABLE ? "1" : "0", reportId});
                dataExeParams.add(new Object[]{tempFinalStatus.getVal(), reportId});
                for (Long subReportId : subReportIdList) {
                    mainDataExeParams.add(new Object[]{tempFinalStatus == ReportStatus.ENABLE ? "1" : "0", subReportId});
                    dataExeParams.add(new Object[]{tempFinalStatus.getVal(), subReportId});
                }
                logger.info("主表审核-汇总编报，更新计划编制表，{}", reportId);
                // The amount and flag update runs before the roll-up, but the status update is
                // held back until after the in/out collection step.
                DB.executeBatch(DBRouteConst.TMC, reportMainDataUpdateSql, mainDataExeParams);
                span.addTag("executeBatch reportMainDataUpdateSql");
                if (sumOrgMember != null) {
                    //有上报部门，则需要向上汇总
                    ReportQDTO reportQDTO = new ReportQDTO();
                    reportQDTO.setReportOrgId(sumOrgMember.getId());
                    reportQDTO.setReportPeriodId(periodId);
                    reportQDTO.setReportPlanType(ReportPlanType.SUMPLAN);
                    // Finds the parent org's sum plan report for the same period; when several
                    // match, only the first is used.
                    List<Report> sumPlanReportList = reportRepo.loadReport(reportQDTO);
                    span.addTag("load sumplan Report");
                    if (!EmptyUtil.isEmpty(sumPlanReportList)) {
                        // Every loaded report must be a SumPlanReport, or the cast throws
                        // ClassCastException.
                        List<SumPlanReport> finalSumPlanReportList = sumPlanReportList.stream().map(item -> (SumPlanReport) item).collect(Collectors.toList());
                        Set<Long> reportIdSet = new HashSet<>();
                        reportIdSet.add(reportId);
                        // Only the main report is reloaded with all dimensions and passed to the
                        // roll-up; sub report ids are not added to this set.
                        List<Report> reportList = reportRepo.loadReportWithAllDimension(reportIdSet);
                        span.addTag("load sumplan sub Report ");
                        logger.info("主表审核-汇总编报，数据汇总，{}", finalSumPlanReportList.get(0).getId());
                        FundPlanSystem system = fpmContext.get("fundSystem");

                        SumPlanReport sumPlanReport = finalSumPlanReportList.get(0);
                        FpmOperateResult<SumPlanUpdateInfo> sumPlanResult = sumPlanService.sumPlanReportUpper(reportList, sumPlanReport, system);
                        span.addTag("sumPlanReportSum");
                        // Returning here skips the status update, the in/out collection update and
                        // the sync. The main-data batch that already ran is not undone by this
                        // method.
                        if (!sumPlanResult.isSuccess()) {
                            return FpmOperateResult.error(sumPlanResult.getMessageList());
                        }
                        logger.info("主表审核-汇总编报，更新汇总表-before，{}", sumPlanReport.getId());
                        sumPlanDataService.batchSaveSumPlanUpdateInfo(sumPlanResult.getData());
                        span.addTag("update sumPlanReportSum result");
                        logger.info("主表审核-汇总编报，更新汇总表-after，{}", sumPlanReport.getId());
                        //按需更新上报组织未完成的审批记录
                        asyncUpdateUnCompleteApprovedRecordIfNeed(sumOrgMember.getId(), periodId, sumPlanReport);
                    }
                }
                //更新收支归集状态
                Set<Long> reportIdS = new HashSet<>();
                reportIdS.add(reportId);
                reportIdS.addAll(subReportIdList);
                iInOutCollectSaveService.updateInOutCollectStsByReportAudit(reportIdS);
                span.addTag("save inoutCollect");
                logger.info("主表审核-汇总编报，更新计划编制表reportUpdateSql，{}", reportId);
                DB.executeBatch(DBRouteConst.TMC, reportUpdateSql, dataExeParams);

                // Only reports with no parent org are enabled, and for those the precalculated
                // real amount becomes the real amount. This step covers only the main report id,
                // not the sub reports.
                if (tempFinalStatus == ReportStatus.ENABLE) {
                    List<Object[]> actUpdateParam = new LinkedList<>();
                    actUpdateParam.add(new Object[]{reportId});
                    String actAmountUpdateSql = "update t_fpm_reportdatamain set frealamt=fprecalcrealamt where fid=?";
                    DB.executeBatch(DBRouteConst.TMC, actAmountUpdateSql, actUpdateParam);

                    // The recalculation is deferred until the surrounding transaction commits, so
                    // it reads committed data. It runs under a new transaction and covers the main
                    // and all sub reports, with the main report id as the task key.
                    TX.addCommitListener(new CommitListener() {
                        @Override
                        public void onCommitted() {
                            try (TXHandle tx = TX.requiresNew()) {
                                Set<Long> reportIds = new HashSet<>(subReportIdList);
                                reportIds.add(reportId);
                                Map<String, Object> param = new HashMap<>(4);
                                param.put("reportIds", reportIds);
                                param.put("system", fundPlanSystem);
                                //更新当前期初、期末本期实际执行金额
                                FpmAsyncCalculateHelper.asyncCalculate(String.valueOf(reportId), "updateBeginEndSubjectRealAmount", param);
                            }
                        }
                    });
                }
                //无上报组织时同步报表数据
                if (sumOrgMember == null) {
                    shrekReportDataService.syncReport(reportId);
                }
            } else {
                // A non-main table only has its report plan amount refreshed from the plan amount;
                // its status and effect flag stay unchanged.
                String reportMainDataUpdateSql = "update t_fpm_reportdatamain set freportplanamt=fplanamt where fid=?";
                List<Object[]> mainDataExeParams = new LinkedList<>();
                mainDataExeParams.add(new Object[]{reportId});
                DB.executeBatch(DBRouteConst.TMC, reportMainDataUpdateSql, mainDataExeParams);
            }
            span.addTag("audit report end");
            return FpmOperateResult.success();
        });

    }

    @Override
    public FpmOperateResult unAuditReport(Report report, ReportOpType opType) {
        try (IFpmTraceSpan unAuditSpan = IFpmTracer.getInstance().createSpan(String.format("%s-%s"
                , ReportBizService.class.getSimpleName(), "unAuditReport"))) {
            logger.info(String.format("报表反审核，%s", report.getId()));
            unAuditSpan.addTag("unAuditReport-loadSystem");
            FundPlanSystem fundPlanSystem = dimRepo.loadSystem(report.getSystemId());
            unAuditSpan.addTag("unAuditReport-checkReport");
            try (TXHandle txHandle = TX.required()) {
                try {
                    ReportTemplate template = report.getTemplate();
                    // The main-table and detail checks are independent, so a template that is both
                    // gets both steps, with the main-table step first.
                    if (template.isMainTable()) {
                        //主表反审核
                        FpmOperateResult<Void> mainReportUnAudit = mainReportUnAudit(report, fundPlanSystem);
                        if (!mainReportUnAudit.isSuccess()) {
                            //回滚事务
                            txHandle.markRollback();
                            return mainReportUnAudit;
                        }
                    }
                    if (template.getTemplateType().isDetail()) {
                        //删除内部交易表数据
                        this.iReportInnerTradeCheckService.deleteInnerTradePoolData(Collections.singletonList(report.getId()));
                    }
                } catch (Exception e) {
                    txHandle.markRollback();
                    logger.error("报表反审核异常", e);
                    return FpmOperateResult.error(e.toString());
                }
            }

            return FpmOperateResult.success();
        }
    }

    /**
     * Reverses a main-table audit for the report and every sub report found by querySubReportId.
     * The parent summary org is resolved from the sum-plan config for the report's system and
     * period type. A failure result is returned before any status SQL runs.
     */
    private FpmOperateResult<Void> mainReportUnAudit(Report report, FundPlanSystem fundPlanSystem) {
        try (IFpmTraceSpan auditSpan = IFpmTracer.getInstance().createSpan(String.format("%s-%s"
                , ReportBizService.class.getSimpleName(), "mainReportUnAudit"))) {
            auditSpan.addTag("mainReportUnAudit-querySubReport");
            List<Long> subReportIdS = reportRepo.querySubReportId(report.getId());
            List<Report> subReports = new ArrayList<>(16);
            if (!EmptyUtil.isEmpty(subReportIdS)) {
                subReports = reportRepo.loadReport(new HashSet<>(subReportIdS));
            }
            auditSpan.addTag("mainReportAudit-bizHandle");
            // The first company member must be an OrgMember; it is the org whose parent summary
            // org is looked up.
            OrgMember reportOrg = (OrgMember) report.getCompanyMemberList().get(0);
            SumPlanParamConfig sumPlanParamConfig = sumPlanRepository.loadSumConfigBySystem(report.getSystemId(), report.getReportPeriodType().getReportPeriodId());
            OrgMember sumOrgMember = SumPlanRelationHelper.getParentSumOrg(reportOrg, sumPlanParamConfig, fundPlanSystem);
            //主表及其子表全部置为失效
            ReportStatus finalStatus = ReportStatus.DISABLE;
            String reportMainDataUpdateSql = "update t_fpm_reportdatamain set feffectflag =? where fid=?";
            String reportUpdateSql = "update t_fpm_report set fplanstatus=? where fid=?";
            List<Object[]> mainDataExeParams = new LinkedList<>();
            List<Object[]> dataExeParams = new LinkedList<>();
            mainDataExeParams.add(new Object[]{"0", report.getId()});
            dataExeParams.add(new Object[]{finalStatus.getVal(), report.getId()});
            // The in-memory models are updated as well, so the objects later passed to
            // cancelSumPlanReportUpper already carry the disabled state.
            report.setReportStatus(finalStatus);
            report.getReportDataList().forEach(item -> item.setEffectFlag(false));
            for (Report subReport : subReports) {
                mainDataExeParams.add(new Object[]{"0", subReport.getId()});
                dataExeParams.add(new Object[]{finalStatus.getVal(), subReport.getId()});
                subReport.setReportStatus(finalStatus);
                subReport.getReportDataList().forEach(item -> item.setEffectFlag(false));
            }
            auditSpan.addTag("mainReportUAudit-loadInoutColl");
            Set<Long> reportIdS = new HashSet<>();
            reportIdS.add(report.getId());
            reportIdS.addAll(subReports.stream().map(Report::getId).collect(Collectors.toList()));
            if (sumOrgMember != null) {
                //有上报部门，则需要逆向汇总
                List<Report> reportList = new ArrayList<>(reportIdS.size());
                reportList.add(report);
                reportList.addAll(subReports);
                auditSpan.addTag("mainReportAudit-sumOrgSum");
                ReportQDTO reportQDTO = new ReportQDTO();
                reportQDTO.setReportOrgId(sumOrgMember.getId());
                // The period filter comes from the report's first period member, not from
                // FpmContext.
                reportQDTO.setReportPeriodId(((PeriodMember) report.getPeriodMemberList().get(0)).getId());
                reportQDTO.setReportPlanType(ReportPlanType.SUMPLAN);
                auditSpan.addTag("mainReportAudit-loadSumOrgData");
                List<Report> sumPlanReportList = reportRepo.loadReportWithAllDimensionByParam(reportQDTO);
                if (!EmptyUtil.isEmpty(sumPlanReportList)) {
                    List<SumPlanReport> finalSumPlanReportList = sumPlanReportList.stream().map(item -> (SumPlanReport) item).collect(Collectors.toList());
                    auditSpan.addTag("mainReportAudit-sumPlanReportSum");
                    FpmOperateResult<SumPlanUpdateInfo> sumPlanResult = sumPlanService.cancelSumPlanReportUpper(reportList, finalSumPlanReportList.get(0), fundPlanSystem);
                    // Returning here leaves the database statuses unchanged; unAuditReport then
                    // marks the transaction for rollback.
                    if (!sumPlanResult.isSuccess()) {
                        return FpmOperateResult.error(sumPlanResult.getMessageList());
                    }
                    sumPlanDataService.batchSaveSumPlanUpdateInfo(sumPlanResult.getData());
                }
            }
            auditSpan.addTag("mainReportAudit-db");
            // Flags and statuses are written only after the reverse roll-up has succeeded or been
            // skipped.
            DB.executeBatch(DBRouteConst.TMC, reportMainDataUpdateSql, mainDataExeParams);
            DB.executeBatch(DBRouteConst.TMC, reportUpdateSql, dataExeParams);
            //无上报组织时同步报表数据
            if (sumOrgMember == null) {
                shrekReportDataService.syncReport(report.getId());
            }
            // All collected report ids, main and sub, have their in/out collection status
            // reverted.
            iInOutCollectSaveService.updateInOutCollectStsByReportUnAudit(reportIdS);
            auditSpan.addTag("mainReportUAudit-handleInoutColl");
        }
        return FpmOperateResult.success();
    }

    @Override
    public FpmOperateResult unSubmitReport(Report report, ReportOpType opType) {
        if (ReportOpType.SERVICE.getNumber().equals(opType.getNumber())) {
            reportRepo.unSubmit(report.getId());
        }
        return FpmOperateResult.success();
    }

}
