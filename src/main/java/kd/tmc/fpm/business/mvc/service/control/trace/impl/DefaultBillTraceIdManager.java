/*
 * Gives each bill its control trace id. A bill that already has one keeps it; a new bill takes
 * the trace id of its nearest upstream bill (by the bill tracking links), so that its execution
 * joins the upstream chain; otherwise it starts a new chain. The registered break strategies then
 * run in order and may move bills onto new trace ids.
 */
package kd.tmc.fpm.business.mvc.service.control.trace.impl;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.BillControlTraceIdInfo;
import kd.tmc.fpm.business.domain.model.control.ControlBOTPInfo;
import kd.tmc.fpm.business.domain.model.control.ControlTraceIdInfo;
import kd.tmc.fpm.business.helper.ControlBOTPHelper;
import kd.tmc.fpm.business.mvc.repository.IControlRepository;
import kd.tmc.fpm.business.mvc.service.context.ControlContext;
import kd.tmc.fpm.business.mvc.service.control.trace.IBillTraceIdManager;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.common.utils.GlobalIdUtil;

/**
 * Turns the bill list into a trace id info in two phases: first every bill gets an id, then every
 * registered strategy runs over the full list.
 */
public class DefaultBillTraceIdManager implements IBillTraceIdManager {

    private static final Log logger = LogFactory.getLog(DefaultBillTraceIdManager.class);

    private final ControlContext controlContext;

    /**
     * Strategies run in registration order, so an earlier strategy's break, which clears
     * existRecord, affects what the later ones see.
     */
    private final List<AbstractControlStrategy> controlTraceStrategyList = new ArrayList<>(4);

    public DefaultBillTraceIdManager(ControlContext controlContext) {
        this.controlContext = controlContext;
    }

    /**
     * Returns this so that registrations can be chained.
     */
    @Override
    public DefaultBillTraceIdManager addControlTraceStrategy(AbstractControlStrategy controlTraceStrategy) {
        controlTraceStrategyList.add(controlTraceStrategy);
        return this;
    }

    @Override
    public ControlTraceIdInfo getControlTraceIdInfo(List<BillBizInfo> bizBillList) {
        IControlRepository controlRepository = FpmServiceFactory.getBizService(IControlRepository.class);
        // Duplicate bill ids are merged, keeping the first occurrence. The values come from a hash
        // map, so the resulting order is not the input order.
        List<BillBizInfo> billList = new ArrayList<>(bizBillList.stream()
                .collect(Collectors.toMap(BillBizInfo::getBillId, Function.identity(), (a, b) -> a)).values());
        ControlTraceIdInfo controlTraceIdInfo = new ControlTraceIdInfo();
        Set<Long> billIds = billList.stream().map(BillBizInfo::getBillId).collect(Collectors.toSet());
        // Existing trace rows for all bills are loaded in one query.
        Map<Long, BillControlTraceIdInfo> existMap = loadTraceIdInfo(controlRepository, billIds);
        for (BillBizInfo bill : billList) {
            BillControlTraceIdInfo exist = existMap.get(bill.getBillId());
            if (exist != null) {
                // The existing row id is remembered in the context, so a later break by a strategy
                // reuses this row instead of creating another one.
                controlContext.getBillTraceRecordIdMap().put(bill.getBillId(), exist.getId());
                controlTraceIdInfo.getBillControlTraceIdMap().put(bill.getBillId(), exist.getControlTraceId());
                continue;
            }
            // The upstream lookup runs once per bill that has no trace row yet, each time with its
            // own queries.
            Long upperTraceId = getUpperControlTraceId(controlRepository, bill);
            Long traceId = upperTraceId == null ? GlobalIdUtil.genGlobalLongId() : upperTraceId;
            logger.info("业务单据：{}，{}追溯id：{}", bill.getBillNo(), upperTraceId == null ? "新建" : "沿用上游单据的", traceId);
            // A new record id is generated for each bill without a trace row; the trace id is
            // either inherited or new.
            controlTraceIdInfo.putNewControlTraceId(bill, GlobalIdUtil.genGlobalLongId(), traceId);
        }
        // Strategies run only after every bill has an id, so each strategy sees the full mapping.
        for (AbstractControlStrategy controlTraceStrategy : controlTraceStrategyList) {
            controlTraceStrategy.processControlTraceIds(billList, controlTraceIdInfo);
        }
        return controlTraceIdInfo;
    }

    /**
     * 最近一层（层级最小）已有追溯id的上游单据的追溯id
     */
    private Long getUpperControlTraceId(IControlRepository controlRepository, BillBizInfo bill) {
        // Upstream bills found through the bill tracking links, each with its distance as its
        // level.
        List<ControlBOTPInfo> upperBills = ControlBOTPHelper.findUpBill(bill.getEntityType(), bill.getBillId());
        if (upperBills.isEmpty()) {
            return null;
        }
        // Trace rows for all upstream bills are loaded in one query.
        Map<Long, BillControlTraceIdInfo> upperTraceMap = loadTraceIdInfo(controlRepository,
                upperBills.stream().map(ControlBOTPInfo::getId).collect(Collectors.toSet()));
        // The nearest level with a trace row wins. For example, if the level-1 bill has no row and
        // a level-2 bill has trace 7, the result is 7; if no upstream bill has a row, the result
        // is null.
        return upperBills.stream()
                .sorted(Comparator.comparingInt(ControlBOTPInfo::getLevel))
                .map(upper -> upperTraceMap.get(upper.getId()))
                .filter(Objects::nonNull)
                .map(BillControlTraceIdInfo::getControlTraceId)
                .findFirst()
                .orElse(null);
    }

    /**
     * Keyed by business bill id; if one bill has several rows, the first one returned is kept.
     */
    private Map<Long, BillControlTraceIdInfo> loadTraceIdInfo(IControlRepository controlRepository, Set<Long> billIds) {
        return controlRepository.loadBillControlTraceIdInfo(billIds).stream()
                .collect(Collectors.toMap(BillControlTraceIdInfo::getBusinessBillId, Function.identity(), (a, b) -> a));
    }
}
