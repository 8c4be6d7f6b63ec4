/*
 * One collect run of a scheme, written as a collect log: the scheme, counts, the orgs collected, the error that broke the run and the per-bill records.
 */
package kd.tmc.fpm.business.service.ie.gather.model;

import java.util.List;
import java.util.Set;

/**
 * Filled by GatherLoggerConvert.createGatherLogger and read by its convert; nothing here keeps the
 * counts in step with the records.
 */
public class GatherLogger {

    private Long schemeId;

    private String schemeName;

    private String sourceBill;

    /**
     * Given by the caller, not counted from records.
     */
    private int billCount;

    private int successCount;

    /**
     * Set by createGatherLogger as the number of records minus successCount.
     */
    private int failCount;

    /**
     * Written to the log as one comma-joined string; null stays null.
     */
    private Set<Long> orgIds;

    /**
     * Any non-null value makes the log status false; it is stored cut to 2000 chars.
     */
    private String breakError;

    /**
     * convert iterates it without a null check and writes one entry row per record.
     */
    private List<GatherRecord> records;

    public Long getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(Long schemeId) {
        this.schemeId = schemeId;
    }

    public String getSchemeName() {
        return schemeName;
    }

    public void setSchemeName(String schemeName) {
        this.schemeName = schemeName;
    }

    public String getSourceBill() {
        return sourceBill;
    }

    public void setSourceBill(String sourceBill) {
        this.sourceBill = sourceBill;
    }

    public int getBillCount() {
        return billCount;
    }

    public void setBillCount(int billCount) {
        this.billCount = billCount;
    }

    public int getSuccessCount() {
        return successCount;
    }

    public void setSuccessCount(int successCount) {
        this.successCount = successCount;
    }

    public int getFailCount() {
        return failCount;
    }

    public void setFailCount(int failCount) {
        this.failCount = failCount;
    }

    public Set<Long> getOrgIds() {
        return orgIds;
    }

    public void setOrgIds(Set<Long> orgIds) {
        this.orgIds = orgIds;
    }

    public String getBreakError() {
        return breakError;
    }

    public void setBreakError(String breakError) {
        this.breakError = breakError;
    }

    public List<GatherRecord> getRecords() {
        return records;
    }

    public void setRecords(List<GatherRecord> records) {
        this.records = records;
    }
}
