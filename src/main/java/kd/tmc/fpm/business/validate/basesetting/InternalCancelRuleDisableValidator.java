/*
 * Blocks disabling internal rules while data built from them is still in progress, again splitting
 * the selected rules by purpose. An offset rule fails when an offset record ties it to a summary
 * plan bill of the same system that is not yet effective; the message lists those bills' numbers.
 * An inner trade rule fails when a reporting period holding its trade data also has a plan report
 * that is not effective. Effective bills and reports never block disabling.
 */
package kd.tmc.fpm.business.validate.basesetting;

import java.util.Arrays;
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
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.common.enums.InternalCancelRulePurposeEnum;
import kd.tmc.fpm.common.enums.ReportPlanStatusEnum;

public class InternalCancelRuleDisableValidator extends AbstractTmcBizOppValidator {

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
        // Offset rules are checked before inner trade rules, and each check records its errors on
        // its own. Rules with any other purpose are not checked.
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
     * 内部交易规则禁用校验
     * 规则生成的内部交易数据所在期间存在未生效的计划编制单时，规则不允许禁用
     * @param innerAuditRuleList 内部交易规则
     */
    private void validateInnerAuditRule(List<ExtendedDataEntity> innerAuditRuleList) {
        if (EmptyUtil.isEmpty(innerAuditRuleList)){
            return;
        }
        List<Long> ruleIds = innerAuditRuleList.stream().map(ExtendedDataEntity::getDataEntity)
                .map(dataEntity1 -> dataEntity1.getLong("id")).collect(Collectors.toList());
        List<Long> systemIds = innerAuditRuleList.stream().map(ExtendedDataEntity::getDataEntity)
                .map(dataEntity1 -> dataEntity1.getLong("bodysys.id")).distinct().collect(Collectors.toList());
        DynamicObjectCollection innerTradeDataColl = QueryServiceHelper.query("fpm_innertrade",
                String.join("," , "id", "innertraderule" , "reportperiod"),
                new QFilter[]{
                        new QFilter("bodysys", QCP.in, systemIds),
                        new QFilter("innertraderule", QCP.in, ruleIds)
                });
        if (EmptyUtil.isEmpty(innerTradeDataColl)) {
            return;
        }
        // Maps each rule id to the set of periods its trade data falls in. For example, rows (rule
        // 3, period 11) and (rule 3, period 12) give 3 -> {11, 12}.
        Map<Object, Set<Long>> rule2TradeDataPeriodMap = innerTradeDataColl.stream().collect(Collectors.groupingBy(dy -> dy.getLong("innertraderule"),
                Collectors.mapping(dy-> dy.getLong("reportperiod"), Collectors.toSet())));
        // Collects the distinct periods across all rules, so the report query runs once for the
        // whole selection.
        List<Long> reportPeriodIds = innerTradeDataColl.stream().map(dy -> dy.getLong("reportperiod")).distinct().collect(Collectors.toList());
        // Fetches only reports whose plan status differs from effective, filtering on period and
        // status.
        DynamicObjectCollection notEffectiveReportColl = QueryServiceHelper.query("fpm_report",
                String.join(",", "id", "reportperiod.id"),
                new QFilter[]{new QFilter("reportperiod", QCP.in, reportPeriodIds)
                , new QFilter("planstatus", "<>", ReportPlanStatusEnum.EFFECTIVE.getValue())});
        if (EmptyUtil.isEmpty(notEffectiveReportColl)){
            return;
        }
        Set<Long> notEffectivePeriodIdSet = notEffectiveReportColl.stream()
                .map(dy -> dy.getLong("reportperiod.id")).collect(Collectors.toSet());
        for (ExtendedDataEntity extendedDataEntity : innerAuditRuleList) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            // A rule with no trade data has no map entry and passes.
            Set<Long> tradeDataPeriodIdSet = rule2TradeDataPeriodMap.get(dataEntity.getLong("id"));
            if (EmptyUtil.isEmpty(tradeDataPeriodIdSet)) {
                continue;
            }
            // Fails when the rule's periods overlap the non-effective ones. With 3 -> {11, 12} and
            // a non-effective report in period 12, rule 3 is rejected; if only period 13 had such
            // a report, rule 3 would pass.
            boolean existNotEffectiveReport = notEffectivePeriodIdSet.stream().anyMatch(tradeDataPeriodIdSet::contains);
            if (existNotEffectiveReport) {
                //存在未生效的计划编制单据
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("禁用失败，根据该勾稽规则确认的内部交易数据对应期间的计划编制单/汇总单未生效。",
                        "InternalCancelRuleDisableValidator_1", "tmc-fpm-business", new Object[0]));
            }
        }
    }

    /**
     * 内部抵消分录禁用校验
     * 1.已被未生效（在途）的汇总编报单据关联使用的抵消规则，不允许禁用
     * @param innerCancelRuleList 内部抵消规则列表
     */
    private void validateInnerCancelRule(List<ExtendedDataEntity> innerCancelRuleList){
        if (EmptyUtil.isEmpty(innerCancelRuleList)) {
            return;
        }
        Set<Object> innerCancelRuleIdSet = innerCancelRuleList.stream().map(ExtendedDataEntity::getDataEntity)
                .map(DataEntityBase::getPkValue).collect(Collectors.toSet());
        Set<Object> systemIdSet = innerCancelRuleList.stream().map(ExtendedDataEntity::getDataEntity)
                .map(dy -> dy.getLong("bodysys.id")).collect(Collectors.toSet());
        String selectFields = String.join(",", "id", "billno");
        // Unlike the delete check, only summary plan bills that are not yet effective are loaded,
        // so links to effective bills do not block disabling.
        QFilter qFilter = new QFilter("bodysys", QCP.in, systemIdSet).and("planstatus", "!=", ReportPlanStatusEnum.EFFECTIVE.getValue());
        DynamicObject[] load = TmcDataServiceHelper.load("fpm_reportplansum", selectFields, new QFilter[]{qFilter});
        if (EmptyUtil.isEmpty(load)){
            return;
        }
        // Keyed by primary key, so the bills linked to a rule can be found again for their bill
        // numbers in the message.
        Map<Object, DynamicObject> sumPlanMap = Arrays.stream(load).collect(Collectors.toMap(DataEntityBase::getPkValue, Function.identity()));
        QFilter innerCancelFilter = new QFilter("sumplanrecordid", QCP.in , sumPlanMap.keySet())
                .and("systemid", QCP.in, systemIdSet).and("cancelruleid", QCP.in, innerCancelRuleIdSet);
        String select = String.join(",", "sumplanrecordid", "cancelruleid");
        DynamicObject[] dynamicObjects = TmcDataServiceHelper.load("fpm_innercancelrecord", select, new QFilter[]{innerCancelFilter});
        if (EmptyUtil.isEmpty(dynamicObjects)) {
            return;
        }
        Map<Object, Set<Object>> innerCancelSumRecordMap = Arrays.stream(dynamicObjects).collect(Collectors.groupingBy(dy -> dy.getDynamicObject("cancelruleid")
                .getPkValue(), Collectors.mapping(dy -> dy.getDynamicObject("sumplanrecordid").getPkValue(), Collectors.toSet())));
        for (ExtendedDataEntity extendedDataEntity : innerCancelRuleList) {
            DynamicObject innerCancelRule = extendedDataEntity.getDataEntity();
            Object pkValue = innerCancelRule.getPkValue();
            Set<Object> sumRecordIds = innerCancelSumRecordMap.get(pkValue);
            if (EmptyUtil.isEmpty(sumRecordIds)){
                continue;
            }
            addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("禁用失败，所选抵消规则“%1$s，%2$s”已被在途的汇总编报单据“%3$s”关联使用，暂不允许操作“禁用”。",
                            "InternalCancelRuleDisableValidator_0", "tmc-fpm-business", new Object[0]),
                    innerCancelRule.getString("number"), innerCancelRule.getString("name"),
                    sumPlanMap.values().stream().filter(dy -> sumRecordIds.contains(dy.getPkValue()))
                            .map(dy -> dy.getString("billno")).collect(Collectors.joining(","))));
        }
    }
}
