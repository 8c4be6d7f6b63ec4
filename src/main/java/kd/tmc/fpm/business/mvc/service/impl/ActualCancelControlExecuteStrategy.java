/*
 * Builds the record changes that cancel an earlier actual occupation. Each cancel request produces
 * a new execution record that is linked to the record it cancels. The strategy then walks the
 * trace chain stored in the shared ControlContext. It marks the original record's release records
 * and derived related records as consumed, and adjusts their holding amounts. All changes build up
 * in one ControlUpdateInfo, which is completed once at the end and returned.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;
import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.ControlTraceInfo;
import kd.tmc.fpm.business.domain.model.control.ControlTracePlanRecordSort;
import kd.tmc.fpm.business.domain.model.control.ControlUpdateInfo;
import kd.tmc.fpm.business.domain.model.control.PlanExecuteRecord;
import kd.tmc.fpm.business.mvc.service.context.ControlContext;
import kd.tmc.fpm.business.mvc.service.params.ControlExecuteParam;

public class ActualCancelControlExecuteStrategy extends AbstractControlExecuteStrategy {

    public ActualCancelControlExecuteStrategy(ControlContext controlContext) {
        super(controlContext);
    }

    /**
     * A single ControlUpdateInfo gathers the results for every parameter in the context. Each
     * parameter is processed in list order, and the shared sort object tracks which records are
     * already consumed.
     */
    @Override
    public ControlUpdateInfo handleRecord() {
        List<ControlExecuteParam> controlExecuteParamList = controlContext.getControlExecuteParamList();
        // <单据id#体系id,List<ControlTraceInfo>>
        Map<String, List<ControlTraceInfo>> controlTraceInfoMap = controlContext.getControlTraceInfoMap();
        ControlUpdateInfo controlUpdateInfo = new ControlUpdateInfo();
        // This runs once, before any cancel record is created, against the same update info the
        // loop fills.
        controlStrategyDelegate.deleteErrorRecordIfNeed(controlUpdateInfo);
        for (ControlExecuteParam controlExecuteParam : controlExecuteParamList) {
            //先产生一条"取消实占"的执行记录，并关联原记录id
            PlanExecuteRecord cancelActualRecord = controlStrategyDelegate.createPlanExecuteRecord(controlExecuteParam);
            controlUpdateInfo.addSavePlanExecuteRecord(cancelActualRecord);
            BillBizInfo billBizInfo = controlExecuteParam.getBillBizInfo();
            // The key joins the bill id and the system id with "#". For example, bill 100 in
            // system 7 gives "100#7", which matches the map's key format.
            String key = String.join("#", billBizInfo.getBillId().toString(), controlExecuteParam.getSystemId().toString());
            // If the key is absent, an empty list is used instead of null, so sorting and the
            // later lookups run on no trace records.
            List<ControlTraceInfo> traceInfoList = controlTraceInfoMap.getOrDefault(key, Collections.emptyList());
            //根据追溯链路对执行记录排序
            ControlTracePlanRecordSort controlTracePlanRecordSort = controlStrategyDelegate.sortedExecuteRecord(traceInfoList, key);
            //预处理当前持有记录
            controlStrategyDelegate.processCurrentHoldingRecordIfNeed(controlUpdateInfo, controlTracePlanRecordSort, controlExecuteParam);
            PlanExecuteRecord originalPlanExecuteRecord = controlExecuteParam.getOriginalPlanExecuteRecord();
            //处理原始记录的释放记录及派生关联记录
            doProcessOriginalRecordReleaseRecordIfNeed(billBizInfo,controlTracePlanRecordSort, originalPlanExecuteRecord);
            // The link to the original is set only after processing. The cancel record was already
            // added to the save list, so this sets the id on that same object.
            cancelActualRecord.setOriginalRecordId(originalPlanExecuteRecord.getId());
        }
        // This is called once after all parameters, so it sees every record gathered by the loop.
        controlStrategyDelegate.fillCompleteControlUpdateInfo(controlUpdateInfo);
        return controlUpdateInfo;
    }

    /**
     * There are two passes over the trace sort. First come the release records tied to the
     * original id and bill, then the derived records tied to the original id. Every record touched
     * is marked consumed and its holding amount is updated.
     */
    private void doProcessOriginalRecordReleaseRecordIfNeed(BillBizInfo billBizInfo, ControlTracePlanRecordSort controlTracePlanRecordSort, PlanExecuteRecord originalPlanExecuteRecord) {
        //获取原始记录对应的释放记录
        List<PlanExecuteRecord> originalRecordReleaseRecordList =
                controlTracePlanRecordSort.getRecordListByOriginalRecordId(originalPlanExecuteRecord.getId(), billBizInfo);
        for (PlanExecuteRecord originalRecordReleaseRecord : originalRecordReleaseRecordList) {
            controlTracePlanRecordSort.markConsumed(originalRecordReleaseRecord);
            PlanExecuteOpType executeOpType = originalRecordReleaseRecord.getExecuteOpType();
            //非释放类操作时取反
            boolean releaseNegate = !controlStrategyDelegate.isRelease(executeOpType);
            boolean occupy = controlStrategyDelegate.isOccupy(executeOpType);
            controlStrategyDelegate.updateWithHoldingAmt(originalRecordReleaseRecord, releaseNegate, occupy);
        }
        List<PlanExecuteRecord> relateRecordList = controlTracePlanRecordSort.getRecordListByRelateRecordId(originalPlanExecuteRecord.getId());
        // An empty or missing related list ends the method after logging. The release records
        // above have already been handled by then.
        if (EmptyUtil.isEmpty(relateRecordList)) {
            logger.info("当前待取消记录：{},没有对应的派生关联记录", originalPlanExecuteRecord);
            return;
        }
        // Each derived record gets the same flag rules as the release loop. Here it is marked
        // consumed after its flags are computed, and before its amount is updated.
        for (PlanExecuteRecord relateRecord : relateRecordList) {
            PlanExecuteOpType executeOpType = relateRecord.getExecuteOpType();
            boolean releaseNegate = !controlStrategyDelegate.isRelease(executeOpType);
            boolean occupy = controlStrategyDelegate.isOccupy(executeOpType);
            controlTracePlanRecordSort.markConsumed(relateRecord);
            controlStrategyDelegate.updateWithHoldingAmt(relateRecord, releaseNegate, occupy);
        }
    }
}
