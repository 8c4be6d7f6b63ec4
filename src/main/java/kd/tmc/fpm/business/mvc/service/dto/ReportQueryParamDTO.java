/*
 * How a report is loaded: its id, the plan system when the caller has it already, and whether roll
 * data and reference period data are added.
 */
package kd.tmc.fpm.business.mvc.service.dto;

import java.io.Serializable;

import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;

public class ReportQueryParamDTO implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long reportId;
    private FundPlanSystem system;
    /** 是否查询参照期间数据 */
    private Boolean queryRefData = Boolean.TRUE;
    /** 是否查询滚动编制数据 */
    private Boolean queryRollData = Boolean.TRUE;

    /**
     * The no-argument and one-argument constructors leave system null. All three constructors keep
     * both query flags at TRUE through the field initializers, so a caller has to switch a flag
     * off explicitly to skip reference-period or roll data.
     */
    public ReportQueryParamDTO() {
    }

    public ReportQueryParamDTO(Long reportId) {
        this.reportId = reportId;
    }

    /**
     * Use this constructor when the caller already holds the plan system.
     */
    public ReportQueryParamDTO(Long reportId, FundPlanSystem system) {
        this.reportId = reportId;
        this.system = system;
    }

    public Long getReportId() {
        return reportId;
    }

    public void setReportId(Long reportId) {
        this.reportId = reportId;
    }

    public FundPlanSystem getSystem() {
        return system;
    }

    public void setSystem(FundPlanSystem system) {
        this.system = system;
    }

    /**
     * The flag is boxed, so setQueryRefData also accepts null as a third state besides TRUE and
     * FALSE.
     */
    public Boolean getQueryRefData() {
        return queryRefData;
    }

    public void setQueryRefData(Boolean queryRefData) {
        this.queryRefData = queryRefData;
    }

    /**
     * Boxed like queryRefData; it defaults to TRUE unless it is set.
     */
    public Boolean getQueryRollData() {
        return queryRollData;
    }

    public void setQueryRollData(Boolean queryRollData) {
        this.queryRollData = queryRollData;
    }
}
