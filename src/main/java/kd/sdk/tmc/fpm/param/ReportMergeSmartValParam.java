/*
 * One row fetched by smart collection, handed to IReportBizSDKService.reportMergeSmartVal: the
 * members of its dimensions, its counterparty, its amount and the bills it came from.
 */
package kd.sdk.tmc.fpm.param;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Set;

/**
 * The default merge copies only sourceDataId, amount and sourceBillIds into its result; the system
 * id, dimension members and counterparty are there for a plug-in that decides which rows belong
 * together.
 */
public class ReportMergeSmartValParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long systemId;

    /** Id of the report data row. */
    private Long sourceDataId;

    /**
     * The default merge passes this same Set reference to its result instead of a copy, so a
     * change to one shows in the other.
     */
    private Set<Long> sourceBillIds;

    /**
     * Each dimension member below is a BaseDataParam of id, number and name, and stays null until
     * its setter is called.
     */
    private BaseDataParam reportOrg;

    private BaseDataParam period;

    private BaseDataParam currency;

    private BaseDataParam subject;

    private BaseDataParam settleMethod;

    private BaseDataParam company;

    /**
     * custom1, custom2 and custom3 have the same shape as the named dimensions.
     */
    private BaseDataParam custom1;

    private BaseDataParam custom2;

    private BaseDataParam custom3;

    /** Counterparty type (entity number of the counterparty). */
    private String counterparty;

    /** Counterparty id. */
    private Long counterpartyName;

    /**
     * The default merge keeps this value unchanged; a plug-in folding rows of 100.00 and 50.5 into
     * one would return 100.00.add(50.5), that is 150.50.
     */
    private BigDecimal amount;

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    /**
     * This id is what the default merge puts in ReportMergeSmartValResult, tying each returned row
     * back to its fetched row.
     */
    public Long getSourceDataId() {
        return sourceDataId;
    }

    public void setSourceDataId(Long sourceDataId) {
        this.sourceDataId = sourceDataId;
    }

    public Set<Long> getSourceBillIds() {
        return sourceBillIds;
    }

    public void setSourceBillIds(Set<Long> sourceBillIds) {
        this.sourceBillIds = sourceBillIds;
    }

    public BaseDataParam getReportOrg() {
        return reportOrg;
    }

    public void setReportOrg(BaseDataParam reportOrg) {
        this.reportOrg = reportOrg;
    }

    public BaseDataParam getPeriod() {
        return period;
    }

    public void setPeriod(BaseDataParam period) {
        this.period = period;
    }

    public BaseDataParam getCurrency() {
        return currency;
    }

    public void setCurrency(BaseDataParam currency) {
        this.currency = currency;
    }

    public BaseDataParam getSubject() {
        return subject;
    }

    public void setSubject(BaseDataParam subject) {
        this.subject = subject;
    }

    public BaseDataParam getSettleMethod() {
        return settleMethod;
    }

    public void setSettleMethod(BaseDataParam settleMethod) {
        this.settleMethod = settleMethod;
    }

    public BaseDataParam getCompany() {
        return company;
    }

    public void setCompany(BaseDataParam company) {
        this.company = company;
    }

    public BaseDataParam getCustom1() {
        return custom1;
    }

    public void setCustom1(BaseDataParam custom1) {
        this.custom1 = custom1;
    }

    public BaseDataParam getCustom2() {
        return custom2;
    }

    public void setCustom2(BaseDataParam custom2) {
        this.custom2 = custom2;
    }

    public BaseDataParam getCustom3() {
        return custom3;
    }

    public void setCustom3(BaseDataParam custom3) {
        this.custom3 = custom3;
    }

    public String getCounterparty() {
        return counterparty;
    }

    public void setCounterparty(String counterparty) {
        this.counterparty = counterparty;
    }

    public Long getCounterpartyName() {
        return counterpartyName;
    }

    public void setCounterpartyName(Long counterpartyName) {
        this.counterpartyName = counterpartyName;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }
}
