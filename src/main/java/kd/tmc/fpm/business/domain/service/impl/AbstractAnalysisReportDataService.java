/*
 * Base of the services that query report data for an analysis report. Registered member strategies
 * choose the members of each query dimension and query condition processors narrow each query; the
 * rows are brought onto the analysis template's dimensions (equal coordinates merged), then virtual
 * dimension services adjust them, and they are grouped by org.
 */
package kd.tmc.fpm.business.domain.service.impl;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.report.AnalysisReport;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.service.IVirtualDimMemberProcessService;
import kd.tmc.fpm.business.domain.service.QueryConditionProcessor;
import kd.tmc.fpm.common.bean.DimensionInfoBean;

/**
 * 分析表数据查询服务：由维度成员策略组装查询维度与成员，按组织分批查询报表数据，
 * 经查询条件处理器收窄条件后折算到分析模板的维度上，再经虚拟维度处理服务调整
 */
public abstract class AbstractAnalysisReportDataService {

    protected static final Log logger = LogFactory.getLog(AbstractAnalysisReportDataService.class);

    /**
     * 维度成员策略：决定一个维度参与查询的成员
     */
    public interface DimMemberStrategy {

        /**
         * Strategies are tried in the order they were registered, and the first one that supports
         * a dimension decides its members.
         */
        boolean support(Dimension dimension);

        /**
         * @param templateDim 分析模板上该维度的设置，模板没有该维度时为null
         */
        List<Object> getMemberIds(Dimension dimension, TemplateDim templateDim);
    }

    protected FundPlanSystem fundPlanSystem;
    protected AnalysisReport analysisReport;
    /**
     * 体系全部主维度id：全维度查询时数据带出的维度
     */
    protected Set<Long> queryAllDimensionIds;
    /**
     * 查询维度与各维度成员，按位置一一对应
     */
    protected List<Dimension> dimensionList = new ArrayList<>(8);
    /**
     * Index i holds the member ids of dimensionList index i; both lists must always change
     * together.
     */
    protected List<List<Object>> dimValList = new ArrayList<>(8);
    /**
     * 当前批次的编报类型与组织
     */
    protected Long reportTypeId;
    /**
     * Set by each query call, together with reportTypeId, for queryReportDataList to read.
     */
    protected List<Long> orgIdList = Collections.emptyList();

    private final List<DimMemberStrategy> dimMemberStrategyList = new ArrayList<>(4);
    private final List<IVirtualDimMemberProcessService> virtualDimMemberProcessServiceList = new ArrayList<>(2);
    private final List<QueryConditionProcessor<?>> queryConditionProcessorList = new ArrayList<>(2);
    /**
     * Records whether the most recent query call already ran the virtual dimension services, so
     * that afterQueryProcess does not run them a second time.
     */
    private boolean virtualDimProcessed;

    protected AbstractAnalysisReportDataService(FundPlanSystem fundPlanSystem, AnalysisReport analysisReport, Set<Long> queryAllDimensionIds) {
        this.fundPlanSystem = fundPlanSystem;
        this.analysisReport = analysisReport;
        this.queryAllDimensionIds = queryAllDimensionIds;
    }

    /**
     * 查询本批次（reportTypeId、orgIdList及维度成员条件）的报表数据
     */
    protected abstract List<ReportData> queryReportDataList();

    public AbstractAnalysisReportDataService addDimensionMemberStrategy(DimMemberStrategy strategy) {
        dimMemberStrategyList.add(strategy);
        return this;
    }

    public AbstractAnalysisReportDataService addVirtualDimMemberProcessService(IVirtualDimMemberProcessService service) {
        virtualDimMemberProcessServiceList.add(service);
        return this;
    }

    public AbstractAnalysisReportDataService addQueryConditionProcessor(QueryConditionProcessor<?> processor) {
        queryConditionProcessorList.add(processor);
        return this;
    }

    /**
     * 按分析模板的维度（明细、虚拟、指标维除外；组织与期间维总是参与）取第一个支持该维度的策略给出的成员
     */
    public void fillDimensionConditionInfo() {
        // Both lists are cleared and rebuilt from the template. Detail, virtual and metric
        // dimensions get no condition, and org and period are added at the end (with no template
        // setting) when the template does not include them.
        dimensionList.clear();
        dimValList.clear();
        ReportTemplate template = analysisReport.getTemplate();
        for (TemplateDim templateDim : template.getAllTemplateDim()) {
            if (templateDim.isDetailDim() || templateDim.isViDim() || templateDim.getDimType() == DimensionType.METRIC) {
                continue;
            }
            addCondition(fundPlanSystem.getMainDimensionByDimensionId(templateDim.getDimensionId()), templateDim);
        }
        addCondition(fundPlanSystem.getMainDimensionByDimType(DimensionType.ORG), null);
        addCondition(fundPlanSystem.getMainDimensionByDimType(DimensionType.PERIOD), null);
    }

    private void addCondition(Dimension dimension, TemplateDim templateDim) {
        // A null dimension (a template dimension that is not a main dimension) and a dimension
        // that is already listed are ignored; a dimension that no strategy supports gets no
        // condition at all.
        if (dimension == null || dimensionList.stream().anyMatch(d -> Objects.equals(d.getId(), dimension.getId()))) {
            return;
        }
        for (DimMemberStrategy strategy : dimMemberStrategyList) {
            if (strategy.support(dimension)) {
                dimensionList.add(dimension);
                // The strategy's ids are copied into a new list, so addEmptyMemberIfNeed and
                // addCustomMemberIfNeed can add to it even when the strategy returns an
                // unmodifiable list.
                dimValList.add(new ArrayList<>(strategy.getMemberIds(dimension, templateDim)));
                return;
            }
        }
    }

    public List<Dimension> getDimensionList() {
        return dimensionList;
    }

    public List<List<Object>> getDimValList() {
        return dimValList;
    }

    /**
     * 按组织查询报表数据，折算到分析模板维度后按组织分组
     */
    public Map<Long, List<ReportData>> queryReportDataListByOrgIds(Long reportTypeId, List<Long> orgIds, List<Dimension> dimensionList, List<List<Object>> dimValList) {
        List<ReportData> dataList = query(reportTypeId, orgIds, dimensionList, dimValList);
        // Virtual dimension processing is left for afterQueryProcess, so the flag is reset here.
        virtualDimProcessed = false;
        return groupByOrg(toTemplateDims(dataList));
    }

    /**
     * 按组织查询报表数据，折算到分析模板维度（坐标相同的数据合并）后做虚拟维度处理（如关联抵消）
     */
    public Map<Long, List<ReportData>> queryAllDimReportDataListByOrgIds(Long reportTypeId, List<Long> orgIds, List<Dimension> dimensionList, List<List<Object>> dimValList) {
        List<ReportData> dataList = toTemplateDims(query(reportTypeId, orgIds, dimensionList, dimValList));
        // Processing runs on the rows after they are moved onto the template dimensions, and
        // before they are grouped by org.
        processVirtualDimMember(dataList);
        virtualDimProcessed = true;
        return groupByOrg(dataList);
    }

    /**
     * 查询后处理：查询时未做虚拟维度处理的数据在此处理
     */
    public void afterQueryProcess(List<ReportData> reportDataList) {
        // Reads the flag left by the most recent query call.
        if (!virtualDimProcessed) {
            processVirtualDimMember(reportDataList);
        }
    }

    private void processVirtualDimMember(List<ReportData> dataList) {
        for (IVirtualDimMemberProcessService service : virtualDimMemberProcessServiceList) {
            service.processVirtualDimMember(dataList);
        }
    }

    private List<ReportData> query(Long reportTypeId, List<Long> orgIds, List<Dimension> dimensionList, List<List<Object>> dimValList) {
        // queryReportDataList takes no arguments, so the batch is passed through these fields; the
        // two dimension lists are replaced by the caller's lists.
        this.reportTypeId = reportTypeId;
        this.orgIdList = orgIds;
        this.dimensionList = dimensionList;
        this.dimValList = dimValList;
        List<ReportData> dataList = queryReportDataList();
        logger.info("analysis query: reportType {}, {} orgs, {} rows", reportTypeId, orgIds.size(), dataList.size());
        return dataList;
    }

    /**
     * 固定分析表的数据按分析模板的坐标维度重新排列，坐标相同的数据合并金额；明细分析表保留数据原有维度
     */
    private List<ReportData> toTemplateDims(List<ReportData> dataList) {
        ReportTemplate template = analysisReport.getTemplate();
        // Detail templates keep their rows as queried, with no merging.
        if (template.getTemplateType().isDetail()) {
            return dataList;
        }
        List<TemplateDim> keyDims = ReportService.listKeyDims(template);
        List<Long> keyDimIds = keyDims.stream().map(TemplateDim::getDimensionId).collect(Collectors.toList());
        Long planMetricId = ReportService.getPlanMetricId(fundPlanSystem);
        Map<DimensionInfoBean, ReportData> merged = new LinkedHashMap<>(dataList.size());
        for (ReportData rd : dataList) {
            List<Object> members = new ArrayList<>(keyDims.size());
            for (TemplateDim dim : keyDims) {
                // The metric column takes the value from ReportService.metricOf with the plan
                // metric id; every other key dimension takes the row's value for that dimension
                // id.
                members.add(dim.getDimType() == DimensionType.METRIC ? ReportService.metricOf(rd, planMetricId) : rd.getDimValByDimensionId(dim.getDimensionId()));
            }
            DimensionInfoBean key = new DimensionInfoBean(keyDimIds, members);
            // The version is added to the key under dimension id -1, so rows with equal
            // coordinates but different versions are not merged.
            key.addDimensionInfo(-1L, rd.getVersion());
            ReportData target = merged.get(key);
            if (target == null) {
                // The first row on a coordinate is copied and given the template's key dimensions,
                // so later matches add their amounts into the copy rather than into a queried row.
                ReportData copy = new ReportData(rd);
                copy.setDimList(new ArrayList<>(keyDims));
                copy.setDimValList(members);
                merged.put(key, copy);
            } else {
                ReportService.addAmount(target, rd);
            }
        }
        return new ArrayList<>(merged.values());
    }

    private Map<Long, List<ReportData>> groupByOrg(List<ReportData> dataList) {
        Map<Long, List<ReportData>> result = new LinkedHashMap<>(16);
        for (ReportData rd : dataList) {
            // Rows whose org value is not a Long id are dropped; orgs keep the order in which they
            // first appear.
            Object orgId = rd.getDimValByDimType(DimensionType.ORG);
            if (orgId instanceof Long) {
                result.computeIfAbsent((Long) orgId, k -> new ArrayList<>(64)).add(rd);
            }
        }
        return result;
    }

    /**
     * 查询前调用处理器：只调用泛型参数与查询条件类型相符的处理器
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected void beforeSearch(Object queryDTO) {
        for (QueryConditionProcessor processor : queryConditionProcessorList) {
            Class<?> dtoType = getProcessorDtoType(processor.getClass());
            // A processor is called when its declared query type matches the query object, or when
            // the type cannot be found (for example a lambda or a raw implementation).
            if (dtoType == null || dtoType.isInstance(queryDTO)) {
                processor.beforeSearch(queryDTO);
            }
        }
    }

    private static Class<?> getProcessorDtoType(Class<?> clazz) {
        // Walks the class and its superclasses looking for a directly implemented
        // QueryConditionProcessor<X>; interfaces that extend it are not searched.
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Type type : c.getGenericInterfaces()) {
                if (type instanceof ParameterizedType && ((ParameterizedType) type).getRawType() == QueryConditionProcessor.class) {
                    Type arg = ((ParameterizedType) type).getActualTypeArguments()[0];
                    // A type argument that is not a plain class, such as List<String> or a type
                    // variable, gives null, so that processor is called for every query.
                    return arg instanceof Class ? (Class<?>) arg : null;
                }
            }
        }
        return null;
    }

    /**
     * 公司、结算方式与自定义维度的数据可能未填值（存为0），查询时带上空成员
     */
    protected void addEmptyMemberIfNeed() {
        for (int i = 0; i < dimensionList.size(); i++) {
            DimensionType type = dimensionList.get(i).getDimType();
            List<Object> vals = dimValList.get(i);
            // Lists that are empty are left as they are, and 0L is added only once.
            // addCustomMemberIfNeed must run first if a custom dimension it fills should also
            // receive the empty member.
            if ((type == DimensionType.COMPANY || type == DimensionType.SETTLEMENT_TYPE || type == DimensionType.CUSTOM)
                    && !vals.isEmpty() && !vals.contains(0L)) {
                vals.add(0L);
            }
        }
    }

    /**
     * 未限定成员的自定义维度查询其全部成员
     */
    protected void addCustomMemberIfNeed() {
        for (int i = 0; i < dimensionList.size(); i++) {
            Dimension dimension = dimensionList.get(i);
            // Only custom dimensions with no members get all the dimension's member ids, including
            // disabled ones.
            if (dimension.getDimType() == DimensionType.CUSTOM && dimValList.get(i).isEmpty()) {
                dimValList.get(i).addAll(dimension.getAllDimMemberList().stream().map(DimMember::getId).collect(Collectors.toList()));
            }
        }
    }

    /**
     * 当前查询条件中某类维度的成员
     */
    protected List<Object> getDimVals(DimensionType dimType) {
        // Returns the live member list of the first dimension of the type; when there is none, the
        // returned list is an unmodifiable empty list.
        for (int i = 0; i < dimensionList.size(); i++) {
            if (dimensionList.get(i).getDimType() == dimType) {
                return dimValList.get(i);
            }
        }
        return Collections.emptyList();
    }
}
