/*
 * Runs one fund-control job for the bills of an operation. Each bill is matched to the fund plan
 * systems by the enabled match rules of its entity type (the mapped business fields give the
 * dimension members, the amount and, by date, the report period of each report type); a delete
 * type operation instead acts on the bill's own effective records. The control strategies of the
 * systems are loaded, the parameter post-processors run, the bills get their control trace ids
 * and trace chains, and the execute strategy chain matches the plan data, checks the balance and
 * produces the execution records. The records, the trace ids and the lock and actual amount
 * changes of the plan rows are then saved in one transaction.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.dataproc.query.IMatchRuleBizBillQueryService;
import kd.tmc.fpm.business.dataproc.query.IReportDataQueryService;
import kd.tmc.fpm.business.dataproc.query.MatchRuleBizBillQParam;
import kd.tmc.fpm.business.dataproc.save.IDataSaveService;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.MatchPropType;
import kd.tmc.fpm.business.domain.enums.MemberType;
import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;
import kd.tmc.fpm.business.domain.enums.PlanExecuteStatus;
import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.BillMatchRule;
import kd.tmc.fpm.business.domain.model.control.BizProps;
import kd.tmc.fpm.business.domain.model.control.ControlStrategy;
import kd.tmc.fpm.business.domain.model.control.ControlTraceIdInfo;
import kd.tmc.fpm.business.domain.model.control.ControlTraceInfo;
import kd.tmc.fpm.business.domain.model.control.ControlUpdateInfo;
import kd.tmc.fpm.business.domain.model.control.MatchMapping;
import kd.tmc.fpm.business.domain.model.control.PlanExecuteRecord;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.ReportPeriodType;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.service.ControlResult;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.converter.utils.ConverterUtils;
import kd.tmc.fpm.business.mvc.repository.IControlRepository;
import kd.tmc.fpm.business.mvc.service.IControlExecuteManager;
import kd.tmc.fpm.business.mvc.service.IControlExecuteParamPostProcessor;
import kd.tmc.fpm.business.mvc.service.context.ControlContext;
import kd.tmc.fpm.business.mvc.service.control.factory.BillTraceIdManagerFactory;
import kd.tmc.fpm.business.mvc.service.control.trace.IBillTraceIdManager;
import kd.tmc.fpm.business.mvc.service.dto.ControlExcuteServiceLogParamDTO;
import kd.tmc.fpm.business.mvc.service.params.ControlExecuteParam;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.business.utils.AmountUnitUtils;
import kd.tmc.fpm.business.utils.CommonUtils;

/**
 * Coordinates one pass of fund control, with prepare as the only entry point. Parameters come from
 * the bill's own successful records for delete-type operations, and from rule matching for every
 * other operation. The ControlContext carries the parameters, the loaded strategies, the trace
 * data and a map of records by id that all steps share. The parameter list, the trace id info and
 * the trace map are all placed on the context before the execute strategy is built from it. Every
 * failure returns before save, so nothing is persisted unless validation passes.
 */
public class ControlExecuteManager implements IControlExecuteManager {

    private static final Log logger = LogFactory.getLog(ControlExecuteManager.class);

    /**
     * coalesce treats a null column as 0, so the first change to a row starts from zero. The
     * parameter order is lock change, actual change, entry id, which is the order
     * updateReportDataAmt adds them.
     */
    private static final String UPDATE_REPORT_DATA_AMT = "update t_fpm_reportdatamain set flockamt = coalesce(flockamt, 0) + ?,"
            + " frealamt = coalesce(frealamt, 0) + ? where fentryid = ?";

    private final IControlRepository controlRepository = FpmServiceFactory.getBizService(IControlRepository.class);

    @Override
    public ControlResult prepare(ControlContext controlContext, List<ControlExcuteServiceLogParamDTO> executeServiceLogParamDTOList) {
        // With no requests, the call succeeds without touching the repository.
        if (EmptyUtil.isEmpty(executeServiceLogParamDTOList)) {
            return ControlResult.success();
        }
        PlanExecuteOpType opType = controlContext.getPlanExecuteOpType();
        // The map is keyed by bill id in request order; if two requests carry the same bill, the
        // first BillBizInfo is kept.
        Map<Long, BillBizInfo> billMap = executeServiceLogParamDTOList.stream()
                .map(ControlExcuteServiceLogParamDTO::getBillBizInfo)
                .collect(Collectors.toMap(BillBizInfo::getBillId, Function.identity(), (a, b) -> a, LinkedHashMap::new));
        // Loads every record of these bills regardless of type or status. Failed records go to the
        // context's error list, and the delete path filters the same list itself.
        List<PlanExecuteRecord> billRecordList = controlRepository.loadPlanExecuteRecordByBillId(billMap.keySet());
        billRecordList.stream().filter(r -> r.getExecuteStatus() == PlanExecuteStatus.FAILURE)
                .forEach(controlContext.getErrorPlanExecuteRecordList()::add);

        List<ControlExecuteParam> paramList;
        if (opType.isDelete()) {
            paramList = buildParamFromOriginalRecord(controlContext, billMap, billRecordList);
        } else {
            List<String> errList = new ArrayList<>(2);
            List<ControlExcuteServiceLogParamDTO> planDTOList = matchPlan(controlContext, executeServiceLogParamDTOList, errList);
            // A single match error fails the whole call, even when other bills matched; the
            // messages are joined with semicolons.
            if (!errList.isEmpty()) {
                return ControlResult.fail(String.join(";", errList));
            }
            // The result is wrapped in a fresh ArrayList, which the post-processors can shrink in
            // place.
            paramList = new ArrayList<>(ConverterUtils.convertList(ControlExecuteParam.class, planDTOList));
        }
        logger.info("操作：{}，单据：{}，控制参数：{}", controlContext.getOpName(), billMap.keySet(), CommonUtils.getSubListForSize(paramList, 20));
        // Empty when the delete path found no effective record or when no rule matched, so there
        // is nothing to control.
        if (paramList.isEmpty()) {
            return ControlResult.success();
        }
        Set<Long> systemIds = paramList.stream().map(ControlExecuteParam::getSystemId).collect(Collectors.toSet());
        // Loads the strategies of every system a parameter uses. Detail control is turned on for
        // the whole context if any detail of any strategy asks for it.
        List<ControlStrategy> strategyList = controlRepository.loadStrategy(systemIds, true);
        controlContext.addControlStrategy(strategyList);
        controlContext.setCheckDetailControl(strategyList.stream().flatMap(s -> s.getControlStrategyDetails().stream())
                .anyMatch(detail -> Boolean.TRUE.equals(detail.getDetailControl())));
        // Post-processors may drop parameters (the actual-update check removes unchanged ones),
        // which is why the list is checked for emptiness again.
        invokeControlParamProcessor(controlContext, paramList);
        if (paramList.isEmpty()) {
            return ControlResult.success();
        }
        controlContext.setControlExecuteParamList(paramList);

        // Trace ids must be set on the parameters first, because loadControlTraceInfo groups
        // records by each parameter's trace id.
        ControlTraceIdInfo controlTraceIdInfo = getControlTraceIdInfo(controlContext, paramList);
        loadControlTraceInfo(controlContext, paramList);

        AbstractControlExecuteStrategy strategy = createStrategy(controlContext, opType);
        strategy.beforeDoControl();
        // There are two failure layers: an operation failure carries its messages in the result,
        // while a failed control check is returned unchanged with its own message.
        FpmOperateResult<ControlResult> validate = strategy.validate();
        if (!validate.isSuccess()) {
            return ControlResult.fail(String.join(";", validate.getMessageList()));
        }
        if (validate.getData().isFailed()) {
            logger.info("控制校验不通过：{}", validate.getData().getErrMsg());
            return validate.getData();
        }
        // Records and plan amounts are written only after validation has passed.
        ControlUpdateInfo controlUpdateInfo = strategy.handleRecord();
        save(controlTraceIdInfo, controlUpdateInfo);
        return ControlResult.success();
    }

    private AbstractControlExecuteStrategy createStrategy(ControlContext controlContext, PlanExecuteOpType opType) {
        // CANCEL gets the actual-cancel strategy and other delete-type operations get the bare
        // base strategy. All remaining operations wrap the base strategy in the detail data fill
        // step, and that in turn in the match-info back-fill step.
        if (opType == PlanExecuteOpType.CANCEL) {
            return new ActualCancelControlExecuteStrategy(controlContext);
        }
        if (opType.isDelete()) {
            return new AbstractControlExecuteStrategy(controlContext) {
            };
        }
        return new NewMatchInfoBackFillControlExecuteStrategy(new DetailCurrentControlDataFillControlExecuteStrategy(
                new AbstractControlExecuteStrategy(controlContext) {
                }));
    }

    private void invokeControlParamProcessor(ControlContext controlContext, List<ControlExecuteParam> paramList) {
        List<IControlExecuteParamPostProcessor> processorList = controlContext.getControlExecuteParamPostProcessorList();
        // Sorts the context's own list in place in ascending order, so lower orders run first.
        // Every processor receives the same paramList and may remove entries from it.
        processorList.sort(Comparator.comparing(IControlExecuteParamPostProcessor::getOrder));
        for (IControlExecuteParamPostProcessor processor : processorList) {
            processor.postProcess(controlContext, paramList);
        }
    }

    /**
     * 取消实占、删除预占：对单据自己仍有效的实占（预占）记录各生成一个参数
     */
    private List<ControlExecuteParam> buildParamFromOriginalRecord(ControlContext controlContext, Map<Long, BillBizInfo> billMap,
                                                                   List<PlanExecuteRecord> billRecordList) {
        // CANCEL reverses actual occupation, so it looks for WRITE records; every other
        // delete-type operation looks for pre-occupation write records.
        PlanExecuteOpType holdType = controlContext.getPlanExecuteOpType() == PlanExecuteOpType.CANCEL
                ? PlanExecuteOpType.WRITE : PlanExecuteOpType.PRE_OCCUPY_WRITE;
        List<ControlExecuteParam> paramList = new ArrayList<>(billRecordList.size());
        for (PlanExecuteRecord record : billRecordList) {
            if (record.getExecuteOpType() != holdType || record.getExecuteStatus() != PlanExecuteStatus.SUCCESS
                    || Boolean.TRUE.equals(record.getDeleteStatus()) || record.getBillBizInfo() == null) {
                continue;
            }
            // Uses the context's shared instance for this id, so that later steps modify the same
            // object.
            PlanExecuteRecord original = controlContext.getPlanExecuteRecordMap().computeIfAbsent(record.getId(), id -> record);
            ControlExecuteParam param = new ControlExecuteParam();
            // Prefers the incoming BillBizInfo and falls back to the record's own copy if the bill
            // id is not in billMap.
            param.setBillBizInfo(billMap.getOrDefault(record.getBillBizInfo().getBillId(), record.getBillBizInfo()));
            param.setSystemId(record.getSystemId());
            param.setReportTypeId(record.getReportTypeId());
            param.setReportOrgId(record.getReportOrgId());
            param.setSubjectId(record.getSubjectId());
            // The parameter reverses the full recorded amount, with null counted as 0.
            param.setAmount(CommonUtils.getValueIfNull(record.getExecuteAmt()));
            param.setOriginalPlanExecuteRecord(original);
            param.setOriginalRecordId(original.getId());
            paramList.add(param);
        }
        return paramList;
    }

    /**
     * 分配追溯id：正向操作可按要素变化断开追溯
     */
    private ControlTraceIdInfo getControlTraceIdInfo(ControlContext controlContext, List<ControlExecuteParam> paramList) {
        // Positive operations use the break-aware manager, which also receives the parameters; all
        // other operations use the default manager.
        IBillTraceIdManager billTraceIdManager = controlContext.getPlanExecuteOpType().isPositiveOp()
                ? BillTraceIdManagerFactory.getControlTraceBreakManager(controlContext, paramList)
                : BillTraceIdManagerFactory.getDefaultBillTraceIdManager(controlContext);
        List<BillBizInfo> billList = paramList.stream().map(ControlExecuteParam::getBillBizInfo).collect(Collectors.toList());
        ControlTraceIdInfo controlTraceIdInfo = billTraceIdManager.getControlTraceIdInfo(billList);
        controlContext.setControlTraceIdInfo(controlTraceIdInfo);
        // Each parameter takes the trace id of its bill, so parameters of the same bill share one
        // id.
        paramList.forEach(p -> p.setControlTraceId(controlTraceIdInfo.getControlTraceId(p.getBillBizInfo().getBillId())));
        return controlTraceIdInfo;
    }

    /**
     * 追溯链路：同一追溯id、同一体系下的有效记录，按单据分环，环的层级按单据最早的执行时间排；键为 单据id#体系id
     */
    private void loadControlTraceInfo(ControlContext controlContext, List<ControlExecuteParam> paramList) {
        // Null trace ids are skipped; when none remain, the repository is not called.
        Set<Long> traceIds = paramList.stream().map(ControlExecuteParam::getControlTraceId).filter(Objects::nonNull).collect(Collectors.toSet());
        // Each kept record is replaced by the context's instance for its id, so the trace chain
        // and the parameters refer to the same objects.
        List<PlanExecuteRecord> traceRecordList = traceIds.isEmpty() ? Collections.emptyList()
                : controlRepository.loadPlanExecuteRecordByTraceId(traceIds).stream()
                .filter(r -> r.getExecuteStatus() == PlanExecuteStatus.SUCCESS && !Boolean.TRUE.equals(r.getDeleteStatus()) && r.getBillBizInfo() != null)
                .map(r -> controlContext.getPlanExecuteRecordMap().computeIfAbsent(r.getId(), id -> r))
                .collect(Collectors.toList());
        Map<String, List<ControlTraceInfo>> traceInfoMap = new HashMap<>(paramList.size());
        for (ControlExecuteParam param : paramList) {
            // Re-links the original record to the context's instance for its id, which may be the
            // one just added from the trace load.
            if (param.getOriginalPlanExecuteRecord() != null) {
                PlanExecuteRecord original = param.getOriginalPlanExecuteRecord();
                param.setOriginalPlanExecuteRecord(controlContext.getPlanExecuteRecordMap().computeIfAbsent(original.getId(), id -> original));
            }
            String key = param.getBillSystemKey();
            // Parameters with the same bill#system key reuse the chain already built for that key.
            if (traceInfoMap.containsKey(key)) {
                continue;
            }
            Map<Long, List<PlanExecuteRecord>> billRecordMap = traceRecordList.stream()
                    .filter(r -> Objects.equals(r.getControlTraceId(), param.getControlTraceId()) && Objects.equals(r.getSystemId(), param.getSystemId()))
                    .collect(Collectors.groupingBy(r -> r.getBillBizInfo().getBillId(), LinkedHashMap::new, Collectors.toList()));
            List<List<PlanExecuteRecord>> ringList = new ArrayList<>(billRecordMap.values());
            // Rings are ordered by their earliest execute time, and a ring with no times sorts
            // last because it compares as Long.MAX_VALUE. For example, bills first executed on day
            // 3 and day 1 get levels 1 and 0. The sort is stable, so ties keep their grouping
            // order.
            ringList.sort(Comparator.comparing(ring -> ring.stream().map(PlanExecuteRecord::getExecuteTime).filter(Objects::nonNull)
                    .min(Date::compareTo).orElse(new Date(Long.MAX_VALUE))));
            List<ControlTraceInfo> traceInfoList = new ArrayList<>(ringList.size());
            for (int level = 0; level < ringList.size(); level++) {
                ControlTraceInfo traceInfo = new ControlTraceInfo();
                traceInfo.setControlTraceId(param.getControlTraceId());
                traceInfo.setSystemId(param.getSystemId());
                traceInfo.setBillBizInfo(ringList.get(level).get(0).getBillBizInfo());
                traceInfo.setLevel(level);
                traceInfo.setPlanExecuteRecordList(ringList.get(level));
                traceInfoList.add(traceInfo);
            }
            traceInfoMap.put(key, traceInfoList);
        }
        controlContext.setControlTraceInfoMap(traceInfoMap);
    }

    private void save(ControlTraceIdInfo controlTraceIdInfo, ControlUpdateInfo controlUpdateInfo) {
        List<PlanExecuteRecord> saveList = controlUpdateInfo.getSavePlanExecuteRecordList();
        // A record that is both new and updated is only saved; contains relies on
        // PlanExecuteRecord's equals.
        List<PlanExecuteRecord> updateList = controlUpdateInfo.getUpdatePlanExecuteRecordList().stream()
                .filter(r -> !saveList.contains(r))
                .collect(Collectors.toList());
        // All writes share one transaction, and any exception marks it for rollback before being
        // rethrown.
        try (TXHandle tx = TX.required()) {
            try {
                if (!controlTraceIdInfo.getSaveBillControlTraceIdInfoList().isEmpty()) {
                    controlRepository.saveBillControlTraceIdInfo(controlTraceIdInfo.getSaveBillControlTraceIdInfoList());
                }
                if (!controlUpdateInfo.getDeletePlanExecuteRecordIdList().isEmpty()) {
                    controlRepository.deletePlanExecuteRecord(controlUpdateInfo.getDeletePlanExecuteRecordIdList());
                }
                if (!saveList.isEmpty()) {
                    controlRepository.savePlanExecuteRecord(saveList);
                }
                if (!updateList.isEmpty()) {
                    controlRepository.updatePlanExecuteRecord(updateList);
                }
                updateReportDataAmt(controlUpdateInfo);
            } catch (Exception e) {
                tx.markRollback();
                throw e;
            }
        }
        logger.info("控制执行完成：新增执行记录{}条，更新{}条，计划数据预占变动：{}，实占变动：{}", saveList.size(), updateList.size(),
                controlUpdateInfo.getLockAmtChangeMap(), controlUpdateInfo.getActAmtChangeMap());
    }

    /**
     * 计划数据的预占、实占金额按变动累加，变动金额（元）换算为计划数据的金额单位
     */
    private void updateReportDataAmt(ControlUpdateInfo controlUpdateInfo) {
        // Collects the ids from both change maps in insertion order; a row with only one kind of
        // change appears once.
        Set<Long> reportDataIds = new LinkedHashSet<>(controlUpdateInfo.getLockAmtChangeMap().keySet());
        reportDataIds.addAll(controlUpdateInfo.getActAmtChangeMap().keySet());
        if (reportDataIds.isEmpty()) {
            return;
        }
        Map<Long, AmountUnit> unitMap = new HashMap<>(reportDataIds.size());
        // Loads the rows across all systems only to learn the amount unit of each row.
        FpmServiceFactory.getBizService(IReportDataQueryService.class)
                .queryReportDataForAllSystem(q -> {
                    q.setIdList(new ArrayList<>(reportDataIds));
                    q.setNeedSourceIdEntry(false);
                })
                .forEach(rd -> unitMap.put(rd.getId(), rd.getAmountUnit()));
        List<Long> idList = new ArrayList<>(reportDataIds);
        FpmServiceFactory.getBizService(IDataSaveService.class).updateTmcDb(UPDATE_REPORT_DATA_AMT, idList, (id, params) -> {
            AmountUnit unit = unitMap.get(id);
            // The change maps hold amounts in AmountUnit.ONE, so each change is converted to the
            // row's own unit before it is added.
            params.add(AmountUnitUtils.convertAmt(AmountUnit.ONE, unit, controlUpdateInfo.getLockAmtChangeMap().get(id)));
            params.add(AmountUnitUtils.convertAmt(AmountUnit.ONE, unit, controlUpdateInfo.getActAmtChangeMap().get(id)));
            params.add(id);
        });
    }

    /**
     * 按匹配规则把单据匹配到资金计划：已带体系的请求原样保留；否则对单据实体适用的每条规则，映射出各维度成员、金额，
     * 再按单据日期落到各编报类型的编报期间，每个编报类型一个请求
     */
    private List<ControlExcuteServiceLogParamDTO> matchPlan(ControlContext controlContext, List<ControlExcuteServiceLogParamDTO> dtoList,
                                                            List<String> errList) {
        // Match rules are cached per entity type for this call, so bills of the same type load
        // their rules only once.
        Map<String, List<BillMatchRule>> ruleCache = new HashMap<>(4);
        List<ControlExcuteServiceLogParamDTO> result = new ArrayList<>(dtoList.size());
        for (ControlExcuteServiceLogParamDTO dto : dtoList) {
            // A request that already names a system skips matching and passes through unchanged.
            if (dto.getSystemId() != null) {
                result.add(dto);
                continue;
            }
            BillBizInfo bill = dto.getBillBizInfo();
            List<BillMatchRule> rules = ruleCache.computeIfAbsent(bill.getEntityType(), controlRepository::loadBillMatchRule);
            // If a field name appears twice, the last value wins.
            Map<String, BizProps> propMap = bill.getBizProps().stream()
                    .collect(Collectors.toMap(BizProps::getBizProp, Function.identity(), (a, b) -> b));
            for (BillMatchRule rule : rules) {
                // A rule is used only when it names a system that the context knows and its apply
                // condition accepts the bill. One bill can therefore yield requests under several
                // rules.
                if (rule.getSystemId() != null && controlContext.getSystem(rule.getSystemId()) != null && isApply(rule, bill)) {
                    matchByRule(controlContext, dto, rule, propMap, result, errList);
                }
            }
        }
        return result;
    }

    private boolean isApply(BillMatchRule rule, BillBizInfo bill) {
        // A rule with no condition applies to every bill.
        if (EmptyUtil.isEmpty(rule.getApplyCondition())) {
            return true;
        }
        // Runs the condition as a query limited to this bill's id; the rule applies only if the
        // bill comes back.
        MatchRuleBizBillQParam param = new MatchRuleBizBillQParam();
        param.setEntityType(rule.getEntityType());
        param.setBaseCondition(rule.getApplyCondition());
        param.getBizPropNameAndVal().put("id", Collections.singletonList(bill.getBillId()));
        param.getBizPropAndPropType().put("id", MatchPropType.ID);
        return FpmServiceFactory.getBizService(IMatchRuleBizBillQueryService.class).queryBillBizInfoS(param).stream()
                .anyMatch(info -> Objects.equals(info.getBillId(), bill.getBillId()));
    }

    private void matchByRule(ControlContext controlContext, ControlExcuteServiceLogParamDTO dto, BillMatchRule rule,
                             Map<String, BizProps> propMap, List<ControlExcuteServiceLogParamDTO> result, List<String> errList) {
        FundPlanSystem system = controlContext.getSystem(rule.getSystemId());
        // If a dimension id appears twice, the first dimension wins.
        Map<Long, Dimension> dimMap = system.getDimList().stream().collect(Collectors.toMap(Dimension::getId, Function.identity(), (a, b) -> a));
        // Builds on a copy with fresh id and value lists, so the values added here never reach the
        // incoming request.
        ControlExcuteServiceLogParamDTO base = dto.copy();
        base.setSystemId(system.getId());
        base.setMatchRuleId(rule.getId());
        base.setDimensionIdList(new ArrayList<>(8));
        base.setDimValList(new ArrayList<>(8));
        String billNo = dto.getBillBizInfo().getBillNo();
        BigDecimal amount = null;
        Dimension periodDim = null;
        BizProps periodProp = null;
        for (MatchMapping mapping : rule.getMappings()) {
            Dimension dimension = dimMap.get(mapping.getDimId());
            // Skips dimensions the system lacks, mappings with no business field, and metric
            // dimensions.
            if (dimension == null || EmptyUtil.isEmpty(mapping.getBizProp()) || dimension.getDimType() == DimensionType.METRIC) {
                continue;
            }
            BizProps prop = propMap.get(mapping.getBizProp());
            // A plan-amount detail dimension sets the amount; a later mapping of the same kind
            // overwrites it, and a missing field leaves it null. Other detail dimensions store the
            // base data id for base-data members and the raw value otherwise.
            if (dimension.getDimType() == DimensionType.DETAILDIM) {
                if (dimension.getDetailDimType() == DetailDimType.PLAN_AMOUNT) {
                    amount = prop == null || prop.getValue() == null ? null : CommonUtils.getBigDecimalValue(prop.getValue());
                } else if (prop != null) {
                    base.addDimVal(dimension.getId(), dimension.getMemberType() == MemberType.BASE_DATA && prop.getBaseDataId() != null
                            ? prop.getBaseDataId() : prop.getValue());
                }
                continue;
            }
            // The period is resolved last, because its member depends on each report type.
            if (dimension.getDimType() == DimensionType.PERIOD) {
                periodDim = dimension;
                periodProp = prop;
                continue;
            }
            DimMember member = matchMember(dimension, mapping, prop);
            // An unmatched dimension abandons this rule for the bill; base is discarded, and the
            // error makes prepare fail.
            if (member == null) {
                errList.add(String.format(ResManager.loadKDString("单据“%1$s”的字段“%2$s”在体系“%3$s”的维度“%4$s”中没有对应的成员。",
                        "ControlExecuteManager_0", "tmc-fpm-business"), billNo, mapping.getBizProp(), system.getName(), dimension.getName()));
                return;
            }
            base.addDimVal(dimension.getId(), member.getId());
        }
        // A request needs both an amount and a period value; without either, it becomes an error
        // and nothing is added.
        if (amount == null || periodDim == null || periodProp == null || periodProp.getValue() == null) {
            errList.add(String.format(ResManager.loadKDString("单据“%1$s”按匹配规则“%2$s”取不到计划金额或期间。",
                    "ControlExecuteManager_1", "tmc-fpm-business"), billNo, rule.getName()));
            return;
        }
        base.setAmount(amount);
        // toDate returns null for text that is not a date, and matchPeriod then matches the text
        // by name or number instead.
        Date date = toDate(periodProp.getValue());
        base.setExecuteDate(date);
        // The size is remembered so the code can tell afterwards whether any report type matched.
        int before = result.size();
        for (ReportPeriodType reportPeriodType : system.getReportTypeList()) {
            if (!reportPeriodType.isEnable()) {
                continue;
            }
            PeriodMember[] periods = matchPeriod(system, reportPeriodType, periodProp.getValue(), date);
            if (periods == null) {
                continue;
            }
            ControlExcuteServiceLogParamDTO planDTO = base.copy();
            planDTO.setReportTypeId(reportPeriodType.getReportPeriodId());
            // periods[0] is the report period and periods[1] is the member used as the period
            // dimension's value.
            planDTO.setReportPeriodId(periods[0].getId());
            planDTO.addDimVal(periodDim.getId(), periods[1].getId());
            result.add(planDTO);
        }
        // Matching no period is not an error: the bill simply goes uncontrolled in this system.
        if (result.size() == before) {
            logger.info("单据：{}，期间值{}不在体系{}的任何编报期间内，不受控", billNo, periodProp.getValue(), system.getName());
        }
    }

    /**
     * 维度成员：先按成员映射，再按基础资料id（成员来源），再按匹配方式比较id、编码或名称
     */
    private DimMember matchMember(Dimension dimension, MatchMapping mapping, BizProps prop) {
        // Returns null when the field is missing or has neither a value nor a base data id.
        if (prop == null || (prop.getValue() == null && prop.getBaseDataId() == null)) {
            return null;
        }
        List<DimMember> members = dimension.getAllDimMemberList();
        Long baseDataId = prop.getBaseDataId();
        // The member mapping is tried first: the first member, in dimension order, whose id maps
        // from the base data id.
        if (mapping.getDimMapping() != null && baseDataId != null) {
            List<Long> memberIds = mapping.getDimMapping().getMemberIdsByMainId(baseDataId);
            DimMember mapped = members.stream().filter(m -> memberIds.contains(m.getId())).findFirst().orElse(null);
            if (mapped != null) {
                return mapped;
            }
        }
        if (baseDataId != null) {
            DimMember bySource = members.stream().filter(m -> Objects.equals(baseDataId, m.getSourceId())).findFirst().orElse(null);
            if (bySource != null) {
                return bySource;
            }
        }
        String value = prop.getValue() == null ? null : prop.getValue().toString();
        MatchPropType matchPropType = mapping.getMatchPropType();
        // ID compares the text against the member's id or source id, and NUMBER compares it
        // against the number. Any other type compares against the name; with a null type the
        // number is also accepted, so "1001" matches a member named or numbered "1001".
        return members.stream().filter(m -> {
            if (matchPropType == MatchPropType.ID) {
                return value != null && (value.equals(String.valueOf(m.getId())) || value.equals(String.valueOf(m.getSourceId())));
            }
            if (matchPropType == MatchPropType.NUMBER) {
                return Objects.equals(value, m.getNumber());
            }
            return Objects.equals(value, m.getName()) || (matchPropType == null && Objects.equals(value, m.getNumber()));
        }).findFirst().orElse(null);
    }

    /**
     * 单据期间值在编报类型下对应的 [编报期间, 明细期间]：日期落在期间起止内（有明细期间类型时再找明细期间），
     * 文本按期间名称或编码；明细期间找不到时即为编报期间
     */
    private PeriodMember[] matchPeriod(FundPlanSystem system, ReportPeriodType reportPeriodType, Object value, Date date) {
        List<PeriodMember> reportPeriods = system.getPeriodMemberList(reportPeriodType);
        // The first report period in list order that matches wins, so overlapping periods resolve
        // to the earlier one.
        for (PeriodMember reportPeriod : reportPeriods) {
            List<PeriodMember> detailPeriods = reportPeriodType.getDetailPeriodType() == null ? Collections.emptyList()
                    : reportPeriod.getAllMemberByPeriodTypeAndPeriodId(reportPeriodType.getDetailPeriodType(), reportPeriodType.getReportPeriodId());
            // With a date, the report period must contain the date's day. The detail period is the
            // first other member that contains the day, and the report period itself if none does.
            if (date != null) {
                if (!contains(reportPeriod, date)) {
                    continue;
                }
                PeriodMember detail = detailPeriods.stream().filter(p -> p != reportPeriod && contains(p, date)).findFirst().orElse(reportPeriod);
                return new PeriodMember[]{reportPeriod, detail};
            }
            // Without a date, the text is compared against the report period's name or number,
            // then against those of its detail periods.
            String text = value.toString();
            if (text.equals(reportPeriod.getName()) || text.equals(reportPeriod.getNumber())) {
                return new PeriodMember[]{reportPeriod, reportPeriod};
            }
            PeriodMember detail = detailPeriods.stream().filter(p -> text.equals(p.getName()) || text.equals(p.getNumber())).findFirst().orElse(null);
            if (detail != null) {
                return new PeriodMember[]{reportPeriod, detail};
            }
        }
        return null;
    }

    private static boolean contains(PeriodMember period, Date date) {
        // Compares whole days with both ends inclusive, so a time late on the end day still
        // counts; a period missing either date never contains anything.
        Date day = truncate(date);
        return period.getStartDate() != null && period.getEndDate() != null
                && !day.before(truncate(period.getStartDate())) && !day.after(truncate(period.getEndDate()));
    }

    private static Date truncate(Date date) {
        // Truncates in the default time zone.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    private static Date toDate(Object value) {
        if (value instanceof Date) {
            return (Date) value;
        }
        String text = value.toString().trim();
        // Only text that begins with year-month-day digits is parsed, and anything after the first
        // ten characters is ignored.
        if (!text.matches("\\d{4}-\\d{2}-\\d{2}.*")) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        // clear() zeroes the time fields. The month has 1 subtracted because Calendar months start
        // at 0, and the lenient default rolls an out-of-range value such as month 13 into the next
        // year.
        calendar.clear();
        calendar.set(Integer.parseInt(text.substring(0, 4)), Integer.parseInt(text.substring(5, 7)) - 1, Integer.parseInt(text.substring(8, 10)));
        return calendar.getTime();
    }
}
