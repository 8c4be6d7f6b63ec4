/*
 * One member parameter of a report check rule dimension: the dimension id and the member id, both
 * mapped to the copied ids when a fund plan system is copied.
 */
package kd.tmc.fpm.business.domain.model.report;

import java.io.Serializable;

/**
 * 校验规则维度成员参数
 */
public class ReportVerifyRuleDimensionMember implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long dimensionId;
    private Long dimensionMemberId;

    public Long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(Long dimensionId) {
        this.dimensionId = dimensionId;
    }

    public Long getDimensionMemberId() {
        return dimensionMemberId;
    }

    public void setDimensionMemberId(Long dimensionMemberId) {
        this.dimensionMemberId = dimensionMemberId;
    }
}

