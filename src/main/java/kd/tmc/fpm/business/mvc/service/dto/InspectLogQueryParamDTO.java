/*
 * Query of inspection logs: the plan system, the inspection scope number (InspectionScope) and the
 * execution time window, both ends inclusive.
 */
package kd.tmc.fpm.business.mvc.service.dto;

import java.io.Serializable;
import java.util.Date;

/**
 * The holder only carries the filters. Every field starts null, and nothing here validates the
 * fields or sets defaults for them.
 */
public class InspectLogQueryParamDTO implements Serializable {
    private static final long serialVersionUID = 1L;

    /** 体系id */
    private Long systemId;
    /** 巡检范围 */
    private String inspectLogScope;
    /**
     * Either end may be left null. Nothing here checks that executeTimeStart is not after
     * executeTimeEnd; the pair is passed on as given.
     */
    private Date executeTimeStart;
    private Date executeTimeEnd;

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    public String getInspectLogScope() {
        return inspectLogScope;
    }

    public void setInspectLogScope(String inspectLogScope) {
        // The scope is kept as a plain String, so no check against the known scope numbers happens
        // here.
        this.inspectLogScope = inspectLogScope;
    }

    public Date getExecuteTimeStart() {
        return executeTimeStart;
    }

    public void setExecuteTimeStart(Date executeTimeStart) {
        this.executeTimeStart = executeTimeStart;
    }

    public Date getExecuteTimeEnd() {
        return executeTimeEnd;
    }

    public void setExecuteTimeEnd(Date executeTimeEnd) {
        this.executeTimeEnd = executeTimeEnd;
    }
}
