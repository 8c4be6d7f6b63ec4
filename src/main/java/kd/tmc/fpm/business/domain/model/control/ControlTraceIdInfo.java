/*
 * The control trace ids of a batch of bills: a map from bill id to trace id, plus the
 * BillControlTraceIdInfo rows for trace ids newly given out, which control execution saves.
 * putNewControlTraceId sets a bill's trace id and queues its row.
 */
package kd.tmc.fpm.business.domain.model.control;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 一批单据的控制追溯id：单据id到追溯id，及新分配而待保存的追溯记录
 */
public class ControlTraceIdInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private Map<Long,Long> billControlTraceIdMap = new HashMap<>(8);
    private List<BillControlTraceIdInfo> saveBillControlTraceIdInfoList = new ArrayList<>(4);

    public Long getControlTraceId(Long billId) {
        return billControlTraceIdMap.get(billId);
    }

    /**
     * 给单据分配新的追溯id，并记下待保存的追溯记录
     */
    public void putNewControlTraceId(BillBizInfo billBizInfo, Long recordId, Long controlTraceId) {
        billControlTraceIdMap.put(billBizInfo.getBillId(), controlTraceId);
        saveBillControlTraceIdInfoList.add(new BillControlTraceIdInfo(recordId, billBizInfo.getBillId(), billBizInfo.getEntityType(), controlTraceId));
    }

    public Map<Long,Long> getBillControlTraceIdMap() {
        return billControlTraceIdMap;
    }

    public void setBillControlTraceIdMap(Map<Long,Long> billControlTraceIdMap) {
        this.billControlTraceIdMap = billControlTraceIdMap;
    }

    public List<BillControlTraceIdInfo> getSaveBillControlTraceIdInfoList() {
        return saveBillControlTraceIdInfoList;
    }

    public void setSaveBillControlTraceIdInfoList(List<BillControlTraceIdInfo> saveBillControlTraceIdInfoList) {
        this.saveBillControlTraceIdInfoList = saveBillControlTraceIdInfoList;
    }
}

