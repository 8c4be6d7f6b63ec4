/*
 * Loads a fund plan report with its data and reshapes that data into the form used for display and
 * calculation. The public load path reads the report and its plan system, adds roll data when the
 * report is not an initial report, folds detail-input rows into one row per dimension combination,
 * and can split metrics. Private helpers gather the reference period's data for the same
 * organisation and system. That data is summed per dimension combination, turned into
 * opening-balance rows for the first period, and joined by the reference period's auxiliary rows.
 * The repositories are shared fields, and most helpers change the report's own data list in place.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.dataproc.query.IReportDataQueryService;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryObject;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryResult;
import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ReportInputType;
import kd.tmc.fpm.business.domain.enums.ReportPlanType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.OrgMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.index.DimensionIndexTree;
import kd.tmc.fpm.business.domain.model.index.node.TreeNode;
import kd.tmc.fpm.business.domain.model.report.MetricHeader;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.sumplan.EvalDimensionCombination;
import kd.tmc.fpm.business.domain.model.template.AuxiliaryField;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateAccountSetting;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.model.template.TemplateReportType;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.helper.ReportHelper;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.mvc.repository.dto.ReportQDTO;
import kd.tmc.fpm.business.mvc.service.IReportBizService;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.business.utils.DimensionInfoHelper;
import kd.tmc.fpm.business.utils.MetricValueUtils;
import kd.tmc.fpm.common.bean.DimensionInfoBean;

/**
 * Holds no per-call state beyond the shared service references, so each method works only on the
 * report and system passed to it.
 */
public class ReportBizService implements IReportBizService {
	
	private static Log logger = LogFactory.getLog(ReportBizService.class);
	
    /**
     * The repositories and query service are looked up once per instance through the service
     * factory and are used by all load and query helpers below.
     */
    private IDimensionRepository dimRepo = FpmServiceFactory.getBizService(IDimensionRepository.class);
    private IReportRepository reportRepo = FpmServiceFactory.getBizService(IReportRepository.class);
    private IReportDataQueryService reportDataQueryService = FpmServiceFactory.getBizService(IReportDataQueryService.class);
    
    /**
     * Splits metric values only when the report asks for it. Auxiliary rows are set aside and
     * appended back unchanged at the end. With queryRefData, current-period rows and
     * reference-period rows are split on separate paths and then joined.
     */
    private void trySplitReportData(Report report, boolean queryRefData){
        if (report.needSplit()) {
            ReportTemplate template = report.getTemplate();
            List<ReportData> reportDataList = new ArrayList<>(report.getReportDataList());
            // 附属信息的数据不拆分
            List<ReportData> auxiliaryReportDataList = reportDataList.stream().filter(ReportData::isAuxiliaryInfo).collect(Collectors.toList());
            // 需要拆分的报表数据
            List<ReportData> amtReportDataList = reportDataList.stream().filter(item -> !item.isAuxiliaryInfo()).collect(Collectors.toList());
            // The report's list is swapped to amount rows only, because the report-level split
            // works on the report's current list and must not see auxiliary rows.
            report.setReportDataList(amtReportDataList);

            if (queryRefData) {
                // 1、先只保留原报表数据中非参考年月的数据
                List<ReportData> currentPeriodReportData = amtReportDataList.stream().filter(item -> !item.getDimValByDimType(DimensionType.PERIOD).equals(report.getReferencePeriodMember().getId())).collect(Collectors.toList());
                // Reference-period rows are removed here so that the report-level split below
                // handles only the current periods. They are split separately afterwards.
                report.setReportDataList(currentPeriodReportData);
            }

            // 先拆分原报表数据
            MetricValueUtils.splitMetric(report);
            // Reference rows are taken again from the full amount list, since the report's list
            // now holds only current-period rows.
            if (queryRefData) {
                // 拆分 参考年月 的数据
                List<ReportData> refReportData = amtReportDataList.stream().filter(item -> item.getDimValByDimType(DimensionType.PERIOD).equals(report.getReferencePeriodMember().getId())).collect(Collectors.toList());
                // Metric ids come from the reference positions of every template report type whose
                // id equals the report's period type id. An empty list is passed as is to the
                // split.
                List<Long> metricIdList =
                        template.getReportTypeList().stream().filter(rt ->
                                        Objects.equals(rt.getReportTypeId(), report.getReportPeriodType().getReportPeriodId()))
                                .map(TemplateReportType::getReferencePosList).flatMap(Collection::stream)
                                .map(DimMember::getId).collect(Collectors.toList());
                List<ReportData> newReportDataList = MetricValueUtils.splitMetric(refReportData,report.getTemplate(), metricIdList);
                // Adds to the report's list in place, so that list must be modifiable after
                // splitting.
                report.getReportDataList().addAll(newReportDataList);
            }
            // Auxiliary rows are appended last, after every split, so they are never split.
            report.getReportDataList().addAll(auxiliaryReportDataList);
        }
    }

    /**
     * Collapses all main-table rows whose subject uses detail input into one row per dimension
     * combination, found through the unsplit index tree. Secondary tables and empty data lists
     * return with no change. The merged row keeps the dimensions of the first row in its tree node
     * and holds the sum of each amount.
     */
    private void mergeDetailInputReportData(FundPlanSystem system, Report report) {
        if(!report.getTemplate().isMainTable()){
            // 副表无需进行明细数据的合并
            return;
        }
        List<ReportData> reportDataList = report.getReportDataList();
        if (EmptyUtil.isEmpty(reportDataList)) {
            return;
        }
        // Subject values are read by the id of the system's main subject dimension. A row without
        // a value for that dimension is never merged.
        Dimension subjectDim = system.getMainDimensionByDimType(DimensionType.SUBJECTS);
        // 非拆分前的索引树
        DimensionIndexTree indexTree = report.getIndexTree(system, false);
        ReportTemplate template = report.getTemplate();
        List<TemplateAccountSetting> accountSettings = template.getAccountSettings();
        // 拆分前的明细输入科目
        Set<Long> detailInputSubjects = accountSettings.stream().filter(item -> ReportInputType.DETAIL_INPUT == item.getInputType())
                .map(TemplateAccountSetting::getAccountMemId).collect(Collectors.toSet());
        // 拆分前需要合并的明细数据
        List<ReportData> detailInputRdList = reportDataList.stream().filter(item -> !item.isAuxiliaryInfo()).filter(item -> {
            // The subject value is cast to Long, so subject members must be stored as Long ids.
            Object subjectMemId = item.getDimValByDimensionId(subjectDim.getId());
            if (subjectMemId == null) {
                return false;
            }
            return detailInputSubjects.contains((Long) subjectMemId);
        }).collect(Collectors.toList());
        
        // 所有维度组合 去重
        Set<DimensionInfoBean> dimBeanList = detailInputRdList.stream()
                .map(rd -> DimensionInfoHelper.getDimensionInfoBean(rd, template)).collect(Collectors.toSet());
        
        // 拷贝一份现有的数据，后面用于操作合并后的数据
        Set<ReportData> reportDataSet = Collections.synchronizedSet(new HashSet<>(reportDataList));
        // The keys are processed in parallel, which is why the working set is a synchronized set.
        // Each key removes its own rows and adds one sum. For example, two rows with plan amounts
        // 100 and 50 in one node become one row with plan amount 150.
        dimBeanList.parallelStream().forEach(dimensionInfoBean -> {
            TreeNode treeNode = indexTree.find(dimensionInfoBean);
            if(treeNode == null || EmptyUtil.isEmpty(treeNode.getDataList())) {
                logger.info("ReportBizService treeNode is null or dataList is empty");
                return;
            }
            List<Object> dataList = treeNode.getDataList();
            // The first row is copied for its dimensions and then its amounts are cleared, so the
            // loop below adds each row exactly once, the first row included.
            ReportData sumReportData = new ReportData((ReportData) dataList.get(0));
            sumReportData.clearAmt();
            // 需要合并的数据进行合并
            dataList.forEach(item -> {
                ReportData reportData = (ReportData) item;
                sumReportData.addPlanAmt(reportData.getPlanAmt());
                sumReportData.addActAmt(reportData.getActAmt());
                sumReportData.addLockAmt(reportData.getLockAmt());
                sumReportData.addPlanReferenceAmt(reportData.getPlanReferenceAmt());
                sumReportData.addReportPlanAmt(reportData.getReportPlanAmt());
                sumReportData.addOriginalPlanAmt(reportData.getOriginalPlanAmt());
                // 原始数据删除
                reportDataSet.remove(reportData);
            });
            // 合并后的数据归入原始数据
            reportDataSet.add(sumReportData);
        });
        // The list is rebuilt from a set, so the original row order is not kept.
        report.setReportDataList(new ArrayList<>(reportDataSet));
        // The cached index tree was built from the old rows, so it is dropped to make later
        // lookups rebuild it from the merged list.
        report.clearIndexTree();
    }

    /**
     * Returns the reference period's data, summed per dimension combination, for the report's
     * organisation and system. Along the way it may add opening-balance rows and reference
     * auxiliary rows straight into the report's own list. An empty list is returned when no
     * reference report, report id or query result is found.
     */
    private List<ReportData> loadReferencePeriodReportData(FundPlanSystem system, Report report) {
        // 获取当前报表的参考年月数据，并返回
        // 1、获取参考年月的报表Report
        // 2、并根据参考年月的报表Report中获取到所有参考年月的数据信息
        //      3、将所有的参考年月的数据划分为当前年月的数据
        ReportTemplate template = report.getTemplate();
        PeriodMember referencePeriodMember = report.getReferencePeriodMember();
        ReportQDTO reportQDTO = new ReportQDTO();
        // The organisation is taken from the first company member only, so the report needs at
        // least one company member.
        reportQDTO.setReportOrgId(((OrgMember) report.getCompanyMemberList().get(0)).getId());
        reportQDTO.setBodySysId(system.getId());
        reportQDTO.setReportPeriodId(referencePeriodMember.getId());
        List<Report> reports = reportRepo.loadSimpleReport(reportQDTO, prop -> prop.setNeedTemplate(true));
        if (EmptyUtil.isEmpty(reports)) {
            return new ArrayList<>(0);
        }
        
        // Stays null when no reference report matches. The empty check below then returns an empty
        // list.
        List<Long> reportIds = null;
        if (!report.getTemplate().isMainTable()) {
            List<TemplateDim> subjectDim = report.getTemplate().getAllTemplateDim().stream().filter(item -> item.getDimType() == DimensionType.SUBJECTS)
                    .collect(Collectors.toList());
            Set<Long> subjectMemIds = subjectDim.stream().map(TemplateDim::getMemberScope).flatMap(Collection::stream).collect(Collectors.toSet());
            // For a secondary table, only the first secondary reference report whose subject scope
            // covers every subject member of the current template is used.
            for (Report refReport : reports) {
                if (refReport.getTemplate().isMainTable()) {
                    continue;
                }
                Optional<TemplateDim> subjectDimOp = refReport.getTemplate().getAllTemplateDim().stream().filter(item -> item.getDimType() == DimensionType.SUBJECTS)
                        .findFirst();
                if (!subjectDimOp.isPresent()) {
                    continue;
                }
                TemplateDim templateDim = subjectDimOp.get();
                // For example, a current subject scope of {1, 2} is matched by a reference scope
                // of {1, 2, 3} but not by {1, 3}.
                boolean containsAll = templateDim.getMemberScope().containsAll(subjectMemIds);
                if (containsAll) {
                    reportIds = Collections.singletonList(refReport.getId());
                    break;
                }
            }
        } else {
            // For a main table, every main-table report of the reference period is queried
            // together.
            reportIds = reports.stream().filter(item -> item.getTemplate().isMainTable()).map(Report::getId).collect(Collectors.toList());
        }
        if (EmptyUtil.isEmpty(reportIds)) {
            return new ArrayList<>(0);
        }
        ReportDataQueryObject queryDTO = new ReportDataQueryObject();
        queryDTO.setReportIdS(reportIds);
        queryDTO.setEffectFlag(true);
        queryDTO.setMainTable(report.getTemplate().isMainTable());
        List<TemplateDim> allTemplateDim = template.getAllTemplateDim();
        // The capacity leaves room for every template dimension except the period. The period
        // entry is added after the loop.
        List<Dimension> dimIdList = new ArrayList<>(allTemplateDim.size() - 1);
        List<List<Object>> dimValList = new ArrayList<>(allTemplateDim.size() - 1);
        // 参考年月的维度与当前的维度模板的维度应该一致，只是参考年月的数据，年月是参考年月，把年月以外的维度和取值（从模板取）添加进查询条件
        // start 把当前报表的年月以外为一致的维度和取值添加进查询条件
        for (TemplateDim templateDim : allTemplateDim) {
            // Every non-period dimension is filtered by the current template's member scope, so
            // the reference rows line up with the current template's dimensions.
            if (templateDim.getDimType() != DimensionType.PERIOD) {
                Dimension periodDim = system.getMainDimensionByDimType(templateDim.getDimType());
                dimIdList.add(periodDim);
                dimValList.add(new ArrayList<>(templateDim.getMemberScope()));
            }
        }
        // end
        // 添加年月维度
        Dimension periodDim = system.getMainDimensionByDimType(DimensionType.PERIOD);
        // The period dimension is placed last, filtered only by the reference period id.
        dimIdList.add(periodDim);
        List<Object> periodValList = new ArrayList<>(1);
        periodValList.add(referencePeriodMember.getId());
        dimValList.add(periodValList);

        // The value lists of the custom dimensions are replaced by one shared list before the
        // query is built.
        addCustomMemberIfNeed(dimIdList, dimValList);

        queryDTO.setReportPeriodId(referencePeriodMember.getId());
        queryDTO.setDimIdList(dimIdList);
        queryDTO.setDimValList(dimValList);
        queryDTO.setNeedDimIfValueIsNotEmpty(true);
        // 根据查询条件查询出参考年月的报表数据
        List<ReportDataQueryResult> resultList = reportDataQueryService.queryReportData(queryDTO);
        if (EmptyUtil.isEmpty(resultList)) {
            return new ArrayList<>(0);
        }
        List<ReportData> reportDataList = ReportHelper.convert(resultList);
        // Rows are grouped by their evaluated dimension combination, so rows from several
        // reference reports with equal dimensions become one row.
        Map<EvalDimensionCombination, List<ReportData>> dimValMap = reportDataList.stream().collect(Collectors.groupingBy(EvalDimensionCombination::getEvalDimensionCombinationByReportData));
        List<ReportData> finalAddReportDataList = new ArrayList<>(reportDataList.size());
        Collection<List<ReportData>> values = dimValMap.values();
        for (List<ReportData> currReportDataList : values) {
            // 拷贝的维度及附属字段
            ReportData needCopyData = currReportDataList.get(0);
            // 合并多个相同维度取值的报表数据
            BigDecimal reduce = currReportDataList.stream().map(ReportData::getPlanAmt).filter(Objects::nonNull).reduce(BigDecimal.ZERO, BigDecimal::add);
            // Null amounts are skipped, and an all-null group sums to zero. For example, actual
            // amounts of 30, null and 20 give 50.
            BigDecimal actAmt = currReportDataList.stream().map(ReportData::getActAmt).filter(Objects::nonNull).reduce(BigDecimal.ZERO, BigDecimal::add);
            BigDecimal lockAmt = currReportDataList.stream().map(ReportData::getLockAmt).filter(Objects::nonNull).reduce(BigDecimal.ZERO, BigDecimal::add);
            BigDecimal reportPlanAmt = currReportDataList.stream().map(ReportData::getReportPlanAmt).filter(Objects::nonNull).reduce(BigDecimal.ZERO, BigDecimal::add);
            BigDecimal originalPlanAmt = currReportDataList.stream().map(ReportData::getOriginalPlanAmt).filter(Objects::nonNull).reduce(BigDecimal.ZERO, BigDecimal::add);
            BigDecimal planReferenceAmt = currReportDataList.stream().map(ReportData::getPlanReferenceAmt).filter(Objects::nonNull).reduce(BigDecimal.ZERO, BigDecimal::add);
            // The copy keeps the first row's id and dimensions. Row and column are reset to 0
            // because the summed row has no grid position of its own.
            ReportData reportData = new ReportData(needCopyData);
            reportData.setId(needCopyData.getId());
            reportData.setRow(0);
            reportData.setCol(0);
            // 取值为 本期金额
            reportData.setPlanAmt(reduce);
            reportData.setLockAmt(lockAmt);
            reportData.setActAmt(actAmt);
            reportData.setReportPlanAmt(reportPlanAmt);
            reportData.setOriginalPlanAmt(originalPlanAmt);
            reportData.setPlanReferenceAmt(planReferenceAmt);
            finalAddReportDataList.add(reportData);
        }
        // 获取期初数
        obtainBeginOfTermData(report, finalAddReportDataList, system);
        // Auxiliary field ids come from the template report types whose id equals the report's
        // period type id. No such fields means no auxiliary query.
        List<Long> auxIdList =
                template.getReportTypeList().stream().
                        filter(rt -> Objects.equals(rt.getReportTypeId(), report.getReportPeriodType().getReportPeriodId())).
                        map(TemplateReportType::getAuxiliaryFieldList)
                        .flatMap(Collection::stream)
                        .map(AuxiliaryField::getId).collect(Collectors.toList());
        if (!EmptyUtil.isEmpty(auxIdList)) {
            // 查询参考年月的附属数据
            List<ReportData> refAuxDataList = queryRefAuxData(template, system, referencePeriodMember);
            // Keeps only the auxiliary rows that carry at least one of the selected field ids.
            refAuxDataList.removeIf(rd -> auxIdList.stream().noneMatch(auxId -> rd.getAuxiliaryValMap().containsKey(auxId)));
            // These rows go into both the report's list and the returned list.
            report.getReportDataList().addAll(refAuxDataList);
            finalAddReportDataList.addAll(refAuxDataList);
        }
        return finalAddReportDataList;
    }

    /**
     * 汇总所有自定义维度的取值，并让每个自定义维度都使用这同一份取值列表
     * */
    protected void addCustomMemberIfNeed(List<Dimension> dimensionList, List<List<Object>> dimValList) {
        // Custom-dimension values are collected in list order, duplicates included. For example,
        // the lists [a] and [b, c] become one list [a, b, c].
        List<Object> allCusMemberId = new ArrayList<>();
        for (int i = 0; i < dimensionList.size(); i++) {
            Dimension dimension = dimensionList.get(i);
            if (dimension.getDimType().isCustomDim()) {
                allCusMemberId.addAll(dimValList.get(i));
            }
        }
        // Every custom dimension then holds the same list instance, so a later change through one
        // entry shows in all of them.
        for (int i = 0; i < dimensionList.size(); i++) {
            Dimension dimension = dimensionList.get(i);
            if (dimension.getDimType().isCustomDim()) {
                dimValList.set(i,allCusMemberId);
            }
        }
    }

    /**
     * Turns end-of-term subject rows from the reference data into opening-balance rows for the
     * report's first period. It runs only for non-initial reports of plan type REPORTPLAN, and
     * only where the matching opening subject is a manual-input subject. An existing matching row
     * has its plan amount overwritten, otherwise a new row is added to the report.
     */
    private void obtainBeginOfTermData(Report report, List<ReportData> finalAddReportDataList, FundPlanSystem system) {
        // 1.1 查出来的每一条数据，把科目是期末数的换成对应的期初数科目
        // 1.2 只处理期初科目为手工录入的数据
        // 1.3 把期初数据上的年月替换为第一期年月，维度按维度type定位
        // 1.4 把替换后的数据放入当前报表reportDataList中，根据匹配规则，有则取值为查询得到的值，没有则新增，行列为0，本期金额为查出来的值
        if (report.getInitFlag()
                || report.getReportPlanType() != ReportPlanType.REPORTPLAN
        ) {
            // Initial reports and other plan types get no opening-balance rows.
            return;
        }
        ReportTemplate template = report.getTemplate();
        // Manual-input subjects are read from the template's account settings. An opening subject
        // outside this set is never filled.
        Set<Long> manualInputSubjects = template.getAccountSettings().stream().filter(i -> ReportInputType.isManualInput(i.getInputType().getNumber()))
                .map(TemplateAccountSetting::getAccountMemId).collect(Collectors.toSet());
        // 获取期末与期初对应的科目id
        Map<Long, Long> endToBeginOfTermMap = DimensionInfoHelper.getAutoPlanAmtBeginEndSubjectReverseMap(system);
        // An empty end-to-opening subject map means there is nothing to convert.
        if (endToBeginOfTermMap.isEmpty()) {
            return;
        }
        // 根据科目id过滤出期末数的数据
        List<ReportData> endOfTermDataList = finalAddReportDataList.stream().filter(reportData -> {
            Long dimVal = (Long) reportData.getDimValByDimType(DimensionType.SUBJECTS);
            return endToBeginOfTermMap.containsKey(dimVal);
        }).collect(Collectors.toList());
        // 根据年月真实日期排序，找到最初年月
        List<PeriodMember> sortedPeriodList = report.getCurrentAllPeriodMembers().stream().map(PeriodMember.class::cast).sorted(Comparator.comparing(PeriodMember::getStartDate)).collect(Collectors.toList());
        // Periods are sorted by start date and the earliest becomes the target. This requires at
        // least one current period member.
        PeriodMember firstPeriodMember = sortedPeriodList.get(0);
        for (ReportData reportData : endOfTermDataList) {
            // Rows with no actual amount are skipped, because the actual amount is what becomes
            // the opening plan amount.
            if (reportData.getActAmt() == null) {
                continue;
            }
            List<TemplateDim> dimList = reportData.getDimList();
            List<Object> dimValList = reportData.getDimValList();
            List<Object> targetDimValList = new ArrayList<>(dimValList);
            // 科目在这个获取到的dim和valList中的位置相同
            int accountIndex = dimList.indexOf(dimList.stream().filter(item -> item.getDimType() == DimensionType.SUBJECTS).findFirst().get());
            // The subject value is found by the position of the subject dimension in the row's
            // dimension list, since dimensions and values share positions. A row with no subject
            // dimension would make get() throw.
            Long removeId = (Long) targetDimValList.remove(accountIndex);
            Long beginId = endToBeginOfTermMap.get(removeId);
            // Skipping here also covers an end subject whose mapped opening id is not a
            // manual-input subject.
            if (!manualInputSubjects.contains(beginId)){
                // 期初取值如果不是手工录入放弃生成
                continue;
            }
            // The value is put back at the same index so the order of the other dimensions is
            // kept.
            targetDimValList.add(accountIndex, beginId);
            // 将年月替换成第一个时间周期
            int periodIndex = dimList.indexOf(dimList.stream().filter(item -> item.getDimType() == DimensionType.PERIOD).findFirst().get());
            // The period value is replaced by the first period in the same way, located by the
            // period dimension's position.
            targetDimValList.remove(periodIndex);
            targetDimValList.add(periodIndex,firstPeriodMember.getId());
            // A row matches when it has the same number of values and contains all target values,
            // in any order. For example, values (B, P1, X) match a row (X, B, P1).
            Optional<ReportData> first = report.getReportDataList().stream().filter(item -> item.getDimValList().size() == targetDimValList.size() && new HashSet<>(item.getDimValList()).containsAll(targetDimValList)).findFirst();
            if (first.isPresent()) {
                ReportData targetReportData = first.get();
                // For an existing row, only the plan amount is overwritten with the reference
                // actual amount. Its other amounts stay as they were.
                targetReportData.setPlanAmt(reportData.getActAmt());
            } else {
                // A new row starts with zero amounts except the plan amount, has version 1, and
                // sits at row 0, column 0.
                ReportData newReportData = new ReportData();
                newReportData.setActAmt(BigDecimal.ZERO);
                newReportData.setPlanAmt(reportData.getActAmt());
                newReportData.setLockAmt(BigDecimal.ZERO);
                newReportData.setOriginalPlanAmt(BigDecimal.ZERO);
                newReportData.setOffsetAmt(BigDecimal.ZERO);
                newReportData.setReportPlanAmt(BigDecimal.ZERO);
                newReportData.setVersion(1);
                newReportData.setDimValList(targetDimValList);
                // The report period id comes from the first member of the report's period list, so
                // that list must not be empty.
                newReportData.setReportPeriodId(((PeriodMember) report.getPeriodMemberList().get(0)).getId());
                newReportData.setAmountUnit(report.getTemplate().getAmountUnit());
                newReportData.setMainTable(report.getTemplate().isMainTable());
                newReportData.setCol(0);
                newReportData.setRow(0);
                newReportData.setDimList(dimList);
                report.getReportDataList().add(newReportData);
            }
        }
    }

    /**
     * Queries the reference period's auxiliary rows for the template's organisation and non-column
     * dimensions. Every other result is dropped. The organisation is sent as the report
     * organisation instead of as a dimension filter, and the period dimension is filtered by the
     * fixed value 0L.
     */
    @Override
    public List<ReportData> queryRefAuxData(ReportTemplate template, FundPlanSystem system,  PeriodMember referencePeriodMember) {
        ReportDataQueryObject auxDataQueryDTO = new ReportDataQueryObject();
        List<TemplateDim> allTemplateDim = template.getAllTemplateDim();
        // Capacity is the template dimension count minus the column dimensions, because column
        // dimensions are not used as filters.
        int size = allTemplateDim.size() - template.getColDimList().size();
        List<Dimension> dimIdList = new ArrayList<>(size);
        List<List<Object>> dimValList = new ArrayList<>(size);
        for (TemplateDim templateDim : allTemplateDim) {
            if (templateDim.getDimType().isOrgDim()) {
                // Only the first member of the organisation scope is used, and organisation
                // dimensions never enter the dimension lists.
                auxDataQueryDTO.setReportOrgId(templateDim.getMemberScope().get(0));
                continue;
            }
            if(templateDim.getDimType().isPeriodDim()){
                Dimension periodDim = system.getMainDimensionByDimType(templateDim.getDimType());
                dimIdList.add(periodDim);
                List<Object> memberScope = new ArrayList<>(1);
                // The period filter is the fixed value 0L, not the template's period scope. The
                // reference period is passed on its own as the report period id.
                memberScope.add(0L);
                dimValList.add(memberScope);
                continue;
            }
            // Column dimensions are skipped unless they are organisation or period dimensions,
            // which the branches above already handled.
            if (templateDim.getLocation() != DimLocation.COL) {
                Dimension periodDim = system.getMainDimensionByDimType(templateDim.getDimType());
                dimIdList.add(periodDim);
                dimValList.add(new ArrayList<>(templateDim.getMemberScope()));
            }
        }
        auxDataQueryDTO.setReportPeriodId(referencePeriodMember.getId());
        auxDataQueryDTO.setMainTable(template.isMainTable());
        auxDataQueryDTO.setDimIdList(dimIdList);
        auxDataQueryDTO.setDimValList(dimValList);
        auxDataQueryDTO.setEffectFlag(true);
        // 根据查询条件查询出附属字段数据
        List<ReportDataQueryResult> resultList = reportDataQueryService.queryReportData(auxDataQueryDTO);
        // Amount rows returned by the same query are removed, so only auxiliary rows are
        // converted.
        resultList.removeIf(result -> !result.isAuxiliaryInfo());
        return ReportHelper.convert(resultList);
    }

    /**
     * Same as the three-argument load with splitting turned off.
     */
    @Override
    public FpmOperateResult<Report> loadReportNotContRefData(Long reportId, MetricHeader metricHeader) {
        return this.loadReportNotContRefData(reportId, false, metricHeader);
    }

    /**
     * Loads the report and its plan system, adds roll data for non-initial reports, merges
     * detail-input rows, and splits metrics if asked. A KDBizException becomes an error result
     * with its message. Other exceptions are not caught.
     */
    @Override
    public FpmOperateResult<Report> loadReportNotContRefData(Long reportId, boolean isSplit, MetricHeader metricHeader) {
        try {
            Report report = reportRepo.loadReport(reportId);
            FundPlanSystem system = dimRepo.loadSystem(report.getSystemId());
            
            logger.info("报表初始化标识，{},{}", report.getId(), report.getInitFlag());
            // Roll data is loaded only for non-initial reports, and a failed roll load returns its
            // messages without merging.
            if (!report.getInitFlag()) {
                FpmOperateResult<List<ReportData>> rollDataResult = loadRollReportData(report, system, false);
                if (!rollDataResult.isSuccess()) {
                    return FpmOperateResult.error(rollDataResult.getMessageList());
                }
                report.getReportDataList().addAll(rollDataResult.getData());
            }

            // Merging runs before the optional split, because it uses the unsplit index tree and
            // the template's unsplit detail-input subjects.
            mergeDetailInputReportData(system, report);
            if (isSplit) {
                MetricValueUtils.splitMetric(report);
            }
            return FpmOperateResult.success(report);
        } catch (KDBizException kdBizException) {
            return FpmOperateResult.error(kdBizException.getMessage());
        }
    }

}
