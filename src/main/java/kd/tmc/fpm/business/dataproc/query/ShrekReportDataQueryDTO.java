/*
 * Conditions of a report data query against the data cube of a fund plan system: the system,
 * report type, reporting org, reports, report periods, effect flags and amount units, plus whether the
 * search is needed at all (a condition processor may find nothing to search).
 */
package kd.tmc.fpm.business.dataproc.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;

/**
 * Every list field starts as an empty ArrayList, so a caller can add to it without a null check.
 * The system and the scalar ids start null.
 */
public class ShrekReportDataQueryDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private FundPlanSystem system;
    private Long reportTypeId;
    private Long orgId;
    private List<Long> reportIdList = new ArrayList<>(4);
    private List<Long> reportPeriodList = new ArrayList<>(4);
    /**
     * The single effect flag is held apart from the effectFlags list; neither setter changes the
     * other field.
     */
    private String effectFlag;
    private List<String> effectFlags = new ArrayList<>(2);
    private List<String> amountUnitList = new ArrayList<>(4);
    /**
     * True unless set otherwise, so a new object asks for a search; false marks conditions under
     * which nothing is to be looked up.
     */
    private boolean needSearch = true;

    public FundPlanSystem getSystem() {
        return system;
    }

    public void setSystem(FundPlanSystem system) {
        this.system = system;
    }

    public Long getReportTypeId() {
        return reportTypeId;
    }

    public void setReportTypeId(Long reportTypeId) {
        this.reportTypeId = reportTypeId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public List<Long> getReportIdList() {
        return reportIdList;
    }

    public void setReportIdList(List<Long> reportIdList) {
        this.reportIdList = reportIdList;
    }

    public List<Long> getReportPeriodList() {
        return reportPeriodList;
    }

    public void setReportPeriodList(List<Long> reportPeriodList) {
        this.reportPeriodList = reportPeriodList;
    }

    public String getEffectFlag() {
        return effectFlag;
    }

    public void setEffectFlag(String effectFlag) {
        this.effectFlag = effectFlag;
    }

    public List<String> getEffectFlags() {
        return effectFlags;
    }

    public void setEffectFlags(List<String> effectFlags) {
        this.effectFlags = effectFlags;
    }

    public List<String> getAmountUnitList() {
        return amountUnitList;
    }

    public void setAmountUnitList(List<String> amountUnitList) {
        this.amountUnitList = amountUnitList;
    }

    public boolean isNeedSearch() {
        return needSearch;
    }

    public void setNeedSearch(boolean needSearch) {
        this.needSearch = needSearch;
    }
}
