/*
 * One link of a control trace chain: one bill, under one trace id and system, with its plan
 * execution records and its level on the chain. ControlExecuteManager builds one chain per trace id
 * and system, a link per bill, ordered by the bills' earliest execution time.
 */
package kd.tmc.fpm.business.domain.model.control;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 控制追溯链路上的一环：一张单据在一个追溯id下的执行记录
 */
public class ControlTraceInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long controlTraceId;
    private Long systemId;
    private BillBizInfo billBizInfo;
    private int level;
    private List<PlanExecuteRecord> planExecuteRecordList = new ArrayList<>(4);

    public Long getControlTraceId() {
        return controlTraceId;
    }

    public void setControlTraceId(Long controlTraceId) {
        this.controlTraceId = controlTraceId;
    }

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    public BillBizInfo getBillBizInfo() {
        return billBizInfo;
    }

    public void setBillBizInfo(BillBizInfo billBizInfo) {
        this.billBizInfo = billBizInfo;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public List<PlanExecuteRecord> getPlanExecuteRecordList() {
        return planExecuteRecordList;
    }

    public void setPlanExecuteRecordList(List<PlanExecuteRecord> planExecuteRecordList) {
        this.planExecuteRecordList = planExecuteRecordList;
    }
}

