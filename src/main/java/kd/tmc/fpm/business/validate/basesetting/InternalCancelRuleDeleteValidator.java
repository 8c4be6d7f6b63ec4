/*
 * Blocks deletion of internal rules that are already in use, splitting the selected rules by
 * purpose. An offset rule is rejected when an offset record links it to a summary plan bill of the
 * same body system. An inner trade rule is rejected when inner trade pool data exists for it. Each
 * check runs batched queries over all selected rules, maps the results back to each rule, and adds
 * one error per rule that is still referenced.
 */
package kd.tmc.fpm.business.validate.basesetting;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.common.enums.InternalCancelRulePurposeEnum;

public class InternalCancelRuleDeleteValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("bodysys.id");
        selector.add("number");
        selector.add("name");
        selector.add("purpose");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        // Rules whose purpose matches neither enum value fall into neither list, so they pass with
        // no check.
        List<ExtendedDataEntity> innerCancelDataList = Arrays.stream(extendedDataEntities).filter(extendedDataEntity -> {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            String purpose = dataEntity.getString("purpose");
            return Objects.equals(purpose, InternalCancelRulePurposeEnum.INNER_CANCEL.getNumber());
        }).collect(Collectors.toList());
        validateInnerCancelRule(innerCancelDataList);
        List<ExtendedDataEntity> innerAuditDataList = Arrays.stream(extendedDataEntities).filter(extendedDataEntity -> {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            String purpose = dataEntity.getString("purpose");
            return Objects.equals(purpose, InternalCancelRulePurposeEnum.INNER_AUDIT.getNumber());
        }).collect(Collectors.toList());
        validateInnerAuditRule(innerAuditDataList);
    }

    /**
     * 内部抵消规则删除校验
     * 1.已被汇总编报单据关联使用的抵消规则，不允许删除
     * @param innerCancelRuleList 内部抵消规则列表
     */
    private void validateInnerCancelRule(List<ExtendedDataEntity> innerCancelRuleList){
        if (EmptyUtil.isEmpty(innerCancelRuleList)) {
            return;
        }
        // Rule ids and system ids are gathered as sets, so each query covers every selected rule
        // at once rather than running once per rule.
        Set<Object> innerCancelRuleIdSet = innerCancelRuleList.stream().map(ExtendedDataEntity::getDataEntity)
                .map(DataEntityBase::getPkValue).collect(Collectors.toSet());
        Set<Object> systemIdSet = innerCancelRuleList.stream().map(ExtendedDataEntity::getDataEntity)
                .map(dy -> dy.getLong("bodysys.id")).collect(Collectors.toSet());
        QFilter qFilter = new QFilter("bodysys", QCP.in, systemIdSet);
        // Loads every summary plan bill of these systems, whatever its status. If there is none,
        // no offset record can reference one, and all rules pass.
        DynamicObject[] load = TmcDataServiceHelper.load("fpm_reportplansum", "id", new QFilter[]{qFilter});
        if (EmptyUtil.isEmpty(load)){
            return;
        }
        // Offset records must match the summary bill, the system and the rule, which narrows them
        // to records relevant to the selected rules.
        QFilter innerCancelFilter = new QFilter("sumplanrecordid", QCP.in , Arrays.stream(load).map(DataEntityBase::getPkValue).collect(Collectors.toSet()))
                .and("systemid", QCP.in, systemIdSet).and("cancelruleid", QCP.in, innerCancelRuleIdSet);
        String select = String.join(",", "sumplanrecordid", "cancelruleid");
        DynamicObject[] dynamicObjects = TmcDataServiceHelper.load("fpm_innercancelrecord", select, new QFilter[]{innerCancelFilter});
        if (EmptyUtil.isEmpty(dynamicObjects)) {
            return;
        }
        // Groups the records by rule id into the set of summary bill ids that use the rule. For
        // example, records (rule 7, bill 100) and (rule 7, bill 101) give 7 -> {100, 101}. A rule
        // missing from the map is unused and passes.
        Map<Object, Set<Object>> innerCancelSumRecordMap = Arrays.stream(dynamicObjects).collect(Collectors.groupingBy(dy -> dy.getDynamicObject("cancelruleid")
                .getPkValue(), Collectors.mapping(dy -> dy.getDynamicObject("sumplanrecordid").getPkValue(), Collectors.toSet())));
        for (ExtendedDataEntity extendedDataEntity : innerCancelRuleList) {
            DynamicObject innerCancelRule = extendedDataEntity.getDataEntity();
            Object pkValue = innerCancelRule.getPkValue();
            Set<Object> sumRecordIds = innerCancelSumRecordMap.get(pkValue);
            if (EmptyUtil.isEmpty(sumRecordIds)){
                continue;
            }
            addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("删除失败，所选抵消规则“%1$s，%2$s”已被汇总编报单据关联使用，不允许操作“删除”。",
                            "InternalCancelRuleDeleteValidator_0", "tmc-fpm-business", new Object[0]),
                    innerCancelRule.getString("number"), innerCancelRule.getString("name")));
        }
    }

    /**
     * 内部交易分录删除校验
     * 1.生成过内部交易数据的规则，不允许删除
     * @param innerAuditRuleList 内部交易规则列表
     */
    private void validateInnerAuditRule(List<ExtendedDataEntity> innerAuditRuleList) {
        if (EmptyUtil.isEmpty(innerAuditRuleList)){
            return;
        }
        // Rule ids are read from the id field as Long here, and the matching below compares Long
        // values.
        List<Long> ruleIds = innerAuditRuleList.stream().map(ExtendedDataEntity::getDataEntity)
                .map(dataEntity1 -> dataEntity1.getLong("id")).collect(Collectors.toList());
        List<Long> systemIds = innerAuditRuleList.stream().map(ExtendedDataEntity::getDataEntity)
                .map(dataEntity1 -> dataEntity1.getLong("bodysys.id")).distinct().collect(Collectors.toList());
        // QueryServiceHelper returns flat rows, so innertraderule is read as a plain long id
        // rather than as a referenced object.
        DynamicObjectCollection innerTradeDataColl = QueryServiceHelper.query("fpm_innertrade",
                String.join("," , "id", "innertraderule"),
                new QFilter[]{
                        new QFilter("bodysys", QCP.in, systemIds),
                        new QFilter("innertraderule", QCP.in, ruleIds)
                });
        if (EmptyUtil.isEmpty(innerTradeDataColl)){
            return;
        }
        // Any single trade row for a rule is enough to block it. For example, rows for rules 5, 5
        // and 8 give {5, 8}, so selected rules 5 and 8 fail and rule 9 passes.
        Set<Long> existTradeDataRuleIdSet = innerTradeDataColl.stream().map(dy -> dy.getLong("innertraderule")).collect(Collectors.toSet());
        for (ExtendedDataEntity extendedDataEntity : innerAuditRuleList) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            if (existTradeDataRuleIdSet.contains(dataEntity.getLong("id"))) {
                addErrorMessage(extendedDataEntity,String.format(ResManager.loadKDString("删除失败，所选规则“%1$s，%2$s”已存在内部交易池数据，不允许操作“删除”。",
                                "InternalCancelRuleDeleteValidator_1", "tmc-fpm-business", new Object[0]),
                        dataEntity.getString("number"), dataEntity.getString("name")));
            }
        }
    }
}
