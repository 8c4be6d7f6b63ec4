/*
 * Base of the trace-break strategies. For each bill it compares what the records already under the
 * bill's trace id carry (billControlTraceBroke) with what the current parameters carry
 * (paramBillControlTraceBroke), and a subclass decides from them whether the bill gets a new trace
 * id. A strategy built around another shares that one's context, parameters and both maps, so the
 * elements are worked out once per bill.
 */
package kd.tmc.fpm.business.mvc.service.control.trace.impl;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ITypeEnum;
import kd.tmc.fpm.business.domain.enums.PlanExecuteStatus;
import kd.tmc.fpm.business.domain.enums.SubjectFlowType;
import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.ControlTraceIdInfo;
import kd.tmc.fpm.business.domain.model.control.PlanExecuteRecord;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.member.AccountMember;
import kd.tmc.fpm.business.domain.model.trace.ControlTraceBroke;
import kd.tmc.fpm.business.mvc.repository.IControlRepository;
import kd.tmc.fpm.business.mvc.service.context.ControlContext;
import kd.tmc.fpm.business.mvc.service.params.ControlExecuteParam;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.common.utils.GlobalIdUtil;

/**
 * The constructor that takes a context and parameters creates the two element maps; the copy
 * constructor makes another strategy share them. processControlTraceIds first fills the maps for
 * the bills that are still missing, then passes only the bills present in both maps to the
 * subclass.
 */
public abstract class AbstractControlStrategy {

    protected static final Log logger = LogFactory.getLog(AbstractControlStrategy.class);

    /**
     * Used for the record ids of existing trace rows and for cached system lookups in addElement.
     */
    protected final ControlContext controlContext;

    protected final List<ControlExecuteParam> controlExecuteParamList;

    /**
     * <单据id, 单据当前追溯id下已有执行记录的断开要素>
     */
    protected final Map<Long, ControlTraceBroke> billControlTraceBroke;

    /**
     * <单据id, 本次控制参数的断开要素>
     */
    protected final Map<Long, ControlTraceBroke> paramBillControlTraceBroke;

    /**
     * Use this constructor for the first strategy of a chain; each further strategy should wrap it
     * through the copy constructor so that the elements are not computed twice.
     */
    protected AbstractControlStrategy(ControlContext controlContext, List<ControlExecuteParam> controlExecuteParamList) {
        this.controlContext = controlContext;
        // A null parameter list becomes an empty list, so every bill then ends up without
        // parameter elements and no strategy processes it.
        this.controlExecuteParamList = controlExecuteParamList == null ? Collections.emptyList() : controlExecuteParamList;
        this.billControlTraceBroke = new HashMap<>(8);
        this.paramBillControlTraceBroke = new HashMap<>(8);
    }

    /**
     * Shares references, not copies: elements loaded by one strategy and existRecord changes made
     * by setNewControlTraceId are seen by all strategies in the chain.
     */
    protected AbstractControlStrategy(AbstractControlStrategy abstractControlStrategy) {
        this.controlContext = abstractControlStrategy.controlContext;
        this.controlExecuteParamList = abstractControlStrategy.controlExecuteParamList;
        this.billControlTraceBroke = abstractControlStrategy.billControlTraceBroke;
        this.paramBillControlTraceBroke = abstractControlStrategy.paramBillControlTraceBroke;
    }

    /**
     * 处理单据的追溯id：只处理本次有控制参数的单据
     */
    public void processControlTraceIds(List<BillBizInfo> bizBillList, ControlTraceIdInfo controlTraceIdInfo) {
        // Must run before the filter, because the filter relies on both maps already holding an
        // entry for every bill that can be handled.
        loadControlTraceBroke(bizBillList, controlTraceIdInfo);
        // A bill is kept only when both maps have an entry for it. Bills with no control parameter
        // in this run have no parameter element and are skipped, so subclasses can read both maps
        // without null checks.
        List<BillBizInfo> billList = bizBillList.stream()
                .filter(bill -> billControlTraceBroke.containsKey(bill.getBillId()) && paramBillControlTraceBroke.containsKey(bill.getBillId()))
                .collect(Collectors.toList());
        doProcessControlTraceIds(billList, controlTraceIdInfo);
    }

    /**
     * Receives only the filtered bills; subclasses decide per bill whether to call
     * setNewControlTraceId.
     */
    protected abstract void doProcessControlTraceIds(List<BillBizInfo> bizBillList, ControlTraceIdInfo controlTraceIdInfo);

    /**
     * 断开追溯：单据改用新的追溯id（沿用单据已有的追溯记录行），其后不再与原链路上的记录比较
     */
    protected void setNewControlTraceId(BillBizInfo billBizInfo, ControlTraceIdInfo controlTraceIdInfo) {
        Long billId = billBizInfo.getBillId();
        // An existing trace row id, recorded by the manager for bills that already had a trace id,
        // is reused first.
        Long recordId = controlContext.getBillTraceRecordIdMap().get(billId);
        if (recordId == null) {
            // Otherwise the record id of the pending save entry for this bill is reused, and a
            // fresh global id is generated only when the bill has none, so repeated breaks of one
            // bill keep the same record id.
            recordId = controlTraceIdInfo.getSaveBillControlTraceIdInfoList().stream()
                    .filter(info -> Objects.equals(info.getBusinessBillId(), billId))
                    .map(info -> info.getId())
                    .findFirst()
                    .orElseGet(GlobalIdUtil::genGlobalLongId);
        }
        // Removing the old pending entry before putting the new one leaves the bill with a single
        // save entry.
        controlTraceIdInfo.getSaveBillControlTraceIdInfoList().removeIf(info -> Objects.equals(info.getBusinessBillId(), billId));
        // The arguments are bill, record id, then trace id; the new trace id is always freshly
        // generated, so the bill leaves both the upstream chain and its own old chain.
        controlTraceIdInfo.putNewControlTraceId(billBizInfo, recordId, GlobalIdUtil.genGlobalLongId());
        ControlTraceBroke preControlTraceBroke = billControlTraceBroke.get(billId);
        if (preControlTraceBroke != null) {
            // Marking the shared element as having no existing record makes later strategies treat
            // the bill as a fresh chain; AmountOppositeControlTraceStrategy, for example, then
            // returns false for it.
            preControlTraceBroke.setExistRecord(false);
        }
    }

    /**
     * 计算尚未计算的单据的断开要素：追溯id下已有的有效执行记录，及本次的控制参数
     */
    private void loadControlTraceBroke(List<BillBizInfo> bizBillList, ControlTraceIdInfo controlTraceIdInfo) {
        // Only bills without an entry are loaded, so when several strategies share the maps, each
        // bill's elements are computed once.
        List<BillBizInfo> waitList = bizBillList.stream()
                .filter(bill -> !billControlTraceBroke.containsKey(bill.getBillId()))
                .collect(Collectors.toList());
        if (waitList.isEmpty()) {
            return;
        }
        // Bills without a trace id are left out of the query, and an empty set skips the
        // repository call entirely.
        Set<Long> traceIds = waitList.stream()
                .map(bill -> controlTraceIdInfo.getControlTraceId(bill.getBillId()))
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
        // All records are loaded in one call. Records marked as deleted, or whose execute status
        // is not SUCCESS, are dropped; a null delete status counts as not deleted. The rest are
        // grouped by trace id.
        Map<Long, List<PlanExecuteRecord>> traceRecordMap = traceIds.isEmpty() ? Collections.emptyMap()
                : FpmServiceFactory.getBizService(IControlRepository.class).loadPlanExecuteRecordByTraceId(traceIds).stream()
                .filter(record -> !Boolean.TRUE.equals(record.getDeleteStatus()) && record.getExecuteStatus() == PlanExecuteStatus.SUCCESS)
                .collect(Collectors.groupingBy(PlanExecuteRecord::getControlTraceId));
        for (BillBizInfo bill : waitList) {
            Long billId = bill.getBillId();
            // A bill whose trace id is null, or whose trace has no valid record, gets an empty
            // list, so existRecord becomes false.
            List<PlanExecuteRecord> records = traceRecordMap.getOrDefault(controlTraceIdInfo.getControlTraceId(billId), Collections.emptyList());
            ControlTraceBroke pre = new ControlTraceBroke();
            pre.setBillId(billId);
            pre.setExistRecord(!records.isEmpty());
            for (PlanExecuteRecord record : records) {
                // Only amounts of positive operations contribute a sign. For a record whose op
                // type is missing or not positive, a null amount is passed, so its organization
                // and flow type still count but its sign does not.
                addElement(pre, record.getSystemId(), record.getSubjectId(), record.getReportOrgId(),
                        record.getExecuteOpType() != null && record.getExecuteOpType().isPositiveOp() ? record.getExecuteAmt() : null);
            }
            // The entry is stored even when no records exist, so the bill is not loaded again.
            billControlTraceBroke.put(billId, pre);

            List<ControlExecuteParam> params = controlExecuteParamList.stream()
                    .filter(param -> Objects.equals(param.getBillBizInfo().getBillId(), billId))
                    .collect(Collectors.toList());
            // Without parameters no parameter element is stored, which keeps this bill out of the
            // filtered list in processControlTraceIds.
            if (params.isEmpty()) {
                continue;
            }
            ControlTraceBroke current = new ControlTraceBroke();
            current.setBillId(billId);
            // The parameter element always counts as existing, because it describes this run's
            // execution.
            current.setExistRecord(true);
            params.forEach(param -> addElement(current, param.getSystemId(), param.getSubjectId(), param.getReportOrgId(), param.getAmount()));
            paramBillControlTraceBroke.put(billId, current);
        }
    }

    /**
     * Adds one row's elements to the set fields of the element object. A zero or null amount adds
     * no sign; for example, amounts 100, 40 and 0 yield the sign set {1}.
     */
    private void addElement(ControlTraceBroke broke, Long systemId, Long subjectId, Long reportOrgId, BigDecimal amt) {
        if (reportOrgId != null) {
            broke.getReportOrgIds().add(reportOrgId);
        }
        if (amt != null && amt.signum() != 0) {
            broke.getAmountSigns().add(amt.signum());
        }
        // The flow type needs both ids; without them only the organization and the sign are
        // recorded.
        if (systemId == null || subjectId == null) {
            return;
        }
        // The system comes from the context cache, so repeated rows of one system do not reload
        // it.
        Dimension subjectDim = controlContext.getSystem(systemId).getMainDimensionByDimType(DimensionType.SUBJECTS);
        AccountMember subject = subjectDim == null ? null : subjectDim.getDimMemberById(subjectId, AccountMember.class);
        // If the subject dimension, the member or its flow type is missing, the flow type stays
        // null and nothing is added.
        SubjectFlowType flowType = subject == null || subject.getFlowType() == null ? null
                : ITypeEnum.getByNumber(subject.getFlowType().getNumber(), SubjectFlowType.class);
        if (flowType != null) {
            broke.getFlowTypes().add(flowType);
        }
    }
}
