/*
 * Base of the builders of an analysis report from an analysis header and a fund plan system. build
 * runs the steps the subclasses supply; this class holds the shared parts: keeping only the
 * highest data version, the report currency member and exchange rates, unit conversion with
 * formula calculation, and splitting plan-amount rows into one row per template metric.
 */
package kd.tmc.fpm.business.domain.service.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.TemplateMetricType;
import kd.tmc.fpm.business.domain.formula.ReportTreeNodeFormulaManager;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.ReportPeriodType;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.MetricMember;
import kd.tmc.fpm.business.domain.model.dimension.member.OrgMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.report.AnalysisHeader;
import kd.tmc.fpm.business.domain.model.report.AnalysisReport;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.utils.MetricValueUtils;
import kd.tmc.fpm.common.bean.DimensionInfoBean;
import kd.tmc.fpm.common.helper.FpmGlobalConfigHelper;

/**
 * 分析表数据构建模板：build依次构建体系、模板、分析表与数据，再重建数据；
 * 子类实现各步骤，本类提供版本过滤、金额单位与币种折算、指标拆分、汇率等公共处理
 */
public abstract class AbstractAnalysisReportDataBuildService {

    protected static final Log logger = LogFactory.getLog(AbstractAnalysisReportDataBuildService.class);

    /**
     * The constructor leaves analysisTemplate and analysisReport unset; the shared helpers below
     * dereference them, so the build steps must assign them before those helpers run.
     */
    protected AnalysisHeader header;
    protected FundPlanSystem system;
    protected ReportTemplate analysisTemplate;
    protected AnalysisReport analysisReport;
    /**
     * 体系全部主维度id
     */
    protected Set<Long> queryAllDimensionIds;
    /**
     * 所选编报类型含滚动编报时，同一坐标可能有多个版本的数据
     */
    private final boolean rollReportType;

    protected AbstractAnalysisReportDataBuildService(AnalysisHeader header, FundPlanSystem system) {
        this.header = header;
        this.system = system;
        // A LinkedHashSet keeps the ids in the order of the system's main dimension list.
        this.queryAllDimensionIds = system.getMainDimList().stream().map(Dimension::getId).collect(Collectors.toCollection(LinkedHashSet::new));
        // True when any report period type of the system is rolling, counting only the types
        // selected in the header, or all types when none is selected. For example, if a monthly
        // rolling type exists but the header selects only a non-rolling type, this is false and no
        // version filtering is done.
        this.rollReportType = system.getReportTypeList().stream()
                .filter(t -> EmptyUtil.isEmpty(header.getReportTypeIdList()) || header.getReportTypeIdList().contains(t.getReportPeriodId()))
                .anyMatch(ReportPeriodType::isRoll);
    }

    /**
     * 构建分析表
     */
    public AnalysisReport build() {
        // Runs in a fixed order: system, template, report with its data, then the data rebuild,
        // then the afterReBuild hook, which does nothing unless a subclass overrides it.
        buildSystem();
        buildTemplate();
        buildAnalysisReport();
        rebuildData();
        afterReBuild();
        return analysisReport;
    }

    protected abstract void buildSystem();

    public abstract void buildTemplate();

    protected abstract void buildAnalysisReport();

    protected abstract void rebuildData();

    protected void afterReBuild() {
    }

    protected abstract AnalysisReport getAnalysisReportInstance();

    protected abstract List<PeriodMember> getPeriodMemberList();

    /**
     * 设置分析表的汇率表与汇率日期
     */
    protected abstract void initExchangeTableInfo();

    /**
     * 是否从多维数据库取数（全局参数synthesisquerymultidim）
     */
    protected boolean isFromMultiDim() {
        // The value is loaded with "0" as its default and turned into text by String.valueOf, so
        // only a value that reads exactly "1" turns on multidimensional queries; a null value
        // becomes "null" and counts as off.
        return "1".equals(String.valueOf(FpmGlobalConfigHelper.loadConfig("synthesisquerymultidim", "0")));
    }

    /**
     * Subclasses may override this; by default it holds only when a rolling report type is among
     * the selected types.
     */
    protected boolean needRemoveNotMaxVersionData() {
        return rollReportType;
    }

    /**
     * 同一坐标（含报表期间）只保留版本最大的数据
     */
    protected void retainMaxVersionData() {
        List<ReportData> dataList = analysisReport.getReportDataList();
        // First pass: for each coordinate it records the highest version seen. The key holds the
        // dimension ids and values but not the version, so rows that differ only in version share
        // a key.
        Map<DimensionInfoBean, Integer> maxVersion = new HashMap<>(dataList.size());
        for (ReportData rd : dataList) {
            maxVersion.merge(versionKey(rd), rd.getVersion(), Math::max);
        }
        // Second pass: keeps the rows that reach their key's maximum. For versions 1, 3 and 3 on
        // one coordinate, both version-3 rows stay, because ties are not removed.
        analysisReport.setReportDataList(dataList.stream().filter(rd -> rd.getVersion() >= maxVersion.get(versionKey(rd))).collect(Collectors.toList()));
    }

    private DimensionInfoBean versionKey(ReportData rd) {
        // The value list is copied, so later in-place changes to a row's values cannot change a
        // key that is already stored in a map.
        return new DimensionInfoBean(rd.getDimList().stream().map(TemplateDim::getDimensionId).collect(Collectors.toList()), new ArrayList<>(rd.getDimValList()));
    }

    /**
     * 表头的报表币种不是体系币种维成员时，按币别创建币种成员并改用该成员
     */
    protected void createReportCurrency() {
        Long currency = header.getReportCurrency();
        Dimension currencyDim = system.getMainDimensionByDimType(DimensionType.CURRENCY);
        // If the header value is already a member id of the currency dimension, nothing changes;
        // otherwise it is treated as a currency base data id.
        if (currency == null || currencyDim == null || currencyDim.getDimMemberById(currency) != null) {
            return;
        }
        // The search covers all members, including lower levels; a member whose source is that
        // currency is reused, and the header is pointed at its id.
        DimMember exist = currencyDim.getAllDimMemberList().stream().filter(m -> Objects.equals(m.getSourceId(), currency)).findFirst().orElse(null);
        if (exist != null) {
            header.setReportCurrency(exist.getId());
            return;
        }
        // The member does not exist yet, so it is built from the currency's number and name in
        // bd_currency; an id found nowhere stops the build with a business exception.
        DynamicObject currencyDO = QueryServiceHelper.queryOne("bd_currency", "id,number,name", new QFilter[]{new QFilter("id", "=", currency)});
        if (currencyDO == null) {
            throw new KDBizException(ResManager.loadKDString("报表币种不存在。", "AbstractAnalysisReportDataBuildService_0", "tmc-fpm-business"));
        }
        DimMember member = new DimMember();
        // The new member gets a fresh global id and becomes a first-level member that sorts after
        // the current top-level members. With 5 top-level members, sortCode is 6.
        member.setId(DB.genGlobalLongId());
        member.setSourceId(currency);
        member.setNumber(currencyDO.getString("number"));
        member.setName(currencyDO.getString("name"));
        member.setDimensionId(currencyDim.getId());
        member.setDimType(DimensionType.CURRENCY);
        member.setLevel(1);
        member.setLongNumber(member.getNumber());
        member.setSortCode(currencyDim.getMemberList().size() + 1);
        // This method adds the member to the in-memory dimension's top-level list and points the
        // header at the new member id.
        currencyDim.getMemberList().add(member);
        header.setReportCurrency(member.getId());
    }

    /**
     * 分析表组织：表头组织（未选时为全部组织）及其全部下级
     */
    protected List<OrgMember> getOrgMemberList() {
        Dimension orgDim = system.getMainDimensionByDimType(DimensionType.ORG);
        List<OrgMember> all = orgDim.getAllDimMemberList(OrgMember.class);
        // With no org selected in the header, all org members are returned.
        if (EmptyUtil.isEmpty(header.getOrg())) {
            return all;
        }
        // The LinkedHashSet drops duplicates when one selected org is also a descendant of
        // another, and keeps the order of the org dimension's member list.
        Set<OrgMember> result = new LinkedHashSet<>(all.size());
        for (OrgMember org : all) {
            if (header.getOrg().contains(org.getId())) {
                result.add(org);
                // Each selected org brings in all of its descendants; children that are not
                // OrgMember are skipped.
                org.getAllChildMember().stream().filter(OrgMember.class::isInstance).map(OrgMember.class::cast).forEach(result::add);
            }
        }
        return new ArrayList<>(result);
    }

    /**
     * 表头未限定成员的模板维度取该维度的全部启用成员
     */
    protected void addAllMemberIfNeed(TemplateDim templateDim) {
        // Leaves the dimension alone when it already has a member scope, or when it is a detail,
        // virtual or metric dimension.
        if (EmptyUtil.isNoEmpty(templateDim.getMemberScope()) || templateDim.isDetailDim() || templateDim.isViDim()
                || templateDim.getDimType() == DimensionType.METRIC) {
            return;
        }
        Dimension dimension = system.getMainDimensionByDimensionId(templateDim.getDimensionId());
        if (dimension == null) {
            return;
        }
        // Only enabled members of the whole dimension go into the scope.
        templateDim.setMemberScope(dimension.getAllDimMemberList().stream().filter(DimMember::isEnable).map(DimMember::getId).collect(Collectors.toList()));
    }

    /**
     * 设置汇率表并按报表币种取各数据币种的汇率；按原币展示时不折算
     */
    protected void initExchangeRate() {
        // Runs first because the rate lookup below reads the report's exchange rate table id and
        // rate date.
        initExchangeTableInfo();
        Dimension currencyDim = system.getMainDimensionByDimType(DimensionType.CURRENCY);
        // No rates are set when amounts are shown in their original currency, when no report
        // currency is set, or when the system has no currency dimension.
        if (header.isDisplaycurrency() || header.getReportCurrency() == null || currencyDim == null) {
            return;
        }
        DimMember reportCurrency = currencyDim.getDimMemberById(header.getReportCurrency());
        if (reportCurrency == null) {
            return;
        }
        // Collects the distinct currency values in the data; values that are not Long ids, or that
        // are not members of the currency dimension, get no rate.
        Set<Object> currencyIds = analysisReport.getReportDataList().stream().map(rd -> rd.getDimValByDimType(DimensionType.CURRENCY))
                .filter(Objects::nonNull).collect(Collectors.toSet());
        List<String> errors = new ArrayList<>(2);
        for (Object currencyId : currencyIds) {
            DimMember member = currencyId instanceof Long ? currencyDim.getDimMemberById((Long) currencyId) : null;
            if (member == null) {
                continue;
            }
            // Members that share the report currency's source currency get a rate of 1 without a
            // lookup; other rates come from the rate table, converting the data currency into the
            // report currency on the report's rate date.
            BigDecimal rate = Objects.equals(member.getSourceId(), reportCurrency.getSourceId()) ? BigDecimal.ONE
                    : BaseDataServiceHelper.getExchangeRate(analysisReport.getExchangeRateTableId(), member.getSourceId(),
                    reportCurrency.getSourceId(), analysisReport.getExchangeRateDate());
            // A missing rate does not stop the loop: every missing pair is gathered and thrown
            // together, one per line, after the rates that were found have been added.
            if (rate == null) {
                errors.add(String.format(ResManager.loadKDString("“%1$s”和“%2$s”币种之间缺少转换汇率，请先进行维护。",
                        "AnalysisReportBizService_2", "tmc-fpm-business"), member.getName(), reportCurrency.getName()));
                continue;
            }
            // The key is the data's currency member id, which is the same value convertCurrency
            // reads from each row's dimension values.
            analysisReport.addExchangeRate(currencyId, rate);
        }
        if (!errors.isEmpty()) {
            throw new KDBizException(String.join("\n", errors));
        }
    }

    /**
     * 重建汇总数据：convertUnit时把数据金额折算为模板金额单位并计算模板公式；
     * 否则把数据折算为报表币种，再按模板指标拆分为每个指标一行
     */
    protected void doRebuildData(boolean convertUnit) {
        // Unit mode: each row's amounts are added into a copy that carries the template unit, then
        // copied back into the row. The row object keeps its identity and only its amounts and
        // unit change.
        if (convertUnit) {
            AmountUnit unit = analysisTemplate.getAmountUnit();
            for (ReportData rd : analysisReport.getReportDataList()) {
                ReportData converted = new ReportData(rd);
                converted.setAmountUnit(unit);
                converted.clearAmt();
                ReportService.addAmount(converted, rd);
                copyAmount(rd, converted);
                rd.setAmountUnit(unit);
            }
            // This branch ends after the formulas, so currency conversion and metric splitting are
            // not done in unit mode.
            calculateFormula();
            return;
        }
        // 以索引树上的数据为准（重建时可能替换了节点上的数据）
        if (analysisReport.getIndexTree() != null) {
            // An identity set keeps a data object that sits on several leaves from being listed
            // twice; leaves with no data, and entries that are not ReportData, are skipped.
            Set<ReportData> seen = Collections.newSetFromMap(new IdentityHashMap<>());
            analysisReport.setReportDataList(analysisReport.getIndexTree().getLeafList().stream().filter(node -> node.getDataList() != null)
                    .flatMap(node -> node.getDataList().stream()).filter(ReportData.class::isInstance).map(ReportData.class::cast)
                    .filter(seen::add).collect(Collectors.toList()));
        }
        // Conversion runs before splitting, so the split rows already carry the report-currency
        // amounts. The index tree is cleared last, after its data has become the row list.
        convertCurrency();
        splitMetric();
        analysisReport.clearIndexTree();
    }

    private void calculateFormula() {
        // Formulas are calculated only for fixed templates that have period members.
        if (!analysisTemplate.getTemplateType().isFixed() || EmptyUtil.isEmpty(analysisReport.getPeriodMemberList())) {
            return;
        }
        ReportTreeNodeFormulaManager formulaManager = analysisReport.getFormulaManager(system, true);
        if (formulaManager != null) {
            formulaManager.updateData(ReportService.listInputNodes(analysisReport, system));
        }
    }

    private void convertCurrency() {
        Map<Object, BigDecimal> rateMap = analysisReport.getExchangeRateMap();
        // Nothing is converted under the same conditions that skip initExchangeRate, or when no
        // rate was set.
        if (header.isDisplaycurrency() || header.getReportCurrency() == null || rateMap == null || rateMap.isEmpty()) {
            return;
        }
        Map<DimensionInfoBean, ReportData> merged = new LinkedHashMap<>(analysisReport.getReportDataList().size());
        for (ReportData rd : analysisReport.getReportDataList()) {
            int idx = indexOfDimType(rd, DimensionType.CURRENCY);
            // Rows with no non-detail currency dimension, or with no rate for their currency, stay
            // unconverted but still go through the merge below.
            BigDecimal rate = idx < 0 ? null : rateMap.get(rd.getDimValList().get(idx));
            if (rate != null) {
                rd.setPlanAmt(multiply(rd.getPlanAmt(), rate));
                rd.setReportPlanAmt(multiply(rd.getReportPlanAmt(), rate));
                rd.setOriginalPlanAmt(multiply(rd.getOriginalPlanAmt(), rate));
                rd.setPlanReferenceAmt(multiply(rd.getPlanReferenceAmt(), rate));
                rd.setActAmt(multiply(rd.getActAmt(), rate));
                rd.setLockAmt(multiply(rd.getLockAmt(), rate));
                rd.setPreCalcActAmt(multiply(rd.getPreCalcActAmt(), rate));
                rd.setValue(multiply(rd.getBigDecimalValue(), rate));
                // The currency value is replaced only after the amounts are multiplied, so the key
                // built next holds the report currency. For example, a row in a foreign currency
                // with rate 7.1 gets its amounts multiplied by 7.1 and now shares a key with a
                // report-currency row on the same coordinates.
                rd.getDimValList().set(idx, header.getReportCurrency());
            }
            DimensionInfoBean key = versionKey(rd);
            ReportData target = merged.get(key);
            if (target == null) {
                merged.put(key, rd);
            } else {
                // Rows whose keys match are merged with ReportService.addAmount into the first row
                // seen; since the version is not part of the key, rows of different versions also
                // merge.
                ReportService.addAmount(target, rd);
            }
        }
        analysisReport.setReportDataList(new ArrayList<>(merged.values()));
    }

    /**
     * 计划金额数据按模板指标拆分：基础指标取对应金额，分析指标按取值公式计算
     */
    private void splitMetric() {
        TemplateDim metricTplDim = analysisTemplate.getMetricTplDim();
        Dimension metricDim = system.getMainDimensionByDimType(DimensionType.METRIC);
        // Nothing is split when the template has no metric dimension, the system has none, or the
        // template's metric scope is empty.
        if (metricTplDim == null || metricDim == null || EmptyUtil.isEmpty(metricTplDim.getMemberScope())) {
            return;
        }
        Long planMetricId = ReportService.getPlanMetricId(system);
        // Scope ids that are not MetricMember members of the metric dimension are dropped; the
        // remaining members keep the scope order.
        List<MetricMember> metrics = metricTplDim.getMemberScope().stream().map(id -> metricDim.getDimMemberById(id, MetricMember.class))
                .filter(Objects::nonNull).collect(Collectors.toList());
        List<ReportData> result = new ArrayList<>(analysisReport.getReportDataList().size() * Math.max(1, metrics.size()));
        for (ReportData rd : analysisReport.getReportDataList()) {
            int idx = indexOfDimType(rd, DimensionType.METRIC);
            // Only rows on the plan-amount metric go into the result; rows on any other metric are
            // dropped from the report.
            if (idx < 0 || !Objects.equals(rd.getDimValList().get(idx), planMetricId)) {
                continue;
            }
            Map<TemplateMetricType, String> amounts = new HashMap<>(8);
            for (TemplateMetricType type : TemplateMetricType.values()) {
                BigDecimal amt = MetricValueUtils.getAmount(rd, type);
                // Each amount type is kept as plain text (for example "1000" rather than "1E+3"),
                // with a missing amount as "0", for the expression calculation of analysis
                // metrics.
                amounts.put(type, amt == null ? "0" : amt.toPlainString());
            }
            for (MetricMember metric : metrics) {
                ReportData split = new ReportData(rd);
                split.getDimValList().set(idx, metric.getId());
                // A metric with a template metric type takes that amount directly; any other
                // metric is computed from its expression over the amounts map. With 10 plan rows
                // and 3 metrics in scope, the result has 30 rows.
                BigDecimal value = metric.getTemplateMetricType() != null ? MetricValueUtils.getAmount(rd, metric.getTemplateMetricType())
                        : MetricValueUtils.computeByExpress(metric, amounts);
                split.setBigDecimalValueOrDefault(value);
                result.add(split);
            }
        }
        analysisReport.setReportDataList(result);
    }

    /**
     * Returns the position of the first non-detail dimension of the type, or -1 when the row has
     * none.
     */
    private static int indexOfDimType(ReportData rd, DimensionType dimType) {
        for (int i = 0; i < rd.getDimList().size(); i++) {
            if (rd.getDimList().get(i).getDimType() == dimType && !rd.getDimList().get(i).isDetailDim()) {
                return i;
            }
        }
        return -1;
    }

    private static BigDecimal multiply(BigDecimal amt, BigDecimal rate) {
        // Keeps null amounts null instead of treating them as zero.
        return amt == null ? null : amt.multiply(rate);
    }

    /**
     * Copies the eight amount fields, including value, from source onto target; doRebuildData uses
     * it to write the unit-converted amounts back into the original row.
     */
    private static void copyAmount(ReportData target, ReportData source) {
        target.setPlanAmt(source.getPlanAmt());
        target.setReportPlanAmt(source.getReportPlanAmt());
        target.setOriginalPlanAmt(source.getOriginalPlanAmt());
        target.setPlanReferenceAmt(source.getPlanReferenceAmt());
        target.setActAmt(source.getActAmt());
        target.setLockAmt(source.getLockAmt());
        target.setPreCalcActAmt(source.getPreCalcActAmt());
        target.setValue(source.getValue());
    }
}
