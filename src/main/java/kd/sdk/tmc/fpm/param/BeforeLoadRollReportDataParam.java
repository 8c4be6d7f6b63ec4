/*
 * Parameter of IReportBizSDKService.beforeLoadRollReportData: the report being loaded.
 */
package kd.sdk.tmc.fpm.param;

import java.io.Serializable;

/**
 * The default beforeLoadRollReportData reads none of these fields and answers not to skip, so they
 * matter only to an overriding plug-in.
 */
public class BeforeLoadRollReportDataParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long reportId;

    private Long systemId;

    /**
     * A boxed Boolean with three states: true, false, and null when never set; unboxing a null
     * here throws NullPointerException.
     */
    private Boolean initFlag;

    public Long getReportId() {
        return reportId;
    }

    public void setReportId(Long reportId) {
        this.reportId = reportId;
    }

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    public Boolean getInitFlag() {
        return initFlag;
    }

    public void setInitFlag(Boolean initFlag) {
        this.initFlag = initFlag;
    }
}
