/*
 * A mutable, serializable holder of optional report query criteria, passed to IReportRepository
 * query methods or filled by a Consumer<ReportQDTO>. Every field is an object or list with no
 * initializer, so each starts null until a setter is called. Period, org and process status each
 * have both a single-value and a list form side by side. How set criteria combine is decided by
 * the repository implementation that reads them, not by this class.
 */
package kd.tmc.fpm.business.mvc.repository.dto;

import java.io.Serializable;
import java.util.List;

import kd.tmc.fpm.business.domain.enums.ReportPlanType;
import kd.tmc.fpm.business.domain.enums.ReportProcessStatus;
import kd.tmc.fpm.business.domain.enums.ReportStatus;
import kd.tmc.fpm.business.domain.enums.TemplateType;

public class ReportQDTO implements Serializable {

    private Long bodySysId;

    private Long reportPeriodId;

    /**
     * List form of reportPeriodId, for matching several periods in one query.
     */
    private List<Long> reportPeriodIdList;

    private Long reportOrgId;

    private ReportPlanType reportPlanType;

    private ReportProcessStatus processStatus;
    /**
     * List form of processStatus; both can be set at once, since neither setter clears the other.
     */
    private List<ReportProcessStatus> processStatusList;

    private ReportStatus reportStatus;

    /**
     * Boolean wrapper, so null, true and false are three distinct states; unboxing an unset value
     * throws NullPointerException.
     */
    private Boolean split;

    private Boolean mainTable;

    private TemplateType templateType;

    /**
     * List form of reportOrgId; setters store the caller's list reference as given.
     */
    private List<Long> reportOrgIdList;

    public ReportStatus getReportStatus() {
        return reportStatus;
    }

    public void setReportStatus(ReportStatus reportStatus) {
        this.reportStatus = reportStatus;
    }

    public Long getReportPeriodId() {
        return reportPeriodId;
    }

    public void setReportPeriodId(Long reportPeriodId) {
        this.reportPeriodId = reportPeriodId;
    }

    public Long getReportOrgId() {
        return reportOrgId;
    }

    public void setReportOrgId(Long reportOrgId) {
        this.reportOrgId = reportOrgId;
    }

    public ReportPlanType getReportPlanType() {
        return reportPlanType;
    }

    public void setReportPlanType(ReportPlanType reportPlanType) {
        this.reportPlanType = reportPlanType;
    }

    public ReportProcessStatus getProcessStatus() {
        return processStatus;
    }

    public void setProcessStatus(ReportProcessStatus processStatus) {
        this.processStatus = processStatus;
    }

    public List<Long> getReportPeriodIdList() {
        return reportPeriodIdList;
    }

    public void setReportPeriodIdList(List<Long> reportPeriodIdList) {
        this.reportPeriodIdList = reportPeriodIdList;
    }

    public Long getBodySysId() {
        return bodySysId;
    }

    public void setBodySysId(Long bodySysId) {
        this.bodySysId = bodySysId;
    }

    public Boolean getSplit() {
        return split;
    }

    public void setSplit(Boolean split) {
        this.split = split;
    }

    public List<Long> getReportOrgIdList() {
        return reportOrgIdList;
    }

    public void setReportOrgIdList(List<Long> reportOrgIdList) {
        this.reportOrgIdList = reportOrgIdList;
    }

    /**
     * Returns the Boolean wrapper, not a primitive, so a caller testing it directly in a condition
     * gets a NullPointerException when mainTable was never set.
     */
    public Boolean isMainTable() {
        return mainTable;
    }

    public void setMainTable(Boolean mainTable) {
        this.mainTable = mainTable;
    }

    public TemplateType getTemplateType() {
        return templateType;
    }

    public void setTemplateType(TemplateType templateType) {
        this.templateType = templateType;
    }

    public List<ReportProcessStatus> getProcessStatusList() {
        return processStatusList;
    }

    public void setProcessStatusList(List<ReportProcessStatus> processStatusList) {
        this.processStatusList = processStatusList;
    }
}
