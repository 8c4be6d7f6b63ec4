/*
 * Parameter of IReportBizSDKService.afterReportGenerate: the ids of the generated reports.
 */
package kd.sdk.tmc.fpm.param;

import java.io.Serializable;
import java.util.List;

/**
 * The default afterReportGenerate ignores this parameter, so reportIds matters only to an
 * overriding plug-in.
 */
public class AfterReportGenerateParam implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Null until setReportIds is called; the list given is stored as is, not copied.
     */
    private List<Long> reportIds;

    public List<Long> getReportIds() {
        return reportIds;
    }

    public void setReportIds(List<Long> reportIds) {
        this.reportIds = reportIds;
    }
}
