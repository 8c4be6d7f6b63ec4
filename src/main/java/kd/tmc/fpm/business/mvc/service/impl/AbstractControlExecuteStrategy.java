/*
 * Base of the control execute strategies. A strategy built on the context does the work itself; a
 * strategy built around another one (controlStrategyDelegate) adds its own step and hands the rest
 * on, so beforeDoControl, validate and handleRecord run down the chain to the base. The base
 * fills in each parameter from its dimension values, checks the available balance of the matched
 * plan rows (plan amount times the control coefficient, less the locked and actual amounts) by the
 * subject's control intensity and the period control strategy, and turns the parameters into
 * execution records. Every change of a record's holding amount is also booked as a lock or actual
 * amount change on its plan row in the current ControlUpdateInfo.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.dataproc.query.IReportDataQueryService;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.ControlIntensityType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.PeriodControlStrategyType;
import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;
import kd.tmc.fpm.business.domain.enums.PlanExecuteStatus;
import kd.tmc.fpm.business.domain.model.control.ControlStrategy;
import kd.tmc.fpm.business.domain.model.control.ControlStrategyDetail;
import kd.tmc.fpm.business.domain.model.control.ControlTime;
import kd.tmc.fpm.business.domain.model.control.ControlTraceInfo;
import kd.tmc.fpm.business.domain.model.control.ControlTracePlanRecordSort;
import kd.tmc.fpm.business.domain.model.control.ControlUpdateInfo;
import kd.tmc.fpm.business.domain.model.control.DetailControlInfo;
import kd.tmc.fpm.business.domain.model.control.PlanExecuteRecord;
import kd.tmc.fpm.business.domain.model.control.ReportType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.ReportPeriodType;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.index.BitMap;
import kd.tmc.fpm.business.domain.model.index.generate.QueryIndexInfoMapGenerator;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.service.ControlResult;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.service.context.ControlContext;
import kd.tmc.fpm.business.mvc.service.params.ControlExecuteParam;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.business.utils.AmountUnitUtils;
import kd.tmc.fpm.business.utils.CommonUtils;
import kd.tmc.fpm.business.utils.DimensionInfoHelper;
import kd.tmc.fpm.common.bean.DimensionInfoBean;
import kd.tmc.fpm.common.utils.GlobalIdUtil;

/**
 * Call order matters. beforeDoControl fills each param's org, subject, period and main dimension
 * order, and validate (checkBalance) and handleRecord both read these. handleRecord puts its
 * ControlUpdateInfo on the context before any amount is booked, and updateWithHoldingAmt writes
 * into whatever update info the context holds at that moment.
 */
public abstract class AbstractControlExecuteStrategy {

    protected static final Log logger = LogFactory.getLog(AbstractControlExecuteStrategy.class);

    /**
     * Fixed front order of the main dimensions kept on a param: org, period, subjects, currency.
     * Main dimensions of other types sort after them in their incoming order, because List.sort is
     * stable. getControlReportDataList keeps the first four positions unconditionally.
     */
    private static final List<DimensionType> DEFAULT_COMPARE_DIM_ORDER = Arrays.asList(DimensionType.ORG, DimensionType.PERIOD,
            DimensionType.SUBJECTS, DimensionType.CURRENCY);

    /**
     * Control coefficients are percentages, so plan amounts are multiplied by the coefficient and
     * divided by this value. It is also the 100% default when a coefficient is null or zero.
     */
    private static final BigDecimal HUNDRED = new BigDecimal(100);

    /**
     * The whole chain shares this context: the wrapping constructor takes the wrapped strategy's
     * context, so every link reads and writes the same params, records and update info.
     */
    protected final ControlContext controlContext;

    /**
     * 被包装的策略；直接基于上下文构建时为自身
     */
    protected final AbstractControlExecuteStrategy controlStrategyDelegate;

    /**
     * Builds the base of a chain. The delegate is this object itself, so hasDelegate is false and
     * this instance runs the balance check and the record handling.
     */
    public AbstractControlExecuteStrategy(ControlContext controlContext) {
        this.controlContext = controlContext;
        this.controlStrategyDelegate = this;
    }

    /**
     * Wraps another strategy. validate and handleRecord go straight to the wrapped strategy unless
     * a subclass overrides them; beforeDoControl runs this link's own fill first.
     */
    public AbstractControlExecuteStrategy(AbstractControlExecuteStrategy controlStrategyDelegate) {
        this.controlContext = controlStrategyDelegate.controlContext;
        this.controlStrategyDelegate = controlStrategyDelegate;
    }

    private boolean hasDelegate() {
        return controlStrategyDelegate != this;
    }

    /**
     * Each link fills in turn. The fill skips params that already have report data, so once the
     * outermost link has filled a param, the inner links leave it unchanged.
     */
    public void beforeDoControl() {
        fillParamDimInfoIfNeed();
        if (hasDelegate()) {
            controlStrategyDelegate.beforeDoControl();
        }
    }

    /**
     * Only the base checks the balance. The outer FpmOperateResult is always success here, and a
     * failed check is carried by the ControlResult inside it.
     */
    public FpmOperateResult<ControlResult> validate() {
        return hasDelegate() ? controlStrategyDelegate.validate() : FpmOperateResult.success(checkBalance());
    }

    /**
     * 按本次操作产生执行记录：正向操作先释放链路上持有的预占，释放/更新找到原记录，删除类撤销原记录
     */
    public ControlUpdateInfo handleRecord() {
        if (hasDelegate()) {
            return controlStrategyDelegate.handleRecord();
        }
        ControlUpdateInfo controlUpdateInfo = new ControlUpdateInfo();
        // This must come first. It puts this update info on the context, and updateWithHoldingAmt,
        // reached through revokeRelateRecord, books into the context's update info.
        deleteErrorRecordIfNeed(controlUpdateInfo);
        PlanExecuteOpType opType = controlContext.getPlanExecuteOpType();
        for (ControlExecuteParam param : controlContext.getControlExecuteParamList()) {
            String key = param.getBillSystemKey();
            // A new sort object is built for each param from the trace infos under its bill-system
            // key. A key without trace infos gives an empty list, so no holding records are found
            // for that param.
            ControlTracePlanRecordSort sort = sortedExecuteRecord(controlContext.getControlTraceInfoMap()
                    .getOrDefault(key, Collections.emptyList()), key);
            // Delete operations act only on params that already know their original record. The
            // delete record's own effect on the original is booked later, in
            // fillCompleteControlUpdateInfo, because createPlanExecuteRecord made it the param's
            // main record.
            if (opType.isDelete()) {
                PlanExecuteRecord original = param.getOriginalPlanExecuteRecord();
                if (original == null) {
                    continue;
                }
                controlUpdateInfo.addSavePlanExecuteRecord(createPlanExecuteRecord(param));
                revokeRelateRecord(sort, original);
                continue;
            }
            // An operation that is neither positive, release, update nor delete produces no
            // record.
            if (!opType.isPositiveOp() && !opType.isRelease() && !opType.isUpdate()) {
                continue;
            }
            // Only positive operations need matched plan rows. Releases and updates go on without
            // them and take their report and row from the original record instead.
            if (opType.isPositiveOp() && EmptyUtil.isEmpty(getControlReportDataList(param))) {
                logger.info("控制参数：{}，没有匹配到计划数据，不产生执行记录", param);
                continue;
            }
            PlanExecuteRecord record = createPlanExecuteRecord(param);
            controlUpdateInfo.addSavePlanExecuteRecord(record);
            // This runs after the main record exists, for two reasons: released pre-occupies point
            // to it through relateRecordId, and a release or update may only now find its
            // original.
            processCurrentHoldingRecordIfNeed(controlUpdateInfo, sort, param);
            // A release or update with no original to act on is dropped from the save list.
            // Clearing the param's record keeps fillCompleteControlUpdateInfo from booking it.
            if ((opType.isRelease() || opType.isUpdate()) && record.getOriginalRecordId() == null) {
                logger.info("控制参数：{}，没有可释放或更新的原执行记录", param);
                controlUpdateInfo.getSavePlanExecuteRecordList().remove(record);
                param.setPlanExecuteRecord(null);
            }
        }
        fillCompleteControlUpdateInfo(controlUpdateInfo);
        return controlUpdateInfo;
    }

    /**
     * 开始处理一批记录：记下本次的变更信息，并删除单据此前同类操作执行失败的记录
     */
    public void deleteErrorRecordIfNeed(ControlUpdateInfo controlUpdateInfo) {
        // Only error records of the current operation type are deleted. For example, an error
        // pre-occupy record stays when the current run is a release.
        controlContext.setControlUpdateInfo(controlUpdateInfo);
        controlContext.getErrorPlanExecuteRecordList().stream()
                .filter(record -> record.getExecuteOpType() == controlContext.getPlanExecuteOpType())
                .forEach(record -> controlUpdateInfo.addDeletePlanExecuteRecordId(record.getId()));
    }

    public PlanExecuteRecord createPlanExecuteRecord(ControlExecuteParam param) {
        PlanExecuteOpType opType = controlContext.getPlanExecuteOpType();
        // The record's amount is the param's amount, or zero when that is null. Its report and row
        // come from the original record when there is one, otherwise from the first controlled
        // row; they stay unset when neither exists.
        PlanExecuteRecord record = newRecord(param, opType, param.getAmount());
        PlanExecuteRecord original = param.getOriginalPlanExecuteRecord();
        if (original != null) {
            record.setOriginalRecordId(original.getId());
            record.setReportId(original.getReportId());
            record.setReportDataId(original.getReportDataId());
        } else {
            List<ReportData> rows = getControlReportDataList(param);
            if (!rows.isEmpty()) {
                record.setReportId(rows.get(0).getReportId());
                record.setReportDataId(rows.get(0).getId());
            }
        }
        // Stored on the param so that processCurrentHoldingRecordIfNeed and
        // fillCompleteControlUpdateInfo can reach the main record.
        param.setPlanExecuteRecord(record);
        return record;
    }

    /**
     * Overridable hook; the base only wraps the key and the trace infos in a new
     * ControlTracePlanRecordSort.
     */
    public ControlTracePlanRecordSort sortedExecuteRecord(List<ControlTraceInfo> traceInfoList, String key) {
        return new ControlTracePlanRecordSort(key, traceInfoList);
    }

    /**
     * 预处理当前持有记录：正向操作释放追溯链路上持有的预占（单据重新预占时撤销自己原来的预占），
     * 释放及更新操作找到单据自己持有的原记录
     */
    public void processCurrentHoldingRecordIfNeed(ControlUpdateInfo controlUpdateInfo, ControlTracePlanRecordSort sort, ControlExecuteParam param) {
        PlanExecuteOpType opType = controlContext.getPlanExecuteOpType();
        PlanExecuteRecord current = param.getPlanExecuteRecord();
        Long billId = param.getBillBizInfo().getBillId();
        if (opType.isPositiveOp()) {
            BigDecimal remain = CommonUtils.getValueIfNull(param.getAmount());
            // Pre-occupies held on the trace are walked in trace order and released up to the
            // param's amount. Example: an amount of 100 against holdings of 60 and 70 from other
            // bills gives releases of 60 and 40, and the second holding keeps 30.
            for (PlanExecuteRecord holding : getHoldingRecordList(sort, param, PlanExecuteOpType.PRE_OCCUPY_WRITE, null)) {
                boolean own = Objects.equals(billId, holding.getBillBizInfo() == null ? null : holding.getBillBizInfo().getBillId());
                // When this operation is an occupy, the bill's own pre-occupy is withdrawn in
                // full, whatever amount remains, and the withdrawal does not reduce the remaining
                // amount.
                if (opType.isOccupy() && own) {
                    revokeRelateRecord(sort, holding);
                    // The delete record carries the whole holding. applyRecord then takes the full
                    // holding off the original's plan row and marks the original deleted; the
                    // original's own derived releases were already undone by revokeRelateRecord.
                    PlanExecuteRecord delete = newRecord(param, PlanExecuteOpType.PRE_OCCUPY_DELETE, holding.getWithHoldingAmt());
                    delete.setOriginalRecordId(holding.getId());
                    delete.setRelateRecordId(current.getId());
                    controlUpdateInfo.addSavePlanExecuteRecord(delete);
                    applyRecord(controlUpdateInfo, delete);
                    // Marked so that later lookups on this sort object skip it.
                    sort.markConsumed(holding);
                    continue;
                }
                // Once the amount is used up, holdings of other bills are left alone; the loop
                // still runs so it can reach the bill's own pre-occupies.
                if (remain.signum() <= 0) {
                    continue;
                }
                // A release never takes more than the holding or more than what remains of the
                // amount.
                BigDecimal releaseAmt = remain.min(holding.getWithHoldingAmt());
                PlanExecuteRecord release = newRecord(param, PlanExecuteOpType.PRE_OCCUPY_RELEASE, releaseAmt);
                release.setOriginalRecordId(holding.getId());
                release.setRelateRecordId(current.getId());
                controlUpdateInfo.addSavePlanExecuteRecord(release);
                applyRecord(controlUpdateInfo, release);
                remain = remain.subtract(releaseAmt);
                logger.info("单据：{}释放追溯链路上的预占记录：{}，释放金额：{}", param.getBillBizInfo().getBillNo(), holding.getId(), releaseAmt);
            }
            return;
        }
        // Release and update params without a known original look for one among this bill's
        // holding records. Occupy releases search PRE_OCCUPY_WRITE records; other releases and
        // updates search WRITE records.
        if ((opType.isRelease() || opType.isUpdate()) && param.getOriginalPlanExecuteRecord() == null) {
            PlanExecuteOpType holdType = opType.isOccupyRelease() ? PlanExecuteOpType.PRE_OCCUPY_WRITE : PlanExecuteOpType.WRITE;
            // The comparator maps a record on the same plan row to false and any other record to
            // true, so min prefers a same-row record; among equal records, the first in trace
            // order is kept. The chosen original also gives the main record its report and row.
            getHoldingRecordList(sort, param, holdType, billId).stream()
                    .min(Comparator.comparing((PlanExecuteRecord r) -> !Objects.equals(r.getReportDataId(), current.getReportDataId())))
                    .ifPresent(original -> {
                        param.setOriginalPlanExecuteRecord(original);
                        current.setOriginalRecordId(original.getId());
                        current.setReportId(original.getReportId());
                        current.setReportDataId(original.getReportDataId());
                    });
        }
    }

    /**
     * 补全本次新增的记录：各参数的主记录按其类型记入持有金额及计划数据金额，再补齐公共字段
     */
    public void fillCompleteControlUpdateInfo(ControlUpdateInfo controlUpdateInfo) {
        // Only the params' main records are booked here. The releases and deletes created in
        // processCurrentHoldingRecordIfNeed were booked when they were created, so booking every
        // saved record would count them twice. Main records removed from the save list are
        // skipped.
        List<PlanExecuteRecord> saveList = controlUpdateInfo.getSavePlanExecuteRecordList();
        for (ControlExecuteParam param : controlContext.getControlExecuteParamList()) {
            PlanExecuteRecord record = param.getPlanExecuteRecord();
            if (record != null && saveList.contains(record)) {
                applyRecord(controlUpdateInfo, record);
            }
        }
        Date now = new Date();
        for (PlanExecuteRecord record : saveList) {
            // newRecord already assigns ids, so a record without one gets one here and existing
            // ids are kept.
            if (record.getId() == null) {
                record.setId(GlobalIdUtil.genGlobalLongId());
            }
            // All records of one batch share one version: the current time in milliseconds, as
            // text.
            record.setVersion(String.valueOf(now.getTime()));
            record.setDbRouteKey(controlContext.getDbRouteKey());
            record.setBizOpName(controlContext.getOpName());
            // Every saved record of the batch is stamped successful here, before anything is
            // persisted.
            record.setExecuteStatus(PlanExecuteStatus.SUCCESS);
            record.setOriginalExecuteStatus(PlanExecuteStatus.SUCCESS);
            if (record.getDeleteStatus() == null) {
                record.setDeleteStatus(Boolean.FALSE);
            }
            // The original delete status takes the final delete status, after the default is
            // applied.
            record.setOriginalDeleteStatus(record.getDeleteStatus());
            if (record.getExecuteTime() == null) {
                record.setExecuteTime(now);
            }
            if (record.getWithHoldingAmt() == null) {
                record.setWithHoldingAmt(BigDecimal.ZERO);
            }
        }
    }

    /**
     * Null-safe: a missing operation type counts as neither release nor occupy.
     */
    public boolean isRelease(PlanExecuteOpType executeOpType) {
        return executeOpType != null && executeOpType.isRelease();
    }

    public boolean isOccupy(PlanExecuteOpType executeOpType) {
        return executeOpType != null && executeOpType.isOccupyOp();
    }

    /**
     * 撤销一条已有记录的影响：非释放记录（releaseNegate）去掉其持有金额；释放记录把释放的金额还给被释放的原记录。
     * 金额按 occupy 记入计划数据的预占或实占金额，记录本身作废
     */
    public void updateWithHoldingAmt(PlanExecuteRecord record, boolean releaseNegate, boolean occupy) {
        // Reads the update info from the context, so it only books into the current batch after
        // deleteErrorRecordIfNeed has installed that batch's update info.
        ControlUpdateInfo controlUpdateInfo = controlContext.getControlUpdateInfo();
        BigDecimal amt = CommonUtils.getValueIfNull(releaseNegate ? record.getWithHoldingAmt() : record.getExecuteAmt());
        // Example: a write record holding 80, revoked with releaseNegate true, books -80 on its
        // row and its holding drops to 0. A release record of 30, revoked with releaseNegate
        // false, books +30 on the row and gives 30 back to the record it released. In both cases
        // the record itself is then marked deleted.
        controlUpdateInfo.addReportDataAmtChange(record.getReportDataId(), occupy, releaseNegate ? amt.negate() : amt);
        if (!releaseNegate) {
            // The released record is looked up in the context's record map; when it is absent,
            // only the row amount changes.
            PlanExecuteRecord original = controlContext.getPlanExecuteRecordMap().get(record.getOriginalRecordId());
            if (original != null) {
                original.setWithHoldingAmt(CommonUtils.getValueIfNull(original.getWithHoldingAmt()).add(amt));
                controlUpdateInfo.addUpdatePlanExecuteRecord(original);
            }
        }
        record.setWithHoldingAmt(BigDecimal.ZERO);
        record.setDeleteStatus(Boolean.TRUE);
        controlUpdateInfo.addUpdatePlanExecuteRecord(record);
    }

    /**
     * 撤销由该记录派生的关联记录（如它释放上游预占产生的释放记录）
     */
    protected void revokeRelateRecord(ControlTracePlanRecordSort sort, PlanExecuteRecord original) {
        // Each record derived from the original is marked consumed so that later lookups on this
        // sort skip it. Release records give their amount back and other records give up their
        // holding. The amount goes to the lock or actual side according to the derived record's
        // own type.
        for (PlanExecuteRecord relateRecord : sort.getRecordListByRelateRecordId(original.getId())) {
            sort.markConsumed(relateRecord);
            updateWithHoldingAmt(relateRecord, !isRelease(relateRecord.getExecuteOpType()), isOccupy(relateRecord.getExecuteOpType()));
        }
    }

    /**
     * 记入一条新记录的影响：正向记录持有其金额；释放记录减少原记录的持有；删除及取消记录去掉原记录的全部持有并作废原记录；
     * 更新记录按差额调整原记录
     */
    protected void applyRecord(ControlUpdateInfo controlUpdateInfo, PlanExecuteRecord record) {
        PlanExecuteOpType opType = record.getExecuteOpType();
        BigDecimal amt = CommonUtils.getValueIfNull(record.getExecuteAmt());
        // A positive record holds its whole amount and adds it to its row: on the lock side for
        // occupy types, on the actual side otherwise.
        if (opType.isPositiveOp()) {
            record.setWithHoldingAmt(amt);
            controlUpdateInfo.addReportDataAmtChange(record.getReportDataId(), isOccupy(opType), amt);
            return;
        }
        PlanExecuteRecord original = controlContext.getPlanExecuteRecordMap().get(record.getOriginalRecordId());
        record.setWithHoldingAmt(BigDecimal.ZERO);
        // If the original is not in the context's map, nothing is booked, and the new record just
        // ends with zero holding.
        if (original == null) {
            return;
        }
        BigDecimal holdingAmt = CommonUtils.getValueIfNull(original.getWithHoldingAmt());
        BigDecimal change;
        if (opType.isRelease()) {
            // The change is capped at what the original still holds. With a holding of 50 and a
            // release of 80 the change is -50, and the record's amount is rewritten to 50.
            change = amt.min(holdingAmt).negate();
            record.setExecuteAmt(change.negate());
        } else if (opType.isDelete()) {
            // A delete or cancel takes the whole holding away, records that holding as its own
            // amount and marks the original deleted.
            change = holdingAmt.negate();
            record.setExecuteAmt(holdingAmt);
            original.setDeleteStatus(Boolean.TRUE);
        } else if (opType.isUpdate()) {
            // An update books its signed difference. An amount of -20 on an original with execute
            // amount 100 and holding 100 leaves both at 80.
            change = amt;
            original.setExecuteAmt(CommonUtils.getValueIfNull(original.getExecuteAmt()).add(amt));
        } else {
            return;
        }
        original.setWithHoldingAmt(holdingAmt.add(change));
        record.setReportId(original.getReportId());
        record.setReportDataId(original.getReportDataId());
        // The row change is booked against the original's row, on the side given by the original's
        // type, not by the new record's type.
        controlUpdateInfo.addReportDataAmtChange(original.getReportDataId(), isOccupy(original.getExecuteOpType()), change);
        controlUpdateInfo.addUpdatePlanExecuteRecord(original);
    }

    /**
     * 追溯链路上仍持有金额的有效记录（同体系、同编报类型，未消费），链路顺序；billId 不为空时只取该单据的
     */
    protected List<PlanExecuteRecord> getHoldingRecordList(ControlTracePlanRecordSort sort, ControlExecuteParam param,
                                                           PlanExecuteOpType holdType, Long billId) {
        // Keeps trace order. A record qualifies only if it is not consumed in this sort, has the
        // wanted type, is neither deleted nor failed, still holds a positive amount, and belongs
        // to the param's plan system and report type.
        return sort.getSortedRecordList().stream()
                .filter(r -> !sort.isConsumed(r) && r.getExecuteOpType() == holdType)
                .filter(r -> !Boolean.TRUE.equals(r.getDeleteStatus()) && r.getExecuteStatus() != PlanExecuteStatus.FAILURE)
                .filter(r -> CommonUtils.getValueIfNull(r.getWithHoldingAmt()).signum() > 0)
                .filter(r -> Objects.equals(r.getSystemId(), param.getSystemId()) && Objects.equals(r.getReportTypeId(), param.getReportTypeId()))
                .filter(r -> billId == null || (r.getBillBizInfo() != null && Objects.equals(billId, r.getBillBizInfo().getBillId())))
                .collect(Collectors.toList());
    }

    private PlanExecuteRecord newRecord(ControlExecuteParam param, PlanExecuteOpType opType, BigDecimal amt) {
        PlanExecuteRecord record = new PlanExecuteRecord();
        record.setId(GlobalIdUtil.genGlobalLongId());
        record.setSystemId(param.getSystemId());
        record.setReportTypeId(param.getReportTypeId());
        record.setReportOrgId(param.getReportOrgId());
        record.setSubjectId(param.getSubjectId());
        record.setControlTraceId(param.getControlTraceId());
        record.setExecuteOpType(opType);
        record.setBillBizInfo(param.getBillBizInfo());
        record.setExecuteAmt(CommonUtils.getValueIfNull(amt));
        record.setDeleteStatus(Boolean.FALSE);
        // Registered in the context's record map so that applyRecord and updateWithHoldingAmt can
        // find records created earlier in the same run by their id.
        controlContext.getPlanExecuteRecordMap().put(record.getId(), record);
        return record;
    }

    /**
     * 由参数的维度值补全编报主体、科目、编报期间，并把单据作为一行计划数据（含明细维度值）；参数的维度信息只留主维度，
     * 依次为主体、期间、科目、币种及其他主维度
     */
    protected void fillParamDimInfoIfNeed() {
        for (ControlExecuteParam param : controlContext.getControlExecuteParamList()) {
            // Params that already carry report data are skipped, so each param is filled only once
            // across the chain; params without a system are skipped too.
            if (param.getReportData() != null || param.getSystemId() == null) {
                continue;
            }
            FundPlanSystem system = controlContext.getSystem(param.getSystemId());
            // When dimension ids are duplicated, the first dimension is kept.
            Map<Long, Dimension> dimMap = system.getDimList().stream()
                    .collect(Collectors.toMap(Dimension::getId, Function.identity(), (a, b) -> a));
            ReportData reportData = new ReportData();
            reportData.setSystemId(system.getId());
            // The row stands for the bill itself: its unit is ONE and all its amounts are cleared,
            // so only its dimension values matter.
            reportData.setAmountUnit(AmountUnit.ONE);
            reportData.clearAmt();
            DimensionInfoBean bean = param.getDimensionInfoBean();
            List<Dimension> mainDimList = new ArrayList<>(8);
            Map<Long, Object> mainValMap = new HashMap<>(8);
            // Walks the shorter of the two lists. Ids the system does not know, and dimensions
            // without a type, are left out of both the row and the main list.
            for (int i = 0; i < bean.getDimensionIdList().size() && i < bean.getMemberIdList().size(); i++) {
                Dimension dimension = dimMap.get(bean.getDimensionIdList().get(i));
                if (dimension == null || dimension.getDimType() == null) {
                    continue;
                }
                Object value = bean.getMemberIdList().get(i);
                TemplateDim templateDim = new TemplateDim();
                templateDim.setDimensionId(dimension.getId());
                templateDim.setDimensionName(dimension.getName());
                templateDim.setDimType(dimension.getDimType());
                templateDim.setDetailDimType(dimension.getDetailDimType());
                templateDim.setDetailDim(dimension.getDimType().isDetailDim());
                templateDim.setVisible(true);
                reportData.getDimList().add(templateDim);
                reportData.getDimValList().add(value);
                if (dimension.getDimType().isMainDimensionType()) {
                    mainDimList.add(dimension);
                    mainValMap.put(dimension.getId(), value);
                }
            }
            // Example: main dimensions in the order currency, subjects, org, X (another main type)
            // become org, subjects, currency, X; a period dimension would sit between org and
            // subjects.
            mainDimList.sort(Comparator.comparingInt(d -> DEFAULT_COMPARE_DIM_ORDER.contains(d.getDimType())
                    ? DEFAULT_COMPARE_DIM_ORDER.indexOf(d.getDimType()) : DEFAULT_COMPARE_DIM_ORDER.size()));
            DimensionInfoBean mainBean = new DimensionInfoBean();
            mainDimList.forEach(d -> mainBean.addDimensionInfo(d.getId(), mainValMap.get(d.getId())));
            param.setDimensionInfoBean(mainBean);
            // Ids already set on the param win over the dimension values. A value that toLong
            // cannot read leaves the id null.
            if (param.getReportOrgId() == null) {
                param.setReportOrgId(toLong(reportData.getDimValByDimType(DimensionType.ORG)));
            }
            if (param.getSubjectId() == null) {
                param.setSubjectId(toLong(reportData.getDimValByDimType(DimensionType.SUBJECTS)));
            }
            if (param.getReportPeriodId() == null) {
                param.setReportPeriodId(toLong(reportData.getDimValByDimType(DimensionType.PERIOD)));
            }
            // The row takes the param's period, which may have been set before this fill.
            reportData.setReportPeriodId(param.getReportPeriodId());
            param.setReportData(reportData);
        }
    }

    /**
     * Numbers are truncated to long, so 12.7 gives 12. Strings made only of digits, with an
     * optional leading minus, are parsed; a digit string beyond the long range throws
     * NumberFormatException. Anything else gives null.
     */
    protected static Long toLong(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value == null || !value.toString().matches("-?\\d+") ? null : Long.valueOf(value.toString());
    }

    /**
     * 参数适用的控制策略；没有策略且其编报类型不在控制时机的受控范围内时，生成不校验的虚拟策略；需要校验却没有策略时为null
     */
    protected ControlStrategy getControlStrategy(ControlExecuteParam param) {
        // A null result means the report type needs a strategy and none was found. checkBalance
        // reports that as an error whatever the control intensity.
        ControlStrategy strategy = controlContext.getControlStrategy(param.getSystemId(), param.getReportTypeId(), param.getReportOrgId());
        if (strategy != null || isNeedCheckStrategy(param)) {
            return strategy;
        }
        // Builds a virtual strategy with id 0, current-period control, no details and no applied
        // orgs; checkBalance then finds no detail and skips the param. The strategy is also
        // registered on the context.
        strategy = new ControlStrategy();
        strategy.setId(0L);
        strategy.setSystemId(param.getSystemId());
        strategy.setName("");
        strategy.setNumber("");
        strategy.setEnable(Boolean.TRUE);
        ReportType reportType = new ReportType();
        reportType.setId(param.getReportTypeId());
        // The period type is looked up by the report type id; when none is found, the report type
        // carries only its id.
        ReportPeriodType periodType = controlContext.getSystem(param.getSystemId()).getPeriodTypeByPeriodTypeId(param.getReportTypeId());
        if (periodType != null) {
            reportType.setNumber(periodType.getNumber());
            reportType.setName(periodType.getName());
            reportType.setPeriodType(periodType.getPeriodType());
            reportType.setDetailPeriodType(periodType.getDetailPeriodType());
        }
        strategy.setReportType(Collections.singletonList(reportType));
        strategy.setPeriodControlStrategyType(PeriodControlStrategyType.CURRENT_CONTROL);
        strategy.setControlStrategyDetails(Collections.emptyList());
        strategy.setApplyReportOrgs(Collections.emptyList());
        controlContext.addControlStrategy(Collections.singletonList(strategy));
        return strategy;
    }

    private boolean isNeedCheckStrategy(ControlExecuteParam param) {
        ControlTime controlTime = controlContext.getControlTime(param.getSystemId());
        // Without a control time, no strategy is required. An empty controlled list requires a
        // strategy for every report type; otherwise only the listed types need one.
        if (controlTime == null) {
            return false;
        }
        List<Long> controlledReportTypeIds = controlTime.getControledReportTypeIds();
        return EmptyUtil.isEmpty(controlledReportTypeIds) || controlledReportTypeIds.contains(param.getReportTypeId());
    }

    /**
     * 参数受控的计划数据：在匹配到的数据中按主维度查找（当期控制时期间取编报期间，找不到时也取编报期间），
     * 按明细控制基准的明细值过滤；优先取明细表数据，同一报表的数据为一组，取第一组
     */
    protected List<ReportData> getControlReportDataList(ControlExecuteParam param) {
        // Duplicate rows are removed by id first. If nothing was matched, there are no controlled
        // rows.
        List<ReportData> all = CommonUtils.getDistinctList(param.getAllMatchedReportDataList(), ReportData::getId);
        if (all.isEmpty()) {
            return Collections.emptyList();
        }
        FundPlanSystem system = controlContext.getSystem(param.getSystemId());
        ControlStrategy strategy = getControlStrategy(param);
        DetailControlInfo detailControlInfo = new DetailControlInfo(strategy);
        Set<Long> optionalDimIds = detailControlInfo.getOptionalDimIds(param.getSubjectId());
        DimensionInfoBean copy = param.getDimensionInfoBean().copy();
        List<Long> dimensionIdList = new ArrayList<>(copy.getDimensionIdList());
        // Positions 0 to 3 (org, period, subjects and currency, after the fill) always take part
        // in the lookup; later dimensions take part only when they are optional for the subject.
        // Example: org, period, subjects, currency, X, Y with optional {X} are looked up by the
        // first five.
        for (int i = dimensionIdList.size() - 1; i >= 4; i--) {
            if (!optionalDimIds.contains(dimensionIdList.get(i))) {
                copy.removeDimensionInfo(dimensionIdList.get(i));
            }
        }
        Dimension periodDim = system.getMainDimensionByDimType(DimensionType.PERIOD);
        Long reportPeriodId = param.getReportPeriodId();
        // True when the bill's own period value differs from the report period.
        boolean otherPeriod = periodDim != null && reportPeriodId != null
                && !Objects.equals(toLong(copy.getMemberByDimensionId(periodDim.getId())), reportPeriodId);
        // Under current-period control, the lookup uses the report period from the start.
        if (otherPeriod && strategy != null && strategy.getPeriodControlStrategyType() == PeriodControlStrategyType.CURRENT_CONTROL) {
            copy.replaceValueIfContains(periodDim.getId(), reportPeriodId);
            otherPeriod = false;
        }
        List<ReportData> list = QueryIndexInfoMapGenerator.<Long>buildReportDataIndex(all, system).findList(copy);
        // Other strategies look up by the bill's own period first, and fall back to the report
        // period only when that finds nothing.
        if (list.isEmpty() && otherPeriod) {
            copy.replaceValueIfContains(periodDim.getId(), reportPeriodId);
            list = QueryIndexInfoMapGenerator.<Long>buildReportDataIndex(all, system).findList(copy);
        }
        Set<Long> detailDimIds = detailControlInfo.getDetailDimIds(param.getSubjectId());
        BitMap<Long, Long> detailDimBitMap = param.getDetailDimBitMap();
        // Detail dimensions are kept only if at least one found row has them in the param's detail
        // bitmap.
        Set<Long> rowDetailDimIds = list.stream()
                .map(rd -> detailDimBitMap.getKeys(rd.getId()))
                .filter(Objects::nonNull)
                .flatMap(Collection::stream)
                .collect(Collectors.toSet());
        detailDimIds.removeIf(id -> !rowDetailDimIds.contains(id));
        // The remaining detail dimensions filter the rows by the bill's detail values; no filter
        // applies when the param has no report data.
        if (EmptyUtil.isNoEmpty(detailDimIds) && param.getReportData() != null) {
            Predicate<ReportData> filter = DimensionInfoHelper.getDetailFieldMatchFilter(
                    DimensionInfoHelper.getDetailDimValueMap(param.getReportData(), detailDimIds));
            list = list.stream().filter(filter).collect(Collectors.toList());
        }
        if (list.isEmpty()) {
            return list;
        }
        // Detail-table rows win over main-table rows: if any found row is from a detail table,
        // only detail rows are kept; otherwise all rows are main rows. findFirst always finds a
        // row, because the list is not empty and the condition holds for at least one row. Only
        // rows of the first kept row's report are returned; for example, main R1, detail R2,
        // detail R3 return the R2 rows.
        boolean hasDetailTable = list.stream().anyMatch(rd -> !rd.isMainTable());
        Long reportId = list.stream().filter(rd -> rd.isMainTable() != hasDetailTable).findFirst().get().getReportId();
        return list.stream()
                .filter(rd -> rd.isMainTable() != hasDetailTable && Objects.equals(rd.getReportId(), reportId))
                .collect(Collectors.toList());
    }

    /**
     * 余额校验：正向操作（及更新增加的金额）不能超过可用余额。可用余额 = 计划金额 × 控制系数% - 预占 - 实占，
     * 累计控制时从年初各期累计；正向操作本次将释放的预占可再用，同一计划数据上本次先前的参数已占用的金额不可再用。
     * 刚性控制超出即失败，柔性控制只提示，不控制不校验
     */
    protected ControlResult checkBalance() {
        PlanExecuteOpType opType = controlContext.getPlanExecuteOpType();
        // Only positive operations and updates are checked; releases and deletes always pass.
        if (!opType.isPositiveOp() && !opType.isUpdate()) {
            return ControlResult.success();
        }
        // Holds the amounts of earlier params in this batch, keyed by the first controlled row
        // each booked on, so that two params on one row cannot both use the same balance.
        Map<Long, BigDecimal> usedAmtMap = new HashMap<>(8);
        List<String> errList = new ArrayList<>(4);
        for (ControlExecuteParam param : controlContext.getControlExecuteParamList()) {
            BigDecimal amt = CommonUtils.getValueIfNull(param.getAmount());
            // Zero, null or negative amounts are not checked, so an update that lowers the amount
            // always passes.
            if (amt.signum() <= 0) {
                continue;
            }
            FundPlanSystem system = controlContext.getSystem(param.getSystemId());
            ControlStrategy strategy = getControlStrategy(param);
            if (strategy == null) {
                errList.add(String.format(ResManager.loadKDString("体系“%1$s”编报主体“%2$s”编报类型“%3$s”没有有效的控制策略。",
                                "AbstractControlExecuteStrategy_0", "tmc-fpm-business"), system.getName(),
                        getMemberName(system, DimensionType.ORG, param.getReportOrgId()), getReportTypeName(system, param.getReportTypeId())));
                continue;
            }
            ControlStrategyDetail detail = strategy.getDetailBySubjectId(param.getSubjectId());
            ControlIntensityType intensity = detail == null ? null : detail.getControlIntensity();
            // A missing subject detail, or an intensity of NONE, skips the check.
            if (intensity == null || intensity == ControlIntensityType.NONE) {
                continue;
            }
            List<ReportData> rows = getControlReportDataList(param);
            String billNo = param.getBillBizInfo().getBillNo();
            String subjectName = getMemberName(system, DimensionType.SUBJECTS, param.getSubjectId());
            if (rows.isEmpty()) {
                String msg = String.format(ResManager.loadKDString("单据“%1$s”在体系“%2$s”的计划科目“%3$s”没有可用的计划。",
                        "AbstractControlExecuteStrategy_1", "tmc-fpm-business"), billNo, system.getName(), subjectName);
                addBalanceMessage(errList, intensity, msg);
                continue;
            }
            // Accumulate control widens the balance to the earlier periods of the same year; other
            // period strategies use only the controlled rows.
            List<ReportData> balanceRows = strategy.getPeriodControlStrategyType() == PeriodControlStrategyType.ACCUMULATE_CONTROL
                    ? getAccumulateReportDataList(param, rows) : rows;
            BigDecimal coefficient = detail.getControlCoefficient() == null || detail.getControlCoefficient().signum() == 0
                    ? HUNDRED : detail.getControlCoefficient();
            BigDecimal available = BigDecimal.ZERO;
            for (ReportData row : balanceRows) {
                // Example: plan 1000, coefficient 80, lock 300 and actual 200 give 1000 × 80 / 100
                // − 300 − 200 = 300 available on that row. The division keeps 10 decimal places,
                // rounded half up.
                BigDecimal rowAvailable = CommonUtils.getValueIfNull(row.getPlanAmt()).multiply(coefficient).divide(HUNDRED, 10, RoundingMode.HALF_UP)
                        .subtract(CommonUtils.getValueIfNull(row.getLockAmt()))
                        .subtract(CommonUtils.getValueIfNull(row.getActAmt()));
                // Each row's balance is converted from the row's own amount unit to AmountUnit.ONE
                // before summing, so rows in different units add up.
                available = available.add(AmountUnitUtils.convertAmt(row.getAmountUnit(), AmountUnit.ONE, rowAvailable));
            }
            Set<Long> rowIds = balanceRows.stream().map(ReportData::getId).collect(Collectors.toSet());
            // Every row in the balance set is reduced by what earlier params in the batch booked
            // on it.
            for (Long rowId : rowIds) {
                available = available.subtract(usedAmtMap.getOrDefault(rowId, BigDecimal.ZERO));
            }
            // Pre-occupies that this positive operation will release count as available, capped at
            // the amount: an amount of 100 with 150 releasable adds 100. Updates get no such
            // credit.
            available = available.add(opType.isPositiveOp() ? getReleasableAmt(param, rowIds).min(amt) : BigDecimal.ZERO);
            // An amount equal to the balance passes.
            if (amt.compareTo(available) > 0) {
                String msg = String.format(ResManager.loadKDString("单据“%1$s”占用体系“%2$s”计划科目“%3$s”的金额%4$s超出可用余额%5$s。",
                                "AbstractControlExecuteStrategy_2", "tmc-fpm-business"), billNo, system.getName(), subjectName,
                        amt.stripTrailingZeros().toPlainString(), available.setScale(2, RoundingMode.HALF_UP).toPlainString());
                addBalanceMessage(errList, intensity, msg);
            }
            // The amount is booked even when the check failed or only warned, and only on the
            // first controlled row, even under accumulate control.
            usedAmtMap.merge(rows.get(0).getId(), amt, BigDecimal::add);
        }
        // Rigid messages are joined by semicolons into one failure; flexible messages never fail
        // the check.
        return errList.isEmpty() ? ControlResult.success() : ControlResult.fail(String.join(";", errList));
    }

    private void addBalanceMessage(List<String> errList, ControlIntensityType intensity, String msg) {
        // Only rigid control collects an error; any other intensity just logs the message as a
        // warning.
        if (intensity == ControlIntensityType.RIGID) {
            errList.add(msg);
        } else {
            logger.warn("柔性控制，仅提示：{}", msg);
        }
    }

    /**
     * 本次会释放的、追溯链路上持有在这些计划数据上的预占金额
     */
    private BigDecimal getReleasableAmt(ControlExecuteParam param, Set<Long> rowIds) {
        // Sums the same pre-occupy holdings that processCurrentHoldingRecordIfNeed walks for
        // positive operations, limited to these rows and taken from a fresh sort where nothing is
        // consumed yet. It does not separate the bill's own pre-occupies from other bills'
        // pre-occupies.
        String key = param.getBillSystemKey();
        ControlTracePlanRecordSort sort = sortedExecuteRecord(controlContext.getControlTraceInfoMap()
                .getOrDefault(key, Collections.emptyList()), key);
        return getHoldingRecordList(sort, param, PlanExecuteOpType.PRE_OCCUPY_WRITE, null).stream()
                .filter(r -> rowIds.contains(r.getReportDataId()))
                .map(PlanExecuteRecord::getWithHoldingAmt)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /**
     * 累计控制：同一年内编报期间不晚于当前编报期间的各期，与受控数据主维度相同的计划数据
     */
    private List<ReportData> getAccumulateReportDataList(ControlExecuteParam param, List<ReportData> rows) {
        FundPlanSystem system = controlContext.getSystem(param.getSystemId());
        Dimension periodDim = system.getMainDimensionByDimType(DimensionType.PERIOD);
        ReportPeriodType reportPeriodType = system.getPeriodTypeByPeriodTypeId(param.getReportTypeId());
        PeriodMember current = periodDim == null ? null : periodDim.getDimMemberById(param.getReportPeriodId(), PeriodMember.class);
        // Without the current period member, its start date or the period type, only the
        // controlled rows are used.
        if (current == null || reportPeriodType == null || current.getStartDate() == null) {
            return rows;
        }
        DimMember top = getTopMember(current);
        // Keeps periods of the report's period type whose start date is not after the current one
        // and that share the current period's root in the period tree. For example, for the third
        // month this gives the first three months of that year.
        List<Object> periodIds = system.getPeriodMemberList(reportPeriodType).stream()
                .filter(p -> p.getStartDate() != null && !p.getStartDate().after(current.getStartDate()))
                .filter(p -> getTopMember(p) == top)
                .map(DimMember::getId)
                .collect(Collectors.toList());
        ReportData row = rows.get(0);
        List<Dimension> dimList = new ArrayList<>(8);
        List<List<Object>> valList = new ArrayList<>(8);
        // The query copies the first controlled row's main dimensions, drops its detail
        // dimensions, and replaces the period value with the list of collected periods.
        for (int i = 0; i < row.getDimList().size() && i < row.getDimValList().size(); i++) {
            TemplateDim templateDim = row.getDimList().get(i);
            Dimension dimension = system.getMainDimensionByDimensionId(templateDim.getDimensionId());
            if (dimension == null || templateDim.isDetailDim()) {
                continue;
            }
            dimList.add(dimension);
            valList.add(dimension.getDimType() == DimensionType.PERIOD ? periodIds : Collections.singletonList(row.getDimValList().get(i)));
        }
        // Only effective report data is queried, without source id entries.
        List<ReportData> periodRows = FpmServiceFactory.getBizService(IReportDataQueryService.class).queryReportDataForAllSystem(q -> {
            q.setDimIdList(dimList);
            q.setDimValList(valList);
            q.setEffectFlag(Boolean.TRUE);
            q.setNeedSourceIdEntry(false);
        });
        // When the subject has detail dimensions in the strategy, rows are narrowed to the first
        // controlled row's detail values; unlike getControlReportDataList, no bitmap pruning
        // happens here.
        Set<Long> detailDimIds = new DetailControlInfo(getControlStrategy(param)).getDetailDimIds(param.getSubjectId());
        if (EmptyUtil.isNoEmpty(detailDimIds)) {
            periodRows = periodRows.stream()
                    .filter(DimensionInfoHelper.getDetailFieldMatchFilter(DimensionInfoHelper.getDetailDimValueMap(row, detailDimIds)))
                    .collect(Collectors.toList());
        }
        // Controlled rows come first, followed by queried rows whose ids are not already among
        // them.
        List<ReportData> result = new ArrayList<>(rows);
        periodRows.stream().filter(rd -> rows.stream().noneMatch(r -> Objects.equals(r.getId(), rd.getId()))).forEach(result::add);
        return result;
    }

    /**
     * Follows parent links up to the root member.
     */
    private static DimMember getTopMember(DimMember member) {
        DimMember top = member;
        while (top.getParent() != null) {
            top = top.getParent();
        }
        return top;
    }

    protected String getMemberName(FundPlanSystem system, DimensionType dimType, Long memberId) {
        Dimension dimension = system.getMainDimensionByDimType(dimType);
        DimMember member = dimension == null ? null : dimension.getDimMemberById(memberId);
        // Falls back to the id as text ("null" for a null id) when the dimension or member is
        // missing, so messages always get a name.
        return member == null ? String.valueOf(memberId) : member.getName();
    }

    protected String getReportTypeName(FundPlanSystem system, Long reportTypeId) {
        ReportPeriodType reportPeriodType = system.getPeriodTypeByPeriodTypeId(reportTypeId);
        // Falls back to the report type id as text when the system has no matching period type.
        return reportPeriodType == null ? String.valueOf(reportTypeId) : reportPeriodType.getName();
    }
}
