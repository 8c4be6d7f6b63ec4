/*
 * Models one plan report: header fields, the list of ReportData cells, and runtime indexes derived
 * lazily from those cells (a DimensionIndexTree and a QueryIndexInfo, both cached in fields). The
 * main work rolls detail-period cells up into their parent periods in periodAgg. For FIXED
 * templates it walks tree reference nodes; otherwise it re-scans every cell. Opening-balance
 * subjects take the first detail period, closing-balance subjects the last, and all other subjects
 * are summed; formula-driven closing subjects are then recomputed from sibling subjects.
 * getFormulaManager turns template account formulas into formulas over tree nodes. Cached indexes
 * are not refreshed by themselves, so callers clear or rebuild them after changing the data list.
 */
package kd.tmc.fpm.business.domain.model.report;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.PeriodDirection;
import kd.tmc.fpm.business.domain.enums.PeriodType;
import kd.tmc.fpm.business.domain.enums.ReportInputType;
import kd.tmc.fpm.business.domain.enums.ReportPlanChangeStatus;
import kd.tmc.fpm.business.domain.enums.ReportPlanType;
import kd.tmc.fpm.business.domain.enums.ReportProcessStatus;
import kd.tmc.fpm.business.domain.enums.ReportStatus;
import kd.tmc.fpm.business.domain.enums.TemplateMetricType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.formula.ReportTreeNodeFormulaManager;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.ReportPeriodType;
import kd.tmc.fpm.business.domain.model.dimension.member.AccountMember;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.MetricMember;
import kd.tmc.fpm.business.domain.model.dimension.member.OrgMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.index.BitMap;
import kd.tmc.fpm.business.domain.model.index.DimensionIndexTree;
import kd.tmc.fpm.business.domain.model.index.generate.QueryIndexInfoMapGenerator;
import kd.tmc.fpm.business.domain.model.index.generate.bean.MemberInfo;
import kd.tmc.fpm.business.domain.model.index.generate.bean.QueryIndexInfo;
import kd.tmc.fpm.business.domain.model.index.node.TreeNode;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateAccountSetting;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.model.template.TemplateReportType;
import kd.tmc.fpm.business.helper.FormulaHelper;
import kd.tmc.fpm.business.helper.ReportHelper;
import kd.tmc.fpm.business.spread.formula.Formula;
import kd.tmc.fpm.business.spread.formula.FormulaOperationVal;
import kd.tmc.fpm.business.spread.formula.FormulaOperationValUp;
import kd.tmc.fpm.business.spread.formula.FormulaOperatorSymbol;
import kd.tmc.fpm.business.spread.formula.IFormulaOperator;
import kd.tmc.fpm.business.utils.DimensionIndexTreeHelper;
import kd.tmc.fpm.business.utils.DimensionInfoHelper;
import kd.tmc.fpm.common.bean.DimensionInfoBean;
import kd.tmc.fpm.common.utils.CollectionBuildUtil;
import kd.tmc.fpm.common.utils.FpmAssertUtil;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 报表
 */
public class Report implements ReportDataSource {
    private static final long serialVersionUID = 1L;

    /**
     * 报表数据集
     */
    protected List<ReportData> reportDataList = new ArrayList<>(16);

    /**
     * 报表id
     */
    private Long id;

    /**
     * 业务系统id
     */
    private Long systemId;

    /**
     * 报表名称
     */
    private String name;


    /**
     * 报表编码
     */
    private String number;

    /**
     * 开始日期
     */
    private Date startDate;

    /**
     * 结束日期
     */
    private Date closeDate;

    /**
     * 汇率表id
     */
    private Long exchangeRateTableId;

    /**
     * 汇率日期
     */
    private Date exchangeRateDate;


    /**
     * 汇率map(币别/汇率)
     */
    private Map<Object, BigDecimal> exchangeRateMap = new HashMap<>(16);
    /**
     * 是否已初始化
     */
    private Boolean initFlag;

    /**
     * 处理状态
     */
    private ReportProcessStatus processStatus;

    private ReportStatus reportStatus;
    /**
     * 附件id
     */
    private Long attachId;

    /**
     * 审核人id
     */
    private Long auditErId;

    /**
     * 报送人id
     */
    private Long informantErId;

    private String informanStr;
    /**
     * 报表预算类型，分为普通类型和汇总类型
     */
    private ReportPlanType reportPlanType;

    /**
     * 汇总方案参数配置版本号
     */
    private Long sumParamConfigSnapshotId;

    /**
     * 上级模板id
     */
    private Long parentTemplateId;

    /**
     * 选定组织范围
     */
    private List<OrgMember> companyMemberList;

    /**
     * 选定期间范围
     */
    private List<PeriodMember> periodMemberList;

    /**
     * 报表模板
     */
    protected ReportTemplate template;

    /**
     * 时间维度类型
     */
    protected ReportPeriodType reportPeriodType;

    /**
     * 参考期间的时间维度类型
     */
    protected ReportPeriodType referencePeriodType;

    /**
     * 参考期间
     */
    private PeriodMember referencePeriodMember;

    /**
     * 预算调整状态
     */
    private ReportPlanChangeStatus changeStatus;


    /**
     * Z树索引，不参与序列化
     */
    protected transient DimensionIndexTree indexTree;


    /**
     * 运行时标记字段，标识报表是否是零报表
     */
    private boolean zeroReport;

    /**
     * 报表值索引信息，不参与序列化
     */
    protected transient QueryIndexInfo<Object, ReportData> queryIndexInfo;

    /**
     * 运行时字段，Z树引用，公式管理对象
     */
    private ReportTreeNodeFormulaManager reportTreeNodeFormulaManager;

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    @Override
    public ReportTemplate getTemplate() {
        return template;
    }

    public void setTemplate(ReportTemplate template) {
        this.template = template;
    }

    public Date getCloseDate() {
        return closeDate;
    }

    public void setCloseDate(Date closeDate) {
        this.closeDate = closeDate;
    }

    public Long getExchangeRateTableId() {
        return exchangeRateTableId;
    }

    public void setExchangeRateTableId(Long exchangeRateTableId) {
        this.exchangeRateTableId = exchangeRateTableId;
    }

    public Date getExchangeRateDate() {
        return exchangeRateDate;
    }

    public void setExchangeRateDate(Date exchangeRateDate) {
        this.exchangeRateDate = exchangeRateDate;
    }

    /**
     * Returns the live map rather than a copy, so entries put through this reference are seen by
     * getExchangeRate and are shared with any report produced by copyReport.
     */
    public Map<Object, BigDecimal> getExchangeRateMap() {
        return exchangeRateMap;
    }

    /**
     * A null map is allowed: addExchangeRate recreates one on demand, and getExchangeRate then
     * falls back to a rate of one.
     */
    public void setExchangeRateMap(Map<Object, BigDecimal> exchangeRateMap) {
        this.exchangeRateMap = exchangeRateMap;
    }

    @Override
    public List<ReportData> getReportDataList() {
        return reportDataList;
    }

    public void setReportDataList(List<ReportData> reportDataList) {
        this.reportDataList = reportDataList;
    }

    @Override
    public ReportPeriodType getReportPeriodType() {
        return reportPeriodType;
    }

    public void setReportPeriodType(ReportPeriodType reportPeriodType) {
        this.reportPeriodType = reportPeriodType;
    }

    public List<OrgMember> getCompanyMemberList() {
        return companyMemberList;
    }

    public void setCompanyMemberList(List<OrgMember> companyMemberList) {
        this.companyMemberList = companyMemberList;
    }

    @Override
    public List<PeriodMember> getPeriodMemberList() {
        return periodMemberList;
    }

    public void setPeriodMemberList(List<PeriodMember> periodMemberList) {
        this.periodMemberList = periodMemberList;
    }

    public Boolean getInitFlag() {
        return initFlag;
    }

    public void setInitFlag(Boolean initFlag) {
        this.initFlag = initFlag;
    }

    public Long getParentTemplateId() {
        return parentTemplateId;
    }

    public void setParentTemplateId(Long parentTemplateId) {
        this.parentTemplateId = parentTemplateId;
    }

    public ReportProcessStatus getProcessStatus() {
        return processStatus;
    }

    public void setProcessStatus(ReportProcessStatus processStatus) {
        this.processStatus = processStatus;
    }

    public ReportStatus getReportStatus() {
        return reportStatus;
    }

    public void setReportStatus(ReportStatus reportStatus) {
        this.reportStatus = reportStatus;
    }

    public Long getAttachId() {
        return attachId;
    }

    public void setAttachId(Long attachId) {
        this.attachId = attachId;
    }

    public Long getAuditErId() {
        return auditErId;
    }

    public void setAuditErId(Long auditErId) {
        this.auditErId = auditErId;
    }

    public Long getInformantErId() {
        return informantErId;
    }

    public void setInformantErId(Long informantErId) {
        this.informantErId = informantErId;
    }

    public ReportPlanChangeStatus getChangeStatus() {
        return changeStatus;
    }

    public void setChangeStatus(ReportPlanChangeStatus changeStatus) {
        this.changeStatus = changeStatus;
    }

    public String getInformanStr() {
        return informanStr;
    }

    public void setInformanStr(String informanStr) {
        this.informanStr = informanStr;
    }

    public ReportPeriodType getReferencePeriodType() {
        return referencePeriodType;
    }

    public void setReferencePeriodType(ReportPeriodType referencePeriodType) {
        this.referencePeriodType = referencePeriodType;
    }

    public PeriodMember getReferencePeriodMember() {
        return referencePeriodMember;
    }

    public void setReferencePeriodMember(PeriodMember referencePeriodMember) {
        this.referencePeriodMember = referencePeriodMember;
    }

    public ReportPlanType getReportPlanType() {
        return reportPlanType;
    }

    public void setReportPlanType(ReportPlanType reportPlanType) {
        this.reportPlanType = reportPlanType;
    }

    public Long getSumParamConfigSnapshotId() {
        return sumParamConfigSnapshotId;
    }

    public void setSumParamConfigSnapshotId(Long sumParamConfigSnapshotId) {
        this.sumParamConfigSnapshotId = sumParamConfigSnapshotId;
    }

    /**
     * 克隆报表信息
     *
     * @return 克隆后的报表
     */
    public Report copyReport() {
        // The copy is shallow. Template, company and period member lists, reference period,
        // exchange-rate map and the SumPlanReport record list are the same objects as in the
        // source, so mutating them through the copy also changes the source. The audit id, parent
        // template id, change status, data rows, index tree, query index and formula manager are
        // not carried over and keep their defaults.
        boolean isSumPlanReport = this instanceof SumPlanReport;
        // The runtime subtype is kept so that the SumPlanReport-only record list below can be
        // transferred.
        Report report = isSumPlanReport ? new SumPlanReport() : new Report();
        report.setId(id);
        report.setName(name);
        report.setNumber(number);
        report.setSystemId(systemId);
        report.setTemplate(template);
        report.setExchangeRateTableId(exchangeRateTableId);
        report.setExchangeRateDate(exchangeRateDate);
        report.setAttachId(attachId);
        report.setInformantErId(informantErId);
        report.setInformanStr(informanStr);
        report.setReportPlanType(reportPlanType);
        report.setZeroReport(zeroReport);
        if (isSumPlanReport) {
            ((SumPlanReport) report).setSunReportSumRecordList(((SumPlanReport) this).getSunReportSumRecordList());
        }
        report.setReportPeriodType(reportPeriodType);
        report.setStartDate(startDate);
        report.setCloseDate(closeDate);
        report.setInitFlag(initFlag);
        report.setReportStatus(reportStatus);
        report.setProcessStatus(processStatus);
        report.setSumParamConfigSnapshotId(sumParamConfigSnapshotId);
        report.setCompanyMemberList(companyMemberList);
        report.setPeriodMemberList(periodMemberList);
        report.setReferencePeriodMember(referencePeriodMember);
        report.setReferencePeriodType(referencePeriodType);
        report.setExchangeRateMap(exchangeRateMap);
        return report;
    }

    /**
     * 克隆报表信息及报表数据
     *
     * @return 克隆后的报表
     */
    public Report copyReportData() {
        // Repeats copyReport's header copying field by field, so a field added to one method has
        // to be added to the other to keep both copies equivalent.
        boolean isSumPlanReport = this instanceof SumPlanReport;
        Report report = isSumPlanReport ? new SumPlanReport() : new Report();
        report.setId(id);
        report.setName(name);
        report.setNumber(number);
        report.setSystemId(systemId);
        report.setTemplate(template);
        report.setExchangeRateTableId(exchangeRateTableId);
        report.setExchangeRateDate(exchangeRateDate);
        report.setAttachId(attachId);
        report.setInformantErId(informantErId);
        report.setInformanStr(informanStr);
        report.setReportPlanType(reportPlanType);
        report.setZeroReport(zeroReport);
        if (isSumPlanReport) {
            ((SumPlanReport) report).setSunReportSumRecordList(((SumPlanReport) this).getSunReportSumRecordList());
        }
        report.setReportPeriodType(reportPeriodType);
        report.setStartDate(startDate);
        report.setCloseDate(closeDate);
        report.setInitFlag(initFlag);
        report.setReportStatus(reportStatus);
        report.setProcessStatus(processStatus);
        report.setSumParamConfigSnapshotId(sumParamConfigSnapshotId);
        report.setCompanyMemberList(companyMemberList);
        report.setPeriodMemberList(periodMemberList);
        report.setReferencePeriodMember(referencePeriodMember);
        report.setReferencePeriodType(referencePeriodType);
        report.setExchangeRateMap(exchangeRateMap);
        // Each row is duplicated through the ReportData copy constructor. With an empty or null
        // source list the copy keeps its own fresh empty list rather than sharing the source's.
        if (EmptyUtil.isNoEmpty(reportDataList)) {
            List<ReportData> reportDataCopyList = new ArrayList<>(reportDataList.size());
            reportDataList.forEach(item -> {
                ReportData copy = new ReportData(item);
                // The id is assigned explicitly so every copied row keeps the source row's id,
                // whatever the copy constructor carries.
                copy.setId(item.getId());
                reportDataCopyList.add(copy);
            });
            report.setReportDataList(reportDataCopyList);
        }
        return report;
    }

    /**
     * Returns the cached manager when one exists; otherwise builds it once and stores it.
     */
    public ReportTreeNodeFormulaManager getFormulaManager(FundPlanSystem system) {
        return getFormulaManager(system, Boolean.FALSE);
    }

    /**
     * With rebuild true the cached manager is discarded and rebuilt. The index tree is still taken
     * from the getIndexTree cache, so to build formulas against fresh nodes the tree must be
     * cleared or rebuilt first.
     */
    public ReportTreeNodeFormulaManager getFormulaManager(FundPlanSystem system, boolean rebuild) {
        if (!rebuild && Objects.nonNull(reportTreeNodeFormulaManager)) {
            return reportTreeNodeFormulaManager;
        }
        DimensionIndexTree indexTree = getIndexTree(system);
        reportTreeNodeFormulaManager = getFormulaManager(system, indexTree);
        return reportTreeNodeFormulaManager;
    }

    /**
     * Builds formulas whose operands are concrete tree nodes, one per existing cell combination,
     * and does not store the result in the field. It returns null for DETAIL templates and for
     * templates without a subjects dimension, so callers must handle a null manager.
     */
    public ReportTreeNodeFormulaManager getFormulaManager(FundPlanSystem system, DimensionIndexTree indexTree) {
        if (template.getTemplateType() == TemplateType.DETAIL) {
            return null;
        }
        system.getMainDimensionByDimType(DimensionType.PERIOD);
        // 过滤掉科目维度
        List<TemplateDim> allTemplateDimOutSubject = template.getAllTemplateDim().stream().filter(item -> item.getDimType() != DimensionType.SUBJECTS).collect(Collectors.toList());
        // 获取模板科目维度
        Optional<TemplateDim> subjectOptional = template.getAllTemplateDim().stream()
                .filter(item -> item.getDimType() == DimensionType.SUBJECTS)
                .findFirst();
        // Without a subject dimension no account settings can be matched to cells, so no manager
        // is produced.
        if (!subjectOptional.isPresent()) {
            return null;
        }
        TemplateDim subjectTplDim = subjectOptional.get();
        // 获取所有维度成员列表
        List<List<Long>> tplDimScopeListS = allTemplateDimOutSubject.stream().map(item -> {
            // The period dimension uses the report's detail period scope (child periods plus, by
            // default, the report periods themselves) instead of the template scope, so formulas
            // exist for both detail and parent periods.
            if (item.getDimType() == DimensionType.PERIOD) {
                return getDetailPeriodMemberScope();
            } else {
                return item.getMemberScope();
            }
        }).collect(Collectors.toList());

        // Every combination of the non-subject member scopes. For example, org scope [1, 2] and
        // period scope [10, 11] give [1,10], [1,11], [2,10], [2,11]. The member order follows
        // allTemplateDimOutSubject, which is also the order of dimIdList.
        List<List<Long>> descartes = Lists.cartesianProduct(tplDimScopeListS);
        List<Long> dimIdList = allTemplateDimOutSubject.stream().map(TemplateDim::getDimensionId).collect(Collectors.toList());
        // The subject dimension is appended last, so every member list built below must carry its
        // subject id in the last slot to stay aligned with dimIdList.
        dimIdList.add(subjectTplDim.getDimensionId());
        // 获取模板科目设置
        List<TemplateAccountSetting> accountSettings = template.getAccountSettings();
        // Only SUMMARY and FORMULA rows get computed formulas here. Manual-input opening balances
        // are linked separately in findBeginOfTermFormula.
        List<TemplateAccountSetting> targetAcctSettings = accountSettings.stream()
                .filter(Objects::nonNull)
                .filter(item -> ReportInputType.SUMMARY == item.getInputType() || ReportInputType.FORMULA == item.getInputType())
                .collect(Collectors.toList());

        List<Formula> formulaList = new ArrayList<>(16);
        for (TemplateAccountSetting targetAcctSetting : targetAcctSettings) {
            // Settings that produce no formula info contribute nothing.
            Formula formulaInfo = targetAcctSetting.buildFormulaInfo();
            if (formulaInfo == null) {
                continue;
            }
            Deque<IFormulaOperator> operator = formulaInfo.getOperator();
            for (List<Long> dimMemberS : descartes) {
                // A fresh list per combination is needed because the operand loop below overwrites
                // its last slot.
                List<Object> targetMemberS = new ArrayList<>(dimMemberS);
                // 填充科目成员
                targetMemberS.add(targetAcctSetting.getAccountMemId());
                Deque<IFormulaOperator> finalOperator = new LinkedList<>();
                // The left-hand side is the target account's node for this combination.
                // Combinations with no node in the tree produce no formula at all.
                TreeNode leftTreeNode = indexTree.find(new DimensionInfoBean(dimIdList, targetMemberS));
                if (Objects.isNull(leftTreeNode)) {
                    continue;
                }
                Formula finalFormula = new Formula();
                // The formula is registered before its operands are resolved, and the operand
                // deque is attached to it inside the loop.
                formulaList.add(finalFormula);
                FormulaOperationValUp<TreeNode> leftVal = new FormulaOperationValUp<>();
                leftVal.setName(leftTreeNode);
                finalFormula.setLeftValUp(leftVal);
                for (IFormulaOperator currOperator : operator) {
                    if (currOperator instanceof FormulaOperationVal) {
                        FormulaOperationVal operationVal = (FormulaOperationVal) currOperator;
                        // Value operands carry an account member id as text. Text that is not
                        // numeric makes Long.valueOf throw NumberFormatException.
                        Long childAcctMemId = Long.valueOf(operationVal.getName());
                        // Only the subject slot is swapped, so the operand node shares every other
                        // member with the target. For example, [1,10,acctA] becomes [1,10,acctB].
                        targetMemberS.remove(targetMemberS.size() - 1);
                        targetMemberS.add(childAcctMemId);
                        TreeNode childrenTreeNode = indexTree.find(new DimensionInfoBean(dimIdList, targetMemberS));
                        // An operand whose cell is absent from the tree is left out of the
                        // resolved operator list.
                        if (Objects.isNull(childrenTreeNode)) {
                            continue;
                        }
                        FormulaOperationValUp<TreeNode> val = new FormulaOperationValUp<>();
                        val.setName(childrenTreeNode);
                        finalOperator.add(val);
                    } else {
                        // Non-value operators such as signs are passed through unchanged, keeping
                        // their position relative to the resolved operands.
                        finalOperator.add(currOperator);
                    }
                    finalFormula.setOperator(finalOperator);
                }
            }
        }
        // 查找期初公式
        // 将科目维度放回维度列表
        allTemplateDimOutSubject.add(subjectTplDim);
        // The subject dimension is put back at the end so that findBeginOfTermFormula sees
        // dimension ids in the same order as combination plus subject id.
        findBeginOfTermFormula(allTemplateDimOutSubject, formulaList, descartes, accountSettings, system, indexTree);
        return new ReportTreeNodeFormulaManager(formulaList);
    }

    /**
     * Adds formulas of the form opening(period p) = closing(period before p) for manual-input
     * opening subjects. Periods are ordered by start date over getCurrentAllPeriodMembers, and the
     * cells are resolved as tree nodes in the same dimension layout as getFormulaManager.
     */
    private void findBeginOfTermFormula(List<TemplateDim> dimList,
                                        List<Formula> formulaList,
                                        List<List<Long>> descartes,
                                        List<TemplateAccountSetting> accountSettings,
                                        FundPlanSystem system,
                                        DimensionIndexTree indexTree) {
        Dimension subjectDim = system.getMainDimensionByDimType(DimensionType.SUBJECTS);
        List<DimMember> memberList = subjectDim.getAllDimMemberList();
        // For every account with a period direction and an associated account, maps the associated
        // account id to this account's id. Lookups below treat the key as the opening subject and
        // the value as the closing subject. When two accounts name the same associate, the first
        // one wins.
        Map<Long, Long> beginEndPeriodMap = memberList.stream()
                .map(AccountMember.class::cast)
                .filter(accountMember -> Objects.nonNull(accountMember.getPeriodDirection())
                        && Objects.nonNull(accountMember.getAssociateAccount()))
                .collect(Collectors.toMap(accountMember -> accountMember.getAssociateAccount().getId(), DimMember::getId, (k1, k2) -> k1));
        // With no opening/closing pairs there is nothing to link.
        if (beginEndPeriodMap.isEmpty()) {
            return;
        }
        // 按时间正序排列时间维度
        List<PeriodMember> sortedPeriodList = getCurrentAllPeriodMembers().stream().sorted(Comparator.comparing(PeriodMember::getStartDate)).collect(Collectors.toList());
        // 获取时间维度为key，其前一个时间成员id为v的Map
        Map<Long, Long> previousPeriodMap = IntStream.range(0, sortedPeriodList.size())
                .boxed().collect(Collectors.toMap(
                        i -> sortedPeriodList.get(i).getId(),
                        i -> i > 0 ? sortedPeriodList.get(i - 1).getId() : 0L));

        // 过滤期初科目公式
        List<TemplateAccountSetting> beginTermSettings = accountSettings.stream()
                .filter(Objects::nonNull)
                .filter(item -> beginEndPeriodMap.containsKey(item.getAccountMemId()))
                .collect(Collectors.toList());
        List<Long> dimIdList = dimList.stream().map(TemplateDim::getDimensionId).collect(Collectors.toList());
        for (TemplateAccountSetting accountSetting : beginTermSettings) {
            // 过滤录入类型
            if (accountSetting.getInputType() != ReportInputType.MANUAL_INPUT) {
                continue;
            }
            for (List<Long> dimMemberS : descartes) {
                List<Object> beginMemberIds = new ArrayList<>(dimMemberS);
                beginMemberIds.add(accountSetting.getAccountMemId());
                // Left side: the opening subject's cell in the combination's own period.
                TreeNode leftTreeNode = indexTree.find(new DimensionInfoBean(dimIdList, beginMemberIds));
                if (Objects.isNull(leftTreeNode)) {
                    continue;
                }
                List<Object> endMemberIds = new ArrayList<>(dimMemberS);
                // 将科目id替换为期末科目id
                endMemberIds.add(beginEndPeriodMap.get(accountSetting.getAccountMemId()));
                // The period's position in dimList equals its position in the member list, because
                // the subject is the final slot in both. get() throws if the template has no
                // period dimension.
                int periodIndex = dimList.indexOf(dimList.stream().filter(item -> item.getDimType() == DimensionType.PERIOD).findFirst().get());
                // Removes the current period id and reinserts its predecessor in the same slot. A
                // period missing from the map, or whose predecessor fails EmptyUtil.isNoEmpty,
                // yields no formula.
                Long removePeriodId = (Long) endMemberIds.remove(periodIndex);
                if (previousPeriodMap.containsKey(removePeriodId) && EmptyUtil.isNoEmpty(previousPeriodMap.get(removePeriodId))) {
                    endMemberIds.add(periodIndex, previousPeriodMap.get(removePeriodId));
                } else {
                    continue;
                }
                // The previous period's closing cell must exist in the tree; otherwise no formula
                // is created for this combination.
                TreeNode rightTreeNode = indexTree.find(new DimensionInfoBean(dimIdList, endMemberIds));
                if (Objects.isNull(rightTreeNode)) {
                    continue;
                }
                // Each resulting formula has a single operand: the left node takes the value of
                // the right node.
                Formula finalFormula = new Formula();
                formulaList.add(finalFormula);
                FormulaOperationValUp<TreeNode> leftVal = new FormulaOperationValUp<>();
                leftVal.setName(leftTreeNode);
                finalFormula.setLeftValUp(leftVal);
                Deque<IFormulaOperator> finalOperator = new LinkedList<>();
                FormulaOperationValUp<TreeNode> rightVal = new FormulaOperationValUp<>();
                rightVal.setName(rightTreeNode);
                finalOperator.add(rightVal);
                finalFormula.setOperator(finalOperator);
            }
        }
    }

    /**
     * 获取当前报表支持的期间明细范围
     *
     * @return 期间明细范围
     */
    public List<Long> getDetailPeriodMemberScope() {
        // Public form that always includes the report periods themselves along with their
        // children.
        return getDetailPeriodMemberScope(true);
    }

    /**
     * 获取当前报表支持的期间明细范围
     *
     * @param needCurrentReportPeriod 是否需要当前期间
     * @return 期间id范围
     */
    private List<Long> getDetailPeriodMemberScope(boolean needCurrentReportPeriod) {
        // periodMemberList.get(0) throws IndexOutOfBoundsException when the report has no periods.
        List<PeriodMember> periodMemberList = getPeriodMemberList();
        // 滚动模式 填补预算需要所有上级期间的明细
        List<PeriodMember> needAllChildPeriod = isRollContainsDetail() ? periodMemberList : Collections.singletonList(periodMemberList.get(0));
        List<Long> allChildMemberIds = needAllChildPeriod.stream()
                .map(DimMember::getAllChildMember)
                .filter(Objects::nonNull)
                .flatMap(Collection::stream)
                .filter(Objects::nonNull)
                .map(DimMember::getId)
                .collect(Collectors.toList());
        if (needCurrentReportPeriod) {
            allChildMemberIds.addAll(periodMemberList.stream()
                    .map(DimMember::getId)
                    .collect(Collectors.toList()));
        }
        return allChildMemberIds;
    }


    /**
     * 汇总到父期间
     *
     * @param system     业务系统
     * @param finalState 发布的状态是true, 否则false
     */
    public void sumToParentPeriod(FundPlanSystem system, boolean finalState) {
        // Rolls up into the report's own periods; sumToParentPeriodByScope does the same for a
        // caller-supplied list.
        periodAgg(periodMemberList, system, finalState);
    }

    /**
     * 汇总到父期间
     *
     * @param periodMemberList 上级期间
     * @param system           业务系统
     * @param finalState       发布的状态是true, 否则false
     */
    public void sumToParentPeriodByScope(List<PeriodMember> periodMemberList, FundPlanSystem system, boolean finalState) {
        periodAgg(periodMemberList, system, finalState);
    }


    /**
     * 期间汇总
     *
     * @param system           业务系统
     * @param finalState       发布的状态是true, 否则false
     * @param periodMemberList 期间列表
     */
    private void periodAgg(List<PeriodMember> periodMemberList, FundPlanSystem system, boolean finalState) {
        // Writes parent-period amounts from detail-period rows. Nothing is aggregated when the
        // report period type has no detail period type. Opening subjects take the earliest child
        // period, closing subjects the latest, and other subjects are summed. Closing subjects
        // that are formula-driven and have no associated account are skipped during roll-up and
        // recomputed from sibling subjects afterwards.
        Dimension periodDim = system.getMainDimensionByDimType(DimensionType.PERIOD);
        // Period lookup by id. Collectors.toMap throws IllegalStateException on duplicate ids.
        Map<Long, DimMember> periodMemberMap = periodDim.getAllDimMemberList().stream()
                .collect(Collectors.toMap(DimMember::getId, Function.identity()));

        //生成参考状态的Z树
        DimensionIndexTree indexTree = getIndexTree(system, periodDim.getId());
        // Maps the non-period member ids of a node's summary rows to the row id. It is filled only
        // while a node holds several rows and is cleared afterwards. While it is empty,
        // getReportDataByBitMap simply takes the first row of each reference node.
        BitMap<Long, Long> subReportIndex = new BitMap<>();
        PeriodType detailPeriodType = getReportPeriodType().getDetailPeriodType();
        boolean hasDetailPeriod = detailPeriodType != null;
        Dimension subjectDim = system.getMainDimensionByDimType(DimensionType.SUBJECTS);
        List<DimMember> memberList = subjectDim.getAllDimMemberList();
        Dimension metricDim = system.getMainDimensionByDimType(DimensionType.METRIC);
        // get() throws NoSuchElementException if the metric dimension has no PLANAMT member; the
        // FIXED branch pins the metric to this member.
        MetricMember metricMember = metricDim.getAllDimMemberList().stream()
                .map(item -> (MetricMember) item)
                .filter(item -> TemplateMetricType.PLANAMT == item.getTemplateMetricType())
                .findFirst()
                .get();

        // Opening-balance subjects: only their earliest detail period flows into the parent.
        Set<Long> periodBeginningSet = memberList.stream()
                .map(AccountMember.class::cast)
                .filter(accountMember -> Objects.nonNull(accountMember.getPeriodDirection()) &&
                        accountMember.getPeriodDirection() == PeriodDirection.BEGINNING)
                .map(DimMember::getId)
                .collect(Collectors.toSet());

        // Closing-balance subjects: only their latest detail period flows into the parent.
        Set<Long> periodEndingSet = memberList.stream()
                .map(AccountMember.class::cast)
                .filter(accountMember -> Objects.nonNull(accountMember.getPeriodDirection()) &&
                        accountMember.getPeriodDirection() == PeriodDirection.ENDING)
                .map(DimMember::getId)
                .collect(Collectors.toSet());

        // Closing subjects without an associated account whose template setting is FORMULA,
        // searched recursively through setting children. Such subjects are not rolled up;
        // calcFormulaUnlinkedPeriodEndParentAmt recalculates them.
        Set<Long> formulaUnlinkedPeriodEndSet = new HashSet<>();
        List<TemplateAccountSetting> accountSettings = template.getAccountSettings();
        if (accountSettings != null) {
            // 收集所有FORMULA类型的科目ID集合
            Set<Long> formulaAccountIds = new HashSet<>();
            collectFormulaAccountIds(accountSettings, formulaAccountIds);

            formulaUnlinkedPeriodEndSet = memberList.stream()
                    .map(AccountMember.class::cast)
                    .filter(am -> am.getPeriodDirection() != null && am.getPeriodDirection() == PeriodDirection.ENDING)
                    .filter(am -> am.getAssociateAccount() == null)  // 没有期初控制（期初科目字段为空）
                    .filter(am -> formulaAccountIds.contains(am.getId()))  // 是FORMULA类型（通过模板设置判断）
                    .map(DimMember::getId)
                    .collect(Collectors.toSet());
        }
        // Fallback when the template gives no match: uses the input type stored on the account
        // member itself.
        if (formulaUnlinkedPeriodEndSet.isEmpty()) {
            formulaUnlinkedPeriodEndSet = memberList.stream()
                    .map(AccountMember.class::cast)
                    .filter(am -> am.getPeriodDirection() != null && am.getPeriodDirection() == PeriodDirection.ENDING)
                    .filter(am -> am.getAssociateAccount() == null)
                    .filter(am -> am.getInputType() == ReportInputType.FORMULA)
                    .map(DimMember::getId)
                    .collect(Collectors.toSet());
        }


        // Without a detail period type there are no child periods to aggregate, so the method ends
        // after computing the sets above.
        if (hasDetailPeriod) {
            //生成要新添加的报表数据
            List<ReportData> newRDList = new ArrayList<>();
            // Parent periods to fill: all report periods when the roll range contains detail,
            // otherwise only the first one.
            List<PeriodMember> detailPeriodMemberScope = isRollContainsDetail() ? periodMemberList : Collections.singletonList(periodMemberList.get(0));
            Set<Long> parentPeriodIds = detailPeriodMemberScope.stream()
                    .map(DimMember::getId)
                    .collect(Collectors.toSet());
            /*
             *分开录入采用Z树固化数据的金额
             */
            if (this.template.getTemplateType() == TemplateType.FIXED) {
                // Non-detail template dimensions define the parent-period cells to look up.
                List<TemplateDim> templateDimLst = getTemplate().getAllTemplateDim().stream().filter(o -> !o.isDetailDim()).collect(Collectors.toList());
                List<Long> dimIds = new ArrayList<>(templateDimLst.size());
                List<List<Long>> dimMemberIds = new ArrayList<>(templateDimLst.size());
                //将维度ID和父维度ID填入集合
                fillIntoDimensionId(metricMember, detailPeriodMemberScope, templateDimLst, dimIds, dimMemberIds);
                // One lookup key per combination. For example, orgs [1, 2] × periods [Q1] × metric
                // [PLANAMT] gives two keys.
                List<List<Long>> descartesMemberIdGroups = CollectionBuildUtil.descartes(dimMemberIds);
                List<DimensionInfoBean> dimensionInfoBeans = new ArrayList<>(descartesMemberIdGroups.size());
                for (List<Long> descartesMemberIdGroup : descartesMemberIdGroups) {
                    dimensionInfoBeans.add(new DimensionInfoBean(dimIds, new ArrayList(descartesMemberIdGroup)));
                }
                Map<DimensionInfoBean, TreeNode> treeNodeMap = indexTree.find(dimensionInfoBeans);
                // The virtual top nodes of the found nodes are used to build summary references,
                // so each parent node learns which detail nodes feed it.
                Set<TreeNode> topVirtualNodes = treeNodeMap.values().stream()
                        .map(TreeNode::getTopVNode)
                        .filter(Objects::nonNull)
                        .collect(Collectors.toSet());
                indexTree.doBuildSumReference(topVirtualNodes);
                //利用外部查询的虚拟节点找到根节点，去掉这些节点的根节点，防止参照集合里有这些虚拟节点的下级节点而对它添加了向上汇总的可能性
                indexTree.setTopVirtualNodes(null);
                for (Map.Entry<DimensionInfoBean, TreeNode> entry : treeNodeMap.entrySet()) {
                    DimensionInfoBean findBean = entry.getKey();
                    TreeNode treeNode = entry.getValue();
                    List<Object> members = findBean.getMemberIdList();
                    List<Object> dataList = treeNode.getDataList();
                    //节点数据多于一条时，逐条建立索引并汇总
                    if (isMoreThanOne(dataList)) {
                        // Indexes each summary row by its member ids minus the period. For
                        // example, row 5 with (org1, acct7, Q1) is stored under {org1, acct7}, so
                        // the Jan row (org1, acct7, Jan) on a reference node can be paired with
                        // row 5.
                        List<ReportData> reportDataList = treeNode.getDataList().stream()
                                .filter(Objects::nonNull)
                                .filter(o -> o instanceof ReportData)
                                .map(o -> {
                                    ReportData o1 = (ReportData) o;
                                    Set<Long> memberIdSet = o1.getDimValList()
                                            .stream()
                                            .filter(Objects::nonNull)
                                            .filter(i -> i instanceof Long)
                                            .map(i -> (Long) i)
                                            .collect(Collectors.toSet());
                                    Object periodMemberId = o1.getDimValByDimType(DimensionType.PERIOD);
                                    memberIdSet.remove((Long) periodMemberId);
                                    subReportIndex.addValue(memberIdSet, o1.getId());
                                    return o1;
                                })
                                .collect(Collectors.toList());
                        for (ReportData reportData : reportDataList) {
                            listRefNodeAndSum(subReportIndex, periodMemberMap, periodBeginningSet, periodEndingSet, formulaUnlinkedPeriodEndSet, treeNode, reportData);
                        }
                        //清理集合
                        subReportIndex.clear();
                        continue;
                    }
                    ReportData summaryReportData;
                    if (!EmptyUtil.isEmpty(dataList)) {
                        Optional<ReportData> summaryOp = treeNode.getDataList().stream()
                                .filter(Objects::nonNull)
                                .filter(o -> o instanceof ReportData)
                                .map(o -> (ReportData) o)
                                .findFirst();
                        // get() throws if the node's list is non-empty but holds no ReportData.
                        summaryReportData = summaryOp.get();
                    } else {
                        //生成汇总的报表数据
                        summaryReportData = buildSumPeriodRD(templateDimLst, members);
                        initReportDataAmt(summaryReportData);
                        treeNode.addData(summaryReportData);
                        this.reportDataList.add(summaryReportData);
                        newRDList.add(summaryReportData);// 将新生成的零金额数据也加入填充队列
                    }
                    // Overwrites the parent row from its reference nodes according to subject
                    // kind.
                    listRefNodeAndSum(subReportIndex, periodMemberMap, periodBeginningSet, periodEndingSet, formulaUnlinkedPeriodEndSet, treeNode, summaryReportData);
                }
                // 收集 FORMULA 公式期间数据，用于填补上级期间期末发生额
                if (!formulaUnlinkedPeriodEndSet.isEmpty()) {
                    // Runs after the roll-up so that formulas read finished parent-period values
                    // of their referenced subjects.
                    calcFormulaUnlinkedPeriodEndParentAmt(this.reportDataList, formulaUnlinkedPeriodEndSet, accountSettings, system, parentPeriodIds);
                }
            } else {
                // 采用Z树汇聚明细数据的金额
                Set<ReportData> handledRDSet = new HashSet<>();
                // The parent periods whose rows are rebuilt; this follows the same rule as
                // detailPeriodMemberScope.
                List<Long> parentPeriodIdList = isRollContainsDetail() ?
                        periodMemberList.stream()
                                .map(DimMember::getId)
                                .collect(Collectors.toList())
                        : Collections.singletonList(periodMemberList.get(0).getId());
                // Each report period mapped to its direct children sorted by start date, so the
                // first and last entries give the opening and closing sources. On duplicate ids
                // the first entry is kept.
                Map<Long, List<PeriodMember>> beginToEndPeriodMap = periodMemberList.stream()
                        .collect(Collectors.toMap(
                                DimMember::getId,
                                obj -> obj.getChildren().stream()
                                        .map(PeriodMember.class::cast)
                                        .sorted(Comparator.comparing(PeriodMember::getStartDate))
                                        .collect(Collectors.toList()),
                                (k1, k2) -> k1
                        ));
                List<ReportData> reportDataList = getReportDataList();
                //清空父期间的数据
                if (!finalState) {
                    //删除父期间的数据
                    reportDataList.removeIf(rd -> parentPeriodIdList.contains(rd.getDimValByDimType(DimensionType.PERIOD, null)));
                } else {
                    reportDataList.stream()
                            .filter(rd -> parentPeriodIdList.contains(rd.getDimValByDimType(DimensionType.PERIOD, null)))
                            .forEach(rd -> {
                                rd.setPlanAmt(BigDecimal.ZERO);
                                rd.setReportPlanAmt(BigDecimal.ZERO);
                                rd.setOriginalPlanAmt(BigDecimal.ZERO);
                                rd.setPlanReferenceAmt(BigDecimal.ZERO);
                                rd.setActAmt(BigDecimal.ZERO);
                                rd.setLockAmt(BigDecimal.ZERO);
                                rd.setValue(BigDecimal.ZERO);
                                rd.setOffsetAmt(BigDecimal.ZERO);
                            });
                }
                // All report periods, even when only the first is aggregated, so rows of any
                // parent period are never used as sources.
                Set<Long> parentPeriodIdSet = periodMemberList.stream()
                        .map(DimMember::getId)
                        .collect(Collectors.toSet());
                // The tree is rebuilt from the reduced row list so that nodes no longer hold
                // removed parent rows; this build has no summary references.
                clearIndexTree();
                indexTree = getIndexTree(system);
                reportDataLoop:
                for (ReportData reportData : reportDataList) {
                    // The key reuses the row's main dimensions, with the detail period replaced by
                    // its parent. For example, (org1, Jan, acct7) becomes (org1, Q1, acct7).
                    DimensionInfoBean infoBean = new DimensionInfoBean();
                    // 获取树节点的时候需要进行主维度 维度,成员的录入
                    List<Long> mainDimIdList = new ArrayList<>(6);
                    List<Object> mainDimMemberIdList = new ArrayList<>(6);
                    infoBean.setDimensionIdList(mainDimIdList);
                    infoBean.setMemberIdList(mainDimMemberIdList);
                    // 维度与维度值往往是一一对应的
                    List<TemplateDim> dimList = reportData.getDimList();
                    Map<Long, TemplateDim> tplDimMap = dimList.stream().collect(Collectors.toMap(TemplateDim::getDimensionId, Function.identity()));

                    List<Object> dimValList = reportData.getDimValList();
                    for (int i = 0; i < dimList.size(); i++) {
                        TemplateDim templateDim = dimList.get(i);
                        // 明细维度和量度是不需要的
                        if (templateDim.getDimType() == DimensionType.DETAILDIM || templateDim.getDimType() == DimensionType.METRIC) {
                            continue;
                        }
                        // 只需要主维度就好了
                        mainDimIdList.add(templateDim.getDimensionId());
                        if (templateDim.getDimType() == DimensionType.PERIOD) {
                            Object periodMemId = dimValList.get(i);
                            // Rows with no period, rows of a parent period, rows with an unknown
                            // period and rows whose period has no parent are skipped.
                            if (EmptyUtil.isEmpty(periodMemId)) {
                                continue reportDataLoop;
                            }
                            Long periodMemIdLong = (Long) periodMemId;
                            // 父级期间的数据不再累计
                            if (parentPeriodIdSet.contains(periodMemIdLong)) {
                                continue reportDataLoop;
                            }
                            DimMember dimMember = periodMemberMap.get(periodMemIdLong);
                            if (Objects.isNull(dimMember)) {
                                continue reportDataLoop;
                            }
                            DimMember parent = dimMember.getParent();
                            if (Objects.isNull(parent)) {
                                continue reportDataLoop;
                            }
                            mainDimMemberIdList.add(parent.getId());
                        } else {
                            // 维度值
                            mainDimMemberIdList.add(dimValList.get(i));
                        }
                    }
                    // A key with no node in the rebuilt tree contributes nothing.
                    TreeNode treeNode = indexTree.find(infoBean);
                    if (treeNode == null) {
                        continue;
                    }
                    List<ReportData> dataList = EmptyUtil.isEmpty(treeNode.getDataList()) ? Collections.emptyList() : treeNode.getDataList().stream().map(o -> (ReportData) o).collect(Collectors.toList());
                    List<ReportData> targetRDList = getReportDataByDimInfo(mainDimIdList, mainDimMemberIdList, dataList);
                    ReportData targetRD = null;
                    // With no matching parent row, a new row is built with the template dimensions
                    // in key order. It goes to the node and newRDList now, but into reportDataList
                    // only after the loop, because adding while iterating would throw
                    // ConcurrentModificationException.
                    if (EmptyUtil.isEmpty(targetRDList)) {
                        // 生成父级期间的汇总数据行
                        List<TemplateDim> currDimList = new ArrayList<>(dimList.size());
                        for (Long mainDimId : mainDimIdList) {
                            currDimList.add(tplDimMap.get(mainDimId));
                        }
                        targetRD = buildSumPeriodRD(currDimList, mainDimMemberIdList);
                        newRDList.add(targetRD);
                        treeNode.addData(targetRD);
                    } else {
                        targetRD = targetRDList.get(0);
                        targetRD.setDirty(Boolean.TRUE);
                    }
                    // Each target row has its null amounts set to zero exactly once, before its
                    // first accumulation.
                    if (handledRDSet.add(targetRD)) {
                        initReportDataAmt(targetRD);
                    }
                    // 累计到父级期间的汇总数据行上
                    Long dimVal = (Long) targetRD.getDimValByDimType(DimensionType.SUBJECTS, null);
                    Long parentPeriod = (Long) targetRD.getDimValByDimType(DimensionType.PERIOD, null);
                    Long detailPeriod = (Long) reportData.getDimValByDimType(DimensionType.PERIOD, null);
                    List<PeriodMember> periodMembers = beginToEndPeriodMap.get(parentPeriod);
                    // 期初科目 只统计第一个明细期间的数据
                    if (periodBeginningSet.contains(dimVal)) {
                        if (!EmptyUtil.isEmpty(periodMembers)) {
                            if (Objects.equals(periodMembers.get(0).getId(), detailPeriod)) {
                                calcAmt(targetRD, reportData);
                            }
                        }
                    } else if (periodEndingSet.contains(dimVal)) {
                        // 期末科目 只统计最后一个明细期间的数据
                        if (formulaUnlinkedPeriodEndSet.contains(dimVal)) {
                            continue;
                        }
                        // Closing subject: only the latest child counts, so the Q1 closing equals
                        // the Mar closing.
                        if (!EmptyUtil.isEmpty(periodMembers)) {
                            if (Objects.equals(periodMembers.get(periodMembers.size() - 1).getId(), detailPeriod)) {
                                calcAmt(targetRD, reportData);
                            }
                        }
                    } else {
                        // 其他科目 累加所有的数据
                        calcAmt(targetRD, reportData);
                    }
                }
                // Newly built parent rows join the data list only now, after the iteration is
                // finished, and before the formula recalculation that reads them.
                reportDataList.addAll(newRDList);
                // 后处理：收集 FORMULA 公式期间数据，用于填补上级期间期末发生额
                if (!formulaUnlinkedPeriodEndSet.isEmpty()) {
                    calcFormulaUnlinkedPeriodEndParentAmt(reportDataList, formulaUnlinkedPeriodEndSet, accountSettings, system, parentPeriodIds);
                }
            }
            // Mounts the newly created rows into the report's index tree.
            mountReportData(newRDList);
        }
    }

    /**
     * Chooses how a parent row is filled from its reference nodes: the earliest or latest balance
     * for opening or closing subjects, or a sum for other subjects. Formula-driven closing
     * subjects are left untouched here.
     */
    private void listRefNodeAndSum(BitMap<Long, Long> subReportIndex, Map<Long, DimMember> periodMemberMap, Set<Long> periodBeginningSet, Set<Long> periodEndingSet, Set<Long>  formulaUnlinkedPeriodEndSet, TreeNode treeNode, ReportData summaryReportData) {
        Long dimVal = (Long) summaryReportData.getDimValByDimType(DimensionType.SUBJECTS, null);
        if (periodBeginningSet.contains(dimVal)) {
            //汇总期初余额
            balanceSubjectHandle(subReportIndex, treeNode, summaryReportData, periodMemberMap, PeriodDirection.BEGINNING);
        } else if (periodEndingSet.contains(dimVal)) {
            //汇总期末余额
            if (!formulaUnlinkedPeriodEndSet.contains(dimVal)) {
                balanceSubjectHandle(subReportIndex, treeNode, summaryReportData, periodMemberMap, PeriodDirection.ENDING);
            }
        } else {
            //明细汇总
            detailAggregation(subReportIndex, treeNode, summaryReportData);
        }
    }

    /**
     * True only for a non-empty list with at least two entries.
     */
    private boolean isMoreThanOne(List<Object> dataList) {
        return !EmptyUtil.isEmpty(dataList) && dataList.size() > 1;
    }

    /**
     * 采用公式取数方式的期间数据，用于填补上级期间的期末发生额
     *
     * @param reportDataList                  报表数据
     * @param formulaUnlinkedPeriodEndSet     公式取数期末科目集合
     * @param accountSettings                 科目录入设置
     * @param system                          业务系统
     * @param parentPeriodIds                 父期间集合
     */
    private void calcFormulaUnlinkedPeriodEndParentAmt(
            List<ReportData> reportDataList,
            Set<Long> formulaUnlinkedPeriodEndSet,
            List<TemplateAccountSetting> accountSettings,
            FundPlanSystem system,
            Set<Long> parentPeriodIds) {
        // Recomputes parent-period rows of formula-driven closing subjects from the other subjects
        // in the same dimension group, meaning all dimensions other than the subject are equal,
        // including period. Nothing happens without rows or settings.
        if (EmptyUtil.isEmpty(reportDataList) || EmptyUtil.isEmpty(accountSettings)) {
            return;
        }

        // 收集公式科目对应的录入设置
        Map<Long, TemplateAccountSetting> formulaSettingMap = new HashMap<>();
        // Gathers FORMULA settings, searched recursively, for exactly the subjects being
        // recomputed.
        collectFormulaSettings(accountSettings, formulaUnlinkedPeriodEndSet, formulaSettingMap);

        // 如果仍未找到，则从科目维度成员直接提取公式
        if (formulaSettingMap.isEmpty()) {
            Dimension subjectDimForFormula = system.getMainDimensionByDimType(DimensionType.SUBJECTS);
            for (Long formulaSubjectId : formulaUnlinkedPeriodEndSet) {
                AccountMember am = (AccountMember) subjectDimForFormula.getDimMemberById(formulaSubjectId);
                if (am != null && am.getFormula() != null) {
                    TemplateAccountSetting fakeSetting = new TemplateAccountSetting();
                    fakeSetting.setAccountMemId(formulaSubjectId);
                    fakeSetting.setInputType(ReportInputType.FORMULA);
                    fakeSetting.setFormula(am.getFormula());
                    formulaSettingMap.put(formulaSubjectId, fakeSetting);
                }
            }
        }

        Dimension subjectDim = system.getMainDimensionByDimType(DimensionType.SUBJECTS);
        Long subjectDimId = subjectDim.getId();

        // 索引：按排除科目外的其他维度分组，每组内科目ID->ReportData映射
        Map<String, Map<Long, ReportData>> dimGroupIndex = new HashMap<>(64);
        for (ReportData rd : reportDataList) {
            Long subjectId = (Long) rd.getDimValByDimensionId(subjectDimId);
            if (subjectId == null) {
                continue;
            }
            String dimKey = buildDimKeyExcludeSubject(rd, subjectDimId);
            dimGroupIndex.computeIfAbsent(dimKey, k -> new HashMap<>(16)).put(subjectId, rd);
        }

        // 遍历reportDataList,找公式期末科目的上级期间数据，然后按公式重算
        for (ReportData rd : reportDataList) {
            Long subjectId = (Long) rd.getDimValByDimensionId(subjectDimId);
            if (subjectId == null || !formulaUnlinkedPeriodEndSet.contains(subjectId)) {
                continue;
            }
            Object periodVal = rd.getDimValByDimType(DimensionType.PERIOD);
            if (periodVal == null || !parentPeriodIds.contains((Long) periodVal)) {
                continue;
            }

            TemplateAccountSetting setting = formulaSettingMap.get(subjectId);
            if (setting == null) {
                continue;
            }

            String dimKey = buildDimKeyExcludeSubject(rd, subjectDimId);
            Map<Long, ReportData> subjectDataMap = dimGroupIndex.get(dimKey);
            // Without a group there is no sibling data for the formula, so the row is left
            // unchanged.
            if (subjectDataMap == null) {
                continue;
            }

            calcByFormula(rd, setting, subjectDataMap);
        }
    }

    /**
     * 收集所有FORMULA类型的科目ID集合
     *
     * @param settings       科目录入设置列表
     * @param formulaAccountIds (输出)收集结果
     */
    private void collectFormulaAccountIds(List<TemplateAccountSetting> settings, Set<Long> formulaAccountIds) {
        if (settings == null) return;
        for (TemplateAccountSetting setting : settings) {
            if (setting == null) continue;
            if (ReportInputType.FORMULA == setting.getInputType()) {
                formulaAccountIds.add(setting.getAccountMemId());
            }
            collectFormulaAccountIds(setting.getChildren(), formulaAccountIds);
        }
    }

    /**
     * 递归收集指定目标科目ID集合对应的公式录入设置
     *
     * @param settings  科目录入设置列表
     * @param targetIds 目标科目ID集合
     * @param result    结果Map(科目ID->科目设置)
     */
    private void collectFormulaSettings(List<TemplateAccountSetting> settings, Set<Long> targetIds,
                                         Map<Long, TemplateAccountSetting> result) {
        if (settings == null) return;
        for (TemplateAccountSetting setting : settings) {
            if (setting == null) continue;
            if (ReportInputType.FORMULA == setting.getInputType() && targetIds.contains(setting.getAccountMemId())) {
                result.put(setting.getAccountMemId(), setting);
            }
            collectFormulaSettings(setting.getChildren(), targetIds, result);
        }
    }

    /**
     * 构建维度组合键(排除科目维度),用于分组匹配同期数据
     */
    private String buildDimKeyExcludeSubject(ReportData rd, Long subjectDimId) {
        // Key made of the non-subject dimensions in the row's own dimension order. For example,
        // dimension 100 with value 1 and dimension 200 with value 10 give "100:1_200:10". A null
        // value is appended as "null", and rows listing the same dimensions in a different order
        // get different keys.
        List<TemplateDim> dimList = rd.getDimList();
        StringBuilder sb = new StringBuilder();
        for (TemplateDim dim : dimList) {
            Long dimensionId = dim.getDimensionId();
            if (Objects.equals(dimensionId, subjectDimId)) {
                continue;
            }
            Object dimVal = rd.getDimValByDimensionId(dimensionId);
            if (sb.length() > 0) {
                sb.append("_");
            }
            sb.append(dimensionId).append(":").append(dimVal);
        }
        return sb.toString();
    }

    /**
     * 按公式计算上级期间的期末发生额
     *
     * @param targetRD      上级期间的公式期末科目的报表数据
     * @param setting       科目录入设置
     * @param subjectDataMap 同期间下同维度组合键的所有科目->报表数据映射
     */
    private void calcByFormula(ReportData targetRD, TemplateAccountSetting setting,
                                Map<Long, ReportData> subjectDataMap) {
        // Evaluates a +/- formula of bracketed account ids over eight amount fields of the
        // referenced rows. For example, "[1]-[2]+[3]" with plan amounts 100, 30 and 5 gives 100 -
        // 30 + 5 = 75, and "[1]-([2]+[3])" gives 100 - 30 - 5 = 65.
        String formula = setting.getFormula();  // 如: [3001]-[3002]+[3003]
        if (EmptyUtil.isEmpty(formula)) {
            return;
        }

        // 去除括号，提取科目ID
        String targetFormulaStr = formula.replaceAll("\\(", "").replaceAll("\\)", "");

        // 通过正则化分割
        String regEx = "\\+|\\-";
        Pattern p = Pattern.compile(regEx);
        // Splits on every + or - sign. A leading sign produces an empty first element, which is
        // skipped later, so "-[1]+[2]" starts from zero and gives 0 - [1] + [2].
        String[] accountIdArr = p.split(targetFormulaStr);

        // 科目ID和符号的映射关系
        // The signs come from parseSubjectFormula, which carries a minus before a round bracket
        // into the signs inside it.
        List<String> symbolArr = FormulaHelper.parseSubjectFormula(String.valueOf(setting.getAccountMemId()), formula).getOperator().stream()
                .filter(FormulaOperatorSymbol.class::isInstance)
                .map(op -> ((FormulaOperatorSymbol) op).getOpSymbol().getSymbol())
                .collect(Collectors.toList());

        // 提取科目ID列表
        List<Long> refAccountIds = new ArrayList<>(accountIdArr.length);
        for (String accountIdStr : accountIdArr) {
            String cleaned = accountIdStr.replace("[", "").replace("]", "").trim();
            if (!cleaned.isEmpty()) {
                try {
                    refAccountIds.add(Long.valueOf(cleaned));
                } catch (NumberFormatException e) {
                    //忽略
                }
            }
        }

        // 检查所有引用科目是否都有数据(不允许空值参与计算)
        for (Long refId : refAccountIds) {
            if (!subjectDataMap.containsKey(refId)) {
                return;
            }
        }

        // 按公式计算各金额字段
        BigDecimal resultPlanAmt = BigDecimal.ZERO;
        BigDecimal resultReportPlanAmt = BigDecimal.ZERO;
        BigDecimal resultOriginalPlanAmt = BigDecimal.ZERO;
        BigDecimal resultActAmt = BigDecimal.ZERO;
        BigDecimal resultPlanReferenceAmt = BigDecimal.ZERO;
        BigDecimal resultValue = BigDecimal.ZERO;
        BigDecimal resultPreCalcActAmt = BigDecimal.ZERO;
        BigDecimal resultLockAmt = BigDecimal.ZERO;

        // Element i is paired with the (i-1)th sign, which keeps positions consistent even when
        // the first element is empty or not numeric.
        for (int i = 0; i < accountIdArr.length; i++) {
            String accountIdStr = accountIdArr[i].replace("[", "").replace("]", "").trim();
            if (accountIdStr.isEmpty()) {
                continue;
            }
            Long refAccountId;
            try {
                refAccountId = Long.valueOf(accountIdStr);
            } catch (NumberFormatException e) {
                //忽略
                continue;
            }
            ReportData refData = subjectDataMap.get(refAccountId);

            BigDecimal refPlanAmt = refData != null && refData.getPlanAmt() != null ? refData.getPlanAmt() : BigDecimal.ZERO;
            BigDecimal refReportPlanAmt = refData != null && refData.getReportPlanAmt() != null ? refData.getReportPlanAmt() : BigDecimal.ZERO;
            BigDecimal refOriginalPlanAmt = refData != null && refData.getOriginalPlanAmt() != null ? refData.getOriginalPlanAmt() : BigDecimal.ZERO;
            BigDecimal refActAmt = refData != null && refData.getActAmt() != null ? refData.getActAmt() : BigDecimal.ZERO;
            BigDecimal refPlanReferenceAmt = refData != null && refData.getPlanReferenceAmt() != null ? refData.getPlanReferenceAmt() : BigDecimal.ZERO;
            BigDecimal refValue = refData != null ? refData.getBigDecimalValue() : BigDecimal.ZERO;
            BigDecimal refPreCalcActAmt = refData != null && refData.getPreCalcActAmt() != null ? refData.getPreCalcActAmt() : BigDecimal.ZERO;
            BigDecimal refLockAmt = refData != null && refData.getLockAmt() != null ? refData.getLockAmt() : BigDecimal.ZERO;

            if (i == 0) {
                // 第一个科目，直接作为起始值(正号)
                resultPlanAmt = refPlanAmt;
                resultReportPlanAmt = refReportPlanAmt;
                resultOriginalPlanAmt = refOriginalPlanAmt;
                resultActAmt = refActAmt;
                resultPlanReferenceAmt = refPlanReferenceAmt;
                resultValue = refValue;
                resultPreCalcActAmt = refPreCalcActAmt;
                resultLockAmt = refLockAmt;
            } else {
                // 判断符号:符号在科目前面
                String symbol = (i - 1) < symbolArr.size() ? symbolArr.get(i - 1) : "+";
                if ("+".equals(symbol)) {
                    resultPlanAmt = resultPlanAmt.add(refPlanAmt);
                    resultReportPlanAmt = resultReportPlanAmt.add(refReportPlanAmt);
                    resultOriginalPlanAmt = resultOriginalPlanAmt.add(refOriginalPlanAmt);
                    resultActAmt = resultActAmt.add(refActAmt);
                    resultPlanReferenceAmt = resultPlanReferenceAmt.add(refPlanReferenceAmt);
                    resultValue = resultValue.add(refValue);
                    resultPreCalcActAmt = resultPreCalcActAmt.add(refPreCalcActAmt);
                    resultLockAmt = resultLockAmt.add(refLockAmt);
                } else if ("-".equals(symbol)) {
                    resultPlanAmt = resultPlanAmt.subtract(refPlanAmt);
                    resultReportPlanAmt = resultReportPlanAmt.subtract(refReportPlanAmt);
                    resultOriginalPlanAmt = resultOriginalPlanAmt.subtract(refOriginalPlanAmt);
                    resultActAmt = resultActAmt.subtract(refActAmt);
                    resultPlanReferenceAmt = resultPlanReferenceAmt.subtract(refPlanReferenceAmt);
                    resultValue = resultValue.subtract(refValue);
                    resultPreCalcActAmt = resultPreCalcActAmt.subtract(refPreCalcActAmt);
                    resultLockAmt = resultLockAmt.subtract(refLockAmt);
                }
            }
        }

        // 填充到targetRD
        targetRD.setPlanAmt(resultPlanAmt);
        targetRD.setReportPlanAmt(resultReportPlanAmt);
        targetRD.setOriginalPlanAmt(resultOriginalPlanAmt);
        targetRD.setActAmt(resultActAmt);
        targetRD.setPlanReferenceAmt(resultPlanReferenceAmt);
        targetRD.setBigDecimalValueOrDefault(resultValue);
        targetRD.setPreCalcActAmt(resultPreCalcActAmt);
        targetRD.setLockAmt(resultLockAmt);
        targetRD.setDirty(Boolean.TRUE);
    }

    /**
     * Appends to dimIds and dimMemberIds in step, so position i of each describes the same
     * dimension. Null dimensions are skipped in both lists.
     */
    private void fillIntoDimensionId(MetricMember metricMember, List<PeriodMember> periodMemberList, List<TemplateDim> templateDimLst, List<Long> dimIds, List<List<Long>> dimMemberIds) {
        templateDimLst.stream()
                .filter(Objects::nonNull)
                .forEach(o -> {
                    dimIds.add(o.getDimensionId());
                    if (o.getDimType() == DimensionType.PERIOD) {
                        //时间维度取传入的上级期间
                        List<Long> periodMemberIds = periodMemberList.stream()
                                .filter(Objects::nonNull)
                                .map(DimMember::getId)
                                .collect(Collectors.toList());
                        dimMemberIds.add(periodMemberIds);
                    } else if (o.getDimType() == DimensionType.METRIC) {
                        //指标固定为金额
                        dimMemberIds.add(Lists.newArrayList(metricMember.getId()));
                    } else {
                        dimMemberIds.add(o.getMemberScope());
                    }
                });
    }

    /**
     * Sets only null amount fields to zero and leaves existing values as they are. calcAmt needs
     * this first, because it calls add on the target's fields.
     */
    private void initReportDataAmt(ReportData reportData) {
        if (reportData.getPlanAmt() == null) {
            reportData.setPlanAmt(BigDecimal.ZERO);
        }
        if (reportData.getReportPlanAmt() == null) {
            reportData.setReportPlanAmt(BigDecimal.ZERO);
        }
        if (reportData.getOriginalPlanAmt() == null) {
            reportData.setOriginalPlanAmt(BigDecimal.ZERO);
        }
        if (reportData.getPlanReferenceAmt() == null) {
            reportData.setPlanReferenceAmt(BigDecimal.ZERO);
        }
        if (reportData.getActAmt() == null) {
            reportData.setActAmt(BigDecimal.ZERO);
        }
        if (reportData.getLockAmt() == null) {
            reportData.setLockAmt(BigDecimal.ZERO);
        }
        if (reportData.getValue() == null) {
            reportData.setValue(BigDecimal.ZERO);
        }
        if (reportData.getOffsetAmt() == null) {
            reportData.setOffsetAmt(BigDecimal.ZERO);
        }
        if (reportData.getPreCalcActAmt() == null) {
            reportData.setPreCalcActAmt(BigDecimal.ZERO);
        }
    }

    /**
     * Adds the source amounts to the target. Null source amounts count as zero, but the target
     * fields must already be non-null. The offset amount is not accumulated.
     */
    private void calcAmt(ReportData targetRD, ReportData reportData) {
        targetRD.setPlanAmt(targetRD.getPlanAmt().add(dealAmtData(reportData.getPlanAmt())));
        targetRD.setReportPlanAmt(targetRD.getReportPlanAmt().add(dealAmtData(reportData.getReportPlanAmt())));
        targetRD.setOriginalPlanAmt(targetRD.getOriginalPlanAmt().add(dealAmtData(reportData.getOriginalPlanAmt())));
        targetRD.setPlanReferenceAmt(targetRD.getPlanReferenceAmt().add(dealAmtData(reportData.getPlanReferenceAmt())));
        targetRD.setActAmt(targetRD.getActAmt().add(dealAmtData(reportData.getActAmt())));
        targetRD.setLockAmt(targetRD.getLockAmt().add(dealAmtData(reportData.getLockAmt())));
        targetRD.setPreCalcActAmt(targetRD.getPreCalcActAmt().add(dealAmtData(reportData.getPreCalcActAmt())));
        targetRD.setBigDecimalValueOrDefault(targetRD.getBigDecimalValue().add(reportData.getBigDecimalValue()));
    }

    /**
     * 期初、期末科目累加逻辑
     *
     * @param subReportIndex           主数据集合
     * @param treeNode                 节点信息
     * @param summaryReportData        主数据
     * @param periodMemberMap          期间维度成员
     * @param periodDirection          汇总方向
     */
    private void balanceSubjectHandle(BitMap<Long, Long> subReportIndex, TreeNode treeNode, ReportData summaryReportData, Map<Long, DimMember> periodMemberMap, PeriodDirection periodDirection) {
        // Visits the non-virtual reference nodes, which are held in a set with no guaranteed
        // order. Each time a row has an earlier start date (opening) or a later one (closing), the
        // summary is overwritten with that row. For example, closing rows Jan 80, Mar 120 and Feb
        // 100 seen in that order give 80, then 120, and Feb leaves 120. Lock amount is not copied.
        Set<TreeNode> refNodes = treeNode.getRefNodes();
        if (EmptyUtil.isEmpty(refNodes)) {
            return;
        }

        PeriodMember currPeriodMember = null;
        for (TreeNode node : refNodes) {
            if (node.isVirtual()) {
                continue;
            }
            Optional<List<Object>> dataList = Optional.ofNullable(node.getDataList());
            if (!dataList.isPresent()) {
                continue;
            }
            ReportData refNodeReportData = getReportDataByBitMap(summaryReportData, subReportIndex, dataList.get());
            if (Objects.isNull(refNodeReportData)) {
                continue;
            }
            Long dimVal = (Long) refNodeReportData.getDimValByDimType(DimensionType.PERIOD, null);
            PeriodMember dimMember = (PeriodMember) periodMemberMap.get(dimVal);
            //期初取开始日期最早的期间，期末取开始日期最晚的期间
            if (currPeriodMember == null || balanceDateCompare(dimMember, currPeriodMember, periodDirection)) {
                updateAmt(summaryReportData, refNodeReportData, null);
                currPeriodMember = dimMember;
            }
        }
    }

    /**
     * The report's rows whose values for the given dimensions equal the given members, pair by
     * pair.
     */
    public List<ReportData> getReportDataByDimInfo(List<Long> dimIdList, List<Object> memberIdList) {
        return getReportDataByDimInfo(dimIdList, memberIdList, reportDataList == null ? Collections.emptyList() : reportDataList);
    }

    /**
     * The rows of dataList whose values for the given dimensions equal the given members, pair by
     * pair.
     */
    private List<ReportData> getReportDataByDimInfo(List<Long> dimIdList, List<Object> memberIdList, List<ReportData> dataList) {
        return dataList.stream()
                .filter(rd -> IntStream.range(0, dimIdList.size())
                        .allMatch(i -> Objects.equals(rd.getDimValByDimensionId(dimIdList.get(i)), memberIdList.get(i))))
                .collect(Collectors.toList());
    }

    /**
     * With an empty index the first ReportData on the node is returned. Otherwise a row matches
     * when its members minus the period map to an id equal to the summary row's id.
     */
    private ReportData getReportDataByBitMap(ReportData summaryReportData, BitMap<Long, Long> subReportIndex, List<Object> dataList) {
        ReportData refNodeReportData = null;
        List<ReportData> refList = dataList.stream()
                .filter(Objects::nonNull)
                .filter(o -> o instanceof ReportData)
                .map(o -> (ReportData) o)
                .collect(Collectors.toList());
        for (ReportData reportData : refList) {
            if (subReportIndex.isEmpty()) {
                refNodeReportData = reportData;
                break;
            } else {
                DimensionInfoBean mainDimensionInfoBean = DimensionInfoHelper.getMainDimensionInfoBean(reportData);
                List<Object> memberIdList = mainDimensionInfoBean.getMemberIdList();
                // 去掉期间成员后在bitMap中匹配
                Object periodMemberId = reportData.getDimValByDimType(DimensionType.PERIOD);
                // The period id is an Object here, so remove(Object) deletes the first equal
                // member instead of removing by position.
                memberIdList.remove(periodMemberId);
                Set<Long> memberSets = memberIdList.stream()
                        .map(i -> Long.parseLong(i.toString()))
                        .collect(Collectors.toSet());
                Long reportDataId = subReportIndex.findOne(memberSets);
                if (Objects.nonNull(reportDataId) && Objects.equals(summaryReportData.getId(), reportDataId)) {
                    refNodeReportData = reportData;
                    break;
                }
            }
        }
        return refNodeReportData;
    }

    /**
     * 期初、期末期间的开始日期比较
     *
     * @param dimMember         待比较期间
     * @param currPeriodMember  当前选中期间
     * @param periodDirection   时间方向
     * @return  期初时待比较期间更早返回true，期末时待比较期间更晚返回true
     */
    private boolean balanceDateCompare(PeriodMember dimMember, PeriodMember currPeriodMember, PeriodDirection periodDirection) {
        // Equal start dates return false, so on a tie the first period seen is kept.
        if (periodDirection == PeriodDirection.BEGINNING) {
            return dimMember.getStartDate().compareTo(currPeriodMember.getStartDate()) < 0;
        }
        return dimMember.getStartDate().compareTo(currPeriodMember.getStartDate()) > 0;
    }

    /**
     * Sums all matching rows from the non-virtual reference nodes into a scratch row, then writes
     * the totals, including the lock amount, into the summary. If no reference row matches, the
     * summary is left as it is.
     */
    private void detailAggregation(BitMap<Long, Long> subReportIndex, TreeNode treeNode, ReportData summaryReportData) {
        Set<TreeNode> refNodes = treeNode.getRefNodes();
        if (EmptyUtil.isEmpty(refNodes)) {
            return;
        }

        ReportData calcData = null;
        for (TreeNode node : refNodes) {
            if (node.isVirtual()) {
                continue;
            }
            Optional<List<Object>> dataList = Optional.ofNullable(node.getDataList());
            if (!dataList.isPresent()) {
                continue;
            }
            ReportData refData = getReportDataByBitMap(summaryReportData, subReportIndex, dataList.get());
            if (Objects.nonNull(refData)) {
                if (Objects.isNull(calcData)) {
                    calcData = new ReportData();
                    initReportDataAmt(calcData);
                }
                calcAmt(calcData, refData);
            }
        }
        if (calcData != null) {
            updateAmt(summaryReportData, calcData, calcData.getLockAmt());
        }
    }


    /**
     * Copies the amounts and sets the dirty flag. A row that is already dirty stays dirty, and any
     * changed or null value sets the flag. Lock amount is updated only when passed in.
     */
    private void updateAmt(ReportData summaryReportData, ReportData calcData, BigDecimal lockAmt) {
        boolean isDirty = summaryReportData.isDirty() != null ? summaryReportData.isDirty().booleanValue() : false;

        BigDecimal planAmt = calcData.getPlanAmt();
        isDirty = isDirty || isDifferent(summaryReportData.getPlanAmt(), planAmt);
        summaryReportData.setPlanAmt(planAmt);

        BigDecimal reportPlanAmt = calcData.getReportPlanAmt();
        isDirty = isDirty || isDifferent(summaryReportData.getReportPlanAmt(), reportPlanAmt);
        summaryReportData.setReportPlanAmt(reportPlanAmt);

        BigDecimal originalPlanAmt = calcData.getOriginalPlanAmt();
        isDirty = isDirty || isDifferent(summaryReportData.getOriginalPlanAmt(), originalPlanAmt);
        summaryReportData.setOriginalPlanAmt(originalPlanAmt);

        BigDecimal actAmt = calcData.getActAmt();
        isDirty = isDirty || isDifferent(summaryReportData.getActAmt(), actAmt);
        summaryReportData.setActAmt(actAmt);

        BigDecimal planReferenceAmt = calcData.getPlanReferenceAmt();
        isDirty = isDirty || isDifferent(summaryReportData.getPlanReferenceAmt(), planReferenceAmt);
        summaryReportData.setPlanReferenceAmt(planReferenceAmt);

        BigDecimal bigDecimalValue = calcData.getBigDecimalValue();
        isDirty = isDirty || isDifferent(summaryReportData.getBigDecimalValue(), bigDecimalValue);
        summaryReportData.setBigDecimalValueOrDefault(bigDecimalValue);

        BigDecimal preCalcActAmt = calcData.getPreCalcActAmt();
        isDirty = isDirty || isDifferent(summaryReportData.getPreCalcActAmt(), preCalcActAmt);
        summaryReportData.setPreCalcActAmt(preCalcActAmt);

        if (lockAmt != null) {
            isDirty = isDirty || isDifferent(summaryReportData.getLockAmt(), lockAmt);
            summaryReportData.setLockAmt(lockAmt);
        }

        summaryReportData.setDirty(isDirty);
    }

    /**
     * Compares numerically, so 10.0 and 10.00 are equal. Either side being null counts as a
     * change.
     */
    private boolean isDifferent(BigDecimal amt1, BigDecimal amt2) {
        return amt1 == null || amt2 == null || amt1.compareTo(amt2) != 0;
    }

    /**
     * Builds a new parent-period row. It is non-editable, has effect flag false and row/column 0,
     * and is tied to the first report period; that get(0) throws when the report has no periods.
     */
    private ReportData buildSumPeriodRD(List<TemplateDim> templateDimLst, List<Object> members) {
        ReportData summaryReportData = new ReportData();
        // id主键为null是标识后续新增数据
        summaryReportData.setId(null);
        summaryReportData.setReportId(getId());
        summaryReportData.setDimList(templateDimLst);
        summaryReportData.setDimValList(members);
        summaryReportData.setEffectFlag(false);
        summaryReportData.setSystemId(getSystemId());
        summaryReportData.setMainTable(getTemplate().isMainTable());
        summaryReportData.setAmountUnit(getTemplate().getAmountUnit());
        summaryReportData.setRow(0);
        summaryReportData.setCol(0);
        summaryReportData.setAuxiliaryInfo(Boolean.FALSE);
        summaryReportData.setEditable(false);
        summaryReportData.setReportPeriodId(getPeriodMemberList().get(0).getId());
        return summaryReportData;
    }

    /**
     * Treats a null amount as zero when accumulating.
     */
    public BigDecimal dealAmtData(BigDecimal amt) {
        return Optional.ofNullable(amt).orElse(BigDecimal.ZERO);
    }


    /**
     * 获取报表滚动范围中是否包含明细期间
     *
     * @return true/false
     */
    public boolean isRollContainsDetail() {
        // 单期间且不滚动
        if (periodMemberList.size() <= 1 && !reportPeriodType.isRoll()) {
            return false;
        }
        // 没有明细期间类型
        if (EmptyUtil.isEmpty(reportPeriodType.getDetailPeriodType())) {
            return false;
        }
        // 没有模板
        if (Objects.isNull(template)) {
            return false;
        }
        List<TemplateReportType> reportTypeList = template.getReportTypeList();
        // 模板未配置报表类型时直接返回true
        if (EmptyUtil.isEmpty(reportTypeList)) {
            return true;
        }
        // 模板上没有当前报表类型的配置
        Optional<TemplateReportType> first = reportTypeList.stream()
                .filter(rt -> Objects.equals(reportPeriodType.getReportPeriodId(), rt.getReportTypeId()))
                .findFirst();
        if (!first.isPresent()) {
            return false;
        }
        TemplateReportType templateReportType = first.get();
        return templateReportType.isRollContainsDetail();
    }

    /**
     * Narrows the period values for reports that roll without detail. For example, periods [Q1,
     * Q2, Q3] give Q1's direct children (if Q1 is in the template period scope) plus Q2 and Q3 as
     * they are. Rolling-with-detail reports, reports without a detail period type and
     * single-period reports use the default from ReportDataSource.
     */
    @Override
    public Pair<List<Long>, List<List<Long>>> getTplDimAndValInfo(FundPlanSystem system) {
        if (isRollContainsDetail()) {
            return ReportDataSource.super.getTplDimAndValInfo(system);
        }
        PeriodType detailPeriodType = getReportPeriodType().getDetailPeriodType();
        if (Objects.isNull(detailPeriodType)) {
            return ReportDataSource.super.getTplDimAndValInfo(system);
        }
        if (getPeriodMemberList().size() == 1) {
            return ReportDataSource.super.getTplDimAndValInfo(system);
        }
        ReportTemplate template = getTemplate();
        List<TemplateDim> templateDimList = template.getAllTemplateDim()
                .stream()
                .filter(item -> item.getDimType() != DimensionType.DETAILDIM)
                .collect(Collectors.toList());
        List<Long> subDimIdList = new ArrayList<>(template.getAllTemplateDim().size());
        List<List<Long>> subDimValList = new ArrayList<>(template.getAllTemplateDim().size());
        // 只取期间的第一个元素
        List<PeriodMember> currentPeriodMemberList = Collections.singletonList(periodMemberList.get(0));
        // The remaining roll periods are used as they are; size is at least two here, so the
        // sub-list is never out of range.
        List<Long> rollPeriodIdList = periodMemberList.subList(1, periodMemberList.size())
                .stream()
                .map(DimMember::getId)
                .collect(Collectors.toList());
        for (TemplateDim templateDim : templateDimList) {
            subDimIdList.add(templateDim.getDimensionId());
            if (templateDim.getDimType() != DimensionType.PERIOD) {
                subDimValList.add(new ArrayList(templateDim.getMemberScope()));
            } else {
                // 只取当前期间的下级明细期间
                List<Long> detailPeriodMembers = currentPeriodMemberList.stream()
                        .filter(Objects::nonNull)
                        .filter(b -> templateDim.getMemberScope().contains(b.getId()))
                        .map(DimMember::getChildren)
                        .flatMap(Collection::stream)
                        .map(DimMember::getId)
                        .collect(Collectors.toList());
                // 再加上滚动期间
                detailPeriodMembers.addAll(rollPeriodIdList);
                subDimValList.add(detailPeriodMembers);
            }
        }
        return Pair.of(subDimIdList, subDimValList);
    }

    /**
     * 是否需要拆分
     *
     * @return true/false
     */
    public boolean needSplit() {
        // Only FIXED templates need splitting; a report without a template never does.
        if (Objects.isNull(template)) {
            return false;
        }
        return template.getTemplateType() == TemplateType.FIXED;
    }

    /**
     * 当前报表期间，总是第一个
     *
     * @return 报表具体期间
     */
    public PeriodMember getCurrentReportPeriod() {
        // The first entry of the period list is the report's own period; get(0) throws on an empty
        // list.
        return getPeriodMemberList().get(0);
    }

    /**
     * 当前报表期间，明细期间列表
     *
     * @return 明细期间列表
     */
    public List<PeriodMember> getCurrentReportPeriodDetail() {
        ReportPeriodType periodType = getReportPeriodType();
        // Empty when there is no detail period type; otherwise the members returned by
        // getAllChildMember for the first period.
        if (periodType != null && periodType.getDetailPeriodType() != null) {
            return getPeriodMemberList().get(0).getAllChildMember().stream()
                    .map(item -> (PeriodMember) item)
                    .collect(Collectors.toList());
        }
        return Lists.newArrayListWithCapacity(0);
    }

    /**
     * 当前报表期间，明细期间列表或者若没有明细则返回当前期间
     *
     * @return 明细期间列表
     */
    public List<PeriodMember> getCurrentReportPeriodDetailIfHasDetail() {
        // Never empty while the report has at least one period, because the report period stands
        // in when there are no details.
        List<PeriodMember> currentReportPeriodDetail = getCurrentReportPeriodDetail();
        return EmptyUtil.isEmpty(currentReportPeriodDetail) ? Collections.singletonList(getCurrentReportPeriod()) : currentReportPeriodDetail;
    }

    /**
     * 当前报表所有期间明细
     * <p>
     * 明细 + 上期间的方式
     * 
     * @return 当前报表所有期间集合
     */
    @Override
    public List<PeriodMember> getCurrentAllPeriodMembers() {
        // Without a detail period type, the live period list itself is returned, so changes to the
        // result change the report.
        if (Objects.isNull(reportPeriodType.getDetailPeriodType())) {
            return periodMemberList;
        }
        if (!isRollContainsDetail()) {
            // Without roll detail: children of the first period followed by the remaining roll
            // periods as they are. For example, [Q1, Q2] gives Jan, Feb, Mar, Q2.
            PeriodMember currPeriodMember = periodMemberList.get(0);
            List<PeriodMember> result = currPeriodMember.getAllChildMember().stream()
                    .map(PeriodMember.class::cast)
                    .collect(Collectors.toList());
            result.addAll(periodMemberList.subList(1, periodMemberList.size()));
            return result;
        }
        // With roll detail: the children of every period, leaving out the parent periods
        // themselves.
        return periodMemberList.stream()
                .map(DimMember::getAllChildMember)
                .flatMap(Collection::stream)
                .map(PeriodMember.class::cast)
                .collect(Collectors.toList());
    }

    /**
     * 获取当前报表所有期间明细id
     *
     * @return 当前报表所有期间明细id
     */
    public Set<Long> getAllPeriodMemberIds() {
        return getAllPeriodMemberIds(false);
    }


    /**
     * 获取当前报表所有期间明细id
     *
     * @param needReference 是否需要参考
     * @return 当前报表所有期间明细id
     */
    public Set<Long> getAllPeriodMemberIds(boolean needReference) {
        // Always contains the report periods, plus the reference period when requested, plus
        // detail ids that follow the same cases as getCurrentAllPeriodMembers.
        Set<Long> periodMemberIds = periodMemberList.stream()
                .map(DimMember::getId)
                .collect(Collectors.toSet());
        if (needReference && Objects.nonNull(referencePeriodMember)) {
            periodMemberIds.add(referencePeriodMember.getId());
        }
        // A single period adds its own details even if the roll check would say otherwise.
        if (periodMemberList.size() == 1) {
            periodMemberIds.addAll(getCurrentReportPeriodDetail().stream().map(DimMember::getId).collect(Collectors.toSet()));
            return periodMemberIds;
        }
        if (Objects.isNull(reportPeriodType.getDetailPeriodType())) {
            return periodMemberIds;
        }

        if (isRollContainsDetail()) {
            periodMemberIds.addAll(periodMemberList.stream().map(DimMember::getAllChildMember)
                    .flatMap(Collection::stream)
                    .map(DimMember::getId)
                    .collect(Collectors.toSet()));
            return periodMemberIds;
        }
        periodMemberIds.addAll(getCurrentReportPeriodDetail().stream().map(DimMember::getId).collect(Collectors.toSet()));
        return periodMemberIds;
    }

    /**
     * 获取本报表所有归属的Z树节点
     *
     * @return treeNodeList
     */
    public List<TreeNode> getTreeNodeList() {
        return getTreeNodeList(reportDataList);
    }

    /**
     * 获取本报表指定数据所有归属的Z树节点
     *
     * @return treeNodeList
     */
    public List<TreeNode> getTreeNodeList(List<ReportData> reportDataList) {
        // Requires the tree to be built already. Keys are deduplicated by DimensionInfoBean
        // equality, so each node appears once, and rows without a node are dropped.
        FpmAssertUtil.isNotNull(indexTree, "indexTree is not initialized");
        return reportDataList.stream()
                .map(rd -> DimensionInfoHelper.getDimensionInfoBean(rd, template))
                .distinct()
                .map(indexTree::find)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    /**
     * 获取本报表指定数据所有归属的Z树节点，与 getTreeNodeList 的区别是不过滤空节点
     *
     * @return treeNodeList
     */
    public List<TreeNode> getTreeNodeList(FundPlanSystem system, List<ReportData> reportDataList) {
        // Builds the tree if needed. Nulls are kept, so the result lines up with the distinct
        // keys, not with the input rows when several rows share a key.
        if (Objects.isNull(this.indexTree)) {
            this.getIndexTree(system);
        }
        return reportDataList.stream()
                .map(rd -> DimensionInfoHelper.getDimensionInfoBean(rd, template))
                .distinct()
                .map(this.indexTree::find)
                .collect(Collectors.toList());
    }

    /**
     * 获取本报表指定维度种类下所有归属的Z树节点
     *
     * @param dimensionInfoBeans 要查询的范围
     * @return treeNodeList
     */
    public List<TreeNode> getTreeNodeListByDimensionBeanList(FundPlanSystem system, Collection<DimensionInfoBean> dimensionInfoBeans) {
        // Same lookup for ready-made keys; the tree is built if needed and missing nodes are
        // dropped.
        if (Objects.isNull(this.indexTree)) {
            this.getIndexTree(system);
        }
        return dimensionInfoBeans.stream()
                .distinct()
                .map(this.indexTree::find)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    /**
     * 获取指定Z树节点归属的所有报表数据
     *
     * @param newReportDataList 查询的指定报表
     * @return reportDataList
     */
    public List<ReportData> getTreeNodeDataList(List<ReportData> newReportDataList) {
        // All rows on the nodes of the given rows, including rows from other sources that share a
        // node; a non-ReportData entry makes the cast throw ClassCastException.
        List<TreeNode> treeNodeList = getTreeNodeList(newReportDataList);
        return treeNodeList.stream()
                .map(TreeNode::getDataList)
                .filter(Objects::nonNull)
                .flatMap(Collection::stream)
                .map(ReportData.class::cast)
                .collect(Collectors.toList());
    }

    /**
     * May return null until one of the building methods has run.
     */
    public DimensionIndexTree getIndexTree() {
        return indexTree;
    }

    /**
     * 构建Z树
     *
     * @param system 业务系统
     */
    public void buildIndexTree(FundPlanSystem system) {
        // Only builds when no tree is cached; use rebuildTree to force a new one.
        getIndexTree(system);
    }

    /**
     * 获取Z树
     *
     * @param system 业务系统
     */
    @Override
    public DimensionIndexTree getIndexTree(FundPlanSystem system) {
        // Asks for a tree without summary references.
        return getIndexTree(system, Boolean.FALSE);
    }

    @Override
    public DimensionIndexTree getIndexTree(FundPlanSystem system, Long summaryDimId) {
        // Asks for a tree with summary references.
        return getIndexTree(system, Boolean.TRUE);
    }

    /**
     * 获取Z树
     *
     * @param system                业务系统
     * @param buildSummaryReference 是否设置向上汇总的信息
     */
    @Override
    public DimensionIndexTree getIndexTree(FundPlanSystem system, boolean buildSummaryReference) {
        // Caches the first tree built. Later calls with a different buildSummaryReference get the
        // cached tree unchanged; call clearIndexTree or rebuildTree to change it.
        if (indexTree == null) {
            indexTree = DimensionIndexTreeHelper.buildIndexTree(this, system, buildSummaryReference);
        }
        return indexTree;
    }

    /**
     * 获取Z树
     *
     * @param system                业务系统
     * @param buildSummaryReference 是否设置向上汇总的信息
     * @param filterPageMember      指定填充维度
     */
    @Override
    public DimensionIndexTree getIndexTree(FundPlanSystem system, boolean buildSummaryReference, List<MemberInfo> filterPageMember) {
        // Same caching: filterPageMember takes effect only when the tree is actually built by this
        // call.
        if (indexTree == null) {
            indexTree = DimensionIndexTreeHelper.buildIndexTree(this, system, buildSummaryReference, filterPageMember);
        }
        return indexTree;
    }

    /**
     * 清除Z树
     */
    public void clearIndexTree() {
        // Drops only the tree. A cached formula manager still refers to nodes of the old tree
        // until it is rebuilt with getFormulaManager(system, true).
        indexTree = null;
    }

    /**
     * 清空指定数据在Z树的数据值（这里指的是值的引用，但对数据的操作会影响本身的数据）
     *
     * @param reportData 需要清空数据关联的值，参考系的
     */
    public void clearTreeNodeData(ReportData reportData) {
        this.clearTreeNodeData(Collections.singletonList(reportData));
    }

    /**
     * 清空指定数据在Z树的数据值（这里指的是值的引用，但对数据的操作会影响数据本身的数据）
     *
     * @param reportDataList 需要清空数据关联的值，参考系的
     */
    public void clearTreeNodeData(List<ReportData> reportDataList) {
        // The tree must already exist. Rows sharing a key are cleared once, because their keys are
        // gathered into a set.
        FpmAssertUtil.isNotNull(indexTree, "indexTree is not initialized");
        indexTree.clearTreeNodeData(reportDataList.stream()
                .map(rd -> DimensionInfoHelper.getDimensionInfoBean(rd, getTemplate()))
                .collect(Collectors.toSet()));
    }

    /**
     * 重构Z树
     *
     * @param system 业务系统
     */
    public DimensionIndexTree rebuildTree(FundPlanSystem system) {
        // Unlike getIndexTree(system), the default here builds summary references.
        return rebuildTree(system, Boolean.TRUE);
    }

    /**
     * 重构Z树
     *
     * @param system                业务系统
     * @param buildSummaryReference 是否设置向上合计的信息
     */
    public DimensionIndexTree rebuildTree(FundPlanSystem system, boolean buildSummaryReference) {
        // Clearing first is what makes the build happen, since getIndexTree only builds when no
        // tree is cached.
        clearIndexTree();
        return getIndexTree(system, buildSummaryReference);
    }

    /**
     * 根据特定数据挂载Z树
     *
     * @param mountReportDataList 特定数据集合
     */
    public void mountReportData(List<ReportData> mountReportDataList) {
        ReportHelper.mountReportData(indexTree, mountReportDataList);
    }


    /**
     * 添加汇率 到汇率缓存
     *
     * @param currencyId 币别ID
     * @param rate       本币(计划报表目前的币别)  = 外币 * 汇率
     */
    public void addExchangeRate(Object currencyId, BigDecimal rate) {
        // Creates the map if it was set to null. A null rate is stored as one, and the first rate
        // stored for a currency is kept: adding 7.1 and then 7.2 for the same currency leaves 7.1.
        if (Objects.isNull(exchangeRateMap)) {
            exchangeRateMap = new HashMap<>(16);
        }
        if (Objects.isNull(rate)) {
            rate = BigDecimal.ONE;
        }
        exchangeRateMap.putIfAbsent(currencyId, rate);
    }

    /**
     * 缓存中获取汇率
     *
     * @param currencyId 币别ID
     * @return 币别ID对应的汇率
     */
    public BigDecimal getExchangeRate(Object currencyId) {
        // Unknown currencies, or no map at all, give a rate of one, so the amount is used as is.
        if (Objects.isNull(exchangeRateMap)) {
            return BigDecimal.ONE;
        }
        return exchangeRateMap.getOrDefault(currencyId, BigDecimal.ONE);
    }

    /**
     * 获取报表数据索引
     */
    public QueryIndexInfo<Object, ReportData> getQueryIndexInfo(FundPlanSystem system) {
        return getQueryIndexInfo(system, false);
    }

    /**
     * Built once from the current rows, leaving out auxiliary rows. Rows added or removed later
     * are not reflected until the method is called with rebuild true.
     */
    public QueryIndexInfo<Object, ReportData> getQueryIndexInfo(FundPlanSystem system, boolean rebuild) {
        if (rebuild) {
            this.queryIndexInfo = null;
        }
        if (this.queryIndexInfo != null) {
            return this.queryIndexInfo;
        }
        if (this.queryIndexInfo == null) {
            this.queryIndexInfo = QueryIndexInfoMapGenerator.buildReportDataIndex(getReportDataList(), system, rd -> !rd.isAuxiliaryInfo());
        }
        return this.queryIndexInfo;
    }

    /**
     * 设置节点与报表数据的索引信息
     *
     * @param queryIndexInfo queryIndexInfo
     */
    public void setQueryIndexInfo(QueryIndexInfo<Object, ReportData> queryIndexInfo) {
        this.queryIndexInfo = queryIndexInfo;
    }


    /**
     * Runtime flag; both copy methods carry it over.
     */
    public boolean isZeroReport() {
        return zeroReport;
    }

    public void setZeroReport(boolean zeroReport) {
        this.zeroReport = zeroReport;
    }



}
