/*
 * Outcome of collecting one source bill (row): the source bill, the target bill written, whether it succeeded and the message.
 */
package kd.tmc.fpm.business.service.ie.gather.model;

public class GatherRecord {

    private Long sourceBillId;

    /**
     * Written to the entry column e_sourcebillentryid of the log.
     */
    private Long sourceBillEntryId;

    private String sourceBillNo;

    /**
     * Set only after a successful save, from the first success primary key.
     */
    private Long targetBillId;

    /**
     * Three states: only TRUE counts as success, while null is counted as a failure and stored as
     * false.
     */
    private Boolean executeResult;

    /**
     * Stored as e_skip; FpmCollectTransfer always leaves it false.
     */
    private boolean skip;

    /**
     * Cut to 2000 chars when written to the log.
     */
    private String message;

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

    public String getSourceBillNo() {
        return sourceBillNo;
    }

    public void setSourceBillNo(String sourceBillNo) {
        this.sourceBillNo = sourceBillNo;
    }

    public Long getTargetBillId() {
        return targetBillId;
    }

    public void setTargetBillId(Long targetBillId) {
        this.targetBillId = targetBillId;
    }

    public Boolean getExecuteResult() {
        return executeResult;
    }

    public void setExecuteResult(Boolean executeResult) {
        this.executeResult = executeResult;
    }

    public boolean isSkip() {
        return skip;
    }

    public void setSkip(boolean skip) {
        this.skip = skip;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
