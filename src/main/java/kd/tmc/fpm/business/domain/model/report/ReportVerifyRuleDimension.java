/*
 * One dimension parameter of a report check rule, stored in the rule as JSON: a dimension and the
 * member parameters chosen under it. Copying a fund plan system maps both to the copied ids.
 */
package kd.tmc.fpm.business.domain.model.report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 校验规则维度参数：维度及其下所选成员（以JSON存于校验规则）
 */
public class ReportVerifyRuleDimension implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long dimensionId;
    private List<ReportVerifyRuleDimensionMember> memberParams = new ArrayList<>(4);

    public Long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(Long dimensionId) {
        this.dimensionId = dimensionId;
    }

    public List<ReportVerifyRuleDimensionMember> getMemberParams() {
        return memberParams;
    }

    public void setMemberParams(List<ReportVerifyRuleDimensionMember> memberParams) {
        this.memberParams = memberParams;
    }
}

