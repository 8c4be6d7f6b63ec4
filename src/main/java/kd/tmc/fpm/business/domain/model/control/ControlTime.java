/*
 * The control time setting (fpm_controltime) of a fund plan system: the report types whose plans
 * are controlled and occupied. Control execution checks strategies for every report type when the
 * list is empty, and for none when a system has no control time.
 */
package kd.tmc.fpm.business.domain.model.control;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 控制执行时机：体系下受控且预占的编报类型（为空时全部受控）
 */
public class ControlTime implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
    private Long systemId;
    private List<Long> controledReportTypeIds = new ArrayList<>(4);

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    public List<Long> getControledReportTypeIds() {
        return controledReportTypeIds;
    }

    public void setControledReportTypeIds(List<Long> controledReportTypeIds) {
        this.controledReportTypeIds = controledReportTypeIds;
    }
}

