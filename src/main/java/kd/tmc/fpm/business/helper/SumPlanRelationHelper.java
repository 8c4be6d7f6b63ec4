/*
 * Finds report templates related to given templates across the ORG hierarchy of a fund plan
 * system, and walks a summary configuration tree to find the summary-audit orgs above or below an
 * org. For template lookup, each template's user org ids are expanded to all ancestors (upward) or
 * descendants (downward) through the ORG main dimension. Enabled main templates of the matching
 * use type that share a report type and a user with that expansion are then loaded, converted and
 * paired with their detail sub-templates. The summary-org methods are stateless walks over
 * SumPlanParamConfigInfo nodes. Upward walks follow parentId through a map keyed by org member id,
 * and downward walks run a depth-first search over each node's children list.
 */
package kd.tmc.fpm.business.helper;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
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
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ReportInputType;
import kd.tmc.fpm.business.domain.enums.TemplateUseType;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.OrgMember;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfig;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfigInfo;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateAccountSetting;
import kd.tmc.fpm.business.domain.model.template.TemplateReportType;
import kd.tmc.fpm.business.mvc.converter.TemplatePOConverter;
import kd.tmc.fpm.business.mvc.service.dto.TemplateParamDTO;

/**
 * 汇总计划关系服务类
 */
public class SumPlanRelationHelper {
    
    /**
     * 获得向上或向下的所有关联模板
     * @param reportTemplate
     * @param fundPlanSystem
     * @param isUpper 是否向上
     * @return
     */
    public static List<TemplateParamDTO.RelationTemplate> getRelationTemplate(ReportTemplate reportTemplate, FundPlanSystem fundPlanSystem, boolean isUpper) {
        // Wraps the single template in a one-element list, so the result is the same as the
        // collection overload for that template alone.
        return getRelationTemplate(Collections.singletonList(reportTemplate), fundPlanSystem, isUpper);
    }

    public static Map<Long, List<TemplateParamDTO.RelationTemplate>> getRelationTemplateToMap(Collection<ReportTemplate> reportTemplateList, FundPlanSystem fundPlanSystem, boolean isUpper) {
        // The relation list is computed once for all templates together; the loop below then
        // splits it per template, so one relation template can appear under several keys.
        List<TemplateParamDTO.RelationTemplate> relationTemplateList = getRelationTemplate(reportTemplateList, fundPlanSystem, isUpper);
        Set<Long> memberIds = reportTemplateList.stream().map(ReportTemplate::getUserIdList).flatMap(Collection::stream).collect(Collectors.toSet());

        // Collectors.toMap throws IllegalStateException if the ORG dimension holds two members
        // with the same id.
        Map<Long, DimMember> dimMemberMap = fundPlanSystem.getMainDimensionByDimType(DimensionType.ORG).getAllDimMemberList().stream().collect(Collectors.toMap(DimMember::getId, Function.identity()));

        Map<Long, Set<Long>> memberMap = isUpper ? getAllParentMap(memberIds, dimMemberMap) : getAllChildMap(memberIds, dimMemberMap);

        //关联的模板进行归类
        Map<Long, List<TemplateParamDTO.RelationTemplate>> map = new HashMap<>(reportTemplateList.size());
        for (ReportTemplate reportTemplate : reportTemplateList) {
            List<Long> userIdList = reportTemplate.getUserIdList();
            // Every source id is a key of memberMap when memberIds is non-empty; the null filter
            // only guards the empty-map case.
            Set<Long> userIdSet = userIdList.stream().map(memberMap::get).filter(Objects::nonNull).flatMap(Collection::stream).collect(Collectors.toSet());
            Set<Long> reportTypeIdSet = reportTemplate.getReportTypeList().stream().map(TemplateReportType::getReportTypeId).collect(Collectors.toSet());
            // A relation template is kept for this template only when its main template shares at
            // least one user id with this template's expanded org set and at least one report type
            // id with this template.
            List<TemplateParamDTO.RelationTemplate> relationTemplates = relationTemplateList.stream().filter(relationTemplate -> {
                ReportTemplate mainTemplate = relationTemplate.getMainTemplate();
                Set<Long> relationUserIdSet = new HashSet<>(mainTemplate.getUserIdList());
                Set<Long> relationReportTypeIdSet = mainTemplate.getReportTypeList().stream().map(TemplateReportType::getReportTypeId).collect(Collectors.toSet());
                relationUserIdSet.retainAll(userIdSet);
                relationReportTypeIdSet.retainAll(reportTypeIdSet);
                return EmptyUtil.isNoEmpty(relationUserIdSet) && EmptyUtil.isNoEmpty(relationReportTypeIdSet);
            }).collect(Collectors.toList());
            map.put(reportTemplate.getId(), relationTemplates);
        }
        return map;
    }

    /**
     * Builds relation templates in three steps: it expands the orgs, queries the candidate
     * template ids, then batch-loads the full templates and their sub-templates. Each loaded
     * template becomes at most one RelationTemplate, tagged with the source org id whose expansion
     * matched it.
     */
    public static List<TemplateParamDTO.RelationTemplate> getRelationTemplate(Collection<ReportTemplate> reportTemplateList, FundPlanSystem fundPlanSystem, boolean isUpper) {
        Long systemId = fundPlanSystem.getId();
        Map<Long, DimMember> dimMemberMap = fundPlanSystem.getMainDimensionByDimType(DimensionType.ORG).getAllDimMemberList().stream().collect(Collectors.toMap(DimMember::getId, Function.identity()));
        Set<Long> memberIds = reportTemplateList.stream().map(ReportTemplate::getUserIdList).flatMap(Collection::stream).collect(Collectors.toSet());
        // The template is searched upward over ancestors or downward over descendants, depending
        // on isUpper. An empty map only arises when no template has any user id, and then nothing
        // is queried.
        Map<Long, Set<Long>> memberMap = isUpper ? getAllParentMap(memberIds, dimMemberMap) : getAllChildMap(memberIds, dimMemberMap);
        if (CollectionUtils.isEmpty(memberMap)) {
            return Collections.emptyList();
        }

        // Builds the property path "reporttype.fbasedataid" for filtering on the report type
        // multi-select field.
        String reportTypeProp = String.join(".", "reporttype", "fbasedataid");
        Set<Long> reportTypeSet = reportTemplateList.stream().map(ReportTemplate::getReportTypeList).flatMap(Collection::stream).map(TemplateReportType::getReportTypeId).collect(Collectors.toSet());

        //获取类型统一为计划模板用途，汇总模板用途。
        // 其中计划模板用途的汇总指向向上汇总模板用途，汇总模板用途指向向下的上一层汇总模板用途。
        TemplateUseType templateUseType = isUpper ? TemplateUseType.SUMMARY : TemplateUseType.PLANING;
        // Candidates must belong to this system, be enabled, be main tables, carry the chosen use
        // type and share at least one report type with the inputs.
        QFilter qFilter = new QFilter("model", "=", systemId)
                .and("enable", "=", "1")
                .and("ismaintable", "=", true)
                .and("templateuses", "=", templateUseType.getNumber())
                .and(reportTypeProp, "in", reportTypeSet);

        // The user filter is the union of every expanded org set. Which source org a template
        // belongs to is settled later, per template.
        Set<Long> memberIdSet = memberMap.entrySet().stream().map(Map.Entry::getValue).flatMap(Collection::stream).collect(Collectors.toSet());
        String userProp = String.join(".", "user", "fbasedataid", "id");
        qFilter = qFilter.and(new QFilter(userProp, "in", memberIdSet));
        // The first load fetches only ids that match the filter. The second load fetches the
        // complete rows by primary key with the full entity type, so the entry collections used
        // below are filled in.
        DynamicObject[] load = TmcDataServiceHelper.load("fpm_template", "id", new QFilter[]{qFilter});
        DynamicObject[] dynamicObjects = TmcDataServiceHelper.load(Arrays.stream(load).map(DataEntityBase::getPkValue).toArray(), EntityMetadataCache.getDataEntityType("fpm_template"));

        // Collects sub-template ids from every subject entry row of every candidate, dropping null
        // and 0L, which mark rows without a sub-template.
        List<Object> subTemplateIdS = Arrays.stream(dynamicObjects).map(item -> item.getDynamicObjectCollection("subjecttentry"))
                .flatMap(Collection::stream)
                .map(o -> o.get("subtemplate.id"))
                .filter(o -> o != null && !o.equals(0L))
                .collect(Collectors.toList());

        // All sub-templates are loaded in a single batch and keyed by id, so the per-template loop
        // needs no further queries.
        Map<Object, DynamicObject> subTplDataMap = Arrays.stream(TmcDataServiceHelper.load(subTemplateIdS.toArray(), MetadataServiceHelper.getDataEntityType("fpm_template")))
                .collect(Collectors.toMap(item -> item.get("id"), Function.identity()));

        List<TemplateParamDTO.RelationTemplate> relationTemplateList = new ArrayList<>(dynamicObjects.length);
        for (DynamicObject templateDy : dynamicObjects) {
            ReportTemplate template = TemplatePOConverter.convertToTemplate(templateDy);

            //子模板集合
            Set<Long> childTemIds = template.getAccountSettings().stream().filter(as -> as.getInputType() == ReportInputType.DETAIL_INPUT).map(TemplateAccountSetting::getChildTemplateId).collect(Collectors.toSet());

            List<Long> userIdList = template.getUserIdList();

            // Only DETAIL_INPUT account settings contribute child templates. An id with no loaded
            // sub-template is skipped, so subList may be shorter than childTemIds.
            List<ReportTemplate> subList = new ArrayList<>(childTemIds.size());
            for (Long childTemId : childTemIds) {
                DynamicObject subTemplateDy = subTplDataMap.get(childTemId);
                if (EmptyUtil.isEmpty(subTemplateDy)) {
                    continue;
                }
                ReportTemplate childTem = TemplatePOConverter.convertToTemplate(subTemplateDy);

                subList.add(childTem);
            }

            // Ties the template to the first memberMap entry whose expanded set overlaps the
            // template's users. The break keeps each template from being added twice. With several
            // matching entries, the chosen source org follows HashMap iteration order.
            for (Map.Entry<Long, Set<Long>> entry : memberMap.entrySet()) {
                // A fresh copy is made on every pass because retainAll changes the set in place.
                Set<Long> userIdSet = new HashSet<>(userIdList);
                Set<Long> value = entry.getValue();
                userIdSet.retainAll(value);
                if (!EmptyUtil.isEmpty(userIdSet)) {
                    TemplateParamDTO.RelationTemplate relationTemplate = new TemplateParamDTO.RelationTemplate(template, subList, entry.getKey());
                    relationTemplateList.add(relationTemplate);
                    break;
                }
            }

        }
        return relationTemplateList;
    }

    /**
     * 获取所有向下的组织成员ID
     *
     * @param memberIds
     * @param dimMemberMap
     * @return
     */
    public static Map<Long, Set<Long>> getAllChildMap(Collection<Long> memberIds, Map<Long, DimMember> dimMemberMap) {
        // Maps each given member id to the ids of all its child members. Every id must be present
        // in dimMemberMap, otherwise dimMember is null when it is used.
        if (EmptyUtil.isEmpty(memberIds)) {
            return Collections.emptyMap();
        }
        Map<Long, Set<Long>> map = new HashMap<>(memberIds.size());
        for (Long memId : memberIds) {
            DimMember dimMember = dimMemberMap.get(memId);
            map.put(memId, dimMember.getAllChildMember().stream().map(DimMember::getId).collect(Collectors.toSet()));
        }
        return map;
    }

    /**
     * 获得所有向上的组织成员ID
     *
     * @param memberIds
     * @param dimMemberMap
     * @return
     */
    public static Map<Long, Set<Long>> getAllParentMap(Collection<Long> memberIds, Map<Long, DimMember> dimMemberMap) {
        // Mirrors getAllChildMap but collects all parent member ids. The same rule applies: each
        // id must exist in dimMemberMap.
        if (EmptyUtil.isEmpty(memberIds)) {
            return Collections.emptyMap();
        }
        Map<Long, Set<Long>> map = new HashMap<>(memberIds.size());
        for (Long memId : memberIds) {
            DimMember dimMember = dimMemberMap.get(memId);
            map.put(memId, dimMember.getAllParentMember().stream().map(DimMember::getId).collect(Collectors.toSet()));
        }
        return map;
    }

    /**
     * 获取报表组织汇总时父级汇总组织
     * @param reportOrg 报表组织
     * @param sumPlanParamConfig 汇总配置
     * @param fundPlanSystem 系统维度
     * @return 父级汇总组织
     */
    public static OrgMember getParentSumOrg(OrgMember reportOrg, SumPlanParamConfig sumPlanParamConfig, FundPlanSystem fundPlanSystem) {
        // Returns null when the configuration gives no parent summary org. Otherwise it resolves
        // that id against the ORG main dimension as an OrgMember.
        OrgMember parentSumOrg = null;
        Long parentSumOrgId = getParentSumOrgId(reportOrg.getId(), sumPlanParamConfig);
        if (EmptyUtil.isNoEmpty(parentSumOrgId)) {
            parentSumOrg = fundPlanSystem.getMainDimensionByDimType(DimensionType.ORG).getDimMemberById(parentSumOrgId, OrgMember.class);
        }
        return parentSumOrg;
    }

    /**
     * 根据组织汇总配置，获取当前汇总组织的父节点汇总组织
     * @param reportOrgId 当前汇总组织
     * @param sumPlanParamConfig 汇总组织配置
     * @return 父节点汇总组织ID
     */
    public static Long getParentSumOrgId(Long reportOrgId, SumPlanParamConfig sumPlanParamConfig) {
        // Returns null when the config is null, when the org is not configured, or when no
        // summary-audit ancestor is reached.
        Long parentSumOrgId = null;
        if (sumPlanParamConfig != null) {
            List<SumPlanParamConfigInfo> configInfoList = sumPlanParamConfig.getConfigInfoList();
            // Config entries are keyed by org member id; when ids repeat, the first entry wins.
            Map<Long, SumPlanParamConfigInfo> configInfoMap = configInfoList.stream().collect(Collectors.toMap(SumPlanParamConfigInfo::getOrgMemberId, Function.identity(), (a, b) -> a));
            // 从当前节点向上遍历，找到最近的父汇总节点
            Long currOrgMemberId = reportOrgId;
            // The starting org is never tested itself, so a summary org gets its nearest summary
            // ancestor, not itself. Example: A has parent B (not summary), and B has parent C
            // (summary); the first pass moves to B, the second finds C and returns it.
            while (configInfoMap.containsKey(currOrgMemberId)) {
                // Stops at a node whose parentId is empty, i.e. the top of the configured chain.
                if (!EmptyUtil.isNoEmpty(configInfoMap.get(currOrgMemberId).getParentId())) {
                    break;
                }
                // 获取当前节点的父节点ID
                Long currParentOrgMemberId = configInfoMap.get(currOrgMemberId).getParentId();
                // A parent missing from the map is not returned. The walk then moves to it, and
                // the loop ends because it is not a key.
                if (configInfoMap.containsKey(currParentOrgMemberId)) {
                    // 如果是汇总节点，则直接返回
                    if (configInfoMap.get(currParentOrgMemberId).isSumAuditNode()) {
                        parentSumOrgId = currParentOrgMemberId;
                        break;
                    }
                }
                // 继续向上遍历
                currOrgMemberId = currParentOrgMemberId;
            }
        }
        return parentSumOrgId;
    }

    /**
     * 获取所有父节点汇总组织 从低向上层
     * @param reportOrgId 当前汇总组织
     * @param sumPlanParamConfig 汇总组织配置
     * @return 所有父汇总组织
     */
    public static List<Long> listAllParentSumOrgId(Long reportOrgId, SumPlanParamConfig sumPlanParamConfig) {
        // 所有父节点汇总组织 从低向上层
        List<Long> allParentSumOrgIds = new LinkedList<>();
        // A null config yields an empty mutable LinkedList rather than null.
        if (sumPlanParamConfig != null) {
            List<SumPlanParamConfigInfo> configInfoList = sumPlanParamConfig.getConfigInfoList();
            Map<Long, SumPlanParamConfigInfo> configInfoMap = configInfoList.stream().collect(Collectors.toMap(SumPlanParamConfigInfo::getOrgMemberId, Function.identity(), (a, b) -> a));
            allParentSumOrgIds = listAllParentSumOrgId(reportOrgId, configInfoMap);
        }
        return allParentSumOrgIds;
    }

    /**
     * Same upward walk as getParentSumOrgId, but it collects every summary-audit ancestor instead
     * of stopping at the first one, so the list runs from nearest to farthest. Example: A to B
     * (summary) to C to D (summary) gives [B, D].
     */
    public static List<Long> listAllParentSumOrgId(Long reportOrgId, Map<Long, SumPlanParamConfigInfo> configInfoMap) {
        // 所有父节点汇总组织 从低向上层
        List<Long> allParentSumOrgIds = new LinkedList<>();
        // A null or empty map returns an empty list without walking.
        if (Objects.nonNull(configInfoMap) && !configInfoMap.isEmpty()) {
            // 从当前节点向上遍历
            Long currOrgMemberId = reportOrgId;
            while (configInfoMap.containsKey(currOrgMemberId)) {
                if (!EmptyUtil.isNoEmpty(configInfoMap.get(currOrgMemberId).getParentId())) {
                    break;
                }
                // 获取当前节点的父节点ID
                Long currParentOrgMemberId = configInfoMap.get(currOrgMemberId).getParentId();
                if (configInfoMap.containsKey(currParentOrgMemberId)) {
                    SumPlanParamConfigInfo sumPlanParamConfigInfo = configInfoMap.get(currParentOrgMemberId);
                    // 如果是汇总节点，则加入结果
                    if (sumPlanParamConfigInfo.isSumAuditNode()) {
                        allParentSumOrgIds.add(currParentOrgMemberId);
                    }
                }
                // 继续向上遍历
                currOrgMemberId = currParentOrgMemberId;
            }
        }
        return allParentSumOrgIds;
    }

    /**
     * 根据组织汇总配置，获取当前汇总组织子级汇总组织
     * @param sumPlanParamConfigInfo 当前汇总组织
     * @return 子级汇总组织ID
     */
    public static List<Long> listSubSumOrgId(SumPlanParamConfigInfo sumPlanParamConfigInfo) {
        // Maps the nearest summary descendants to their org member ids, keeping traversal order.
        List<SumPlanParamConfigInfo> subSumOrgInfos = listSubSumOrgInfo(sumPlanParamConfigInfo);
        return subSumOrgInfos.stream().map(SumPlanParamConfigInfo::getOrgMemberId).collect(Collectors.toList());
    }

    /**
     * 根据组织汇总配置，获取当前汇总组织子级汇总组织
     * @param sumPlanParamConfigInfo 当前汇总组织
     * @return 子级汇总组织
     */
    public static List<SumPlanParamConfigInfo> listSubSumOrgInfo(SumPlanParamConfigInfo sumPlanParamConfigInfo) {
        // 最近一层的子级汇总节点
        List<SumPlanParamConfigInfo> subSumOrgInfos = new LinkedList<>();

        // 深度优先遍历组织树
        Deque<SumPlanParamConfigInfo> stack = new ArrayDeque<>(16);
        // Depth-first search with an explicit stack; the start node is pushed first and then
        // skipped by its org member id.
        stack.push(sumPlanParamConfigInfo);
        while (!stack.isEmpty()) {
            SumPlanParamConfigInfo cur = stack.pop();
            // The else-if means a summary node's children are never pushed. Example: root R has
            // children [X (not summary) with child Y (summary), Z (summary) with child W
            // (summary)]; the result is [Y, Z] and W is left out.
            if (!Objects.equals(cur.getOrgMemberId(), sumPlanParamConfigInfo.getOrgMemberId()) && cur.isSumAuditNode()) {
                subSumOrgInfos.add(cur);
            } else if (EmptyUtil.isNoEmpty(cur.getChildren())) {
                // Children are pushed in reverse so they pop in list order, which makes the result
                // a left-to-right pre-order.
                for (int i = cur.getChildren().size() - 1; i >= 0; i--) {
                    stack.push(cur.getChildren().get(i));
                }
            }
        }
        return subSumOrgInfos;
    }

    /**
     * 根据组织汇总配置，获取当前汇总组织子级汇总组织
     * @param reportOrgId 当前组织
     * @param sumPlanParamConfig 汇总配置
     * @return 子级汇总组织ID
     */
    public static List<Long> listSubSumOrgId(Long reportOrgId, SumPlanParamConfig sumPlanParamConfig) {
        // Returns an empty mutable list for a null config or an org that is not configured.
        if (sumPlanParamConfig == null) {
            return new ArrayList<>(0);
        }

        // The config list is scanned for the entry whose org member id equals reportOrgId; if ids
        // repeat, any one of them may be used.
        Optional<SumPlanParamConfigInfo> curOrgConfigInfoOpt = sumPlanParamConfig.getConfigInfoList().stream().filter(info -> Objects.equals(info.getOrgMemberId(), reportOrgId)).findAny();
        return curOrgConfigInfoOpt.map(SumPlanRelationHelper::listSubSumOrgId).orElseGet(() -> new ArrayList<>(0));
    }

    /**
     * 根据组织汇总配置，获取汇总关系中最低级别的汇总组织
     * @param sumPlanParamConfig 汇总组织配置
     * @return 最低级汇总组织数据
     */
    public static List<Long> listMinLevelSumOrgId(SumPlanParamConfig sumPlanParamConfig) {
        // Maps the lowest-level summary orgs to their org member ids.
        List<SumPlanParamConfigInfo> minLevelSumInfos = listMinLevelSumOrgInfo(sumPlanParamConfig);
        return minLevelSumInfos.stream().map(SumPlanParamConfigInfo::getOrgMemberId).collect(Collectors.toList());
    }

    /**
     * 根据组织汇总配置，获取汇总关系中最低级别的汇总组织
     * @param sumPlanParamConfig 汇总组织配置
     * @return 最低级汇总组织数据
     */
    public static List<SumPlanParamConfigInfo> listMinLevelSumOrgInfo(SumPlanParamConfig sumPlanParamConfig) {
        // 最低层级第一层的所有汇总节点
        List<SumPlanParamConfigInfo> subSumOrgInfos = new LinkedList<>();
        if (sumPlanParamConfig == null || EmptyUtil.isEmpty(sumPlanParamConfig.getConfigInfoList())) {
            return subSumOrgInfos;
        }
        // 获取层级最小的所有汇总节点
        int minLevel = sumPlanParamConfig.getConfigInfoList().stream().mapToInt(SumPlanParamConfigInfo::getLevel).min().getAsInt();
        List<SumPlanParamConfigInfo> minLevelConfigInfoList = sumPlanParamConfig.getConfigInfoList().stream().filter(info -> info.getLevel() == minLevel).collect(Collectors.toList());
        List<SumPlanParamConfigInfo> minLevelSumOrgInfos = minLevelConfigInfoList.stream().filter(SumPlanParamConfigInfo::isSumAuditNode).collect(Collectors.toList());
        // 都是汇总组织，直接返回
        if (EmptyUtil.isNoEmpty(minLevelSumOrgInfos) && minLevelConfigInfoList.size() == minLevelSumOrgInfos.size()) {
            return minLevelSumOrgInfos;
        } else {
            subSumOrgInfos.addAll(minLevelSumOrgInfos);
        }
        List<SumPlanParamConfigInfo> minLevelNotSumOrgInfos = minLevelConfigInfoList.stream().filter(info -> !info.isSumAuditNode()).collect(Collectors.toList());
        // Each non-summary node at the minimum level is replaced by its nearest layer of summary
        // descendants. Example: level 1 holds S (summary) and N (not summary) with summary child
        // M; the result is [S, M].
        for (SumPlanParamConfigInfo minLevelConfigInfo : minLevelNotSumOrgInfos) {
            subSumOrgInfos.addAll(listSubSumOrgInfo(minLevelConfigInfo));
        }
        return subSumOrgInfos;
    }

    /**
     * Unlike listSubSumOrgInfo, this walk keeps descending below summary nodes, so it returns
     * summary descendants at every depth, in pre-order. With the earlier example tree it gives [Y,
     * Z, W]. An unknown org or a null config gives an empty list.
     */
    public static List<Long> listAllSubSumOrgId(Long reportOrgId, SumPlanParamConfig sumPlanParamConfig) {
        if (sumPlanParamConfig == null) {
            return new ArrayList<>(0);
        }
        Optional<SumPlanParamConfigInfo> sumPlanParamConfigInfoOpt = sumPlanParamConfig.getConfigInfoList().stream().filter(info -> Objects.equals(info.getOrgMemberId(), reportOrgId)).findAny();
        if (!sumPlanParamConfigInfoOpt.isPresent()) {
            return new ArrayList<>(0);
        }
        SumPlanParamConfigInfo sumPlanParamConfigInfo = sumPlanParamConfigInfoOpt.get();
        // 所有子级汇总节点
        List<Long> allSubSumOrgIds = new LinkedList<>();

        // 深度优先遍历组织树
        Deque<SumPlanParamConfigInfo> stack = new ArrayDeque<>(16);
        stack.push(sumPlanParamConfigInfo);
        while (!stack.isEmpty()) {
            SumPlanParamConfigInfo cur = stack.pop();
            // The start node is excluded by id. Every other summary node is recorded, and its
            // children are still pushed below.
            if (!Objects.equals(cur.getOrgMemberId(), sumPlanParamConfigInfo.getOrgMemberId()) && cur.isSumAuditNode()) {
                allSubSumOrgIds.add(cur.getOrgMemberId());
            }
            if (EmptyUtil.isNoEmpty(cur.getChildren())) {
                for (int i = cur.getChildren().size() - 1; i >= 0; i--) {
                    stack.push(cur.getChildren().get(i));
                }
            }
        }
        return allSubSumOrgIds;
    }

    /**
     * Returns all summary descendants, then appends reportOrgId itself at the end when that org is
     * configured as a summary-audit node.
     */
    public static List<Long> listAllCurrentAndSubSumOrgId(Long reportOrgId, SumPlanParamConfig sumPlanParamConfig) {
        if (sumPlanParamConfig == null) {
            return new ArrayList<>(0);
        }
        List<Long> allSubOrgIds = listAllSubSumOrgId(reportOrgId, sumPlanParamConfig);
        // False when reportOrgId has no config entry, so an unknown org adds nothing to the empty
        // list.
        boolean isSumAuditNode = sumPlanParamConfig.getConfigInfoList().stream().filter(info -> Objects.equals(info.getOrgMemberId(), reportOrgId)).anyMatch(SumPlanParamConfigInfo::isSumAuditNode);
        if (isSumAuditNode) {
            allSubOrgIds.add(reportOrgId);
        }
        return allSubOrgIds;
    }
}
