/*
 * The metric members chosen for showing a report. The report load without reference data takes one
 * as a parameter; it does not read it.
 */
package kd.tmc.fpm.business.domain.model.report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 度量表头：所选度量成员
 */
public class MetricHeader implements Serializable {
    private static final long serialVersionUID = 1L;

    private List<Long> metricIds = new ArrayList<>(4);

    public List<Long> getMetricIds() {
        return metricIds;
    }

    public void setMetricIds(List<Long> metricIds) {
        this.metricIds = metricIds;
    }
}

