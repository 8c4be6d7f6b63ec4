/*
 * The detail entry row of a report data row as the report entity stores it: the row id, the cell
 * value, the auxiliary values and the detail dimension values keyed by detail type number. Built
 * from a ReportData when a summary report's data is saved.
 */
package kd.tmc.fpm.business.domain.model.sumplan;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;

/**
 * 编制表明细分录：明细维度取值（按明细类型编码）及单元值
 */
public class DetailEntryReportData implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
    private Object value;
    private Map<String,Object> detailDimValMap = new LinkedHashMap<>(8);
    private Map<Long,Object> auxiliaryValMap;

    public DetailEntryReportData() {
    }

    public DetailEntryReportData(ReportData reportData) {
        this.id = reportData.getId();
        this.value = reportData.getValue();
        this.auxiliaryValMap = reportData.getAuxiliaryValMap();
        if (reportData.getDimList() == null || reportData.getDimValList() == null) {
            return;
        }
        for (int i = 0; i < reportData.getDimList().size() && i < reportData.getDimValList().size(); i++) {
            TemplateDim dim = reportData.getDimList().get(i);
            if (dim != null && dim.getDimType() == DimensionType.DETAILDIM && dim.getDetailDimType() != null) {
                detailDimValMap.put(dim.getDetailDimType().getNumber(), reportData.getDimValList().get(i));
            }
        }
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public Map<String,Object> getDetailDimValMap() {
        return detailDimValMap;
    }

    public void setDetailDimValMap(Map<String,Object> detailDimValMap) {
        this.detailDimValMap = detailDimValMap;
    }

    public Map<Long,Object> getAuxiliaryValMap() {
        return auxiliaryValMap;
    }

    public void setAuxiliaryValMap(Map<Long,Object> auxiliaryValMap) {
        this.auxiliaryValMap = auxiliaryValMap;
    }
}

