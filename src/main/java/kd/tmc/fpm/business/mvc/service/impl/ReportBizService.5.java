/*
 * Builds, fills and saves fund-plan reports and copies a child table's amounts up to its parent
 * (main) table. saveReport runs a fixed pipeline inside one transaction: replaceMainTableData
 * loads the stored detail-input plan rows into a main table, then the report formulas, the
 * pre/actual amounts, tree restoration and difference checks run, then sumDataToParent writes the
 * child's totals into the parent report, and only then is the report itself saved. smartGetVal
 * turns a bill match rule into a business-bill query, maps the matched bills into report data, and
 * then runs almost the same save pipeline. createReportData fills a new report in order: rolled
 * data and auto-planned amounts, then reference-period data, then empty cells.
 */
package kd.tmc.fpm.business.mvc.service.impl;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.TextProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.dataproc.query.IMatchRuleBizBillQueryService;
import kd.tmc.fpm.business.dataproc.query.IReportDataQueryService;
import kd.tmc.fpm.business.dataproc.query.MatchRuleBizBillQParam;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryObject;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryResult;
import kd.tmc.fpm.business.dataproc.save.IDataSaveService;
import kd.tmc.fpm.business.dataproc.save.IInOutCollectSaveService;
import kd.tmc.fpm.business.dataproc.save.IReportDataSaveService;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.MatchPropType;
import kd.tmc.fpm.business.domain.enums.ReportInputType;
import kd.tmc.fpm.business.domain.enums.TemplateMetricType;
import kd.tmc.fpm.business.domain.formula.ReportTreeNodeFormulaManager;
import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.BillMatchRule;
import kd.tmc.fpm.business.domain.model.control.MatchMapping;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.MetricMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateAccountSetting;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.domain.service.IReportService;
import kd.tmc.fpm.business.helper.MatchRuleHelper;
import kd.tmc.fpm.business.helper.ReportHelper;
import kd.tmc.fpm.business.helper.TemplateInfoHelper;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.mvc.repository.dto.ReportNeedPropDTO;
import kd.tmc.fpm.business.mvc.service.IReportBizService;
import kd.tmc.fpm.business.mvc.service.calculate.ReportCalculateService;
import kd.tmc.fpm.business.mvc.service.dto.BizBillInReportDTO;
import kd.tmc.fpm.business.mvc.service.dto.ReportCalculateDTO;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.common.utils.FpmAssertUtil;

public class ReportBizService implements IReportBizService {

    private static Log logger = LogFactory.getLog(ReportBizService.class);

    /**
     * 报表仓储服务
     */
    private IReportRepository reportRepo = FpmServiceFactory.getBizService(IReportRepository.class);
    /**
     * 报表服务
     */
    private IReportService reportService = FpmServiceFactory.getBizService(IReportService.class);
    /***
     * 报表数据查询服务
     */
    private IReportDataQueryService reportDataQueryService = FpmServiceFactory.getBizService(IReportDataQueryService.class);

    /**
     * Persists report data. It saves both the current report and, through sumDataToParent, the
     * parent report's rows under the parent's system id.
     */
    private IReportDataSaveService reportDataSaveService;

    /**
     * Runs a parameterised update and checks its result; here it serves only the zero-report flag
     * update.
     */
    private IDataSaveService dataSaveService;

    /**
     * Computes the pre/actual amounts of a report during saveReport, after the formulas have been
     * calculated.
     */
    private ReportCalculateService preActAmountCalculateService;

    /**
     * Fetches the business bills that satisfy the query parameter built in smartGetVal.
     */
    private IMatchRuleBizBillQueryService matchRuleBizBillQueryService;

    /**
     * Stores the link between a report and the bills that supplied its data, keyed by bill id.
     */
    private IInOutCollectSaveService iInOutCollectSaveService;

    /**
     * 更新零报
     *
     * @param reportId 报表id
     * @param zeroReport 是否零报
     */
    private void updateZeroReport(Long reportId, boolean zeroReport) {
        // The binder lambda gets each id from the single-element list and must add values in
        // placeholder order: the flag first ("1" for a zero report, otherwise "0"), then the id
        // for the where clause.
        dataSaveService.updateAndCheckResult(() -> "update t_fpm_report set fzeroreport=? where fid= ?", Collections.singletonList(reportId), (t, d) -> {
            d.add(zeroReport ? "1" : "0");
            d.add(t);
        });
    }

    /**
     * 创建报表数据。1、滚动取数；2、自动分配计划；3、参照期间取数；4、生成空数据；
     * @param report 报表
     * @param system 体系
     */
    private void createReportData(Report report, FundPlanSystem system) {
        // 滚动取数与自动分配计划金额
        loadRollDataAndAutoPlanAmt(report, system);
        //判断是否需要取参照期间数据
        if(Objects.nonNull(report.getReferencePeriodMember())){
            // Reference-period data is loaded only when the report has a reference period member,
            // and always after rolled data. Empty report data is generated last, once both sources
            // have been applied.
            loadReferencePeriodReportData(system, report);
        }
        // 生成空的报表数据
        reportService.genEmptyReportData(report, system);
    }
    /***
     * 保存报表数据
     * @param report 报表
     * @param system 体系
     * @return FpmOperateResult
     */
    @Override
    public FpmOperateResult<Boolean> saveReport(Report report, FundPlanSystem system) {
        logger.info(String.format("报表保存，%s", report.getId()));
        // The try-with-resources closes the handle on every path. Any work done inside, including
        // the parent table save in sumDataToParent, commits or rolls back as one unit.
        try (TXHandle tx = TX.required()) {
            try {
                // 用存量数据替换主表明细录入数据
                replaceMainTableData(report, system);
                // 计算公式及指标公式
                reportService.calculateReport(report, system);
                // 计算实录预实发生数
                calculatePreAmount(report, system);
                // 还原树状节点数据和计算公式
                reportService.reBuildReportData(report, system);
                // 校验差额与批注
                ReportHelper.checkReportDataAmt(report);
                // 汇总子表数据到主表
                sumDataToParent(report, system);
                // 保存报表数据
                return reportDataSaveService.saveReportData(report);
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                // Marking rollback also undoes the parent report rows written earlier in this
                // transaction. The failure goes back to the caller as an error result instead of
                // being rethrown.
                tx.markRollback();
                return FpmOperateResult.error(e.getMessage());
            }
        }
    }

    /**
     * 计算实录的预实发生数
     * @param report 报表
     * @param system 体系
     */
    private void calculatePreAmount(Report report, FundPlanSystem system){
        // Wraps the report and system for the pre/actual calculation, which changes the report's
        // data in place.
        ReportCalculateDTO reportCalculateDTO = new ReportCalculateDTO();
        reportCalculateDTO.setReport(report);
        reportCalculateDTO.setSystem(system);
        preActAmountCalculateService.calculateReport(reportCalculateDTO);
    }

    /**
     * 将子表（当前表）的明细金额汇总到主表（父表）中
     *
     * @param report 当前报表
     * @param system 所属体系
     */
    private void sumDataToParent(Report report, FundPlanSystem system) {
        // 主表不需要汇总
        if (report.getTemplate().isMainTable()) {
            // A main table has no parent to sum into.
            return;
        }
        // 查询关联的父表
        Long parentReportId = reportRepo.queryParentReportId(report.getId());
        // The assertion uses a localised message when no parent report is linked to this child
        // report.
        FpmAssertUtil.isNotNull(parentReportId, ResManager.loadKDString("未找到关联的主表", "ReportBizService_17", "tmc-fpm-business" ));
        ReportNeedPropDTO propDTO = new ReportNeedPropDTO();
        // 只加载父报表
        Set<Long> reportIdSet = new HashSet<>(1);
        reportIdSet.add(parentReportId);
        propDTO.setNeedTemplate(true);
        propDTO.setNeedCompanyMember(true);
        propDTO.setNeedPeriodMember(true);
        // Only the parent id is requested, so the first element is the parent. Only its template,
        // company member and period member are loaded alongside the report.
        Report parentReport = reportRepo.loadSimpleReport(reportIdSet, propDTO).get(0);
        FpmAssertUtil.isNotNull(parentReport, ResManager.loadKDString("未找到关联的主表", "ReportBizService_17", "tmc-fpm-business" ));
        // Captured before the data list is swapped, so the restore step after summing knows
        // whether the list was empty to begin with.
        boolean subDataEmpty = EmptyUtil.isEmpty(report.getReportDataList());
        // 子表数据为空时，加载库中子表数据并清空金额，使主表对应数据随之清空
        if(subDataEmpty) {
            // With no rows in memory, the child's stored rows are read back and their amounts
            // cleared. For example, a stored child cell of 100 is sent up as 0, so the parent
            // drops those 100 instead of keeping them.
            ReportDataQueryObject queryObject = new ReportDataQueryObject();
            queryObject.setReportIdS(Collections.singletonList(report.getId()));
            queryObject.setMainTable(false);
            List<ReportDataQueryResult> subReportDataResults = reportDataQueryService.queryReportData(queryObject);
            if (!EmptyUtil.isEmpty(subReportDataResults)) {
                List<ReportData> subReportDataList = ReportHelper.convert(subReportDataResults);
                subReportDataList.forEach(ReportData::clearAmt);
                report.setReportDataList(subReportDataList);
                logger.info("summarySubData2Main 子表数据清空，清空主表数据");
            }
        }
        reportService.sumToParent(parentReport, report, system);
        if(subDataEmpty){
            // The cleared rows were only needed for summing. The child goes back to an empty data
            // list so later steps see what the caller passed in.
            report.setReportDataList(new ArrayList<>(0));
        }
        // 校验差额与批注
        ReportHelper.checkReportDataAmt(parentReport);
        // Only the parent's data list is saved here, inside the caller's transaction.
        reportDataSaveService.saveReportData(parentReport.getReportDataList(), parentReport.getSystemId());
    }

    /**
     * 树状表主表处理
     *
     * @param report 树状主表
     * @param system 主表体系
     */
    private void replaceMainTableData(Report report, FundPlanSystem system) {
        // Only a main (tree) table is replaced from stored data.
        if (!report.getTemplate().isMainTable()) {
            return;
        }
        Dimension subjectDim = system.getMainDimensionByDimType(DimensionType.SUBJECTS);
        ReportTemplate template = report.getTemplate();
        List<TemplateAccountSetting> accountSettings = template.getAccountSettings();
        // 设置查询预算科目条件，预算科目条件设置为明细录入的预算科目成员
        List<List<Object>> dimValList = new ArrayList<>();
        // Only subject members whose account setting is DETAIL_INPUT are queried. Other input
        // types keep their in-memory values.
        List<Object> subjectIds = accountSettings.stream().filter(item -> ReportInputType.DETAIL_INPUT == item.getInputType()).map(TemplateAccountSetting::getAccountMemId).collect(Collectors.toList());
        if(EmptyUtil.isEmpty(subjectIds)){
            // 不存在明细格则不需要替换
            return;
        }
        // The value lists line up with the dimension list by position: one list of subject ids for
        // the single subject dimension.
        dimValList.add(subjectIds);

        ReportDataQueryObject queryObject = new ReportDataQueryObject();
        queryObject.setReportIdS(Collections.singletonList(report.getId()));
        queryObject.setDimIdList(Collections.singletonList(subjectDim));
        queryObject.setDimValList(dimValList);
        queryObject.setMainTable(true);
        queryObject.setSplit(true);
        queryObject.setNeedDimIfValueIsNotEmpty(true);
        // 查询主表数据，限定为模板上的度量成员范围
        TemplateDim metricTplDim = template.getMetricTplDim();
        if (EmptyUtil.isNoEmpty(metricTplDim)) {
            // Without a metric template dimension, the query has no metric member restriction.
            queryObject.setMetricMemberScope(metricTplDim.getMemberScope());
        }
        List<ReportDataQueryResult> reportDataQueryResults = reportDataQueryService.queryReportData(queryObject);

        //1.数据为空，不需要后续替换处理
        if (EmptyUtil.isEmpty(reportDataQueryResults)) {
            return;
        }
        //2.重构树状
        report.getIndexTree(system);
        // 实际有效的存量数据
        List<ReportData> dbRDList = ReportHelper.convert(reportDataQueryResults);
        // 过滤出预算金额
        Dimension metricDim = system.getMainDimensionByDimType(DimensionType.METRIC);
        // Throws NoSuchElementException if the metric dimension has no member of type PLANAMT, so
        // every system must define one.
        MetricMember metricMember = metricDim.getAllDimMemberList().stream().map(item -> (MetricMember) item)
                .filter(item -> TemplateMetricType.PLANAMT == item.getTemplateMetricType())
                .findFirst().get();
        // Keeps only stored plan-amount rows that are not auxiliary info.
        dbRDList = dbRDList.stream().filter(item -> item.getDimValList().contains(metricMember.getId())).filter(item -> !item.isAuxiliaryInfo()).collect(Collectors.toList());
        // Tree node rows are found among the stored rows. Their ids are then removed from the
        // in-memory list, so template tree nodes are replaced and not kept twice.
        List<ReportData> treeNodeDataList = report.getTreeNodeDataList(dbRDList);
        // 排除树节点数据后的报表数据
        Set<Long> treeNodeDataIdSet = treeNodeDataList.stream().map(ReportData::getId).collect(Collectors.toSet());
        List<ReportData> filterReportData = report.getReportDataList().stream().filter(item -> !treeNodeDataIdSet.contains(item.getId())).collect(Collectors.toList());
        // 用存量数据覆盖模板的预算科目
        report.clearTreeNodeData(dbRDList);
        report.mountReportData(dbRDList);
        // The merge removes in-memory rows that share an id with a stored row, then appends the
        // stored rows. Example: in-memory ids {1,2,3}, tree-node ids {2}, stored ids {3,4}:
        // filtering gives {1,3}, removing gives {1}, and the result is {1,3,4}.
        Set<Long> needRemoveSet = dbRDList.stream().map(ReportData::getId).collect(Collectors.toSet());
        filterReportData.removeIf(rd -> needRemoveSet.contains(rd.getId()));
        filterReportData.addAll(dbRDList);
        report.setReportDataList(filterReportData);

        // 3.初始化新增明细行的公式
        ReportTreeNodeFormulaManager formulaManager = report.getFormulaManager(system);
        // Formulas are set up for the tree nodes of the newly mounted stored rows, so added detail
        // lines take part in calculation.
        formulaManager.updateData(report.getTreeNodeList(dbRDList));
    }

    /**
     * Builds the bill query from the rule's mappings, maps the matched bills into the report, and
     * saves the report, its bill links and the parent totals in one transaction. A failure before
     * the save returns early with nothing written.
     */
    @Override
    public FpmOperateResult<Void> smartGetVal(BillMatchRule matchRule, Report report, FundPlanSystem system, List<TemplateDim> tplDimList, boolean isSyncPlanAmt) {
        logger.info("计划编制-智能取值");
        report.getId();

        // 科目范围由模板中明细录入的科目决定
        List<Long> subjectMemberScope = TemplateInfoHelper.getManualInputSubjectMemberIds(report.getTemplate());
        // With no manually entered subjects there is nothing to fill. A success message is
        // returned and nothing is saved.
        if (EmptyUtil.isEmpty(subjectMemberScope)) {
            FpmOperateResult<Void> success = FpmOperateResult.success();
            success.setSuccessMessage(ResManager.loadKDString("执行成功，对应计划编制表没有需要手工填报的计划科目。","ReportBizService_12","tmc-fpm-business"));
            return success;
        }

        MatchRuleBizBillQParam matchRuleBizBillQParam = new MatchRuleBizBillQParam();
        matchRuleBizBillQParam.setEntityType(matchRule.getEntityType());
        matchRuleBizBillQParam.setBaseCondition(matchRule.getApplyCondition());
        // These maps are empty here and are filled per mapping in the loop below, because the
        // parameter holds the same instances.
        Map<String,List<Object>> bizPropNameAndVal = new HashMap<>(16);
        Map<String,MatchPropType> bizPropAndPropType = new HashMap<>(16);
        matchRuleBizBillQParam.setBizPropNameAndVal(bizPropNameAndVal);
        matchRuleBizBillQParam.setBizPropAndPropType(bizPropAndPropType);
        matchRuleBizBillQParam.setBizPropAndDimMemberMapping(new HashMap<>(8,1));
        matchRuleBizBillQParam.setBizPropAndAssistBizProp(new HashMap<>(8,1));
        matchRuleBizBillQParam.setBizPropDimMemberMappingOptionalValMap(new HashMap<>(8,1));

        List<String> otherQueryPropS = new ArrayList<>(1);
        matchRuleBizBillQParam.setOtherQueryPropS(otherQueryPropS);

        //维度映射（维度的ID-属性的name）
        List<Dimension> dimList = system.getDimList();
        // Collectors.toMap throws IllegalStateException on a duplicate key. Dimension ids,
        // template dimension ids and mapping dimension ids must each be unique.
        Map<Long,Dimension> dimMap = dimList.stream().collect(Collectors.toMap(Dimension::getId, Function.identity()));
        Map<Long, TemplateDim> tplDimMap = tplDimList.stream().collect(Collectors.toMap(TemplateDim::getDimensionId, Function.identity()));
        List<MatchMapping> mappings = matchRule.getMappings();

        // 排除掉没有业务字段的
        mappings = mappings.stream().filter(item -> EmptyUtil.isNoEmpty(item.getBizProp())).collect(Collectors.toList());

        Map<Long,String> dimAndPropMap = mappings.stream().collect(Collectors.toMap(MatchMapping::getDimId,MatchMapping::getBizProp));

        // Stays empty if no mapping targets a plan-amount dimension.
        String amtFiled = "";// 金额字段
        for(MatchMapping mapping : mappings){
            Dimension currDim = dimMap.get(mapping.getDimId());
            // Each mapping's dimension must exist in the system. The amount field is handled
            // before the template check, so it is queried even when its dimension is not on the
            // template.
            if(currDim.getDetailDimType() == DetailDimType.PLAN_AMOUNT){
                //设置金额字段查询条件
                amtFiled = mapping.getBizProp();
                otherQueryPropS.add(amtFiled);
                continue;
            }
            TemplateDim templateDim = tplDimMap.get(mapping.getDimId());
            if (templateDim == null) {
                // 为null表示没有在报表维度栏体现，无需后续处理
                continue;
            }
            String bizProp = mapping.getBizProp();
            List<Long> memberScopeTemp = templateDim.getMemberScope();
            if (currDim.getDimType() == DimensionType.SUBJECTS) {
                // Subject filters use the manually entered subjects, not the template's member
                // scope.
                memberScopeTemp = subjectMemberScope;
            }
            // Copied into an effectively final variable so the lambdas below can use it.
            List<Long> memberScope = memberScopeTemp;
            List<Object> memberObjScope = memberScope.stream().map(item->(Object)item).collect(Collectors.toList());

            // 单据中记录的明细维度值，不在筛选条件内，作为被汇总的条件；剩下的作为筛选条件
            if (templateDim.getDimType() == DimensionType.DETAILDIM) {
                // Detail-dimension values are fetched as extra fields and not used as filters, so
                // bills differing only there are summed together.
                otherQueryPropS.add(bizProp);
                continue;
            }

            // 按字段类型构建期间条件
            if(currDim.getDimType() == DimensionType.PERIOD){
                // The field's metadata type decides the filter value form. Any other field type
                // keeps the member ids.
                IDataEntityProperty property = new MatchRuleHelper().getFieldType(mapping.getBizProp(),matchRule.getEntityType());
                List<PeriodMember> periodMemberList = currDim.getAllDimMemberList().stream()
                        .filter(item -> memberScope.contains(item.getId()))
                        .map(item -> (PeriodMember) item)
                        .collect(Collectors.toList());
                if(property instanceof DateProp){   //时间字段
                    // A date field is filtered by one range from the earliest start to the latest
                    // end. Example: periods Jan 1–31 and Feb 1–28 give [Jan 1, Feb 28]. The get()
                    // throws if no period member is in scope.
                    Date startDate = periodMemberList.stream().map(PeriodMember::getStartDate).min(Date::compareTo).get();
                    Date endDate = periodMemberList.stream().map(PeriodMember::getEndDate).max(Date::compareTo).get();
                    memberObjScope = new ArrayList<>(2);
                    memberObjScope.add(startDate);
                    memberObjScope.add(endDate);
                }else if (property instanceof TextProp){//文本
                    memberObjScope = periodMemberList.stream().map(DimMember::getName).collect(Collectors.toList());
                }else if (property instanceof BasedataProp){//基础资料
                    memberObjScope = periodMemberList.stream().map(DimMember::getNumber).collect(Collectors.toList());
                }

            } else if (mapping.getMatchPropType() == MatchPropType.NAME) {
                // Name or number matching compares member names or numbers. Any other match type
                // keeps the raw member ids.
                memberObjScope = currDim.getAllDimMemberList().stream().filter(item->memberScope.contains(item.getId())).map(DimMember::getName).collect(Collectors.toList());
            } else if (mapping.getMatchPropType() == MatchPropType.NUMBER) {
                memberObjScope = currDim.getAllDimMemberList().stream().filter(item->memberScope.contains(item.getId())).map(DimMember::getNumber).collect(Collectors.toList());
            }

            // If two mappings share a business field, the later mapping overwrites the earlier
            // filter and type.
            bizPropNameAndVal.put(bizProp,memberObjScope);

            bizPropAndPropType.put(bizProp,mapping.getMatchPropType());

            //设置维度对应关系
            if(Objects.nonNull(mapping.getDimMapping())){
                // With a member mapping, the in-scope member ids are stored as the allowed values
                // of that mapping.
                matchRuleBizBillQParam.getBizPropAndDimMemberMapping().put(bizProp,mapping.getDimMapping());
                matchRuleBizBillQParam.getBizPropDimMemberMappingOptionalValMap().put(bizProp,memberScope);
            }
            if(EmptyUtil.isNoEmpty(mapping.getAssistBizProp())){
                matchRuleBizBillQParam.getBizPropAndAssistBizProp().put(bizProp,mapping.getAssistBizProp());
            }
        }

        //2.查询业务单据信息
        logger.info("计划编制-智能取值-查询业务单据信息");
        List<BillBizInfo> billBizInfoS = matchRuleBizBillQueryService.queryBillBizInfoS(matchRuleBizBillQParam);

        //report中的实录汇总，以单据为口径（每个单据数据一行）
        Map<Long,List<ReportData>> bizBillAndRDMap = new HashMap<>();
        logger.info("计划编制-智能取值-业务单据数量：{}",EmptyUtil.isEmpty(billBizInfoS)?0:billBizInfoS.size());
        if(!EmptyUtil.isEmpty(billBizInfoS)){
            BizBillInReportDTO bizBillInReportDTO = new BizBillInReportDTO();
            bizBillInReportDTO.setReport(report);
            bizBillInReportDTO.setMappings(mappings);
            bizBillInReportDTO.setDimList(dimList);
            bizBillInReportDTO.setTplDimList(tplDimList);
            bizBillInReportDTO.setDimAndPropMap(dimAndPropMap);
            bizBillInReportDTO.setBizBillAndRDMap(bizBillAndRDMap);
            bizBillInReportDTO.setDimMap(dimMap);
            bizBillInReportDTO.setBillBizInfoS(billBizInfoS);
            bizBillInReportDTO.setAmtFiled(amtFiled);
            bizBillInReportDTO.setSyncPlanAmt(isSyncPlanAmt);
            bizBillInReportDTO.setSystem(system);

            FpmOperateResult<Void> mappingReportDataResult = bizBillInReport(bizBillInReportDTO);
            // A mapping failure returns before the report is touched in the database.
            if(!mappingReportDataResult.isSuccess()){
                return mappingReportDataResult;
            }
        }
        logger.info("计划编制-智能取值-取数的单据量：{}",bizBillAndRDMap.size());
        // With no bill supplying data, the post-processing still runs with an empty bill set.
        if(EmptyUtil.isEmpty(bizBillAndRDMap.keySet())){
            // 都没有单据数据，调用智能取值后处理
            afterSmartGelReportData(report, Collections.EMPTY_SET, system);
        }

        // The tree is rebuilt so that nodes reflect the rows added from bills.
        report.rebuildTree(system);
        // 执行成功，修改记录
        if(Objects.isNull(report.getInitFlag())||!report.getInitFlag()){
            report.setInitFlag(Boolean.TRUE);
        }
        // The current request user is recorded as the informant.
        report.setInformantErId(RequestContext.get().getCurrUserId());
        report.setInformanStr(RequestContext.get().getUserName());

        // Same pipeline as saveReport, except the bill links are saved first and no pre/actual
        // calculation runs. The save result is not checked, so success is returned unless an
        // exception is thrown.
        try (TXHandle h = TX.required()) {
            try {
                //5.保存关联信息
                iInOutCollectSaveService.saveOrUpdateReportRelation(report,bizBillAndRDMap);

                // 用存量数据替换主表明细录入数据
                replaceMainTableData(report, system);
                reportService.calculateReport(report, system);
                // 还原公式与公式指标
                reportService.reBuildReportData(report, system);
                // 校验差额与批注
                ReportHelper.checkReportDataAmt(report);
                // 汇总子表数据到主表
                sumDataToParent(report, system);

                // 保存报表数据
                reportDataSaveService.saveReportData(report);
            } catch (Exception e) {
                // Rollback also discards the saved bill links and any parent report rows written
                // above.
                h.markRollback();
                logger.error("智能取值保存入库异常",e);
                return FpmOperateResult.error(e.getMessage());
            }
        }

        return FpmOperateResult.success();
    }

}
