/*
 * One control execution request logged for a business bill (or one entry row of it). A request
 * made from a bill carries only the bill's business information; the control execute manager
 * matches it to fund plan systems by the bill match rules and fills the plan side (system,
 * report type, dimension values and amount) on copies of it. A balance query may hand in
 * requests with the plan side already filled.
 */
package kd.tmc.fpm.business.mvc.service.dto;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.tmc.fpm.business.domain.model.control.BillBizInfo;

/**
 * The class is Serializable with default serialization, so every non-transient field value,
 * BillBizInfo included, has to be serializable when a request is serialized.
 */
public class ControlExcuteServiceLogParamDTO implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long id;
    private BillBizInfo billBizInfo;
    private Long matchRuleId;
    private Long systemId;
    private Long reportTypeId;
    private Long reportPeriodId;
    /**
     * dimensionIdList and dimValList are parallel lists: the value at index i belongs to the
     * dimension at index i. addDimVal keeps them aligned. When the lists are replaced through the
     * two setters, both need the same length and order.
     */
    private List<Long> dimensionIdList = new ArrayList<>(8);
    private List<Object> dimValList = new ArrayList<>(8);
    private BigDecimal amount;
    private Date executeDate;
    private Long originalRecordId;

    /**
     * 复制一份请求，计划侧信息另行填写
     */
    public ControlExcuteServiceLogParamDTO copy() {
        // billBizInfo, amount and executeDate are shared with the source, not copied. The two
        // dimension lists get new ArrayLists, so addDimVal on the copy leaves the source's lists
        // as they were; the list elements themselves are still shared.
        ControlExcuteServiceLogParamDTO copy = new ControlExcuteServiceLogParamDTO();
        copy.id = id;
        copy.billBizInfo = billBizInfo;
        copy.matchRuleId = matchRuleId;
        copy.systemId = systemId;
        copy.reportTypeId = reportTypeId;
        copy.reportPeriodId = reportPeriodId;
        copy.dimensionIdList = new ArrayList<>(dimensionIdList);
        copy.dimValList = new ArrayList<>(dimValList);
        copy.amount = amount;
        copy.executeDate = executeDate;
        copy.originalRecordId = originalRecordId;
        return copy;
    }

    /**
     * Appends one pair. Nothing is deduplicated, so a dimension added twice appears twice in both
     * lists.
     */
    public void addDimVal(Long dimensionId, Object value) {
        dimensionIdList.add(dimensionId);
        dimValList.add(value);
    }

    @Override
    public String toString() {
        // Leaves out id, matchRuleId, the period, the dimension ids, the execute date and the
        // original record id, so log lines built from it show only the bill, plan system, report
        // type, dimension values and amount.
        return "ControlExcuteServiceLogParamDTO{billBizInfo=" + billBizInfo + ", systemId=" + systemId + ", reportTypeId="
                + reportTypeId + ", dimValList=" + dimValList + ", amount=" + amount + "}";
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public BillBizInfo getBillBizInfo() {
        return billBizInfo;
    }

    public void setBillBizInfo(BillBizInfo billBizInfo) {
        this.billBizInfo = billBizInfo;
    }

    public Long getMatchRuleId() {
        return matchRuleId;
    }

    public void setMatchRuleId(Long matchRuleId) {
        this.matchRuleId = matchRuleId;
    }

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    public Long getReportTypeId() {
        return reportTypeId;
    }

    public void setReportTypeId(Long reportTypeId) {
        this.reportTypeId = reportTypeId;
    }

    public Long getReportPeriodId() {
        return reportPeriodId;
    }

    public void setReportPeriodId(Long reportPeriodId) {
        this.reportPeriodId = reportPeriodId;
    }

    public List<Long> getDimensionIdList() {
        // Returns the live list, so changes made through it alter this request but not any copy
        // made earlier.
        return dimensionIdList;
    }

    /**
     * Replaces the id list alone; dimValList must be kept to the same length and order.
     */
    public void setDimensionIdList(List<Long> dimensionIdList) {
        this.dimensionIdList = dimensionIdList;
    }

    public List<Object> getDimValList() {
        return dimValList;
    }

    public void setDimValList(List<Object> dimValList) {
        this.dimValList = dimValList;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public Date getExecuteDate() {
        return executeDate;
    }

    public void setExecuteDate(Date executeDate) {
        this.executeDate = executeDate;
    }

    public Long getOriginalRecordId() {
        return originalRecordId;
    }

    public void setOriginalRecordId(Long originalRecordId) {
        this.originalRecordId = originalRecordId;
    }
}
