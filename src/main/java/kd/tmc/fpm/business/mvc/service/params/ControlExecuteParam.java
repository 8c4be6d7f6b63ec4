/*
 * The working form of one control execution request: the bill, the fund plan system and report
 * type it is controlled in, its dimension values and amount, and what the execute strategies fill
 * in on the way (the bill as a report data row, the matched plan rows, the record it acts on and
 * the record it produces).
 */
package kd.tmc.fpm.business.mvc.service.params;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.PlanExecuteRecord;
import kd.tmc.fpm.business.domain.model.index.BitMap;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.common.bean.DimensionInfoBean;

/**
 * A mutable bean passed between execute strategies. Its lists, amount, dimension bean and bit map
 * start non-null, so readers can use them without a null check unless a setter has stored null.
 */
public class ControlExecuteParam implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long id;
    private BillBizInfo billBizInfo;
    private Long systemId;
    private Long reportTypeId;
    private Long reportOrgId;
    private Long subjectId;
    private Long reportPeriodId;
    /**
     * Starts as an empty bean, not null.
     */
    private DimensionInfoBean dimensionInfoBean = new DimensionInfoBean();
    /**
     * Starts at zero, not null.
     */
    private BigDecimal amount = BigDecimal.ZERO;
    private Date executeDate;
    private Long originalRecordId;
    private Long controlTraceId;
    private PlanExecuteRecord originalPlanExecuteRecord;
    private PlanExecuteRecord planExecuteRecord;
    private ReportData reportData;
    /**
     * These three lists are combined, in this order, by getAllMatchedReportDataList.
     */
    private List<ReportData> matchedReportDataList = new ArrayList<>(4);
    private List<ReportData> matchedSameReportDataList = new ArrayList<>(4);
    private List<ReportData> optionalMaybeNeedReportDataList = new ArrayList<>(4);
    /**
     * Starts empty rather than null, and the getter returns this same instance.
     */
    private BitMap<Long, Long> detailDimBitMap = new BitMap<>();


    /**
     * 业务单据在该体系下的键：单据id#体系id
     */
    public String getBillSystemKey() {
        // Joins the bill id and the system id with '#', so bill 1001 in system 7 gives "1001#7".
        // billBizInfo must be set, and a null systemId shows as "null".
        return String.join("#", String.valueOf(billBizInfo.getBillId()), String.valueOf(systemId));
    }

    /**
     * 匹配到的全部计划数据（去重前）
     */
    public List<ReportData> getAllMatchedReportDataList() {
        // Builds a new list on each call in the order matched, same, optional, with duplicates
        // kept. Changing the returned list does not change the fields, though the ReportData
        // objects are shared. None of the three fields may be null here.
        List<ReportData> list = new ArrayList<>(matchedReportDataList);
        list.addAll(matchedSameReportDataList);
        list.addAll(optionalMaybeNeedReportDataList);
        return list;
    }

    @Override
    public String toString() {
        // Leaves out the id, the execute date, the record ids, the records and the data lists.
        return "ControlExecuteParam{billBizInfo=" + billBizInfo + ", systemId=" + systemId + ", reportTypeId=" + reportTypeId
                + ", reportOrgId=" + reportOrgId + ", subjectId=" + subjectId + ", dims=" + dimensionInfoBean + ", amount=" + amount + "}";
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

    public Long getReportOrgId() {
        return reportOrgId;
    }

    public void setReportOrgId(Long reportOrgId) {
        this.reportOrgId = reportOrgId;
    }

    public Long getSubjectId() {
        return subjectId;
    }

    public void setSubjectId(Long subjectId) {
        this.subjectId = subjectId;
    }

    public Long getReportPeriodId() {
        return reportPeriodId;
    }

    public void setReportPeriodId(Long reportPeriodId) {
        this.reportPeriodId = reportPeriodId;
    }

    public DimensionInfoBean getDimensionInfoBean() {
        return dimensionInfoBean;
    }

    public void setDimensionInfoBean(DimensionInfoBean dimensionInfoBean) {
        // Stores whatever is passed, so null here replaces the empty default.
        this.dimensionInfoBean = dimensionInfoBean;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        // Null here replaces the zero default.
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

    public Long getControlTraceId() {
        return controlTraceId;
    }

    public void setControlTraceId(Long controlTraceId) {
        this.controlTraceId = controlTraceId;
    }

    public PlanExecuteRecord getOriginalPlanExecuteRecord() {
        return originalPlanExecuteRecord;
    }

    public void setOriginalPlanExecuteRecord(PlanExecuteRecord originalPlanExecuteRecord) {
        this.originalPlanExecuteRecord = originalPlanExecuteRecord;
    }

    public PlanExecuteRecord getPlanExecuteRecord() {
        return planExecuteRecord;
    }

    public void setPlanExecuteRecord(PlanExecuteRecord planExecuteRecord) {
        this.planExecuteRecord = planExecuteRecord;
    }

    public ReportData getReportData() {
        return reportData;
    }

    public void setReportData(ReportData reportData) {
        this.reportData = reportData;
    }

    public List<ReportData> getMatchedReportDataList() {
        // Returns the live list, so adding to it changes this param.
        return matchedReportDataList;
    }

    public void setMatchedReportDataList(List<ReportData> matchedReportDataList) {
        // The list is stored as passed, not copied, so later changes by the caller show here. A
        // null value replaces the empty default.
        this.matchedReportDataList = matchedReportDataList;
    }

    public List<ReportData> getMatchedSameReportDataList() {
        return matchedSameReportDataList;
    }

    public void setMatchedSameReportDataList(List<ReportData> matchedSameReportDataList) {
        // Stored as passed, like the other list setters.
        this.matchedSameReportDataList = matchedSameReportDataList;
    }

    public List<ReportData> getOptionalMaybeNeedReportDataList() {
        return optionalMaybeNeedReportDataList;
    }

    public void setOptionalMaybeNeedReportDataList(List<ReportData> optionalMaybeNeedReportDataList) {
        this.optionalMaybeNeedReportDataList = optionalMaybeNeedReportDataList;
    }

    public BitMap<Long, Long> getDetailDimBitMap() {
        return detailDimBitMap;
    }

    public void setDetailDimBitMap(BitMap<Long, Long> detailDimBitMap) {
        // Replaces the default map; earlier holders of the old one no longer see changes.
        this.detailDimBitMap = detailDimBitMap;
    }
}
