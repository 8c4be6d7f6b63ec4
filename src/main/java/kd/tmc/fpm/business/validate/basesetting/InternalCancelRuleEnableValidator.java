/*
 * Checks rules selected for enabling and blocks any that conflict with other rules or with pending
 * summary sheets. It first collects the body systems of the selected rules. It then loads the
 * fpm_reportplansum sheets in those systems that are neither effective nor staged, grouped by
 * report type and then by report org. The rules are grouped by body system, and each group goes to
 * the private validate. That method reloads the group's rules and loads the system's enabled rules
 * and subject tree once. For each rule it runs the conflict checks first; only when they pass does
 * it run the pending-sheet check, so each rule gets at most two errors.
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
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BaseEnableEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.common.enums.BillStatusEnum;
import kd.tmc.fpm.common.enums.DimsionEnums;
import kd.tmc.fpm.common.enums.InternalCancelRulePurposeEnum;
import kd.tmc.fpm.common.enums.ReportPlanStatusEnum;

/**
 * 启用校验
 */
public class InternalCancelRuleEnableValidator extends AbstractTmcBizOppValidator {


    /**
     * Adds the fields read by the checks below to the loaded data: body system, number, name,
     * purpose, applicable report types and the entry field apply_reportorg.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("bodysys");
        selector.add("number");
        selector.add("name");
        selector.add("apply_reportorg");
        selector.add("applyreporttype");
        selector.add("purpose");
        return selector;
    }

    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        // Primary keys of the body systems of all selected rules; a rule with no body system would
        // fail here on getPkValue. Repeated systems collapse into one set entry, so the query
        // below runs once for the whole batch.
        Set<Object> systemIdSet = Arrays.stream(extendedDataEntities).map(ExtendedDataEntity::getDataEntity)
                .map(dy -> dy.getDynamicObject("bodysys"))
                .map(DataEntityBase::getPkValue).collect(Collectors.toSet());

        String selectFields = String.join(",", "id", "billno", "reportorg", "reporttype", "reportperiod");
        // Keeps only sheets that block enabling: those in the selected systems whose plan status
        // is not effective and whose bill status is not staged.
        QFilter qFilter = new QFilter("bodysys", "in", systemIdSet)
                .and("planstatus", "!=", ReportPlanStatusEnum.EFFECTIVE.getValue())
                .and("billstatus", "!=", BillStatusEnum.STAGE.getCode());
        DynamicObject[] load = TmcDataServiceHelper.load("fpm_reportplansum",
                selectFields, new QFilter[]{qFilter});

        // Two-level index: report type pk, then report org pk, then sheets. The index is not keyed
        // by body system, so every rule is matched by type and org alone. An empty load gives an
        // empty map, and the pending-sheet check then passes for every rule.
        Map<Object, Map<Object, List<DynamicObject>>> sumPlanMap = EmptyUtil.isEmpty(load)
                ? new HashMap<>(0)
                : Arrays.stream(load).collect(Collectors.groupingBy(dy -> dy.getDynamicObject("reporttype").getPkValue(),
                Collectors.groupingBy(dy -> dy.getDynamicObject("reportorg").getPkValue())));

        // Groups the rules by body system id, so enabled rules and subjects are loaded once per
        // system, not once per rule.
        Map<Long, List<ExtendedDataEntity>> system2ExtendedDataEntityMap = Arrays.stream(extendedDataEntities)
                .collect(Collectors.groupingBy(
                        extendedDataEntity -> {
                            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
                            return dataEntity.getDynamicObject("bodysys").getLong("id");
                        }
                ));
        for (Map.Entry<Long, List<ExtendedDataEntity>> mapEntry : system2ExtendedDataEntityMap.entrySet()) {
            Long systemId = mapEntry.getKey();
            List<ExtendedDataEntity> extendedDataEntityList = mapEntry.getValue();
            validate(systemId, extendedDataEntityList, sumPlanMap);
        }

    }

    private void validate(Long systemId, List<ExtendedDataEntity> extendedDataEntities,
                          Map<Object, Map<Object, List<DynamicObject>>> sumPlanMap) {
        // Ids of this group's rules; the primary key is cast to Long, as the map built below is
        // keyed by Long ids.
        List<Long> ruleIds = extendedDataEntities.stream()
                .map(ExtendedDataEntity::getDataEntity)
                .map(DataEntityBase::getPkValue)
                .map(o -> (Long) o)
                .collect(Collectors.toList());
        // 重新加载本次待启用的规则数据
        Map<Long, InternalCancelRuleSaveValidator.UniqueEntity> curWaitEnableDataEntitiesMap = loadDbRuleEntitiesMap(ruleIds);
        // 已经生效的数据
        List<InternalCancelRuleSaveValidator.UniqueEntity> dbEnableRuleEntities = loadDBEnableRuleEntities(systemId);
        // Subject tree of this system with full ancestor sets, handed to getDescriptionForEnable
        // for the conflict comparison.
        Map<Long, SubjectCancelConfigConfirmValidator.SubjectInfo> subjectInfoToMap = getSubjectInfoToMap(systemId);
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            /*
             * 启用内部抵消规则
             * 1、本次待启用的数据，与本次其他待启用的数据及已经生效的数据做比较，有冲突则不允许通过
             * 2、适用的报表类型及编报主体下若存在非暂存状态且未生效的汇总处理单，则不能启用
             * */
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            InternalCancelRuleSaveValidator.UniqueEntity curUniqueEntity = curWaitEnableDataEntitiesMap.get(dataEntity.getLong("id"));

            // The || short-circuits. A conflict with another rule in this batch is reported, and
            // the enabled rules are then not compared. Any conflict skips the pending-sheet check,
            // so a rule gets at most one conflict message.
            if (validateIfEnableSameConfigRule(extendedDataEntity, curUniqueEntity, curWaitEnableDataEntitiesMap.values(), subjectInfoToMap) ||
                    validateIfEnableSameConfigRule(extendedDataEntity, curUniqueEntity, dbEnableRuleEntities, subjectInfoToMap)) {
                continue;
            }
            // The boolean result is ignored; failure is recorded only through addErrorMessage.
            validateIfExistReportingSumReport(extendedDataEntity, sumPlanMap);
        }
    }

    /**
     * Returns true when the rule passes and false after adding one error. The rule is checked
     * against its applicable report types and report orgs.
     */
    private boolean validateIfExistReportingSumReport(ExtendedDataEntity extendedDataEntity, Map<Object, Map<Object, List<DynamicObject>>> sumPlanMap) {
        if (sumPlanMap.isEmpty()) {
            return true;
        }
        DynamicObject innerCancelRule = extendedDataEntity.getDataEntity();
        String purpose = innerCancelRule.getString("purpose");

        Set<Object> reportTypes = innerCancelRule.getDynamicObjectCollection("applyreporttype")
                .stream()
                .map(dy -> dy.getDynamicObject("fbasedataid")).filter(Objects::nonNull)
                .map(DataEntityBase::getPkValue).collect(Collectors.toSet());

        // Works on a copy, so the shared sumPlanMap keeps all its keys for later rules. For
        // example, sheet types {A,B} and rule types {B,C} leave {B}.
        Set<Object> sumReportTypes = new HashSet<>(sumPlanMap.keySet());
        sumReportTypes.retainAll(reportTypes);
        if (EmptyUtil.isEmpty(sumReportTypes)) {
            return true;
        }
        // Every report type from the overlap is examined: their sheets are merged by report org,
        // so any applicable type with pending sheets takes part in the org check and the message.
        Map<Object, List<DynamicObject>> sumOrgMap = new HashMap<>();
        for (Object next : sumReportTypes) {
            sumPlanMap.getOrDefault(next, Collections.emptyMap()).forEach((org, sheets) ->
                    sumOrgMap.computeIfAbsent(org, k -> new ArrayList<>()).addAll(sheets));
        }
        // 这个肯定不会为空
        if (sumOrgMap == null || sumOrgMap.isEmpty()) {
            return true;
        }

        DynamicObjectCollection dynamicObjectCollection = innerCancelRule.getDynamicObjectCollection("apply_entryentity");
        // With no applicable-org entries (blank rows are ignored), any pending sheet of an
        // applicable type blocks enabling. The message quotes the first org's first sheet.
        if (dynamicObjectCollection.stream().allMatch(dy -> dy.getDynamicObject("apply_reportorg") == null)) {
            // 未配置适用编报主体时，取第一个编报主体下的单据
            Map.Entry<Object, List<DynamicObject>> firstReportOrgEntry = sumOrgMap.entrySet().iterator().next();
            List<DynamicObject> value = firstReportOrgEntry.getValue();
            // Lists built by groupingBy always hold at least one element, so index 0 exists.
            DynamicObject sumPlan = value.get(0);
            String errorMsg;
            // The purpose picks the wording: inner-cancel rules get the cancel-rule message, and
            // every other purpose gets the check-rule message.
            if (InternalCancelRulePurposeEnum.INNER_CANCEL.getNumber().equals(purpose)){
                 errorMsg = String.format(ResManager.loadKDString("启用操作失败，所选抵消规则“%1$s”、“%2$s”适用汇总编报主体“%3$s”、“%4$s”下存在非暂存状态且未生效的汇总处理单，暂不允许进行启用操作。",
                         "InternalCancelRuleEnableValidator_0", "tmc-fpm-business"),
                        innerCancelRule.getString("number"), innerCancelRule.getString("name"),
                        sumPlan.getDynamicObject("reportorg").getString("name"),
                        sumPlan.getDynamicObject("reportperiod").getString("name"));

            } else {
                errorMsg = String.format(ResManager.loadKDString("启用操作失败，所选勾稽规则“%1$s”、“%2$s”适用汇总编报主体“%3$s”、“%4$s”下存在非暂存状态且未生效的汇总处理单，暂不允许进行启用操作。",
                        "InternalCancelRuleEnableValidator_2", "tmc-fpm-business"),
                        innerCancelRule.getString("number"), innerCancelRule.getString("name"),
                        sumPlan.getDynamicObject("reportorg").getString("name"),
                        sumPlan.getDynamicObject("reportperiod").getString("name"));
            }
            addErrorMessage(extendedDataEntity, errorMsg);
            return false;
        }
        // Primary keys of the orgs listed in the rule's apply entries; blank rows are skipped.
        Set<Object> applyOrgIdSet = dynamicObjectCollection.stream()
                .map(dy -> dy.getDynamicObject("apply_reportorg")).filter(Objects::nonNull).map(DataEntityBase::getPkValue).collect(Collectors.toSet());

        // Orgs that both have pending sheets of an applicable type and are listed in the rule. Only
        // one of them is quoted, using its first sheet.
        Set<Object> sumReportOrgIds = new HashSet<>(sumOrgMap.keySet());
        sumReportOrgIds.retainAll(applyOrgIdSet);
        if (EmptyUtil.isEmpty(sumReportOrgIds)) {
            return true;
        }
        Object orgId = sumReportOrgIds.iterator().next();
        List<DynamicObject> dynamicObjects = sumOrgMap.get(orgId);
        if (EmptyUtil.isEmpty(dynamicObjects)) {
            return true;
        }
        DynamicObject dynamicObject = dynamicObjects.get(0);
        String errorMsg;
        // Same purpose split as above, with message keys _1 and _3.
        if (InternalCancelRulePurposeEnum.INNER_CANCEL.getNumber().equals(purpose)) {
            errorMsg = String.format(ResManager.loadKDString("抵消规则“%1$s”（%2$s）适用汇总编报主体“%3$s”、“%4$s”下存在非暂存状态的汇总处理单。请先处理暂存的汇总处理单后，再进行启用操作。",
                    "InternalCancelRuleEnableValidator_1", "tmc-fpm-business"),
                    innerCancelRule.getString("number"), innerCancelRule.getString("name"),
                    dynamicObject.getDynamicObject("reportorg").getString("name"),
                    dynamicObject.getDynamicObject("reportperiod").getString("name"));
        } else {
            errorMsg = String.format(ResManager.loadKDString("勾稽规则“%1$s”（%2$s）适用汇总编报主体“%3$s”、“%4$s”下存在非暂存且未生效的汇总处理单，请先处理后再进行启用操作。",
                    "InternalCancelRuleEnableValidator_3", "tmc-fpm-business"),
                    innerCancelRule.getString("number"), innerCancelRule.getString("name"),
                    dynamicObject.getDynamicObject("reportorg").getString("name"),
                    dynamicObject.getDynamicObject("reportperiod").getString("name"));
        }
        addErrorMessage(extendedDataEntity, errorMsg);
        return false;
    }

    /**
     * Returns true at the first entity for which getDescriptionForEnable gives a non-empty
     * message, and adds that message as the error. Later entities are not compared, so at most one
     * message is added per call.
     */
    private boolean validateIfEnableSameConfigRule(ExtendedDataEntity extendedDataEntity,
                                                   InternalCancelRuleSaveValidator.UniqueEntity curUniqueEntity,
                                                   Collection<InternalCancelRuleSaveValidator.UniqueEntity> otherUniqueEntityList,
                                                   Map<Long, SubjectCancelConfigConfirmValidator.SubjectInfo> subjectInfoToMap) {
        for (InternalCancelRuleSaveValidator.UniqueEntity ue : otherUniqueEntityList) {
            String errorMsg = curUniqueEntity.getDescriptionForEnable(ue, subjectInfoToMap);
            if (EmptyUtil.isNoEmpty(errorMsg)) {
                addErrorMessage(extendedDataEntity, errorMsg);
                return true;
            }
        }
        return false;
    }

    /**
     * 获取树结构需要的所有数据
     *
     * @return 科目成员信息
     */
    private Map<Long, SubjectCancelConfigConfirmValidator.SubjectInfo> getSubjectInfoToMap(Long bodySysId) {
        // Subjects are members of type SUBJECT in this body system, read from the cache with their
        // level and parent id so the ancestor chains can be built.
        String subjectParentIdProp = String.join(".", "parent", "id");
        String subjectSelectFields = String.join(",", "id", "level", "name", subjectParentIdProp);
        Map<Object, DynamicObject> subjectMemberMap = BusinessDataServiceHelper.loadFromCache("fpm_member", subjectSelectFields,
                new QFilter("bodysystem", "=", bodySysId)
                        .and("dimtype", "=", DimsionEnums.SUBJECT.getNumber()).toArray());


        return SubjectCancelConfigConfirmValidator.SubjectInfo.getSubjectInfoToMap(subjectMemberMap.values().toArray(new DynamicObject[0]));
    }

    /**
     * Currently enabled rules of the system, turned into UniqueEntity values for comparison with
     * the rules being enabled.
     */
    private List<InternalCancelRuleSaveValidator.UniqueEntity> loadDBEnableRuleEntities(Long systemId) {
        Map<Object, DynamicObject> existDBRecords = BusinessDataServiceHelper.loadFromCache("fpm_internalcancelrule",
                new QFilter[]{new QFilter("bodysys", "=", systemId),
                        new QFilter("enable", "=", BaseEnableEnum.ENABLE.getValue())});
        return existDBRecords.values().stream().map(InternalCancelRuleSaveValidator.UniqueEntity::getUniqueEntity).collect(Collectors.toList());
    }

    /**
     * Reloads the batch rules from the cache by id, so the comparison uses stored data. On a
     * duplicate id the merge function keeps the first entity.
     */
    private Map<Long, InternalCancelRuleSaveValidator.UniqueEntity> loadDbRuleEntitiesMap(List<Long> ids) {
        Map<Object, DynamicObject> existDBRecords = BusinessDataServiceHelper.loadFromCache(ids.toArray(new Object[0]),
                "fpm_internalcancelrule");
        return existDBRecords.values().stream().map(InternalCancelRuleSaveValidator.UniqueEntity::getUniqueEntity)
                .collect(Collectors.toMap(InternalCancelRuleSaveValidator.UniqueEntity::getId, Function.identity(), (a, b) -> a));
    }
}
