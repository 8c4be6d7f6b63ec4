/*
 * Validates internal cancel and inner-audit rule records on save, adding an error message to each
 * entity that fails and leaving the others untouched. Entities are grouped by body system, so
 * existing rules and summary reporting configs are loaded once per system. Each entity then runs
 * four checks in order: unselected superior reporting orgs, rule-item subject configuration,
 * duplicate apply orgs, and uniqueness against stored rules. ConfigEntity compares the rule items
 * inside one record, while UniqueEntity snapshots a whole rule so two rules can be tested for
 * overlapping report types, currencies, optional dimensions, subjects and orgs. Subject hierarchy
 * data is loaded lazily through a supplier, only when a parent/child subject comparison is
 * reached, and the first failing check ends processing of that entity.
 */
package kd.tmc.fpm.business.validate.basesetting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BaseEnableEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.common.bean.SubjectCancelConfig;
import kd.tmc.fpm.common.enums.DimsionEnums;
import kd.tmc.fpm.common.enums.FlowEnum;
import kd.tmc.fpm.common.enums.InternalCancelRulePurposeEnum;
import kd.tmc.fpm.common.utils.CollectionBuildUtil;

/**
 * Holds no fields of its own; every lookup result lives in locals of a single validate call.
 */
public class InternalCancelRuleSaveValidator extends AbstractTmcBizOppValidator {

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        // Buckets the incoming entities by the primary key of their bodysys reference, so each
        // bucket shares one set of database lookups in the private validate overload.
        Map<Long, List<ExtendedDataEntity>> system2ExtendedDataEntityMap = Arrays.stream(extendedDataEntities
                ).collect(Collectors.groupingBy(extendedDataEntity ->
                {
                    DynamicObject dataEntity = extendedDataEntity.getDataEntity();
                    return dataEntity.getDynamicObject("bodysys").getLong("id");

                })
        );
        for (Map.Entry<Long, List<ExtendedDataEntity>> mapEntry : system2ExtendedDataEntityMap.entrySet()) {
            Long systemId = mapEntry.getKey();
            List<ExtendedDataEntity> extendedDataEntityList = mapEntry.getValue();
            validate(systemId, extendedDataEntityList);
        }
    }

    /**
     * Always answers true to this base-class hook.
     */
    @Override
    public boolean isAddBillNoForContent() {
        return true;
    }

    /**
     * Runs the checks for all entities of one body system. The stored rules and summary configs
     * loaded here are shared by every entity in the bucket. Each entity stops at the first failing
     * check, because every check adds its own error before returning false.
     */
    private void validate(Long systemId, List<ExtendedDataEntity> extendedDataEntities) {
        /*
        校验通过条件：1.配置项无交集。
         */
        //唯一性校验参考数据
        QFilter innerAuditPurposeFilter = new QFilter("purpose", "=",
                InternalCancelRulePurposeEnum.INNER_AUDIT.getNumber()).and("enable",
                "=", BaseEnableEnum.ENABLE.getValue());
        // The combined filter reads as INNER_CANCEL in any enable state, or INNER_AUDIT only when
        // enabled, so disabled inner-audit rules never block a save.
        QFilter purposeFilter = new QFilter("purpose", "=",
                InternalCancelRulePurposeEnum.INNER_CANCEL.getNumber()).or(innerAuditPurposeFilter);
        // The first pass fetches only ids, so the second pass can load complete objects of the
        // full fpm_internalcancelrule type for exactly the matching rules; getUniqueEntity needs
        // their entry collections.
        Map<Object, DynamicObject> existDBRecords = BusinessDataServiceHelper.loadFromCache("fpm_internalcancelrule",
                "id",
                new QFilter[]{
                        new QFilter("bodysys", "=", systemId),
                        purposeFilter
                }
        );
        // The stored set may include the record being edited; UniqueEntity comparisons skip a pair
        // with the same non-empty id, so an update is not reported as colliding with its own
        // stored copy.
        Set<UniqueEntity> existDBUniqueEntitySet = new HashSet<>(existDBRecords.size());
        if (!existDBRecords.isEmpty()) {
            existDBRecords = BusinessDataServiceHelper.loadFromCache(existDBRecords.keySet().toArray(),
                    EntityMetadataCache.getDataEntityType("fpm_internalcancelrule")
            );
            for (DynamicObject dynamicObject : existDBRecords.values()) {
                existDBUniqueEntitySet.add(UniqueEntity.getUniqueEntity(dynamicObject));
            }
        }

        //前置汇总编报配置校验参考数据
        String selectFields = String.join(",",
                "sumreporttype",
                "bodysys",
                //汇总编报配置树形分录
                String.join(".", "treeentryentity", "sum_reportorg"),
                String.join(".", "treeentryentity", "sum_issumaudit")
        );
        // All summary configs of the system are loaded here; hasAllParents narrows them per entity
        // by report type.
        Map<Object, DynamicObject> summaryConfigMap = BusinessDataServiceHelper.loadFromCache("fpm_summaryconfig",
                selectFields,
                new QFilter[]{
                        new QFilter("bodysys", "=", systemId)
                }
        );
        List<DynamicObject> summaryConfigList = new ArrayList(summaryConfigMap.values());

        // Starts empty. The helpers test for an empty map and then load subject hierarchy data
        // through getSubjectInfoToMapSupplier, so the member query runs only when a hierarchy
        // comparison is reached. Because the helpers reassign their own parameter, the loaded map
        // is not written back here, and each helper call loads it separately.
        Map<Long, SubjectCancelConfigConfirmValidator.SubjectInfo> subjectInfoToMap = Collections.emptyMap();

        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            //前置条件1：校验编报组织是否缺少上级
            boolean hasLostSuperior = hasAllParents(extendedDataEntity, summaryConfigList);
            if (!hasLostSuperior) {
                continue;
            }

            //前置条件2：校验规则项数据是否正确配置
            boolean validateSubjectConfigResult = validateSubjectConfig(extendedDataEntity, subjectInfoToMap);
            if (!validateSubjectConfigResult) {
                continue;
            }

            // 校验适用单位是否重复
            DynamicObjectCollection applyOrgEntity = dataEntity.getDynamicObjectCollection("apply_entryentity");
            // Null org references are dropped before comparing, so blank apply rows never count as
            // duplicates; for example, orgs [A, B, A] give a list size of 3 against a set size of
            // 2 and fail.
            List<Object> applyOrgIds = applyOrgEntity.stream()
                    .map(dy -> dy.getDynamicObject("apply_reportorg"))
                    .filter(Objects::nonNull)
                    .map(DataEntityBase::getPkValue)
                    .collect(Collectors.toList());
            Set<Object> applyOrgIdSet = new HashSet<>(applyOrgIds);
            if (applyOrgIds.size() != applyOrgIdSet.size()) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("保存失败。适用汇总编报主体不可重复。", "InternalCancelRuleSaveValidator_6", "tmc-fpm-business"));
                continue;
            }

            //前置条件3：校验唯一性
            validateUniqueEntity(extendedDataEntity, existDBUniqueEntitySet, subjectInfoToMap);
        }
    }

    /**
     * Compares the entity's UniqueEntity snapshot with every stored rule of the same system and
     * records only the first conflict message. If the passed subject map is empty, it is loaded on
     * the first iteration and reused for the remaining stored rules.
     */
    private boolean validateUniqueEntity(ExtendedDataEntity extendedDataEntity,
                                       Set<UniqueEntity> existDBUniqueEntitySet,
                                       Map<Long, SubjectCancelConfigConfirmValidator.SubjectInfo> subjectInfoToMap) {
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        Long systemId = dataEntity.getDynamicObject("bodysys").getLong("id");
        // Built from the in-memory object being saved; when its id is empty, the id-based
        // self-skip in the comparisons does nothing.
        UniqueEntity curUniqueEntity = UniqueEntity.getUniqueEntity(dataEntity);
        for (UniqueEntity ue : existDBUniqueEntitySet) {
            //subjectInfoToMap需要在UniqueEntity上下级校验时使用，有可能需要
            subjectInfoToMap = subjectInfoToMap != null && !subjectInfoToMap.isEmpty() ?
                    subjectInfoToMap :
                    getSubjectInfoToMapSupplier(systemId).get();
            // getDescription checks direct overlap first, then parent/child subject conflicts;
            // either one yields the message text.
            Optional<String> descriptionOpt = curUniqueEntity.getDescription(ue, subjectInfoToMap);
            if (descriptionOpt.isPresent()) {
                addErrorMessage(extendedDataEntity, descriptionOpt.get());
                return false;
            }
        }
        return true;
    }
    /**
     * Checks the rule items in entryentity of one record. Every item needs inflow and outflow
     * subjects and, depending on purpose, a matching scheme. No item may share an inflow or
     * outflow subject id with an earlier item, or hold a parent/child subject pair with one. Items
     * are compared pairwise against those already accepted, so n items cost n(n-1)/2 comparisons.
     */
    private boolean validateSubjectConfig(ExtendedDataEntity extendedDataEntity, Map<Long, SubjectCancelConfigConfirmValidator.SubjectInfo> subjectInfoToMap) {
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        DynamicObjectCollection dynamicObjectCollection = dataEntity.getDynamicObjectCollection("entryentity");

        if (EmptyUtil.isEmpty(dynamicObjectCollection)) {
            addErrorMessage(extendedDataEntity, ResManager.loadKDString("保存失败，未配置规则项。", "InternalCancelRuleSaveValidator_0", "tmc-fpm-business"));
            return false;
        }
        // The purpose decides which scheme rule applies below; a purpose matching neither
        // INNER_CANCEL nor INNER_AUDIT skips the scheme check.
        String purpose = dataEntity.getString("purpose");
        InternalCancelRulePurposeEnum purposeEnum = InternalCancelRulePurposeEnum.getByNumber(purpose);
        Long bodySysId = dataEntity.getDynamicObject("bodysys").getLong("id");
        List<ConfigEntity> configEntityList = new ArrayList<>(dynamicObjectCollection.size());
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            String inConfig = dynamicObject.getString("entry_inconfig");
            String outConfig = dynamicObject.getString("entry_outconfig");
            String ruleName = dynamicObject.getString("entry_rulename");
            // Emptiness is checked on entry_inconfig and entry_outconfig, while the subject ids
            // compared later come from the entry_*real_tag JSON fields parsed below.
            if (EmptyUtil.isEmpty(inConfig)) {
                addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("保存失败。规则项“%1$s”未配置流入方计划科目。", "InternalCancelRuleSaveValidator_1", "tmc-fpm-business"), ruleName));
                return false;
            }
            if (EmptyUtil.isEmpty(outConfig)) {
                addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("保存失败，规则项“%1$s”未配置流出方计划科目。", "InternalCancelRuleSaveValidator_2", "tmc-fpm-business"), ruleName));
                return false;
            }
            // 校验匹配方案
            String schemeStr = dynamicObject.getString("entry_offset_scheme");
            // INNER_CANCEL needs a scheme only when exact matching is ticked; INNER_AUDIT always
            // needs one.
            if (purposeEnum == InternalCancelRulePurposeEnum.INNER_CANCEL) {
                // 如果当前单据是内部抵消，并且精确抵消匹配模式是勾选的，才需要校验精确抵消匹配方案是否已经选择。
                boolean isAccurateMode = dynamicObject.getBoolean("entry_accurate_match_mode");
                if (isAccurateMode && EmptyUtil.isEmpty(schemeStr)) {
                    addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("保存失败。规则项“%1$s”未配置精确抵消匹配方案。", "InternalCancelRuleSaveValidator_3", "tmc-fpm-business"), ruleName));
                    return false;
                }
            } else if (purposeEnum == InternalCancelRulePurposeEnum.INNER_AUDIT) {
                if (EmptyUtil.isEmpty(schemeStr)) {
                    addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("保存失败。规则项“%1$s”未配置对手方匹配方案。", "InternalCancelRuleSaveValidator_12", "tmc-fpm-business"), ruleName));
                    return false;
                }
            }
            String inConfigReal = dynamicObject.getString("entry_inconfigreal_tag");
            // The JSON in entry_inconfigreal_tag and entry_outconfigreal_tag is deserialized into
            // SubjectCancelConfig, and only the ids of its subject lists are kept for comparison.
            SubjectCancelConfig subjectCancelConfig = SerializationUtils.fromJsonString(inConfigReal, SubjectCancelConfig.class);
            List<SubjectCancelConfig.Subject> subjectList = subjectCancelConfig.getSubjectList();

            String outConfigReal = dynamicObject.getString("entry_outconfigreal_tag");
            SubjectCancelConfig outSubjectCancelConfig = SerializationUtils.fromJsonString(outConfigReal, SubjectCancelConfig.class);
            List<SubjectCancelConfig.Subject> outSubjectList = outSubjectCancelConfig.getSubjectList();

            // Example: item R1 with inflow {101,102} is accepted first. For item R2 with inflow
            // {102}, intersect gives name R2, second name R1 and subject ids {102}, so the inflow
            // error names R2, then R1.
            ConfigEntity configEntity = new ConfigEntity(ruleName,
                    subjectList.stream().map(SubjectCancelConfig.Subject::getId).collect(Collectors.toSet()),
                    outSubjectList.stream().map(SubjectCancelConfig.Subject::getId).collect(Collectors.toSet())
            );

            // Inflow overlap is tested before outflow overlap, and both before the hierarchy
            // checks, so a pair that fails in several ways reports only the first failure.
            for (ConfigEntity ce : configEntityList) {
                ConfigEntity intersect = configEntity.intersect(ce);
                if (EmptyUtil.isNoEmpty(intersect.getSubjectIds())) {
                    addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("保存失败，未通过规则项唯一性校验，请检查规则项“%1$s”、“%2$s”的流入方计划科目设置。", "InternalCancelRuleSaveValidator_4", "tmc-fpm-business"),
                            intersect.getName(),
                            intersect.getSecondName()
                            )
                    );
                    return false;
                }
                if (EmptyUtil.isNoEmpty(intersect.getOutSubjectIds())) {
                    addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("保存失败，未通过规则项唯一性校验，请检查规则项“%1$s”、“%2$s”的流出方计划科目设置。", "InternalCancelRuleSaveValidator_5", "tmc-fpm-business"),
                            intersect.getName(),
                            intersect.getSecondName()
                            )
                    );
                    return false;
                }
                // The subject hierarchy is loaded only when a pair reaches this point with an
                // empty map; later pairs in the same call reuse it.
                subjectInfoToMap = subjectInfoToMap != null && !subjectInfoToMap.isEmpty() ?
                        subjectInfoToMap :
                        getSubjectInfoToMapSupplier(bodySysId).get();
                // Inflow and outflow hierarchies are checked separately, so an inflow subject is
                // never compared with an outflow subject here.
                Optional<String> errorMsgOpt = hasSameParentNotSameLevel(subjectInfoToMap, FlowEnum.INFLOW,
                        configEntity, ce);
                if (errorMsgOpt.isPresent()) {
                    addErrorMessage(extendedDataEntity, errorMsgOpt.get());
                    return false;
                }
                errorMsgOpt = hasSameParentNotSameLevel(subjectInfoToMap, FlowEnum.OUTFLOW, configEntity, ce);
                if (errorMsgOpt.isPresent()) {
                    addErrorMessage(extendedDataEntity, errorMsgOpt.get());
                    return false;
                }
            }
            // Added only after passing every comparison, so later items are checked against
            // accepted items alone.
            configEntityList.add(configEntity);
        }
        return true;
    }

    /**
     * 父级缺失校验
     *
     * @param extendedDataEntity
     * @param summaryConfigs
     */
    private boolean hasAllParents(ExtendedDataEntity extendedDataEntity,
                                  List<DynamicObject> summaryConfigs) {
        // With no summary configs for the system there is nothing to require, so the check passes.
        if (EmptyUtil.isEmpty(summaryConfigs)) {
            return true;
        }

        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        DynamicObjectCollection applyEntity = dataEntity.getDynamicObjectCollection("apply_entryentity");
        // Passes when no apply orgs are listed; getUniqueEntity treats such a rule as a default
        // rule.
        if (EmptyUtil.isEmpty(applyEntity)) {
            return true;
        }
        // Duplicate org keys keep the first row; the duplicates themselves are reported later by
        // validate's apply-org check.
        Map<Object, DynamicObject> applyOrgMap = applyEntity.stream()
                .map(dy -> dy.getDynamicObject("apply_reportorg"))
                .filter(Objects::nonNull)
                .collect(Collectors.toMap(DataEntityBase::getPkValue, Function.identity(), (a, b) -> a));
        Set<Object> selectOrgIds = applyOrgMap.keySet();

        DynamicObjectCollection reportTypes = dataEntity.getDynamicObjectCollection("applyreporttype");
        Set<Object> reportTypeIds = reportTypes.stream()
                .map(dy -> dy.getDynamicObject("fbasedataid"))
                .filter(Objects::nonNull)
                .map(DataEntityBase::getPkValue)
                .collect(Collectors.toSet());

        // Keeps summary configs that either list no report types, which are kept for any rule, or
        // share at least one type with the rule's applyreporttype. For example, rule types {T1}
        // against config types {T2,T3} drop that config.
        List<DynamicObject> selectedSummaryConfigs = summaryConfigs.stream()
                .filter(dy -> {
                    DynamicObjectCollection sumReportTypes = dy.getDynamicObjectCollection("sumreporttype");
                    if (EmptyUtil.isEmpty(sumReportTypes)) {
                        return true;
                    }
                    for (DynamicObject sumReportType : sumReportTypes) {
                        Object sumReportTypeId = sumReportType.getDynamicObject("fbasedataid").getPkValue();
                        if (reportTypeIds.contains(sumReportTypeId)) {
                            return true;
                        }
                    }
                    return false;
                })
                .collect(Collectors.toList());

        //获取需要勾选的父级编报主体
        Map<Object, DynamicObject> needSelectMap = new HashMap(16);
        for (Object orgId : selectOrgIds) {
            getAllParents(orgId, needSelectMap, selectedSummaryConfigs);
            // 未勾选的上级编报主体id
            Set<Object> needSelectParents = new HashSet<>(needSelectMap.keySet());
            needSelectParents.removeAll(selectOrgIds);
            if (EmptyUtil.isEmpty(needSelectParents)) {
                continue;
            }
            // Several missing superiors are joined with commas in HashMap iteration order, which
            // is not fixed.
            String needSelectOrgName = needSelectMap.entrySet().stream()
                    .filter(entry -> needSelectParents.contains(entry.getKey()))
                    .map(Map.Entry::getValue)
                    .map(dy -> dy.getString("name"))
                    .collect(Collectors.joining(","));
            addErrorMessage(extendedDataEntity,
                    String.format(ResManager.loadKDString("保存失败，编报主体“%1$s”的上级汇总编报主体“%2$s”未勾选，请确认。", "InternalCancelRuleSaveValidator_7", "tmc-fpm-business"),
                            applyOrgMap.get(orgId).getString("name"),
                            needSelectOrgName
                    )
            );
            return false;
        }
        return true;
    }

    /**
     * Walks each selected summary config from orgId upward and puts into needSelectSet every
     * superior org whose tree entry has sum_issumaudit ticked. Orgs without the flag are passed
     * through to their parent but are not required, and the starting org itself is never added.
     * The walk follows each org's own parent reference and scans entries from last to first,
     * moving only upward.
     */
    private void getAllParents(Object orgId, Map<Object, DynamicObject> needSelectSet,
                               List<DynamicObject> selectedSummaryConfigs) {
        for (DynamicObject sumConfig : selectedSummaryConfigs) {
            //当前选中的编报主体
            Object needSelect = orgId;
            DynamicObjectCollection treeEntry = sumConfig.getDynamicObjectCollection("treeentryentity");
            // Example with entries [Root, Mid, Leaf] and orgId Leaf: index 2 matches Leaf and
            // moves to Mid. Index 1 adds Mid if its flag is set and moves to Root. Index 0 adds
            // Root if flagged and stops, since Root has no parent. A parent stored at a higher
            // index than its child would already have been passed when the target switches to it.
            for (int i = treeEntry.size() - 1; i >= 0; i--) {
                //树形分录中数据倒序查询，先获取下级编报主体，再获取上级编报主体
                DynamicObject sumConfigEntry = treeEntry.get(i);
                DynamicObject sumOrg = sumConfigEntry.getDynamicObject("sum_reportorg");
                DynamicObject parent = sumOrg.getDynamicObject("parent");
                // Entries for other orgs are skipped; needSelect changes only when the current
                // target is found.
                if (Objects.equals(sumOrg.getPkValue(), needSelect)) {
                    if (!sumConfigEntry.getBoolean("sum_issumaudit")) {
                        if (EmptyUtil.isEmpty(parent)) {
                            break;
                        } else {
                            needSelect = parent.getPkValue();
                        }
                    } else {
                        // 如果是初次添加，不添加
                        if (!Objects.equals(needSelect, orgId)) {
                            needSelectSet.put(needSelect, sumOrg);
                        }
                        if (EmptyUtil.isEmpty(parent)) {
                            break;
                        } else {
                            needSelect = parent.getPkValue();
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns a deferred loader, so the fpm_member query for the system's subject dimension runs
     * only when get() is called. It reads id, level, name and parent id, and builds the
     * id-to-SubjectInfo map with SubjectInfo.getSubjectInfoToMap.
     */
    private Supplier<Map<Long, SubjectCancelConfigConfirmValidator.SubjectInfo>> getSubjectInfoToMapSupplier(Long bodySysId) {
        return () -> {
            String subjectParentIdProp = String.join(".", "parent", "id");
            String subjectSelectFields = String.join(",", "id",
                    "level",
                    "name",
                    subjectParentIdProp);
            Map<Object, DynamicObject> subjectMemberMap = BusinessDataServiceHelper.loadFromCache("fpm_member",
                    subjectSelectFields, new QFilter("bodysystem", "=", bodySysId)
                            .and("dimtype", "=", DimsionEnums.SUBJECT.getNumber())
                            .toArray());
            return SubjectCancelConfigConfirmValidator.SubjectInfo.getSubjectInfoToMap(subjectMemberMap.values().toArray(new DynamicObject[0]));
        };
    }

    /**
     * Tests one flow side of two rule items. For each subject of configEntity,
     * SubjectInfo.hasSameParentNotSameLevel is asked about the other item's subjects on the same
     * side. A non-empty result becomes an error naming both items, the flow and both subjects;
     * otherwise the result is empty.
     */
    private Optional<String> hasSameParentNotSameLevel(Map<Long, SubjectCancelConfigConfirmValidator.SubjectInfo> subjectInfoToMap,
                                                       FlowEnum flowEnum, ConfigEntity configEntity, ConfigEntity otherConfigEntity) {
        Set<Long> subjectIds = flowEnum == FlowEnum.INFLOW ? configEntity.getSubjectIds() : configEntity.getOutSubjectIds();
        Set<Long> otherConfigSubjectIds = flowEnum == FlowEnum.INFLOW ? otherConfigEntity.getSubjectIds() :
                otherConfigEntity.getOutSubjectIds();
        for (Long subjectId : subjectIds) {
            SubjectCancelConfigConfirmValidator.SubjectInfo subjectInfo = subjectInfoToMap.get(subjectId);
            // The other item's list is rebuilt for every subject, although it does not depend on
            // subjectId.
            List<SubjectCancelConfigConfirmValidator.SubjectInfo> otherConfigSubjectInfoList =
                    otherConfigSubjectIds.stream().map(subjectInfoToMap::get).collect(Collectors.toList());
            SubjectCancelConfigConfirmValidator.SubjectInfo result = subjectInfo.hasSameParentNotSameLevel(otherConfigSubjectInfoList);
            if (EmptyUtil.isNoEmpty(result)) {
                return Optional.of(String.format(ResManager.loadKDString("保存失败，规则项上下级计划科目不能同时配置，请检查规则项“%1$s”、“%2$s”的“%3$s”方计划科目“%4$s”“%5$s”设置。", "InternalCancelRuleSaveValidator_10", "tmc-fpm-business"),
                        configEntity.getName(),
                        otherConfigEntity.getName(),
                        flowEnum.getName(),
                        subjectInfo.getName(),
                        result.getName()
                        )
                );
            }
        }
        return Optional.empty();
    }
    /**
     * One rule item reduced to its name and its inflow and outflow subject id sets. secondName is
     * filled only on the result of intersect, where it carries the other item's name for error
     * messages.
     */
    static class ConfigEntity {
        private String name;
        private Set<Long> subjectIds;
        private Set<Long> outSubjectIds;
        private String secondName;

        public ConfigEntity() {
        }

        public ConfigEntity(String name, Set<Long> subjectIds, Set<Long> outSubjectIds) {
            this.name = name;
            this.subjectIds = subjectIds;
            this.outSubjectIds = outSubjectIds;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public Set<Long> getSubjectIds() {
            return subjectIds;
        }

        public void setSubjectIds(Set<Long> subjectIds) {
            this.subjectIds = subjectIds;
        }

        public String getSecondName() {
            return secondName;
        }

        public void setSecondName(String secondName) {
            this.secondName = secondName;
        }

        public Set<Long> getOutSubjectIds() {
            return outSubjectIds;
        }

        public void setOutSubjectIds(Set<Long> outSubjectIds) {
            this.outSubjectIds = outSubjectIds;
        }

        /**
         * Returns a new entity holding the inflow and outflow intersections with the argument,
         * leaving both operands unchanged. The result's name is this item's name and its second
         * name is the argument's. Example: this {1,2}/{5} and other {2,3}/{6} give {2}/{}.
         */
        public ConfigEntity intersect(ConfigEntity configEntity) {
            ConfigEntity entity = new ConfigEntity();
            Set<Long> subjectIds = new HashSet<>(getSubjectIds());
            // 参数中传入的配置entity中的科目id与当前的科目id取交集
            subjectIds.retainAll(configEntity.getSubjectIds());
            entity.setName(getName());
            entity.setSubjectIds(subjectIds);
            entity.setSecondName(configEntity.getName());

            Set<Long> outSubjectIds = new HashSet<>(getOutSubjectIds());
            // 参数中传入的配置entity中的流出方科目id与当前的流出方科目id取交集
            outSubjectIds.retainAll(configEntity.getOutSubjectIds());
            entity.setOutSubjectIds(outSubjectIds);
            return entity;
        }
    }
    /**
     * Snapshot of one whole rule for rule-to-rule conflict tests. Besides the inputs set by
     * getUniqueEntity, hasIntersect writes the intersection sets and duplicateName as side
     * effects. getDescription and getDescriptionForEnable read those fields after calling it.
     */
    static class UniqueEntity {
        private Long id;
        // 体系
        private Long systemId;
        // name名称
        private String name;
        // 用途
        private String purpose;
        // 冲突的名称
        private String duplicateName;
        // 编报类型
        private Map<Long, String> reportTypeMap;
        // 适用币别
        private Map<Long, String> applyCurrencyMap;
        // 其他可选维度
        private Map<Long, String> otherOptionalDimMap;
        // 其他可选维度1
        private Map<Long, String> otherOptionalDim1Map;
        // 其他可选维度2
        private Map<Long, String> otherOptionalDim2Map;
        // 科目
        private Map<Long, String> subjectMap;
        // 流入方计划科目id集合
        private Set<Long> inSubjectIdSet;
        // 流出方计划科目id集合
        private Set<Long> outSubjectIdSet;
        // 适用编报主体
        private Map<Long, String> reportOrgMap;
        // 编报类型交集id
        private Set<Long> reportTypeSet;
        // 适用币别交集id
        private Set<Long> applyCurrencySet;
        // 科目交集id
        private Set<Long> subjectSet;
        // 适用编报主体交集id
        private Set<Long> reportOrgSet;

        public Long getSystemId() {
            return systemId;
        }

        public void setSystemId(Long systemId) {
            this.systemId = systemId;
        }

        public Map<Long, String> getReportTypeMap() {
            return reportTypeMap;
        }

        public void setReportTypeMap(Map<Long, String> reportTypeMap) {
            this.reportTypeMap = reportTypeMap;
        }

        public Map<Long, String> getApplyCurrencyMap() {
            return applyCurrencyMap;
        }

        public void setApplyCurrencyMap(Map<Long, String> applyCurrencyMap) {
            this.applyCurrencyMap = applyCurrencyMap;
        }

        public Map<Long, String> getOtherOptionalDimMap() {
            return otherOptionalDimMap;
        }

        public void setOtherOptionalDimMap(Map<Long, String> otherOptionalDimMap) {
            this.otherOptionalDimMap = otherOptionalDimMap;
        }

        public Map<Long, String> getOtherOptionalDim1Map() {
            return otherOptionalDim1Map;
        }

        public void setOtherOptionalDim1Map(Map<Long, String> otherOptionalDim1Map) {
            this.otherOptionalDim1Map = otherOptionalDim1Map;
        }

        public Map<Long, String> getOtherOptionalDim2Map() {
            return otherOptionalDim2Map;
        }

        public void setOtherOptionalDim2Map(Map<Long, String> otherOptionalDim2Map) {
            this.otherOptionalDim2Map = otherOptionalDim2Map;
        }

        public Map<Long, String> getSubjectMap() {
            return subjectMap;
        }

        public void setSubjectMap(Map<Long, String> subjectMap) {
            this.subjectMap = subjectMap;
        }

        public Set<Long> getInSubjectIdSet() {
            return inSubjectIdSet;
        }

        public void setInSubjectIdSet(Set<Long> inSubjectIdSet) {
            this.inSubjectIdSet = inSubjectIdSet;
        }

        public Set<Long> getOutSubjectIdSet() {
            return outSubjectIdSet;
        }

        public void setOutSubjectIdSet(Set<Long> outSubjectIdSet) {
            this.outSubjectIdSet = outSubjectIdSet;
        }

        public Map<Long, String> getReportOrgMap() {
            return reportOrgMap;
        }

        public void setReportOrgMap(Map<Long, String> reportOrgMap) {
            this.reportOrgMap = reportOrgMap;
        }

        public Set<Long> getReportTypeSet() {
            return reportTypeSet;
        }

        public Set<Long> getApplyCurrencySet() {
            return applyCurrencySet;
        }

        public Set<Long> getSubjectSet() {
            return subjectSet;
        }

        public Set<Long> getReportOrgSet() {
            return reportOrgSet;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getDuplicateName() {
            return duplicateName;
        }

        public void setDuplicateName(String duplicateName) {
            this.duplicateName = duplicateName;
        }

        public Long getId() {
            return id;
        }

        public void setId(Long id) {
            this.id = id;
        }

        /**
         * Set by getUniqueEntity when the rule lists no apply orgs; existReportOrgIntersect uses
         * it to keep default and non-default INNER_CANCEL rules apart.
         */
        private boolean defaultRule;

        public boolean isDefaultRule() {
            return defaultRule;
        }

        public void setDefaultRule(boolean defaultRule) {
            this.defaultRule = defaultRule;
        }

        public String getPurpose() {
            return purpose;
        }

        public void setPurpose(String purpose) {
            this.purpose = purpose;
        }
        /**
         * 与传入的对象是否满足唯一性校验条件
         *
         * @param uniqueEntity
         * @return
         */
        public boolean hasIntersect(UniqueEntity uniqueEntity) {
            //通过id，规避自己与自己进行比较，避免自己与自己存在重复的情况。
            if (EmptyUtil.isNoEmpty(this.id) && Objects.equals(this.id, uniqueEntity.getId())) {
                // Comparing a rule with its own stored copy never counts; a rule whose id is empty
                // skips this guard.
                return false;
            }
            // 体系相同
            if (!Objects.equals(this.systemId, uniqueEntity.getSystemId())) {
                return false;
            }
            // 2. 编报类型交集
            reportTypeSet = new HashSet<>(reportTypeMap.keySet());
            reportTypeSet.retainAll(uniqueEntity.getReportTypeMap().keySet());
            if (CollectionUtils.isEmpty(reportTypeSet)) {
                return false;
            }
            // 用途相同
            if (!Objects.equals(this.purpose, uniqueEntity.getPurpose())) {
                return false;
            }
            // 3. 适用币别交集
            if (!applyCurrencyMap.isEmpty() && ! uniqueEntity.getApplyCurrencyMap().isEmpty()) {
                // An empty currency list on either side places no restriction. For example, ids
                // {1} against {} pass, while {1} against {2} fail.
                applyCurrencySet = new HashSet<>(applyCurrencyMap.keySet());
                applyCurrencySet.retainAll(uniqueEntity.getApplyCurrencyMap().keySet());
                if (CollectionUtils.isEmpty(applyCurrencySet)) {
                    return false;
                }
            }
            // 4. 其他可选维度 有交集
            if (!existOptionalDimIntersect(uniqueEntity)) {
                return false;
            }

            // 5. 计划科目交集
            subjectSet = new HashSet<>(subjectMap.keySet());
            subjectSet.retainAll(uniqueEntity.getSubjectMap().keySet());
            if (CollectionUtils.isEmpty(subjectSet)) {
                return false;
            }
            // 编报主体
            if (!existReportOrgIntersect(uniqueEntity)) {
                return false;
            }
            // Set only when every condition holds; the message text reads this name.
            this.duplicateName = uniqueEntity.getName();
            return true;
        }
        /**
         * 获取启用时校验结果
         *
         * @param uniqueEntity
         * @return
         */
        public String getDescriptionForEnable(UniqueEntity uniqueEntity,
                                              Map<Long, SubjectCancelConfigConfirmValidator.SubjectInfo> subjectInfoMap) {
            // Returns an empty string, not null, when the rules neither overlap nor hold a
            // parent/child subject pair.
            if (!hasIntersect(uniqueEntity) && !hasSameParentNotSameLevel(subjectInfoMap, uniqueEntity)) {
                return "";
            }
            // Picks the inflow message when any id in subjectSet is one of this rule's inflow
            // subjects, otherwise the outflow message.
            if (subjectSet.stream().anyMatch(inSubjectIdSet::contains)) {
                return String.format(ResManager.loadKDString("“%1$s”和“%2$s”的流入方科目设置存在交集，请检查。", "InternalCancelRuleSaveValidator_16", "tmc-fpm-business"),
                        this.name,
                        this.duplicateName
                );
            }
            return String.format(ResManager.loadKDString("“%1$s”和“%2$s”的流出方科目设置存在交集，请检查。", "InternalCancelRuleSaveValidator_17", "tmc-fpm-business"),
                    this.name,
                    this.duplicateName
            );
        }
        /**
         * 获取校验结果
         *
         * @param uniqueEntity
         * @return
         */
        public Optional<String> getDescription(UniqueEntity uniqueEntity, Map<Long, SubjectCancelConfigConfirmValidator.SubjectInfo> subjectInfoToMap) {
            // Overlap is checked before hierarchy, so a pair that both overlaps and has a
            // hierarchy conflict gets the overlap message.
            if (hasIntersect(uniqueEntity)) {
                if (Objects.equals(this.purpose, InternalCancelRulePurposeEnum.INNER_AUDIT.getNumber())) {
                    return Optional.of(
                            String.format(ResManager.loadKDString("当前数据与内部往来勾稽规则“%1$s”存在重复，内部往来勾稽规则设置中的计划科目范围不允许存在重复，请检查。", "InternalCancelRuleSaveValidator_14", "tmc-fpm-business"),
                                    this.duplicateName
                            )
                    );
                }
                // Names of the shared report types joined with "/", so two shared types give
                // "A/B".
                String des = reportTypeSet.stream()
                        .map(reportTypeMap::get)
                        .collect(Collectors.joining("/"));
                return Optional.of(
                        String.format(ResManager.loadKDString("保存失败，未通过抵消规则唯一性校验，与抵消规则“%1$s”的配置项出现重复，编报类型“%2$s”的抵消计划科目范围不允许出现重复。", "InternalCancelRuleSaveValidator_9", "tmc-fpm-business"),
                                this.duplicateName,
                                des
                        )
                );
            }
            if (hasSameParentNotSameLevel(subjectInfoToMap, uniqueEntity)) {
                if ((Objects.equals(this.purpose, InternalCancelRulePurposeEnum.INNER_AUDIT.getNumber()))) {
                    return Optional.of(
                            String.format(ResManager.loadKDString("当前数据与内部往来勾稽规则“%1$s”存在冲突，内部往来勾稽规则设置中的计划科目范围不允许上下级同时配置，请检查。", "InternalCancelRuleSaveValidator_15", "tmc-fpm-business"),
                                    uniqueEntity.getName()
                                    )
                    );
                }
                // The shared report types are recomputed from both maps here rather than read from
                // reportTypeSet.
                String des = reportTypeMap.keySet().stream()
                        .filter(uniqueEntity.getReportTypeMap()::containsKey)
                        .map(reportTypeMap::get)
                        .collect(Collectors.joining("/"));
                return Optional.of(
                        String.format(ResManager.loadKDString("保存失败，抵消规则上下级计划科目不能同时配置，与抵消规则“%1$s”的配置项出现冲突，请确认同一个编报类型“%2$s”下抵消计划科目不存在上下级。", "InternalCancelRuleSaveValidator_11", "tmc-fpm-business"),
                                uniqueEntity.getName(),
                                des
                        )  );
            }
            return Optional.empty();
        }
        /**
         * Uses the same gate conditions as hasIntersect except subject overlap. It then returns
         * true when any subject of this rule and any subject of the other form a pair that
         * SubjectInfo.hasSameParentNotSameLevel reports. Unlike hasIntersect, it stores nothing in
         * the intersection fields.
         */
        private boolean hasSameParentNotSameLevel(Map<Long, SubjectCancelConfigConfirmValidator.SubjectInfo> subjectInfoToMap,
                                                  UniqueEntity otherUniqueEntity) {
            //通过id，规避自己与自己进行比较，避免自己与自己存在重复的情况。
            if (EmptyUtil.isNoEmpty(this.id) && Objects.equals(this.id, otherUniqueEntity.getId())) {
                return false;
            }
            // 体系相同
            if (!Objects.equals(this.systemId, otherUniqueEntity.getSystemId())) {
                return false;
            }
            // 用途相同
            if (!Objects.equals(this.purpose, otherUniqueEntity.getPurpose())) {
                return false;
            }
            // 编报类型存在交集
            boolean nonExistReportTypeIntersect = reportTypeMap.keySet().stream()
                    .noneMatch(otherUniqueEntity.getReportTypeMap()::containsKey);
            if (nonExistReportTypeIntersect) {
                return false;
            }
            // 2. 适用币别交集
            if (!applyCurrencyMap.isEmpty() && !otherUniqueEntity.getApplyCurrencyMap().isEmpty()) {
                boolean nonExistCurrencyIntersect = applyCurrencyMap.keySet().stream()
                        .noneMatch(otherUniqueEntity.getApplyCurrencyMap()::containsKey);
                if (nonExistCurrencyIntersect) {
                    return false;
                }
            }
            // 3. 其他可选维度 有交集
            if (!existOptionalDimIntersect(otherUniqueEntity)) {
                return false;
            }
            if (!existReportOrgIntersect(otherUniqueEntity)) {
                return false;
            }
            // Inflow and outflow subjects are merged in subjectMap, so sides are not kept apart
            // here, unlike the item-level check in the outer class.
            for (Long subjectId : this.subjectMap.keySet()) {
                SubjectCancelConfigConfirmValidator.SubjectInfo subjectInfo = subjectInfoToMap.get(subjectId);
                /* 其他配置实体科目信息 */
                List<SubjectCancelConfigConfirmValidator.SubjectInfo> otherEntitySubjectInfoList =
                        otherUniqueEntity.getSubjectMap().keySet().stream().map(subjectInfoToMap::get).collect(Collectors.toList());
                SubjectCancelConfigConfirmValidator.SubjectInfo result = subjectInfo.hasSameParentNotSameLevel(otherEntitySubjectInfoList);
                if (EmptyUtil.isNoEmpty(result)){
                    return true;
                }
            }
            return false;
        }

        /**
         * Builds the snapshot from a rule object, either a stored record or the one being saved.
         * Multi-select base-data collections go through getMap with the fbasedataid indirection,
         * while apply orgs are direct references with nulls dropped. A rule without apply orgs
         * becomes a default rule.
         */
        public static UniqueEntity getUniqueEntity(DynamicObject dynamicObject) {
            UniqueEntity uniqueEntity = new UniqueEntity();
            uniqueEntity.setId((Long) dynamicObject.getPkValue());
            uniqueEntity.setName(dynamicObject.getString("name"));
            uniqueEntity.setSystemId((Long) dynamicObject.getDynamicObject("bodysys").getPkValue());
            uniqueEntity.setPurpose(dynamicObject.getString("purpose"));
            uniqueEntity.setReportTypeMap(getMap(dynamicObject.getDynamicObjectCollection("applyreporttype"), true));
            uniqueEntity.setApplyCurrencyMap(getMap(dynamicObject.getDynamicObjectCollection("applycurrency"),true));
            uniqueEntity.setOtherOptionalDimMap(getMap(dynamicObject.getDynamicObjectCollection("applyoptionaldim"), true));
            uniqueEntity.setOtherOptionalDim1Map(getMap(dynamicObject.getDynamicObjectCollection("applyoptionaldim1"), true));
            uniqueEntity.setOtherOptionalDim2Map(getMap(dynamicObject.getDynamicObjectCollection("applyoptionaldim2"), true));
            DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("apply_entryentity");
            uniqueEntity.setReportOrgMap(getMap(dynamicObjectCollection.stream()
                    .map(dy1 -> dy1.getDynamicObject("apply_reportorg")).collect(Collectors.toList()),false));
            if (uniqueEntity.getReportOrgMap().isEmpty()) {
                uniqueEntity.setDefaultRule(true);
            }
            // Collects subjects across all rule items. An id appearing on both inflow and outflow
            // keeps the later name, while the in and out sets record which side each id came from.
            Map<Long, String> subjectMap = new HashMap<>(128);
            Set<Long> inSubjectSet = new HashSet<>(16);
            Set<Long> outSubjectSet = new HashSet<>(16);
            DynamicObjectCollection objectCollection = dynamicObject.getDynamicObjectCollection("entryentity");
            for (DynamicObject dy : objectCollection) {
                String configJson = dy.getString("entry_inconfigreal_tag");
                // Rows with empty JSON contribute no subjects.
                if (EmptyUtil.isNoEmpty(configJson)) {
                    SubjectCancelConfig subjectCancelConfig = SerializationUtils.fromJsonString(configJson, SubjectCancelConfig.class);
                    List<SubjectCancelConfig.Subject> subjectList = subjectCancelConfig.getSubjectList();
                    subjectMap.putAll(subjectList.stream().collect(Collectors.toMap(SubjectCancelConfig.Subject::getId, SubjectCancelConfig.Subject::getName)));
                    inSubjectSet.addAll(subjectList.stream().map(SubjectCancelConfig.Subject::getId).collect(Collectors.toList()));
                }
                String configOUtJson = dy.getString("entry_outconfigreal_tag");
                if (EmptyUtil.isNoEmpty(configOUtJson)) {
                    SubjectCancelConfig subjectCancelOutConfig = SerializationUtils.fromJsonString(configOUtJson, SubjectCancelConfig.class);
                    subjectMap.putAll(subjectCancelOutConfig.getSubjectList().stream().collect(Collectors.toMap(SubjectCancelConfig.Subject::getId, SubjectCancelConfig.Subject::getName)));
                    outSubjectSet.addAll(subjectCancelOutConfig.getSubjectList().stream().map(SubjectCancelConfig.Subject::getId).collect(Collectors.toList()));
                }
            }
            uniqueEntity.setSubjectMap(subjectMap);
            uniqueEntity.setInSubjectIdSet(inSubjectSet);
            uniqueEntity.setOutSubjectIdSet(outSubjectSet);
            return uniqueEntity;
        }

        /**
         * Maps pk to name, and empty input returns an empty map. The multi-select branch has no
         * merge function, so a repeated id makes Collectors.toMap throw IllegalStateException; the
         * direct-reference branch keeps the first.
         */
        private static Map<Long, String> getMap(Collection<DynamicObject> dynamicObjectCollection, boolean isMultiBaseDataEdit) {
            if (CollectionUtils.isEmpty(dynamicObjectCollection)) {
                return Collections.emptyMap();
            }
            if (isMultiBaseDataEdit) {
                return dynamicObjectCollection.stream()
                        .map(dy -> dy.getDynamicObject("fbasedataid"))
                        .collect(Collectors.toMap(dy -> (Long) dy.getPkValue(), dy -> dy.getString("name")));
            }
            return dynamicObjectCollection.stream()
                    .filter(Objects::nonNull)
                    .collect(Collectors.toMap(dy -> (Long) dy.getPkValue(), dy -> dy.getString("name"), (a, b) -> a));
        }

        /**
         * 判断是否存在交集, 只要有一个可选维度对应的成员集合的交集为空，那整个可选维度都算作无交集
         * @param uniqueEntity 对象
         * @return boolean 是否存在交集
         */
        private boolean existOptionalDimIntersect(UniqueEntity uniqueEntity) {
            // 1. 任意一方为空集合则算作有交集
            boolean ourSideContainAllOptionalDim = otherOptionalDimMap.isEmpty() && otherOptionalDim1Map.isEmpty() && otherOptionalDim2Map.isEmpty();
            boolean otherSideContainAllOptionalDim = uniqueEntity.getOtherOptionalDimMap().isEmpty() &&
                    uniqueEntity.getOtherOptionalDim1Map().isEmpty() && uniqueEntity.getOtherOptionalDim2Map().isEmpty();
            // A side with all three dimension lists empty is unrestricted and overlaps anything.
            if (ourSideContainAllOptionalDim || otherSideContainAllOptionalDim) {
                return true;
            }
            //2. 双方维度组合都不为空
            List<List<Long>> ourSideOptionalDimMemberList = new ArrayList<>(10);
            //填充维度成员信息，空集合时填充0
            fillOptionalDimMemberList(ourSideOptionalDimMemberList, otherOptionalDimMap);
            fillOptionalDimMemberList(ourSideOptionalDimMemberList, otherOptionalDim1Map);
            fillOptionalDimMemberList(ourSideOptionalDimMemberList, otherOptionalDim2Map);
            List<List<Long>> otherSideOptionalDimMemberList = new ArrayList<>(10);
            //填充维度成员信息，空集合时填充0
            fillOptionalDimMemberList(otherSideOptionalDimMemberList, uniqueEntity.getOtherOptionalDimMap());
            fillOptionalDimMemberList(otherSideOptionalDimMemberList, uniqueEntity.getOtherOptionalDim1Map());
            fillOptionalDimMemberList(otherSideOptionalDimMemberList, uniqueEntity.getOtherOptionalDim2Map());
            // Combinations are built from each side's three lists with
            // CollectionBuildUtil.descartes, and each combination is read at indices 0 to 2, one
            // per dimension, so each fill call must add exactly one list. Example: ours
            // {5},{8},{9} and theirs {5,6},{8},{9} give [5,8,9] on both sides, so they overlap.
            // With theirs dim1 {7}, no combination matches.
            List<List<Long>> ourSideDescartes = CollectionBuildUtil.descartes(ourSideOptionalDimMemberList);
            List<List<Long>> otherSideDescartes = CollectionBuildUtil.descartes(otherSideOptionalDimMemberList);
            for (List<Long> combination : ourSideDescartes) {
                for (List<Long> otherSideCombination : otherSideDescartes) {
                    // Positions are compared independently, and one mismatch moves on to the next
                    // pair.
                    if (!sameOptionalDimMember(combination.get(0), otherSideCombination.get(0))) {
                        continue;
                    }
                    if (!sameOptionalDimMember(combination.get(1), otherSideCombination.get(1))) {
                        continue;
                    }
                    if (!sameOptionalDimMember(combination.get(2), otherSideCombination.get(2))) {
                        continue;
                    }
                    return true;
                }
            }
            return false;
        }

        /**
         * Appends one list per dimension: the map's keys, or a single 0L placeholder when the map
         * is null or empty, keeping positions aligned.
         */
        private static void fillOptionalDimMemberList(List<List<Long>> otherOptionalDimMemberIdList, Map<Long, String> optionalDimMap) {
            if (Objects.isNull(optionalDimMap) || optionalDimMap.isEmpty()) {
                otherOptionalDimMemberIdList.add(Collections.singletonList(0L));
            } else {
                otherOptionalDimMemberIdList.add(new ArrayList<>(optionalDimMap.keySet()));
            }
        }

        /**
         * A member id that EmptyUtil.isEmpty reports as empty matches any id on the other side;
         * otherwise the ids must be equal.
         */
        private static boolean sameOptionalDimMember(Long ourSideOptionalDimMemberId, Long otherSideOptionalDimMemberId) {
            return EmptyUtil.isEmpty(ourSideOptionalDimMemberId)
                    || EmptyUtil.isEmpty(otherSideOptionalDimMemberId)
                    || Objects.equals(ourSideOptionalDimMemberId, otherSideOptionalDimMemberId);
        }

        /**
         * For INNER_CANCEL, a default rule and a non-default rule never conflict, so each kind is
         * compared only with its own kind. For any purpose, an empty org list on either side
         * overlaps everything; otherwise at least one shared org is required, and it is kept in
         * reportOrgSet. Example: {A,B} against {B,C} overlap on {B}.
         */
        private boolean existReportOrgIntersect(UniqueEntity uniqueEntity) {

            if (Objects.equals(this.purpose, InternalCancelRulePurposeEnum.INNER_CANCEL.getNumber())) {
                if (isDefaultRule() && !uniqueEntity.isDefaultRule()){
                    //预设抵消规则与非预设抵消规则不允许交集。
                    return false;
                }
                if (!isDefaultRule() && uniqueEntity.isDefaultRule()) {
                    return false;
                }
            }
            if (! reportOrgMap.isEmpty() && ! uniqueEntity.getReportOrgMap().isEmpty()) {
                reportOrgSet = new HashSet<>(reportOrgMap.keySet());
                reportOrgSet.retainAll(uniqueEntity.getReportOrgMap().keySet());
                if (EmptyUtil.isEmpty(reportOrgSet)) {
                    return false;
                }
            }
            return true;
        }
    }
}
