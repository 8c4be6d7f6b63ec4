/*
 * Summary plan records whose reports are recalculated and summed again, and their plan system.
 */
package kd.tmc.fpm.business.mvc.service.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class RecalculateSumPlanAmtParamDTO implements Serializable {
    private static final long serialVersionUID = 1L;

    /** 体系id */
    private Long systemId;
    /** 需要重算的汇总记录id */
    private List<Long> sumPlanRecordIds = new ArrayList<>(0);

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    public List<Long> getSumPlanRecordIds() {
        return sumPlanRecordIds;
    }

    public void setSumPlanRecordIds(List<Long> sumPlanRecordIds) {
        this.sumPlanRecordIds = sumPlanRecordIds;
    }
}
