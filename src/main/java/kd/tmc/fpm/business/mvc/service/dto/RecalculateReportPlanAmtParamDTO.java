/*
 * Reports whose plan amounts are recalculated and saved again, and their plan system.
 */
package kd.tmc.fpm.business.mvc.service.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class RecalculateReportPlanAmtParamDTO implements Serializable {
    private static final long serialVersionUID = 1L;

    /** 体系id */
    private Long systemId;
    /** 需要重算的报表id */
    private List<Long> reportIds = new ArrayList<>(0);

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    public List<Long> getReportIds() {
        return reportIds;
    }

    public void setReportIds(List<Long> reportIds) {
        this.reportIds = reportIds;
    }
}
