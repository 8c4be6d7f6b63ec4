/*
 * One inspection log (fpm_inspection_log): the inspection config it ran for, its system and scope,
 * the execution time and whether it found an exception. Logs are saved in this form and read back
 * as AmtConsistencyLog.
 */
package kd.tmc.fpm.business.domain.model.inspection.log;

import java.io.Serializable;
import java.util.Date;

import kd.tmc.fpm.business.domain.enums.InspectionScope;

/**
 * 巡检日志（fpm_inspection_log）：所依据的配置、体系、巡检范围、执行时间及是否发现异常
 */
public class BaseLog implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
    private Long inspectionConfigId;
    private Long systemId;
    private InspectionScope inspectionScope;
    private Date execDate;
    private boolean error;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getInspectionConfigId() {
        return inspectionConfigId;
    }

    public void setInspectionConfigId(Long inspectionConfigId) {
        this.inspectionConfigId = inspectionConfigId;
    }

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    public InspectionScope getInspectionScope() {
        return inspectionScope;
    }

    public void setInspectionScope(InspectionScope inspectionScope) {
        this.inspectionScope = inspectionScope;
    }

    public Date getExecDate() {
        return execDate;
    }

    public void setExecDate(Date execDate) {
        this.execDate = execDate;
    }

    public boolean isError() {
        return error;
    }

    public void setError(boolean error) {
        this.error = error;
    }
}

