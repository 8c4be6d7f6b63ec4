/*
 * Which parts of a report a simple load fetches besides its head fields. Every flag is off by
 * default.
 */
package kd.tmc.fpm.business.mvc.repository.dto;

import java.io.Serializable;

/**
 * Read by ReportNewRepository.load, which uses a new instance with every flag off when it gets
 * null, and an instance with every flag on for full loads.
 */
public class ReportNeedPropDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Either this flag or needReportData makes the load attach the report's template backup, or
     * its template when no backup is found.
     */
    private boolean needTemplate;
    /**
     * Any one of needCompanyMember, needPeriodMember, needReportPeriodType or needReportData loads
     * the report's system. The org, the periods and the report period types are then all filled
     * together, so setting one of these flags brings the other two parts as well.
     */
    private boolean needCompanyMember;
    private boolean needPeriodMember;
    private boolean needReportPeriodType;
    private boolean needReportStatus;
    private boolean needSystemId;
    private boolean needInformantErId;
    private boolean needAuditErId;
    /**
     * Also loads the system and the template, and for a summary plan report its summary records.
     */
    private boolean needReportData;

    public boolean isNeedTemplate() {
        return needTemplate;
    }

    public void setNeedTemplate(boolean needTemplate) {
        this.needTemplate = needTemplate;
    }

    public boolean isNeedCompanyMember() {
        return needCompanyMember;
    }

    public void setNeedCompanyMember(boolean needCompanyMember) {
        this.needCompanyMember = needCompanyMember;
    }

    public boolean isNeedPeriodMember() {
        return needPeriodMember;
    }

    public void setNeedPeriodMember(boolean needPeriodMember) {
        this.needPeriodMember = needPeriodMember;
    }

    public boolean isNeedReportPeriodType() {
        return needReportPeriodType;
    }

    public void setNeedReportPeriodType(boolean needReportPeriodType) {
        this.needReportPeriodType = needReportPeriodType;
    }

    public boolean isNeedReportStatus() {
        return needReportStatus;
    }

    public void setNeedReportStatus(boolean needReportStatus) {
        this.needReportStatus = needReportStatus;
    }

    public boolean isNeedSystemId() {
        return needSystemId;
    }

    public void setNeedSystemId(boolean needSystemId) {
        this.needSystemId = needSystemId;
    }

    public boolean isNeedInformantErId() {
        return needInformantErId;
    }

    public void setNeedInformantErId(boolean needInformantErId) {
        this.needInformantErId = needInformantErId;
    }

    public boolean isNeedAuditErId() {
        return needAuditErId;
    }

    public void setNeedAuditErId(boolean needAuditErId) {
        this.needAuditErId = needAuditErId;
    }

    public boolean isNeedReportData() {
        return needReportData;
    }

    public void setNeedReportData(boolean needReportData) {
        this.needReportData = needReportData;
    }
}
