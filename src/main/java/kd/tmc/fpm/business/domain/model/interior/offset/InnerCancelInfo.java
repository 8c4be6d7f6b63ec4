/*
 * One internal offset amount of a report data row: the summary org member it is offset at, the
 * amount and its unit. A summary plan sets each row's offset amount to the sum of the amounts
 * offset at its own org, converted to the row's unit.
 */
package kd.tmc.fpm.business.domain.model.interior.offset;

import java.io.Serializable;
import java.math.BigDecimal;

import kd.tmc.fpm.business.domain.enums.AmountUnit;

/**
 * 内部抵消信息：某汇总主体上抵消的金额及其金额单位
 */
public class InnerCancelInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long sumOrgMemberId;
    private BigDecimal offsetAmt;
    private AmountUnit amountUnit;

    public Long getSumOrgMemberId() {
        return sumOrgMemberId;
    }

    public void setSumOrgMemberId(Long sumOrgMemberId) {
        this.sumOrgMemberId = sumOrgMemberId;
    }

    public BigDecimal getOffsetAmt() {
        return offsetAmt;
    }

    public void setOffsetAmt(BigDecimal offsetAmt) {
        this.offsetAmt = offsetAmt;
    }

    public AmountUnit getAmountUnit() {
        return amountUnit;
    }

    public void setAmountUnit(AmountUnit amountUnit) {
        this.amountUnit = amountUnit;
    }
}

