/*
 * Answer of IReportBizSDKService.beforeLoadRollReportData: whether the report skips loading the
 * rolled-over data.
 */
package kd.sdk.tmc.fpm.param;

import java.io.Serializable;

public class BeforeLoadRollReportDataResult implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Primitive, so never null and false unless set.
     */
    private boolean skipLoadRollData;

    /**
     * Leaves skipLoadRollData false, the same answer the default extension gives, so the report
     * still loads its rolled-over data.
     */
    public BeforeLoadRollReportDataResult() {
    }

    public BeforeLoadRollReportDataResult(boolean skipLoadRollData) {
        this.skipLoadRollData = skipLoadRollData;
    }

    public boolean isSkipLoadRollData() {
        return skipLoadRollData;
    }

    public void setSkipLoadRollData(boolean skipLoadRollData) {
        this.skipLoadRollData = skipLoadRollData;
    }
}
