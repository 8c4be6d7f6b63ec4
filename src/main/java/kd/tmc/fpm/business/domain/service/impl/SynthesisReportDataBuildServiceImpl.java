/*
 * Builds the row data for a synthesis query analysis report from the query header and a fund plan
 * system, by implementing the build steps of AbstractAnalysisReportDataBuildService. buildSystem
 * fills the header's org list from the permitted orgs when none is chosen, and merges the selected
 * report period types into one virtual MIX type whose id replaces the header's report type.
 * buildTemplate loads the analysis template, sets member scopes from the header and checks the
 * cell limit. buildAnalysisReport then queries report data per report type in batches of org
 * members. rebuildData either merges, sorts, numbers and unit-converts detail rows, or rebuilds
 * the summary tree and rolls child-org sums up to parents whose period is earlier. The steps share
 * the header, the system's period members and report type list, which createVirtualPeriod changes,
 * and the isForceRemoveSummaryOfPeriod flag it sets for fillTemplateMemberScope.
 */
package kd.tmc.fpm.business.domain.service.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.common.util.ListUtils;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.DetailDataType;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.InternalOffsetStateType;
import kd.tmc.fpm.business.domain.enums.PeriodType;
import kd.tmc.fpm.business.domain.enums.TemplateUseType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.ReportPeriodType;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.OrgMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.index.DimensionIndexTree;
import kd.tmc.fpm.business.domain.model.index.node.TreeNode;
import kd.tmc.fpm.business.domain.model.report.AnalysisHeader;
import kd.tmc.fpm.business.domain.model.report.AnalysisReport;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.sumplan.EvalDimensionCombination;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.domain.service.ITemplateService;
import kd.tmc.fpm.business.domain.service.InnerCancelProcessServiceImpl;
import kd.tmc.fpm.business.domain.service.QueryConditionProcessor;
import kd.tmc.fpm.business.helper.TemplateInfoHelper;
import kd.tmc.fpm.business.mvc.repository.ITemplateRepository;
import kd.tmc.fpm.business.mvc.repository.impl.TemplateRepository;
import kd.tmc.fpm.business.mvc.service.dto.AnalyseTemplateParamDTO;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.common.bean.DimensionInfoBean;
import kd.tmc.fpm.common.enums.AmountUnitEnum;
import kd.tmc.fpm.common.helper.AmountCurrencyRateHelper;
import kd.tmc.fpm.common.helper.ModelHelper;
import kd.tmc.fpm.common.utils.FpmAssertUtil;
import kd.tmc.fpm.common.utils.NumberUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * description: 综合查询-报表数据构建
 */
public class SynthesisReportDataBuildServiceImpl extends AbstractAnalysisReportDataBuildService {

    /**
     * Source of the analysis template that buildTemplate loads by id.
     */
    private final ITemplateRepository templateRepository = new TemplateRepository();
    /**
     * Obtained from FpmServiceFactory in the constructor and used only for the template cell count
     * check in buildTemplate.
     */
    private ITemplateService templateService;
    /**
     * Id generated in createVirtualPeriod for the merged MIX report period type; it stays null
     * until then, and getPeriodMemberList filters period members with it.
     */
    private Long virtualPeriodTypeId;
    /**
     * Set to true by createVirtualPeriod when the selected periods span more than one period type;
     * fillTemplateMemberScope then turns off the period sum, so it only has an effect if
     * buildSystem runs before the template is filled.
     */
    private Boolean isForceRemoveSummaryOfPeriod = false;
    /**
     * All dimensions of the system keyed by id, filled in the constructor; fillTemplateMemberScope
     * uses it to find a custom dimension's number.
     */
    private Map<Long, Dimension> dimensionMap;

    /**
     * 存储主维度成员，便于查找父级成员
     */
    protected Map<Object, DimMember> dimMemberMap;
    /**
     * First main dimension whose type is an org dimension; the constructor's Optional.get requires
     * the system to have one, or it throws.
     */
    private Dimension orgDimension;

    /**
     * Builds the lookup maps once, so later steps do not rescan the dimension lists for every
     * lookup.
     */
    public SynthesisReportDataBuildServiceImpl(AnalysisHeader header, FundPlanSystem system) {
        super(header, system);
        // Collectors.toMap without a merge function throws IllegalStateException if two dimensions
        // share an id.
        this.dimensionMap = system.getDimList().stream()
                .collect(Collectors.toMap(Dimension::getId, Function.identity()));

        // Members of every main dimension, flattened and keyed by member id; on duplicate ids the
        // first member is kept, so no exception is raised.
        this.dimMemberMap = this.system.getMainDimList().stream()
                .map(Dimension::getAllDimMemberList)
                .flatMap(Collection::stream)
                .collect(Collectors.toMap(DimMember::getId, o -> o, (a, b) -> a));

        this.orgDimension = system.getMainDimList().stream()
                .filter((dimension) -> dimension.getDimType().isOrgDim()).findFirst().get();

        // The template service is fetched from the factory rather than created, unlike the
        // template repository above.
        templateService = FpmServiceFactory.getBizService(ITemplateService.class);
    }

    @Override
    protected void buildSystem() {
        // createVirtualPeriod rewrites header.getReportTypeId() to the virtual type's id, which
        // getAnalysisReportInstance and buildTemplate read later.
        createReportCurrency();
        createVirtualPeriod();
        handleHeader();
    }

    private void handleHeader() {
        // Only when the user picked no org: the permitted org ids are intersected with enabled
        // members of the org dimension and reduced to their topmost members within that set, so
        // the header never lists both an org and one of its descendants.
        if (CollectionUtils.isEmpty(header.getOrg())) {
            List<Long> orgIds = ModelHelper.getOrgAuthScopeWithCheckManager("fpm", "fpm_synthesisquery");
            Set<Long> orgSet = new HashSet<>(orgIds);
            List<Long> parents;
            Set<Long> memberScope = orgDimension.getAllDimMemberList().stream().filter(DimMember::isEnable).map(DimMember::getId).filter(orgSet::contains).collect(Collectors.toSet());
            parents = new ArrayList<>(memberScope.size());
            // Example: with A→B→C and a scope of {B, C}, both B and C map to B, and the contains
            // check keeps one copy, giving [B].
            for (Long memberId : memberScope) {
                DimMember dimMember = dimMemberMap.get(memberId);
                Long topIdFormMemberScope = getTopIdFormMemberScope(memberScope, dimMember);
                if (!parents.contains(topIdFormMemberScope)) {
                    parents.add(topIdFormMemberScope);
                }
            }
            header.setOrg(parents);
        }
    }

    /**
     * 获取成员范围内的最顶层的成员编码，例如 供应链事业部->纺织事业部->皮带事业部，供应链事业部->纺织事业部，如果纺织事业部和皮带事业部同时存在，则取纺织事业部
     */
    private Long getTopIdFormMemberScope(Set<Long> memberScope, DimMember dimMember) {
        // Walks all the way to the root and keeps the last ancestor found in the scope, so gaps
        // are skipped: with A→B→C and scope {A, C}, C maps to A. A member with no ancestor in
        // scope returns its own id.
        DimMember parent = dimMember.getParent();
        DimMember currentExist = dimMember;

        while (parent != null) {
            if (memberScope.contains(parent.getId())) {
                currentExist = parent;
            }
            parent = parent.getParent();
        }

        return currentExist.getId();
    }

    @Override
    protected void buildAnalysisReport() {
        logger.info("初始化分析表");
        // The report instance must exist before querying, because the data service and
        // getOrgMemberList read its template and company member list.
        this.analysisReport = this.getAnalysisReportInstance();
        this.queryReportDataList();

        // When the header names a dimension number, the main dimension with that number becomes
        // the statistics dimension; a number with no match leaves it unset.
        if (EmptyUtil.isNoEmpty(header.getDimType())) {
            Optional<Dimension> first = this.system.getMainDimList().stream().filter((dimension) -> Objects.equals(dimension.getNumber(), header.getDimType())).findFirst();
            first.ifPresent((dimension) -> analysisReport.setStatisticsDim(dimension.getId()));
        }
        logger.info("初始化汇率");
        // Exchange rates are prepared only after the report data has been loaded.
        this.initExchangeRate();
    }

    /**
     * 查询报表数据
     */
    private void queryReportDataList() {
        AbstractAnalysisReportDataService analysisReportDataService = this.getDataService();
        // fillDimensionConditionInfo fills the dimension list and the member value lists that
        // queryAndSetReportData reads and then overwrites per batch.
        analysisReportDataService.fillDimensionConditionInfo();
        queryAndSetReportData(analysisReportDataService);
    }

    /**
     * 查询报表数据并设置到分析表
     */
    private void queryAndSetReportData(AbstractAnalysisReportDataService analysisReportDataService) {
        // dimensionList and dimValList are parallel: dimValList.get(i) holds the selected member
        // ids of dimensionList.get(i).
        List<Dimension> dimensionList = analysisReportDataService.getDimensionList();
        List<List<Object>> dimValList = analysisReportDataService.getDimValList();
        List<Object> periodMemberList = Collections.emptyList();
        List<Object> orgMemberList = Collections.emptyList();

        // The scan stops as soon as both the period and the org value lists have been found
        // non-empty.
        int orgDimIdx = 0;
        int periodDimIdx = 0;
        for (int i = 0; i < dimensionList.size(); i++) {
            Dimension dimension = dimensionList.get(i);
            if (dimension.getDimType().isPeriodDim()) {
                periodMemberList = dimValList.get(i);
                periodDimIdx = i;
            }
            if (dimension.getDimType().isOrgDim()) {
                orgMemberList = dimValList.get(i);
                orgDimIdx = i;
            }
            if (EmptyUtil.isNoEmpty(orgMemberList) && EmptyUtil.isNoEmpty(periodMemberList)) {
                break;
            }
        }

        // Looks up the report type of every selected period member, giving a map from report type
        // id to its period ids, so each report type is queried on its own periods.
        QFilter qFilter = new QFilter("id", "in", periodMemberList);
        DynamicObjectCollection periods = QueryServiceHelper.query("fpm_member", String.join(",", "id", "reporttype.id"), new QFilter[]{qFilter});
        Map<Long, List<Object>> reportTypeMemberMap = periods.stream().collect(Collectors.groupingBy(o -> o.getLong("reporttype.id"),
                Collectors.mapping(d -> d.get("id"), Collectors.toList())));

        List<ReportData> result = new ArrayList<>(1024);
        // Detail templates collect raw rows here; summary templates rebuild each org's rows
        // through the report tree before collecting them.
        boolean isDetail = analysisReport.getTemplate().getTemplateType().isDetail();

        // Org ids to query per report type; for summary templates, children whose reports are all
        // audited are already replaced by their parent, and report types without any report are
        // absent from this map.
        Map<Long, List<Object>> reportTypeOrgIdMap = getOrgMemberList(orgMemberList, reportTypeMemberMap.keySet());
        // 数据包含明细时每批最多15个组织，不含明细时最多30个
        int batchSize = header.isContainDetailReportType() ? 15 : 30;

        // Example: 40 orgs with detail report types included are split into batches of 15, 15 and
        // 10, each queried separately.
        for (Map.Entry<Long, List<Object>> reportTypeMemberEntry : reportTypeMemberMap.entrySet()) {
            Long reportTypeId = reportTypeMemberEntry.getKey();
            List<Object> orgMemIds = reportTypeOrgIdMap.get(reportTypeId);
            if (EmptyUtil.isEmpty(orgMemIds)) {
                // 根据过滤条件，查询分析维度和报表表头没有交集
                continue;
            }

            List<List<Object>> orgMemberIdSplitList = ListUtils.splitList(orgMemIds, batchSize);
            List<Object> periodMembers = reportTypeMemberEntry.getValue();
            // Overwrites the period slot with only this report type's periods, so each query call
            // sees a single report type.
            dimValList.set(periodDimIdx, periodMembers);
            // 拆分组织成员，分批查询报表数据，然后汇总
            for (List<Object> orgMemberIdList : orgMemberIdSplitList) {
                // The org slot is replaced for every batch; the same positions are reused across
                // batches and report types.
                dimValList.set(orgDimIdx, orgMemberIdList);
                // The cast assumes the org values are Long ids.
                List<Long> orgMemberIds = orgMemberIdList.stream().map((d) -> (Long) d).collect(Collectors.toList());
                Map<Long, List<ReportData>> reportDataMap;
                // When checkOffset accepts the header's internal offset state, the all-dimension
                // query is used instead of the standard one; both return rows grouped by org id.
                if (!InternalOffsetStateType.checkOffset(header.getInternalOffsetState())) {
                    reportDataMap = analysisReportDataService.queryReportDataListByOrgIds(reportTypeId, orgMemberIds, dimensionList, dimValList);
                } else {
                    reportDataMap = analysisReportDataService.queryAllDimReportDataListByOrgIds(reportTypeId, orgMemberIds, dimensionList, dimValList);
                }

                // 逐个组织处理数据，并将结果添加进最后的集合
                for (Long orgMemberId : orgMemberIds) {
                    // An org with no rows in the batch gets an empty list, so it adds nothing to
                    // the result.
                    List<ReportData> reportDataList = reportDataMap.get(orgMemberId);
                    if (reportDataList == null) {
                        reportDataList = Collections.emptyList();
                    }
                    if (isDetail) {
                        // Detail rows with row number 0 are dropped; the rest skip the tree
                        // rebuild here and are merged later in rebuildDetailData.
                        reportDataList.removeIf(reportData -> reportData.getRow() == 0);
                        result.addAll(reportDataList);
                    } else {
                        // Summary rows pass through the report instance one org at a time: the
                        // org's rows become the report's data list, are reduced to the highest
                        // version when needed, post-processed, rebuilt into a tree and passed to
                        // doRebuildData(true), then collected.
                        analysisReport.setReportDataList(reportDataList);
                        if (needRemoveNotMaxVersionData()) {
                            retainMaxVersionData();
                        }
                        analysisReportDataService.afterQueryProcess(analysisReport.getReportDataList());
                        analysisReport.rebuildTree(system, Boolean.FALSE);
                        doRebuildData(Boolean.TRUE);
                        // 合并
                        result.addAll(analysisReport.getReportDataList());
                    }

                    // Removing the processed org leaves the map holding only orgs still to be
                    // handled.
                    reportDataMap.remove(orgMemberId);
                }
            }
        }
        // The collected rows of all report types and batches replace whatever the per-org passes
        // left in the report.
        analysisReport.setReportDataList(result);
    }

    /**
     * 获取有数据的组织
     * 明细模板： 有数据的组织 = 所有组织 ∩ 报表组织（组织，v版本，状态=C） ∩ 汇总组织（所有组织，组织 ∩ 报表组织（组织，v版本，状态=C）表头组织）
     * 非明细模板： 有数据的组织(汇总) = 所有组织 ∩ 报表组织（组织，v版本，状态=C） ∩ 汇总组织（所有组织 ∩ 报表组织（组织，v版本，状态=C），树形组织）：子级组织都被审核的汇总组织
     * 有数据的组织（剔除） = 有数据的组织(汇总) ∩ 表头组织： 剔除树形组织里组织
     * 有数据的组织（合并）= 剔除 ∪ 有数据组织
     */
    private Map<Long, List<Object>> getOrgMemberList(List<Object> orgMemberList, Set<Long> reportTypeIds) {
        // Reports are read once for all report types, restricted to the header periods, the given
        // orgs and the header's body system, then grouped by report type.
        Map<Long, List<Object>> reportTypeOrgIdMap = new HashMap<>(reportTypeIds.size());

        QFilter reportFilter = new QFilter("reportperiod.reporttype", "in", reportTypeIds)
                .and("reportperiod", "in", this.header.getPeriodId())
                .and("reportorg", "in", orgMemberList)
                .and("bodysys", "=", this.header.getBodySystemId());
        String props = String.join(",", "reportorg", "billstatus", "planstatus", "reportperiod.reporttype");

        DynamicObjectCollection reports = QueryServiceHelper.query("fpm_report", props, reportFilter.toArray());
        Map<Long, List<DynamicObject>> reportTypeMap = reports.stream().collect(Collectors.groupingBy(d -> d.getLong("reportperiod.reporttype")));
        Set<Object> orgMemberSet = new HashSet<>(orgMemberList);
        boolean isDetail = this.analysisTemplate.getTemplateType().isDetail();
        Set<Long> userSelectedOrgIds = new HashSet<>(this.header.getOrg());
        // Whether the org dimension sits in the page area decides below which children a parent
        // may replace.
        boolean isOrgInPageDim = this.analysisTemplate.getAllTemplateDim().stream().anyMatch((td) -> td.getDimType().isOrgDim() && td.getLocation() == DimLocation.PAGE);

        for (Long reportTypeId : reportTypeIds) {
            List<DynamicObject> reportList = reportTypeMap.get(reportTypeId);
            // Report types without reports are left out of the result, so the caller skips them.
            if (EmptyUtil.isEmpty(reportList)) {
                continue;
            }

            // If one org has several reports of the same type, the first is kept.
            Map<Long, DynamicObject> reportMap = reportList.stream().collect(Collectors.toMap((d) -> d.getLong("reportorg"), (d) -> d, (d1, d2) -> d1));
            // 已选组织成员范围，过滤并根据level降序排序，方便查找避免父节点被删除
            List<OrgMember> orgMembers = this.analysisReport.getCompanyMemberList().stream()
                    .filter(e -> orgMemberSet.contains(e.getId())).sorted(Comparator.comparing(DimMember::getLevel).reversed()).collect(Collectors.toList());
            // Members are ordered deepest level first, so grandchildren are folded into children
            // before the children are tested against their own parent; the map is edited while
            // this list is walked.
            Map<Long, OrgMember> orgMemberMap = orgMembers.stream().collect(Collectors.toMap(DimMember::getId, (d) -> d));

            for (OrgMember orgMember : orgMembers) {
                // For detail templates every selected org is kept unchanged.
                if (isDetail) {
                    // 明细模板不去掉比已选数据粒度小的组织
                    continue;
                }

                // Members already replaced by their parent earlier in this loop are skipped.
                if (!orgMemberMap.containsKey(orgMember.getId())) {
                    // 已被移除的组织忽略
                    continue;
                }

                // The cast assumes the parent is an OrgMember.
                OrgMember parent = (OrgMember) orgMember.getParent();
                if (parent == null || !reportMap.containsKey(parent.getId())) {
                    // 父级无数据，则组织都不变
                    continue;
                }

                // 判断父级的直属下级（已选且有报表）是否都是已审核状态，若是，则用父级覆盖下级
                List<Long> childMemberIds = parent.getChildren().stream()
                        .map(DimMember::getId)
                        .filter(e -> orgMemberSet.contains(e) && reportMap.containsKey(e))
                        .collect(Collectors.toList());
                // Bill status C marks an audited report here; allMatch on an empty list is true,
                // so a parent with a report is added even when none of its selected children has
                // one.
                boolean isAllChildAudited = childMemberIds.stream().allMatch(e -> reportMap.get(e).getString("billstatus").equals("C"));
                if (isAllChildAudited) {
                    // Example: parent P has a report and selected children X and Y both have
                    // status C; with the org in the page area X and Y are removed, otherwise only
                    // those not in the header org list are removed, and P is added either way.
                    if (isOrgInPageDim) {
                        // 组织在页面维度里面，则所有子级都覆盖掉
                        childMemberIds.forEach(orgMemberMap::remove);
                    } else {
                        // 组织不在页面维度里面，则非选中的组织都覆盖掉
                        childMemberIds.stream().filter(e -> !userSelectedOrgIds.contains(e)).forEach(orgMemberMap::remove);
                    }
                    // The parent is added even if it was not among the selected orgs.
                    orgMemberMap.put(parent.getId(), parent);
                }
            }

            reportTypeOrgIdMap.put(reportTypeId, new ArrayList<>(orgMemberMap.keySet()));
        }

        return reportTypeOrgIdMap;
    }


    @Override
    protected void rebuildData() {
        // Version filtering runs before either branch, so merging and tree rebuilding see only the
        // kept versions.
        if (this.needRemoveNotMaxVersionData()) {
            retainMaxVersionData();
        }
        if (this.isDetail()) {
            this.rebuildDetailData();
        } else {
            this.rebuildFixData();
        }
    }

    @Override
    protected void afterReBuild() {
        // Runs only when the header names orgs; the first org template dimension, which must
        // exist, has its scope reset to them, replacing any scope set during the build.
        if (CollectionUtils.isNotEmpty(this.header.getOrg())) {
            // 将组织维度的成员范围重置为表头组织
            TemplateDim org = this.analysisTemplate.getAllTemplateDim().stream().filter((dim) -> dim.getDimType().isOrgDim()).findFirst().get();
            org.setMemberScope(this.header.getOrg());
        }
    }

    private void rebuildFixData() {
        // The tree is rebuilt first because handleRollReportData reads leaves through the index
        // tree, and doRebuildData runs last so it sees the replaced parent rows.
        this.analysisReport.rebuildTree(this.system);

        handleRollReportData();

        this.doRebuildData(false);
    }

    /**
     * 只处理叶子节点的数据：下级组织汇总数据的期间晚于上级组织数据的期间时，用下级汇总数据替换上级数据
     */
    private void handleRollReportData() {
        // Reads the index tree rebuilt in rebuildFixData; the data lists of its leaf nodes are
        // changed in place.
        DimensionIndexTree indexTree = this.analysisReport.getIndexTree(this.system);
        List<ReportData> reportDataList = this.analysisReport.getReportDataList();
        Set<Long> reportPeriodIds = reportDataList.stream().map(ReportData::getReportPeriodId).collect(Collectors.toSet());

        Dimension periodDimension = this.system.getMainDimensionByDimType(DimensionType.PERIOD);
        // Period members of the report periods present in the rows, used to compare start dates
        // below.
        Map<Long, PeriodMember> periodMemberMap = periodDimension.getAllDimMemberList().stream().filter(dimMember -> reportPeriodIds.contains(dimMember.getId())).map(PeriodMember.class::cast).collect(Collectors.toMap(DimMember::getId, Function.identity(), (a, b) -> a));
        List<TreeNode> leafList = indexTree.getLeafList();

        // Direct children of every org member keyed by parent id; members without a parent id are
        // left out.
        Map<Long, Set<Long>> orgParentChildrenMap = this.orgDimension.getAllDimMemberList().stream().filter(dimMember -> EmptyUtil.isNoEmpty(dimMember.getParentId())).collect(Collectors.groupingBy(DimMember::getParentId, Collectors.mapping(DimMember::getId, Collectors.toSet())));
        for (TreeNode treeNode : leafList) {
            DimensionInfoBean dimInfoBean = treeNode.getDimInfoBean();
            Object memberId = dimInfoBean.getMemberByDimensionId(this.orgDimension.getId());
            // 当前查询条件含有组织维度
            if (EmptyUtil.isEmpty(memberId)) {
                continue;
            }
            DimMember dimMember = dimMemberMap.get(memberId);
            // 组织存在且有下级组织才进行后续统计
            if (Objects.isNull(dimMember) || !orgParentChildrenMap.containsKey(memberId)) {
                continue;
            }
            // 找到下级成员
            Set<Long> childrenId = orgParentChildrenMap.get(memberId);
            if (EmptyUtil.isEmpty(childrenId)) {
                continue;
            }
            List<Object> currentNodeDataList = treeNode.getDataList();
            if (EmptyUtil.isEmpty(currentNodeDataList)) {
                continue;
            }
            // The first data item of the leaf is taken as the parent org's own row.
            ReportData sumOrgRd = (ReportData)currentNodeDataList.get(0);
            ReportData sumOrgRdFromChildren = null;

            // One copy of the leaf's dimension info is reused, its org value swapped to each child
            // in turn, to find the leaf that differs only by org.
            DimensionInfoBean copy = dimInfoBean.copy();
            for (Long childId : childrenId) {
                copy.replaceValueIfContains(this.orgDimension.getId(), childId);
                TreeNode orgLeafNode = indexTree.find(copy);
                if (Objects.isNull(orgLeafNode)) {
                    continue;
                }
                List<Object> dataList = orgLeafNode.getDataList();
                if (EmptyUtil.isEmpty(dataList)) {
                    continue;
                }
                for (Object data : dataList) {
                    if (!(data instanceof ReportData)) {
                        continue;
                    }
                    ReportData rd = (ReportData) data;
                    // The first child row found becomes the base of the sum and carries that row's
                    // report period; later rows of all children are added onto it.
                    sumOrgRdFromChildren = createIfNeed(sumOrgRdFromChildren, rd, childId, memberId);
                    if (sumOrgRdFromChildren == null) {
                        // 没找到的话就等下一条循环继续尝试
                        continue;
                    }
                    addAmount2ReportCurrency(sumOrgRdFromChildren, rd);
                }
            }
            if (null == sumOrgRdFromChildren) {
                continue;
            }
            // Example: if the summed children's period starts after the parent row's period, the
            // leaf's data list is cleared and holds only the summed row; an equal or earlier start
            // date keeps the parent row.
            Long reportPeriodIdParent = sumOrgRd.getReportPeriodId();
            Long reportPeriodIdChildren = sumOrgRdFromChildren.getReportPeriodId();
            PeriodMember periodMemberParent = periodMemberMap.get(reportPeriodIdParent);
            PeriodMember periodMemberChildren = periodMemberMap.get(reportPeriodIdChildren);

            if (periodMemberChildren.getStartDate().compareTo(periodMemberParent.getStartDate()) > 0) {
                currentNodeDataList.clear();
                currentNodeDataList.add(sumOrgRdFromChildren);
            }
        }
    }

    /**
     * Returns an existing sum unchanged; otherwise copies rd, moves its org value to the parent id
     * and zeroes the amounts. Returns null when rd has no dimension value equal to the child org
     * id, so the caller tries the next row.
     */
    private ReportData createIfNeed(ReportData sumRd, ReportData rd, Long orgId, Object parentId) {
        if(sumRd != null) {
            return sumRd;
        }
        sumRd = new ReportData(rd);
        int index = rd.getDimValList().indexOf(orgId);
        if (index == -1) {
            return null;
        }
        // 设置orgId为父组织id
        sumRd.getDimValList().set(index, parentId);
        sumRd.clearAmt();
        return sumRd;
    }

    /**
     * Adds the six amount fields of the child row onto the sum, with no conversion.
     */
    private void addAmount2ReportCurrency(ReportData sumRd, ReportData childRd) {
        sumRd.addPlanAmt(childRd.getPlanAmt());
        sumRd.addLockAmt(childRd.getLockAmt());
        sumRd.addActAmt(childRd.getActAmt());
        sumRd.addReportPlanAmt(childRd.getReportPlanAmt());
        sumRd.addOriginalPlanAmt(childRd.getOriginalPlanAmt());
        sumRd.addPlanReferenceAmt(childRd.getPlanReferenceAmt());
    }

    /**
     * 明细数据合并、排序并设置行号
     */
    private void rebuildDetailData() {
        List<ReportData> reportDataList = analysisReport.getReportDataList();
        // Page dimensions are left out of the grouping key, so rows differing only by a page
        // dimension value are merged.
        List<Long> pageDimensionIdList = analysisTemplate.getAllTemplateDim().stream().filter(templateDim -> templateDim.getLocation() == DimLocation.PAGE).map(TemplateDim::getDimensionId).collect(Collectors.toList());
        Map<EvalDimensionCombination, List<ReportData>> combinationListMap = reportDataList.stream().collect(Collectors.groupingBy(rd -> EvalDimensionCombination.getEvalDimensionCombinationWithDetailDim(rd, td -> !pageDimensionIdList.contains(td.getDimensionId()))));
        List<ReportData> mergeResult = new ArrayList<>(123);
        // 相同维度组合下的数据汇总
        for (Map.Entry<EvalDimensionCombination, List<ReportData>> entry : combinationListMap.entrySet()) {
            List<ReportData> dataList = entry.getValue();
            // Groups from groupingBy are never empty, so a single row is kept as it is.
            if (dataList.size() <= 1) {
                mergeResult.add(dataList.get(0));
                continue;
            }
            // The sum starts from a copy of the first row with amounts cleared, so the first row
            // is also added in the loop.
            ReportData mergeData = new ReportData(dataList.get(0));
            mergeData.clearAmt();
            for (ReportData reportData : dataList) {
                // Accumulation stops at the first row whose report period differs from the first
                // row's; that row and any after it are not added.
                if (!Objects.equals(mergeData.getReportPeriodId(), reportData.getReportPeriodId())) {
                    // 报告期间不同时停止累加
                    break;
                }
                mergeData.addPlanAmt(reportData.getPlanAmt());
                mergeData.addReportPlanAmt(reportData.getReportPlanAmt());
                mergeData.addOriginalPlanAmt(reportData.getOriginalPlanAmt());
                mergeData.addPlanReferenceAmt(reportData.getPlanReferenceAmt());
                mergeData.addLockAmt(reportData.getLockAmt());
                mergeData.addActAmt(reportData.getActAmt());
            }
            mergeResult.add(mergeData);
        }
        Set<Long> needRemovePeriodMemberIds = new HashSet<>();

        // 根据模板的排序维度排序
        List<ReportData> sortedList = mergeResult.stream().sorted(getReportDataComparator()).collect(Collectors.toList());
        // Every row whose period member has a parent marks that parent period; rows on those
        // parent periods are removed below, so a parent period row is dropped whenever a child
        // period row exists.
        sortedList.forEach(item -> {
            collectNeedRemoveId(item, needRemovePeriodMemberIds);
        });

        // 金额按模板金额单位转换
        AmountUnit templateAmountUnit = analysisTemplate.getAmountUnit();
        AmountUnitEnum templateAmountUnitEnum = AmountUnit.convert(templateAmountUnit);
        TemplateDim totalDim = null;
        TemplateDim expandDim = null;
        // If several dimensions are flagged, the last one wins for both the total row and the
        // expand flag.
        for (TemplateDim templateDim : analysisTemplate.getAllTemplateDim()) {
            if (templateDim.isTotalRow()) {
                totalDim = templateDim;
            }
            if (templateDim.isExpand()) {
                expandDim = templateDim;
            }
        }

        sortedList.removeIf(reportData -> needRemovePeriodMemberIds.contains(reportData.getDimValByDimType(DimensionType.PERIOD)));
        // The data start row depends on whether the report period type has a detail period type,
        // which getAnalysisReportInstance clears when the header excludes detail report types.
        boolean isDetailPeriod = analysisReport.getReportPeriodType().getDetailPeriodType() != null;
        int rowOffset = analysisTemplate.getDataStartRow(isDetailPeriod);
        // Example: a start row of 5 numbers the rows 5, 6, 7; for a statistic template with both a
        // total row dimension and an expanded dimension the numbering starts at 4.
        rowOffset = (analysisTemplate.getTemplateUse() == TemplateUseType.STATISTIC && totalDim != null && expandDim != null) ? rowOffset - 1 : rowOffset;
        for (int i = 0; i < sortedList.size(); i++) {
            ReportData reportData = sortedList.get(i);
            reportData.setRow(i + rowOffset);
            // Each row is converted from its own amount unit to the template's unit, so rows
            // stored in different units end up in one unit.
            AmountUnitEnum reportDataAmountUnit = AmountUnit.convert(reportData.getAmountUnit());
            reportData.setPlanAmt(AmountCurrencyRateHelper.convertAmt(reportData.getPlanAmt(), reportDataAmountUnit, templateAmountUnitEnum));
            reportData.setPlanReferenceAmt(AmountCurrencyRateHelper.convertAmt(reportData.getPlanReferenceAmt(), reportDataAmountUnit, templateAmountUnitEnum));
            reportData.setActAmt(AmountCurrencyRateHelper.convertAmt(reportData.getActAmt(), reportDataAmountUnit, templateAmountUnitEnum));
            reportData.setReportPlanAmt(AmountCurrencyRateHelper.convertAmt(reportData.getReportPlanAmt(), reportDataAmountUnit, templateAmountUnitEnum));
            reportData.setLockAmt(AmountCurrencyRateHelper.convertAmt(reportData.getLockAmt(), reportDataAmountUnit, templateAmountUnitEnum));
            reportData.setOriginalPlanAmt(AmountCurrencyRateHelper.convertAmt(reportData.getOriginalPlanAmt(), reportDataAmountUnit, templateAmountUnitEnum));
            // Detail amount columns live in the dimension values; they are converted too and
            // written back as strings, while empty strings and other value types are left as they
            // are.
            for (int j = 0; j < reportData.getDimList().size(); j++) {
                TemplateDim templateDim = reportData.getDimList().get(j);
                if (!templateDim.isDetailDim() || templateDim.getDetailDataType() != DetailDataType.AMOUNT) {
                    continue;
                }
                Object val = reportData.getDimValList().get(j);
                if (val instanceof BigDecimal) {
                    BigDecimal newAmount = AmountCurrencyRateHelper.convertAmt((BigDecimal) val, reportDataAmountUnit, templateAmountUnitEnum);
                    reportData.getDimValList().set(j, newAmount.toString());
                } else if (val instanceof String) {
                    String amountStr = (String) val;
                    if (EmptyUtil.isNotEmpty(amountStr)) {
                        BigDecimal newAmount = AmountCurrencyRateHelper.convertAmt(new BigDecimal(amountStr), reportDataAmountUnit, templateAmountUnitEnum);
                        reportData.getDimValList().set(j, newAmount.toString());
                    }
                }
            }
        }
        analysisReport.setReportDataList(sortedList);
    }


    private Comparator<ReportData> getReportDataComparator() {
        // Falls back to the first org template dimension when no default sort item is set, which
        // requires the template to have an org dimension.
        TemplateDim sortDim = analysisTemplate.getAllTemplateDim().stream().filter(TemplateDim::isDefaultSortItem).findFirst().orElse(null);
        if (Objects.isNull(sortDim)) {
            logger.warn("默认排序被关闭");
            List<TemplateDim> orgDim = analysisTemplate.getAllTemplateDim().stream()
                    .filter(item -> item.getDimType().isOrgDim()).collect(Collectors.toList());
            sortDim = orgDim.get(0);
        }
        TemplateDim finalSortDim = sortDim;
        // A separate member map over all dimensions, not only main ones; toMap without a merge
        // function throws on duplicate member ids.
        Map<Long, DimMember> dimMemberMap = this.system.getDimList().stream().map(Dimension::getAllDimMemberList).flatMap(Collection::stream).collect(Collectors.toMap(DimMember::getId, Function.identity()));
        // Tie-break dimensions: those whose type is compared by default, minus the sort dimension
        // itself, ordered by the type's analyse order.
        List<TemplateDim> sortMainDimList = analysisTemplate.getAllTemplateDim().stream()
                .filter(item -> item.getDimType().isDefaultCompareMainDimension())
                .filter(item -> !item.getDimensionId().equals(finalSortDim.getDimensionId()))
                .sorted(Comparator.comparingInt(i -> i.getDimType().getAnalyseDimOrder())).collect(Collectors.toList());
        return (o1, o2) -> {
            // Detail sort dimensions are compared by the text of their values; rows with a null
            // value sort last, and two null values fall through to the default order.
            if (finalSortDim.isDetailDim()) {
                Object o1Value = o1.getDimValByDimType(finalSortDim.getDimType(), finalSortDim.getDetailDimType());
                Object o2Value = o2.getDimValByDimType(finalSortDim.getDimType(), finalSortDim.getDetailDimType());
                if (o1Value == null || o2Value == null) {
                    if (o1Value == null && o2Value == null) {
                        return defaultSortResult(dimMemberMap, sortMainDimList, o1, o2);
                    }
                    return o1Value == null ? 1 : -1;
                }
                int stringResult = o1Value.toString().compareTo(o2Value.toString());
                if (!NumberUtils.equalsZero(stringResult)) {
                    return stringResult;
                }
                return defaultSortResult(dimMemberMap, sortMainDimList, o1, o2);
            } else {
                // 除明细外其他排序规则
                int firstCompare = sortByDimType(dimMemberMap, finalSortDim, o1, o2);
                if (!NumberUtils.equalsZero(firstCompare)) {
                    return firstCompare;
                }
                // 默认排序规则
                return defaultSortResult(dimMemberMap, sortMainDimList, o1, o2);
            }
        };
    }

    private int sortByDimType(Map<Long, DimMember> dimMemberMap, TemplateDim finalSortDim, ReportData o1, ReportData o2) {
        Object o1Value = o1.getDimValByDimensionId(finalSortDim.getDimensionId());
        Object o2Value = o2.getDimValByDimensionId(finalSortDim.getDimensionId());
        // Rows without a value for the dimension sort first and two missing values are equal;
        // otherwise the members are ordered by sort code.
        if (Objects.isNull(o1Value) && Objects.nonNull(o2Value)) {
            return -1;
        } else if (Objects.nonNull(o1Value) && Objects.isNull(o2Value)) {
            return 1;
        } else if (Objects.isNull(o1Value)) {
            return 0;
        }
        DimMember dimMember1 = dimMemberMap.get(o1Value);
        DimMember dimMember2 = dimMemberMap.get(o2Value);
        int result = dimMember1.getSortCode().compareTo(dimMember2.getSortCode());
        if (!NumberUtils.equalsZero(result)) {
            return result;
        }
        return 0;
    }

    /**
     * Returns the first non-zero comparison over the tie-break dimensions, or 0 when all of them
     * are equal.
     */
    private int defaultSortResult(Map<Long, DimMember> dimMemberMap, List<TemplateDim> sortMainDimList, ReportData o1, ReportData o2) {
        for (TemplateDim templateDim : sortMainDimList) {
            int result = sortByDimType(dimMemberMap, templateDim, o1, o2);
            if (!NumberUtils.equalsZero(result)) {
                return result;
            }
        }
        return 0;
    }

    private void collectNeedRemoveId(ReportData reportData, Set<Long> needRemovePeriodMemberIds) {
        // Looks up the row's period member in the main dimension member map and records its
        // parent's id.
        DimMember periodMember = dimMemberMap.get(reportData.getDimValByDimType(DimensionType.PERIOD));
        if (periodMember.getParent() != null) {
            needRemovePeriodMemberIds.add(periodMember.getParent().getId());
        }
    }

    @Override
    protected void doRebuildData(boolean convertUnit) {
        // 非明细才需要金额单位转化
        if (!this.isDetail()) { // 汇总
            // Summary templates delegate to the parent's rebuild with the given unit flag; detail
            // templates do nothing here because rebuildDetailData converts units itself.
            super.doRebuildData(convertUnit);
        }
    }

    @Override
    public void buildTemplate() {
        // Template setup order matters: the amount unit is set before the scopes are filled, and
        // the cell check runs on the fully scoped template.
        this.analysisTemplate = templateRepository.loadTemplate(header.getAnalysisTemplateId());

        fillTemplateInfo();
        fillTemplateMemberScope();

        AnalyseTemplateParamDTO analyseTemplateParamDTO = new AnalyseTemplateParamDTO();
        analyseTemplateParamDTO.setSystem(system);
        analyseTemplateParamDTO.setTemplate(analysisTemplate.serializeClone());
        // header.getReportTypeId() is the virtual mixed type's id once createVirtualPeriod has
        // run.
        analyseTemplateParamDTO.setReportPeriodId(header.getReportTypeId());
        analyseTemplateParamDTO.setContainDetailReportType(header.isContainDetailReportType());
        analyseTemplateParamDTO.setDisplayCurrency(header.isDisplaycurrency());
        analyseTemplateParamDTO.setPeriodId(header.getPeriodId());
        // Caps the statistics template at 100000 cells.
        analyseTemplateParamDTO.setMaxCellSize(100000);
        analyseTemplateParamDTO.setReportCurrencyId(header.getReportCurrency());

        FpmOperateResult<Void> maxCellSizeResult = templateService.checkStaticsTemplateMaxCellSize(analyseTemplateParamDTO);

        // On failure the first message of the result, or an empty string when there is none, is
        // passed to the assertion.
        FpmAssertUtil.isTrue(maxCellSizeResult.isSuccess(), EmptyUtil.isNoEmpty(maxCellSizeResult.getMessageList()) ? maxCellSizeResult.getMessageList().get(0) : "");
    }

    private void fillTemplateMemberScope() {
        // Only visible template dimensions receive scopes from the header.
        List<TemplateDim> allTemplateDim = this.analysisTemplate.getAllTemplateDim().stream()
                .filter(TemplateDim::isVisible).collect(Collectors.toList());

        TemplateDim amtDim = null;
        for (TemplateDim templateDim : allTemplateDim) {
            switch (templateDim.getDimType()) {
                case CURRENCY:
                    templateDim.setMemberScope(header.getCurrency());
                    break;
                case PERIOD:
                    templateDim.setMemberScope(header.getPeriodId());
                    // 选择的期间包含多种期间类型时，不汇总
                    if (isForceRemoveSummaryOfPeriod) {
                        templateDim.setIncludeSum(false);
                    }
                    break;
                case SUBJECTS:
                    templateDim.setMemberScope(header.getSubjects());
                    break;
                case SETTLEMENT_TYPE:
                    templateDim.setMemberScope(header.getSettlementMethod());
                    break;
                case COMPANY:
                    templateDim.setMemberScope(header.getCompany());
                    break;
                case ORG:
                    templateDim.setMemberScope(header.getOrg());
                    break;
                case CUSTOM:
                    Dimension dimension = dimensionMap.get(templateDim.getDimensionId());
                    // Custom dimensions are matched by dimension number in the header's custom
                    // dimension map; a missing entry gives an empty scope.
                    templateDim.setMemberScope(this.header.getCustomDimension().getOrDefault(dimension.getNumber(), Collections.emptyList()));
                    break;
                default:
                    break;
            }
            // addAllMemberIfNeed runs after the header scope is set and before the period sort, so
            // a period scope it fills is sorted as well.
            addAllMemberIfNeed(templateDim);
            if (templateDim.getDimType().isPeriodDim()) {
                // Period scopes are rebuilt in long number order, and ids not found in the period
                // dimension are dropped.
                Dimension periodDim = this.system.getMainDimensionByDimensionId(templateDim.getDimensionId());
                List<Long> sortedMember = periodDim.getAllDimMemberList().stream()
                        .filter(p -> templateDim.getMemberScope().contains(p.getId()))
                        .sorted(Comparator.comparing(DimMember::getLongNumber))
                        .map(DimMember::getId)
                        .collect(Collectors.toList());
                templateDim.setMemberScope(sortedMember);
            }
            // Remembers the visible plan amount detail column for the metric swap below; if
            // several match, the last one is used.
            if (templateDim.isDetailDim() && templateDim.getDetailDimType() == DetailDimType.PLAN_AMOUNT && templateDim.isVisible()) {
                amtDim = templateDim;
            }
        }

        TemplateDim metricTplDim = this.analysisTemplate.getMetricTplDim();
        // The metric dimension's scope is set for every template type, detail or not.
        metricTplDim.setMemberScope(header.getMetricIds());
        // For detail templates the plan amount column is replaced in place by the metric
        // dimension, which takes over its total row flag, is expanded at level 1 and gets a fixed
        // localized name.
        if (this.isDetail() && amtDim != null) {
            int idxOfAmount = this.analysisTemplate.getColDimList().indexOf(amtDim);
            metricTplDim.setTotalRow(amtDim.isTotalRow());
            metricTplDim.setExpand(true);
            metricTplDim.setLevel(1);
            metricTplDim.setDimensionName(ResManager.loadKDString("分析指标", "SynthesisReportDataBuildServiceImpl_0", "tmc-fpm-business", new Object[0]));
            this.analysisTemplate.getColDimList().set(idxOfAmount, metricTplDim);
        }

        TemplateInfoHelper.addSubjectFlowColIfDetailTemplateNeed(this.analysisTemplate, this.system);
        this.currencyMemberScopeSort();
    }


    private void fillTemplateInfo() {
        // The header's amount unit becomes the template unit that detail amounts are converted to
        // in rebuildDetailData.
        analysisTemplate.setAmountUnit(header.getAmountUnit());
    }

    /**
     * 创建分析表实例
     */
    @Override
    protected AnalysisReport getAnalysisReportInstance() {
        AnalysisReport analysisReport = new AnalysisReport();
        // After createVirtualPeriod this id is the virtual mixed type, so the period type comes
        // from the replaced report type list.
        Long reportPeriodId = this.header.getReportTypeId();
        ReportPeriodType reportPeriodType = this.system.getPeriodTypeByPeriodTypeId(reportPeriodId);

        analysisReport.setAnalysisReportType(this.header.getAnalysisReportType());
        analysisReport.setSystemId(this.system.getId());
        analysisReport.setTemplate(analysisTemplate);

        // 不包含明细编报类型时去掉明细期间类型
        if (!this.header.isContainDetailReportType()) {
            // Clears the detail period type on the looked-up period type object before it is
            // attached to the report.
            reportPeriodType.setDetailPeriodType(null);
        }
        analysisReport.setReportPeriodType(reportPeriodType);
        analysisReport.setPeriodMemberList(getPeriodMemberList());
        // The no-argument getOrgMemberList is the inherited method, not the private overload; its
        // result is what the private overload filters by org.
        analysisReport.setCompanyMemberList(getOrgMemberList());
        analysisReport.setName(analysisTemplate.getName());
        analysisReport.setInitFlag(false);
        analysisReport.setReportDataList(new ArrayList<>(128));

        // 明细需要的信息直接返回
        if (this.isDetail()) {
            return analysisReport;
        }

        // 更新筛选切割维度
        Optional<TemplateDim> pageCurrencyExist = analysisTemplate.getAllTemplateDim().stream().filter((td) -> td.getDimType().isCurrencyDim() && td.getLocation() == DimLocation.PAGE).findFirst();
        Optional<TemplateDim> pageOrgExist = analysisTemplate.getAllTemplateDim().stream().filter((td) -> td.getDimType().isOrgDim() && td.getLocation() == DimLocation.PAGE).findFirst();
        Optional<TemplateDim> pagePeriodExist = analysisTemplate.getAllTemplateDim().stream().filter((td) -> td.getDimType().isPeriodDim() && td.getLocation() == DimLocation.PAGE).findFirst();
        if (pageCurrencyExist.isPresent()) {
            analysisReport.addSumDimensionId(this.system.getMainDimensionByDimType(DimensionType.CURRENCY).getId());
        }
        if (pageOrgExist.isPresent()) {
            analysisReport.addSumDimensionId(this.system.getMainDimensionByDimType(DimensionType.ORG).getId());
        }
        if (pagePeriodExist.isPresent()) {
            analysisReport.addSumDimensionId(this.system.getMainDimensionByDimType(DimensionType.PERIOD).getId());
        }
        return analysisReport;
    }

    @Override
    protected List<PeriodMember> getPeriodMemberList() {
        // Fails with a business exception when the system has no report types.
        if (CollectionUtils.isEmpty(this.system.getReportTypeList())) {
            throw new KDBizException(ResManager.loadKDString("体系中未查询到编报类型。",
                    "SynthesisReportDataBuildServiceImpl_1", "tmc-fpm-business", new Object[0]));
        }
        // Takes the first report type, which is the single virtual mixed type after
        // createVirtualPeriod.
        ReportPeriodType reportPeriodType = this.system.getReportTypeList().get(0);
        Dimension periodDim = this.system.getMainDimensionByDimType(DimensionType.PERIOD);
        List<PeriodMember> periodList = periodDim.getMemberList(PeriodMember.class);
        List<PeriodMember> reportPeriodMemList = new ArrayList<>();
        PeriodType periodType = reportPeriodType.getPeriodType();

        for (PeriodMember periodMember : periodList) {
            // Each top-level period member contributes its members of the given period type under
            // the virtual report type id.
            reportPeriodMemList.addAll(periodMember.getAllMemberByPeriodTypeAndPeriodId(periodType, virtualPeriodTypeId));
        }
        List<Long> periodId = this.header.getPeriodId();
        // Keeps only the header's periods, sorted by long number.
        return reportPeriodMemList.stream().filter(p -> periodId.contains(p.getId())).sorted(
                Comparator.comparing(DimMember::getLongNumber)).collect(Collectors.toList());
    }

    @Override
    protected void initExchangeTableInfo() {
        QFilter exQFilter = new QFilter("id", "=", this.system.getId());
        // The body system row with the system's id supplies the exchange rate table id; the rate
        // date comes from the header.
        DynamicObject exchangeRate = QueryServiceHelper.queryOne("fpm_bodysysmanage", "ratetype", new QFilter[]{exQFilter});
        this.analysisReport.setExchangeRateTableId(exchangeRate.getLong("ratetype"));
        analysisReport.setExchangeRateDate(this.header.getExchangeRateDate());
    }

    private void createVirtualPeriod() {
        // Header period ids not found in the member map are dropped by the nonNull filter below.
        List<DimMember> periodMembers = this.header.getPeriodId().stream().map(dimMemberMap::get).collect(Collectors.toList());
        Map<PeriodType, List<PeriodMember>> periodTypeListMap = periodMembers.stream().filter(Objects::nonNull)
                .map(PeriodMember.class::cast)
                .collect(Collectors.groupingBy(PeriodMember::getPeriodType));
        // Example: one month and one quarter selected give two period types, which turns off the
        // period sum in fillTemplateMemberScope.
        if (periodTypeListMap.size() > 1) {
            isForceRemoveSummaryOfPeriod = true;
        }
        List<ReportPeriodType> reportPeriodTypeList = this.system.getReportTypeList().stream()
                .filter((reportPeriodType -> this.header.getReportTypeIdList().contains(reportPeriodType.getReportPeriodId()))).collect(Collectors.toList());

        // Merges the selected report types into one: names and numbers are joined with an
        // underscore, so types numbered A and B give A_B.
        ReportPeriodType mixPeriodType = new ReportPeriodType();
        mixPeriodType.setName(reportPeriodTypeList.stream().map(ReportPeriodType::getName).collect(Collectors.joining("_")));
        mixPeriodType.setNumber(reportPeriodTypeList.stream().map(ReportPeriodType::getNumber).collect(Collectors.joining("_")));
        Optional<ReportPeriodType> findDetailPeriodType = reportPeriodTypeList.stream()
                .filter((reportPeriodType -> reportPeriodType.getDetailPeriodType() != null)).findFirst();
        findDetailPeriodType.ifPresent((reportPeriodType -> mixPeriodType.setDetailPeriodType(reportPeriodType.getDetailPeriodType())));

        // A new global id, so the virtual type cannot share an id with a stored report type.
        this.virtualPeriodTypeId = DB.genGlobalLongId();
        mixPeriodType.setReportPeriodId(virtualPeriodTypeId);
        mixPeriodType.setDetailPeriodType(PeriodType.MIX_DETAIL);
        mixPeriodType.setPeriodType(PeriodType.MIX);

        // From here the system knows only the virtual type and the header points to it, so every
        // later lookup of the report type gets this one.
        this.system.getReportTypeList().clear();
        this.system.getReportTypeList().add(mixPeriodType);
        this.header.setReportTypeId(virtualPeriodTypeId);

        Dimension periodDimension = this.system.getMainDimensionByDimType(DimensionType.PERIOD);
        Map<Long, ReportPeriodType> reportPeriodTypeMap = reportPeriodTypeList.stream().collect(Collectors.toMap(ReportPeriodType::getReportPeriodId, (v) -> v));
        List<DimMember> allDimMemberList = periodDimension.getAllDimMemberList();

        List<PeriodMember> filterMembers = new ArrayList<>(allDimMemberList.size());
        // Keeps period members of the selected report types whose period type equals that report
        // type's; for a MONTH_WEEK report type, YEAR_WEEK members are also kept.
        for (DimMember dimMember : allDimMemberList) {
            PeriodMember periodMember = (PeriodMember) dimMember;
            if (!reportPeriodTypeMap.containsKey(periodMember.getPeriodTypeId())) {
                continue;
            }
            PeriodType periodType = periodMember.getPeriodType();
            if (periodType == reportPeriodTypeMap.get(periodMember.getPeriodTypeId()).getPeriodType()) {
                filterMembers.add(periodMember);
            } else if (Arrays.asList(PeriodType.MONTH_WEEK, PeriodType.YEAR_WEEK).contains(periodType) && reportPeriodTypeMap.get(periodMember.getPeriodTypeId()).getPeriodType() == PeriodType.MONTH_WEEK) {
                filterMembers.add(periodMember);
            }
        }
        // Kept members are flattened: moved to the virtual type, detached from their parents and
        // marked MIX.
        for (PeriodMember dimMember : filterMembers) {
            dimMember.setPeriodTypeId(this.virtualPeriodTypeId);
            dimMember.setParent(null);
            dimMember.setParentId(null);
            dimMember.setPeriodType(PeriodType.MIX);
            // With detail report types included, a member without children gets one MIX_DETAIL
            // child copied from it with a new id, so every member has a detail level; existing
            // children are retyped to MIX_DETAIL under the virtual type.
            if (this.header.isContainDetailReportType()) {
                if (dimMember.getChildren().size() == 0) {
                    PeriodMember copy = dimMember.copy();
                    copy.setParent(dimMember);
                    copy.setId(DB.genGlobalLongId());
                    copy.setParentId(dimMember.getId());

                    copy.setPeriodType(PeriodType.MIX_DETAIL);
                    dimMember.getChildren().add(copy);
                    dimMember.setLeaf(false);
                } else {
                    for (DimMember child : dimMember.getChildren()) {
                        PeriodMember periodChild = (PeriodMember) child;
                        periodChild.setPeriodType(PeriodType.MIX_DETAIL);
                        periodChild.setPeriodTypeId(this.virtualPeriodTypeId);
                    }
                }
            }
        }
    }

    private QueryConditionProcessor<?> getProcessor() {
        // Detail templates always use the relation processor; summary templates use the Shrek
        // processor only when isFromMultiDim is true.
        if (this.isDetail()) {
            return new SynthesisRelationQueryConditionProcessor(this.header, this.analysisTemplate);
        }
        return this.isFromMultiDim() ? new SynthesisShrekQueryConditionProcessor(this.header) : new SynthesisRelationQueryConditionProcessor(this.header, this.analysisTemplate);
    }

    private AbstractAnalysisReportDataService getDataService() {
        QueryConditionProcessor<?> queryConditionProcessor = this.getProcessor();
        AbstractAnalysisReportDataService analysisReportDataService;
        if (this.isDetail()) {
            analysisReportDataService = new SynthesisRelationAnalysisReportDataService(this.system, this.analysisReport, this.queryAllDimensionIds);
        } else {
            analysisReportDataService = this.isFromMultiDim() ? new SynthesisShrekAnalysisReportDataService(this.system, this.analysisReport, this.queryAllDimensionIds) : new SynthesisRelationAnalysisReportDataService(this.system, this.analysisReport, this.queryAllDimensionIds);
        }
        // The data service gets member strategies for org (the header orgs), period and the other
        // dimensions, the inner cancel processing for virtual members, and the condition processor
        // chosen above.
        return analysisReportDataService.addDimensionMemberStrategy(new AnalysisOrgMemberStrategy(this.header.getOrg(), true)).addDimensionMemberStrategy(new SynthesisPeriodMemberStrategy(this.analysisReport)).addDimensionMemberStrategy(new CommonDimMemberStrategy()).addVirtualDimMemberProcessService(new InnerCancelProcessServiceImpl(this.header, this.analysisReport, system)).addQueryConditionProcessor(queryConditionProcessor);
    }


    /**
     * 判断是否是明细模板
     */
    private boolean isDetail() {
        return this.analysisTemplate.getTemplateType().isDetail();
    }

    private void currencyMemberScopeSort() {
        // Only detail templates reorder currency, and only the first currency column dimension is
        // handled.
        if (!isDetail()) {
            return;
        }
        List<TemplateDim> currencyDim = this.analysisTemplate.getColDimList().stream()
                .filter(item -> item.getDimType().isCurrencyDim()).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(currencyDim)) {
            return;
        }
        TemplateDim templateDim = currencyDim.get(0);
        if (CollectionUtils.isEmpty(templateDim.getMemberScope())) {
            return;
        }
        // Scope ids are rebuilt in the member number order of the currency dimension; ids not in
        // that dimension drop out and duplicates collapse.
        Set<Long> currencyMemberScopeSet = new HashSet<>(templateDim.getMemberScope());
        Dimension currency = this.system.getMainDimensionByDimType(DimensionType.CURRENCY);
        List<Long> sortMemberScope = new ArrayList<>(templateDim.getMemberScope().size());
        List<DimMember> allDimMemberList = currency.getAllDimMemberList().stream()
                .sorted(Comparator.comparing(DimMember::getNumber)).collect(Collectors.toList());
        for (DimMember dimMember : allDimMemberList) {
            if (!currencyMemberScopeSet.contains(dimMember.getId())) {
                continue;
            }
            sortMemberScope.add(dimMember.getId());
        }
        templateDim.setMemberScope(sortMemberScope);
    }

}
