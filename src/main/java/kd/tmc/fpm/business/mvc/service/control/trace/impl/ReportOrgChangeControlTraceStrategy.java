/*
 * Trace break strategy by report org: a bill whose report orgs are not all among those already
 * recorded on its trace gets a new control trace id.
 */
package kd.tmc.fpm.business.mvc.service.control.trace.impl;

import java.util.List;

import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.ControlTraceIdInfo;
import kd.tmc.fpm.business.domain.model.trace.ControlTraceBroke;

/**
 * @Description: 追溯id断开策略-编报主体, 若单据的编报主体不在原追溯链路已有记录的编报主体内，则断开追溯Id
 */
public class ReportOrgChangeControlTraceStrategy extends AbstractControlStrategy {

    /**
     * Takes the strategy it wraps, and passes it to AbstractControlStrategy unchanged.
     */
    public ReportOrgChangeControlTraceStrategy(AbstractControlStrategy abstractControlStrategy) {
        super(abstractControlStrategy);
    }

    @Override
    protected void doProcessControlTraceIds(List<BillBizInfo> bizBillList, ControlTraceIdInfo controlTraceIdInfo) {
        for (BillBizInfo billBizInfo : bizBillList) {
            // A bill whose report orgs are unchanged keeps the trace id it already has; only a
            // changed bill gets a new id from controlTraceIdInfo.
            if (reportOrgHasChanged(billBizInfo)) {
                setNewControlTraceId(billBizInfo, controlTraceIdInfo);
            }
        }
    }

    /**
     * Compares the report orgs recorded on the bill's earlier trace (billControlTraceBroke) with
     * those of the current request (paramBillControlTraceBroke). Both maps are read by bill id and
     * dereferenced without a null check, so each needs an entry for every bill passed in.
     */
    private boolean reportOrgHasChanged(BillBizInfo billBizInfo) {
        Long billId = billBizInfo.getBillId();
        ControlTraceBroke preControlTraceBroke = billControlTraceBroke.get(billId);
        // With no earlier record there is nothing to compare against, so the trace is kept.
        if (!preControlTraceBroke.isExistRecord()) {
            return false;
        }
        ControlTraceBroke controlTraceBroke = paramBillControlTraceBroke.get(billId);
        // This is a subset test, not an equality test. Recorded {A, B} with current {A} keeps the
        // trace; current {A, C} breaks it.
        if (preControlTraceBroke.getReportOrgIds().containsAll(controlTraceBroke.getReportOrgIds())) {
            return false;
        }
        logger.info("业务单据：{}，编报主体：{}，发生了改变：{}", billBizInfo.getBillNo(), preControlTraceBroke.getReportOrgIds(), controlTraceBroke.getReportOrgIds());
        return true;
    }
}
