/*
 * Trace break strategy by amount sign: a bill whose amount sign is not among the signs already
 * recorded on its trace gets a new control trace id.
 */
package kd.tmc.fpm.business.mvc.service.control.trace.impl;

import java.util.List;

import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.ControlTraceIdInfo;
import kd.tmc.fpm.business.domain.model.trace.ControlTraceBroke;

/**
 * @Description: 追溯id断开策略-金额方向, 若单据金额与原追溯链路已有记录的金额方向相反，则断开追溯Id
 */
public class AmountOppositeControlTraceStrategy extends AbstractControlStrategy {

    /**
     * Pass the first strategy of the chain so that the element maps are shared rather than loaded
     * again.
     */
    public AmountOppositeControlTraceStrategy(AbstractControlStrategy abstractControlStrategy) {
        super(abstractControlStrategy);
    }

    @Override
    protected void doProcessControlTraceIds(List<BillBizInfo> bizBillList, ControlTraceIdInfo controlTraceIdInfo) {
        // Bills are checked one by one, and each change to the trace id is written straight into
        // the shared info.
        for (BillBizInfo billBizInfo : bizBillList) {
            if (amountIsOpposite(billBizInfo)) {
                setNewControlTraceId(billBizInfo, controlTraceIdInfo);
            }
        }
    }

    /**
     * A bill breaks only when this run carries an amount sign not already on its trace. For
     * example, earlier positive records of 100 and 50 give {1} and a parameter of -30 gives {-1},
     * which is not contained, so the bill breaks.
     */
    private boolean amountIsOpposite(BillBizInfo billBizInfo) {
        Long billId = billBizInfo.getBillId();
        // Never null here, because processControlTraceIds only passes bills that have an entry in
        // both maps.
        ControlTraceBroke preControlTraceBroke = billControlTraceBroke.get(billId);
        // 没有已有记录或已有记录没有金额方向时，无从比较
        if (!preControlTraceBroke.isExistRecord() || preControlTraceBroke.getAmountSigns().isEmpty()) {
            return false;
        }
        ControlTraceBroke controlTraceBroke = paramBillControlTraceBroke.get(billId);
        // If every parameter amount is zero, the parameter sign set is empty; containsAll of an
        // empty set is true, so there is no break.
        if (preControlTraceBroke.getAmountSigns().containsAll(controlTraceBroke.getAmountSigns())) {
            return false;
        }
        logger.info("业务单据：{}，金额方向：{}，变为：{}", billBizInfo.getBillNo(), preControlTraceBroke.getAmountSigns(), controlTraceBroke.getAmountSigns());
        return true;
    }
}
