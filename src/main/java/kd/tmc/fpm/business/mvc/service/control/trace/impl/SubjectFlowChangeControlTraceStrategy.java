/*
 * For each business bill, checks whether the current parameters carry subject flow types that the
 * earlier trace-break record lacked, and if so gives that bill a new control trace id. It reads
 * billControlTraceBroke and paramBillControlTraceBroke, which are inherited from
 * AbstractControlStrategy and keyed by bill id.
 */
package kd.tmc.fpm.business.mvc.service.control.trace.impl;

import java.util.Iterator;
import java.util.List;

import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.ControlTraceIdInfo;
import kd.tmc.fpm.business.domain.model.trace.ControlTraceBroke;

/**
 * @Description: 追溯id断开策略-控制要素之科目流向, 若控制要素之科目流向改变，则调用该策略，以断开追溯Id
 */
public class SubjectFlowChangeControlTraceStrategy extends AbstractControlStrategy {
    public SubjectFlowChangeControlTraceStrategy(AbstractControlStrategy abstractControlStrategy) {
        super(abstractControlStrategy);
    }

    @Override
    protected void doProcessControlTraceIds(List<BillBizInfo> bizBillList, ControlTraceIdInfo controlTraceIdInfo) {
        // The iterator only reads the list and never removes anything, so bills with no change
        // keep their existing trace id.
        for(Iterator<BillBizInfo> iterator = bizBillList.iterator(); iterator.hasNext();){
            BillBizInfo billBizInfo = iterator.next();
            if(subjectFlowHasChanged(billBizInfo)){
                setNewControlTraceId(billBizInfo, controlTraceIdInfo);
            }
        }
    }

    /**
     * 判断科目流向是否发生影响
     * @param billBizInfo
     * @return
     */
    private boolean subjectFlowHasChanged(BillBizInfo billBizInfo) {
        Long billId = billBizInfo.getBillId();
        ControlTraceBroke preControlTraceBroke = billControlTraceBroke.get(billId);
        // With no earlier record there is nothing to compare against, so the trace id is kept.
        if(!preControlTraceBroke.isExistRecord()){
            return false;
        }
        ControlTraceBroke controlTraceBroke = paramBillControlTraceBroke.get(billId);

        // step01 校验科目流向是否发生影响
        // step01.1 没有多余的流向, 则不影响
        if(preControlTraceBroke.getFlowTypes().containsAll(controlTraceBroke.getFlowTypes())){
            return false;
        }

        logger.info("业务单据：{}，科目流向：{}，发生了改变：{}", billBizInfo.getBillNo(), preControlTraceBroke.getFlowTypes(), controlTraceBroke.getFlowTypes());
        return true;
    }
}
