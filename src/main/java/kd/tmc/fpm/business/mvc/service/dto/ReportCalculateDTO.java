/*
 * Input of a report calculation: the report, its plan system and, for a scoped calculation, the
 * report rows whose dependent amounts are recalculated.
 */
package kd.tmc.fpm.business.mvc.service.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;

public class ReportCalculateDTO implements Serializable {
    private static final long serialVersionUID = 1L;

    private Report report;
    private FundPlanSystem system;
    /** 计算范围数据 */
    private List<ReportData> scopeData = new ArrayList<>(0);

    public Report getReport() {
        return report;
    }

    public void setReport(Report report) {
        this.report = report;
    }

    public FundPlanSystem getSystem() {
        return system;
    }

    public void setSystem(FundPlanSystem system) {
        this.system = system;
    }

    public List<ReportData> getScopeData() {
        return scopeData;
    }

    public void setScopeData(List<ReportData> scopeData) {
        this.scopeData = scopeData;
    }
}
