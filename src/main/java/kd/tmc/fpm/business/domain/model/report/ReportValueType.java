/*
 * The kind of a report cell (a ReportCellType) with an optional map of extra values for that kind,
 * such as the choices of a multi-select basedata cell.
 */
package kd.tmc.fpm.business.domain.model.report;

import java.io.Serializable;
import java.util.Map;

import kd.tmc.fpm.business.domain.enums.ReportCellType;

/**
 * 单元值类型：单元格类别及其附加取值（如多选基础资料的可选项）
 */
public class ReportValueType implements Serializable {
    private static final long serialVersionUID = 1L;

    private ReportCellType reportCellType;
    private Map<String,Object> value;

    public ReportValueType() {
    }

    public ReportValueType(ReportCellType reportCellType) {
        this.reportCellType = reportCellType;
    }

    public ReportCellType getReportCellType() {
        return reportCellType;
    }

    public void setReportCellType(ReportCellType reportCellType) {
        this.reportCellType = reportCellType;
    }

    public Map<String,Object> getValue() {
        return value;
    }

    public void setValue(Map<String,Object> value) {
        this.value = value;
    }
}

