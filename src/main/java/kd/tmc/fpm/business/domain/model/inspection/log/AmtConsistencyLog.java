package kd.tmc.fpm.business.domain.model.inspection.log;

import java.util.ArrayList;
import java.util.List;

/**
 * 金额一致性巡检日志及其异常明细
 */
public class AmtConsistencyLog extends BaseLog {
    private static final long serialVersionUID = 1L;

    private List<AmtExceptionInfo> amtExceptionInfoList = new ArrayList<>(8);

    public List<AmtExceptionInfo> getAmtExceptionInfoList() { return amtExceptionInfoList; }
    public void setAmtExceptionInfoList(List<AmtExceptionInfo> amtExceptionInfoList) { this.amtExceptionInfoList = amtExceptionInfoList; }
}

