/*
 * An income/expense collection bill (fpm_inoutcollect): a planned receipt or payment with its org,
 * direction, amounts, dates, source bill and apply status, and the InoutReportRelation entry rows
 * that link it to the plan reports using it. The save service keeps those links and the apply
 * status in line with report saves, deletes and audits.
 */
package kd.tmc.fpm.business.domain.model.inoutpool;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.tmc.fpm.business.domain.enums.ApplyStatus;
import kd.tmc.fpm.business.domain.enums.ApprovalStatus;
import kd.tmc.fpm.business.domain.enums.BillStatus;
import kd.tmc.fpm.business.domain.enums.BusinessType;
import kd.tmc.fpm.business.domain.enums.DataSourceType;
import kd.tmc.fpm.business.domain.enums.InoutDirectionType;
import kd.tmc.fpm.business.domain.enums.OpUserType;

/**
 * 收支计划归集单（fpm_inoutcollect）及其关联的计划编制表
 */
public class InoutCollect implements Serializable {
    /**
     * Set explicitly so the serialized form does not rest on the default that the compiler
     * computes, which shifts with most edits to the class; change it only when the fields change
     * in an incompatible way.
     */
    private static final long serialVersionUID = 1L;

    /**
     * A nullable wrapper that is null until set, unlike abandonStatus, which is a primitive.
     */
    private Long id;
    private String number;
    private BusinessType businessType;
    private Long applyOrgId;
    private Long applyUserId;
    /**
     * Date is mutable and the getter returns this same object, so changing the returned Date
     * changes the bill; pass a new Date to the setter instead. The same holds for expectDate,
     * currentPlanDate and createTime, and for referPlanDate on each relation row.
     */
    private Date createDate;
    /**
     * The three status fields are independent here: no setter touches another, and nothing in this
     * class checks billStatus, approvalStatus and applyStatus against each other.
     */
    private BillStatus billStatus;
    private ApprovalStatus approvalStatus;
    private ApplyStatus applyStatus;
    private String remark;
    private DataSourceType dataSourceType;
    /**
     * sourceBill, sourceBillNumber, sourceBillId and sourceBillEntryId are each stored as given;
     * none is derived from or checked against another.
     */
    private String sourceBill;
    private String sourceBillNumber;
    private Long sourceBillId;
    private Long sourceBillEntryId;
    /**
     * A primitive, so a new bill reads false here, never null.
     */
    private boolean abandonStatus;
    private String abandonReason;
    /**
     * The bill's own batch number; each InoutReportRelation row has a separate batchNo, and
     * nothing in this class copies one to the other.
     */
    private String batchNo;
    private Long fundOrgId;
    private InoutDirectionType inoutDirectionType;
    private Long fundPurposeId;
    private Long feeProjectId;
    private Long settleTypeId;
    private OpUserType opUserType;
    /**
     * Holds a Long, not text; it is stored as given next to opUserType, with no check between the
     * two.
     */
    private Long opUserName;
    /**
     * The BigDecimal amounts carry no currency of their own, so this id is the only currency the
     * bill holds for them.
     */
    private Long currencyId;
    /**
     * No order is enforced between the dates: currentPlanDate may fall before, on or after
     * expectDate.
     */
    private Date expectDate;
    private Date currentPlanDate;
    /**
     * The four BigDecimal amounts start as null, not zero, so code that adds or compares them has
     * to handle null first. BigDecimal.equals also counts scale, so 1.0 and 1.00 are not equal
     * while compareTo returns 0.
     */
    private BigDecimal expectCashAmount;
    /**
     * No rule here ties currentPlanAmount to expectCashAmount or to the core bill amounts; a plan
     * of 80 against an expected 100 is stored as given.
     */
    private BigDecimal currentPlanAmount;
    private BigDecimal coreBillSumAmount;
    private BigDecimal coreBillRemainCashAmt;
    private String contractNo;
    private String contractName;
    private Long projectId;
    private Long createId;
    private Date createTime;
    /**
     * Starts as an empty list with room for four rows, so the getter of a new bill returns a list,
     * not null; only setInoutReportRelationList can put null here.
     */
    private List<InoutReportRelation> inoutReportRelationList = new ArrayList<>(4);

    /**
     * 归集单关联的计划编制表（分录entryentity）
     */
    public static class InoutReportRelation implements Serializable {
        /**
         * The row class needs its own serialization because serializing the bill also serializes
         * every row in its list, and a row class that was not Serializable would make that fail
         * with NotSerializableException.
         */
        private static final long serialVersionUID = 1L;

        /**
         * The row's own id, distinct from the bill's id; the nested class is static, so a row
         * holds no reference back to the bill that lists it.
         */
        private Long id;
        private String batchNo;
        /**
         * The planReport text and planReportId are set separately and are never checked against
         * each other here.
         */
        private String planReport;
        private Long planReportId;
        /**
         * bodySysId, reportTypeId, reportOrgId and reportPeriodId are plain Long ids that stay
         * null until set.
         */
        private Long bodySysId;
        private Long reportTypeId;
        private Long reportOrgId;
        private Long reportPeriodId;
        private Date referPlanDate;
        /**
         * Null until set; this class never sums the rows' amounts or compares them with the bill's
         * currentPlanAmount.
         */
        private BigDecimal referPlanAmount;

        public Long getId() {
            return id;
        }

        public void setId(Long id) {
            this.id = id;
        }

        public String getBatchNo() {
            return batchNo;
        }

        public void setBatchNo(String batchNo) {
            this.batchNo = batchNo;
        }

        public String getPlanReport() {
            return planReport;
        }

        public void setPlanReport(String planReport) {
            this.planReport = planReport;
        }

        public Long getPlanReportId() {
            return planReportId;
        }

        public void setPlanReportId(Long planReportId) {
            this.planReportId = planReportId;
        }

        public Long getBodySysId() {
            return bodySysId;
        }

        public void setBodySysId(Long bodySysId) {
            this.bodySysId = bodySysId;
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

        public Long getReportPeriodId() {
            return reportPeriodId;
        }

        public void setReportPeriodId(Long reportPeriodId) {
            this.reportPeriodId = reportPeriodId;
        }

        public Date getReferPlanDate() {
            return referPlanDate;
        }

        public void setReferPlanDate(Date referPlanDate) {
            this.referPlanDate = referPlanDate;
        }

        public BigDecimal getReferPlanAmount() {
            return referPlanAmount;
        }

        public void setReferPlanAmount(BigDecimal referPlanAmount) {
            this.referPlanAmount = referPlanAmount;
        }
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public BusinessType getBusinessType() {
        return businessType;
    }

    public void setBusinessType(BusinessType businessType) {
        this.businessType = businessType;
    }

    public Long getApplyOrgId() {
        return applyOrgId;
    }

    public void setApplyOrgId(Long applyOrgId) {
        this.applyOrgId = applyOrgId;
    }

    public Long getApplyUserId() {
        return applyUserId;
    }

    public void setApplyUserId(Long applyUserId) {
        this.applyUserId = applyUserId;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public BillStatus getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(BillStatus billStatus) {
        this.billStatus = billStatus;
    }

    public ApprovalStatus getApprovalStatus() {
        return approvalStatus;
    }

    public void setApprovalStatus(ApprovalStatus approvalStatus) {
        this.approvalStatus = approvalStatus;
    }

    public ApplyStatus getApplyStatus() {
        return applyStatus;
    }

    public void setApplyStatus(ApplyStatus applyStatus) {
        this.applyStatus = applyStatus;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public DataSourceType getDataSourceType() {
        return dataSourceType;
    }

    public void setDataSourceType(DataSourceType dataSourceType) {
        this.dataSourceType = dataSourceType;
    }

    public String getSourceBill() {
        return sourceBill;
    }

    public void setSourceBill(String sourceBill) {
        this.sourceBill = sourceBill;
    }

    public String getSourceBillNumber() {
        return sourceBillNumber;
    }

    public void setSourceBillNumber(String sourceBillNumber) {
        this.sourceBillNumber = sourceBillNumber;
    }

    public Long getSourceBillId() {
        return sourceBillId;
    }

    public void setSourceBillId(Long sourceBillId) {
        this.sourceBillId = sourceBillId;
    }

    public Long getSourceBillEntryId() {
        return sourceBillEntryId;
    }

    public void setSourceBillEntryId(Long sourceBillEntryId) {
        this.sourceBillEntryId = sourceBillEntryId;
    }

    public boolean isAbandonStatus() {
        return abandonStatus;
    }

    /**
     * Writes only the flag, so an earlier abandonReason stays in place when the flag is set back
     * to false.
     */
    public void setAbandonStatus(boolean abandonStatus) {
        this.abandonStatus = abandonStatus;
    }

    public String getAbandonReason() {
        return abandonReason;
    }

    public void setAbandonReason(String abandonReason) {
        this.abandonReason = abandonReason;
    }

    public String getBatchNo() {
        return batchNo;
    }

    public void setBatchNo(String batchNo) {
        this.batchNo = batchNo;
    }

    public Long getFundOrgId() {
        return fundOrgId;
    }

    public void setFundOrgId(Long fundOrgId) {
        this.fundOrgId = fundOrgId;
    }

    public InoutDirectionType getInoutDirectionType() {
        return inoutDirectionType;
    }

    public void setInoutDirectionType(InoutDirectionType inoutDirectionType) {
        this.inoutDirectionType = inoutDirectionType;
    }

    public Long getFundPurposeId() {
        return fundPurposeId;
    }

    public void setFundPurposeId(Long fundPurposeId) {
        this.fundPurposeId = fundPurposeId;
    }

    public Long getFeeProjectId() {
        return feeProjectId;
    }

    public void setFeeProjectId(Long feeProjectId) {
        this.feeProjectId = feeProjectId;
    }

    public Long getSettleTypeId() {
        return settleTypeId;
    }

    public void setSettleTypeId(Long settleTypeId) {
        this.settleTypeId = settleTypeId;
    }

    public OpUserType getOpUserType() {
        return opUserType;
    }

    public void setOpUserType(OpUserType opUserType) {
        this.opUserType = opUserType;
    }

    public Long getOpUserName() {
        return opUserName;
    }

    public void setOpUserName(Long opUserName) {
        this.opUserName = opUserName;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public Date getExpectDate() {
        return expectDate;
    }

    public void setExpectDate(Date expectDate) {
        this.expectDate = expectDate;
    }

    public Date getCurrentPlanDate() {
        return currentPlanDate;
    }

    public void setCurrentPlanDate(Date currentPlanDate) {
        this.currentPlanDate = currentPlanDate;
    }

    public BigDecimal getExpectCashAmount() {
        return expectCashAmount;
    }

    public void setExpectCashAmount(BigDecimal expectCashAmount) {
        this.expectCashAmount = expectCashAmount;
    }

    public BigDecimal getCurrentPlanAmount() {
        return currentPlanAmount;
    }

    /**
     * No scale or sign check is made, so a negative or high-scale value is stored unchanged.
     */
    public void setCurrentPlanAmount(BigDecimal currentPlanAmount) {
        this.currentPlanAmount = currentPlanAmount;
    }

    public BigDecimal getCoreBillSumAmount() {
        return coreBillSumAmount;
    }

    public void setCoreBillSumAmount(BigDecimal coreBillSumAmount) {
        this.coreBillSumAmount = coreBillSumAmount;
    }

    public BigDecimal getCoreBillRemainCashAmt() {
        return coreBillRemainCashAmt;
    }

    public void setCoreBillRemainCashAmt(BigDecimal coreBillRemainCashAmt) {
        this.coreBillRemainCashAmt = coreBillRemainCashAmt;
    }

    public String getContractNo() {
        return contractNo;
    }

    public void setContractNo(String contractNo) {
        this.contractNo = contractNo;
    }

    public String getContractName() {
        return contractName;
    }

    public void setContractName(String contractName) {
        this.contractName = contractName;
    }

    public Long getProjectId() {
        return projectId;
    }

    public void setProjectId(Long projectId) {
        this.projectId = projectId;
    }

    public Long getCreateId() {
        return createId;
    }

    public void setCreateId(Long createId) {
        this.createId = createId;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    /**
     * Returns the live list, not a copy: adding or removing rows through it changes this bill
     * directly.
     */
    public List<InoutReportRelation> getInoutReportRelationList() {
        return inoutReportRelationList;
    }

    /**
     * Stores the caller's list itself, so later changes to that list show up in the bill; passing
     * null makes the getter return null.
     */
    public void setInoutReportRelationList(List<InoutReportRelation> inoutReportRelationList) {
        this.inoutReportRelationList = inoutReportRelationList;
    }
}

