/*
 * A report data row written back from spreadsheet cells, with whether it is new. The spreadsheet
 * receiver wraps each changed row once, and the auxiliary save gives new rows an id before saving.
 */
package kd.tmc.fpm.business.domain.model.report;

import java.io.Serializable;

/**
 * 由单元格回写出的报表数据及其是否新增
 */
public class ReportDataWrapper implements Serializable {
    private static final long serialVersionUID = 1L;

    private ReportData reportData;
    private boolean newData;

    public ReportDataWrapper() {
    }

    public ReportDataWrapper(ReportData reportData, boolean newData) {
        this.reportData = reportData;
        this.newData = newData;
    }

    public ReportData getReportData() {
        return reportData;
    }

    public void setReportData(ReportData reportData) {
        this.reportData = reportData;
    }

    public boolean isNewData() {
        return newData;
    }

    public void setNewData(boolean newData) {
        this.newData = newData;
    }
}

