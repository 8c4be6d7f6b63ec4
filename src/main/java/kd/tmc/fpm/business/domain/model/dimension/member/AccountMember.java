/*
 * A member of the subjects (plan account) dimension: its flow, how its amount is entered (with
 * the formula for formula accounts), and for balance accounts the balance direction and the
 * associated account (the closing account an opening account carries over from).
 */
package kd.tmc.fpm.business.domain.model.dimension.member;

import kd.tmc.fpm.business.domain.enums.FlowType;
import kd.tmc.fpm.business.domain.enums.PeriodDirection;
import kd.tmc.fpm.business.domain.enums.ReportInputType;

public class AccountMember extends DimMember {

    private static final long serialVersionUID = 1L;

    private FlowType flowType;

    private ReportInputType inputType;

    /**
     * Formula over account ids, such as "[101]+[102]".
     */
    private String formula;

    private PeriodDirection periodDirection;

    private AccountMember associateAccount;

    public FlowType getFlowType() {
        return flowType;
    }

    public void setFlowType(FlowType flowType) {
        this.flowType = flowType;
    }

    public ReportInputType getInputType() {
        return inputType;
    }

    public void setInputType(ReportInputType inputType) {
        this.inputType = inputType;
    }

    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }

    public PeriodDirection getPeriodDirection() {
        return periodDirection;
    }

    public void setPeriodDirection(PeriodDirection periodDirection) {
        this.periodDirection = periodDirection;
    }

    public AccountMember getAssociateAccount() {
        return associateAccount;
    }

    public void setAssociateAccount(AccountMember associateAccount) {
        this.associateAccount = associateAccount;
    }
}
