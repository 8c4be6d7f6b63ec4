/*
 * One exception row of an amount consistency log: the plan report and report data it concerns, the
 * dimension combination as text, the error description and the repair result.
 */
package kd.tmc.fpm.business.domain.model.inspection.log;

import java.io.Serializable;

import kd.tmc.fpm.business.domain.enums.InspectionRepairResult;

/**
 * 金额异常明细：所在编制表、数据、维度组合、异常情况及修复结果
 */
public class AmtExceptionInfo implements Serializable {
    /**
     * A fixed serialVersionUID keeps serialized rows readable as long as the fields stay
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    private Long id;
    /**
     * reportId and reportDataId are set independently; nothing here checks that the data row
     * belongs to that report.
     */
    private Long reportId;
    private Long reportDataId;
    /**
     * The dimension combination is held as one text value only, with no member ids beside it, so
     * matching it to a ReportData row needs the report and data ids instead.
     */
    private String dimensionCombo;
    private String errorInfo;
    /**
     * Stays null until a result is set, because the default constructor assigns nothing.
     */
    private InspectionRepairResult repairResult;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getReportId() {
        return reportId;
    }

    public void setReportId(Long reportId) {
        this.reportId = reportId;
    }

    public Long getReportDataId() {
        return reportDataId;
    }

    public void setReportDataId(Long reportDataId) {
        this.reportDataId = reportDataId;
    }

    public String getDimensionCombo() {
        return dimensionCombo;
    }

    public void setDimensionCombo(String dimensionCombo) {
        this.dimensionCombo = dimensionCombo;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public void setErrorInfo(String errorInfo) {
        this.errorInfo = errorInfo;
    }

    public InspectionRepairResult getRepairResult() {
        return repairResult;
    }

    public void setRepairResult(InspectionRepairResult repairResult) {
        this.repairResult = repairResult;
    }
}

