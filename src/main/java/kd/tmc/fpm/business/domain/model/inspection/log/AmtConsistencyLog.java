/*
 * A log of the amount consistency inspection: a BaseLog with its AmtExceptionInfo rows. Inspection
 * logs are read back in this form, and the inspection monitor task reports the pending rows of the
 * logs that found errors.
 */
package kd.tmc.fpm.business.domain.model.inspection.log;

import java.util.ArrayList;
import java.util.List;

/**
 * 金额一致性巡检日志及其异常明细
 */
public class AmtConsistencyLog extends BaseLog {
    private static final long serialVersionUID = 1L;

    private List<AmtExceptionInfo> amtExceptionInfoList = new ArrayList<>(8);

    public List<AmtExceptionInfo> getAmtExceptionInfoList() {
        return amtExceptionInfoList;
    }

    public void setAmtExceptionInfoList(List<AmtExceptionInfo> amtExceptionInfoList) {
        this.amtExceptionInfoList = amtExceptionInfoList;
    }
}

