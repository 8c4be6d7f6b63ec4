/*
 * A plan control strategy (fpm_controlstrategy) of a fund plan system: the report types and report
 * orgs it applies to, its period control type, warning setting and per-subject
 * ControlStrategyDetail rows. isApply matches a system, report type and org (an empty type or org
 * list matches all), and getDetailBySubjectId finds a subject's row.
 */
package kd.tmc.fpm.business.domain.model.control;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.tmc.fpm.business.domain.enums.PeriodControlStrategyType;

/**
 * 控制策略：适用的编报类型、编报主体，期间控制方式及各科目的控制明细
 */
public class ControlStrategy implements Serializable {
    /**
     * Holds one strategy's settings and answers two lookups over them. isApply checks system, then
     * report type, then org, and returns false at the first mismatch. getDetailBySubjectId scans
     * the detail rows in list order. Neither lookup changes any field, so results depend only on
     * what the setters last stored.
     */
    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private String name;
    private Long systemId;
    /**
     * Boxed, so it may be null; isApply never reads it, so a disabled strategy still passes
     * isApply.
     */
    private Boolean enable;
    private int unAvailableWarn;
    private PeriodControlStrategyType periodControlStrategyType;
    /**
     * These lists start empty, but the setters accept null, which is why isApply and
     * getDetailBySubjectId test for null before using them.
     */
    private List<ReportType> reportType = new ArrayList<>(4);
    private List<Long> applyReportOrgs = new ArrayList<>(4);
    private List<ControlStrategyDetail> controlStrategyDetails = new ArrayList<>(8);

    /**
     * 是否适用于该体系、编报类型及编报主体；未指定编报主体时适用于全部主体
     */
    public boolean isApply(Long systemId, Long reportTypeId, Long reportOrgId) {
        // Objects.equals lets a null stored system match only a null argument, and never throws.
        if (!Objects.equals(this.systemId, systemId)) {
            return false;
        }
        // A null or empty type list accepts any id, even a null reportTypeId. Example: types with
        // ids 5 and 7 give true here for 7L and false for 6L.
        boolean typeMatch = reportType == null || reportType.isEmpty() || reportType.stream().anyMatch(rt -> Objects.equals(rt.getId(), reportTypeId));
        if (!typeMatch) {
            return false;
        }
        // Long.equals decides membership, so orgs [100] with reportOrgId 100L matches, while a
        // null reportOrgId matches only an empty, null or null-holding list.
        return applyReportOrgs == null || applyReportOrgs.isEmpty() || applyReportOrgs.contains(reportOrgId);
    }

    /**
     * 科目对应的控制明细，无则为null
     */
    public ControlStrategyDetail getDetailBySubjectId(Object subjectId) {
        if (controlStrategyDetails == null) {
            return null;
        }
        // Objects.equals also compares boxed types, so an Integer 10 argument misses a Long 10
        // subject id; if two rows share a subject, the first in list order is returned.
        return controlStrategyDetails.stream().filter(d -> Objects.equals(d.getSubjectId(), subjectId)).findFirst().orElse(null);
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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    public Boolean getEnable() {
        return enable;
    }

    public void setEnable(Boolean enable) {
        this.enable = enable;
    }

    public int getUnAvailableWarn() {
        return unAvailableWarn;
    }

    public void setUnAvailableWarn(int unAvailableWarn) {
        this.unAvailableWarn = unAvailableWarn;
    }

    public PeriodControlStrategyType getPeriodControlStrategyType() {
        return periodControlStrategyType;
    }

    public void setPeriodControlStrategyType(PeriodControlStrategyType periodControlStrategyType) {
        this.periodControlStrategyType = periodControlStrategyType;
    }

    public List<ReportType> getReportType() {
        return reportType;
    }

    public void setReportType(List<ReportType> reportType) {
        this.reportType = reportType;
    }

    public List<Long> getApplyReportOrgs() {
        return applyReportOrgs;
    }

    public void setApplyReportOrgs(List<Long> applyReportOrgs) {
        this.applyReportOrgs = applyReportOrgs;
    }

    public List<ControlStrategyDetail> getControlStrategyDetails() {
        return controlStrategyDetails;
    }

    public void setControlStrategyDetails(List<ControlStrategyDetail> controlStrategyDetails) {
        this.controlStrategyDetails = controlStrategyDetails;
    }
}

