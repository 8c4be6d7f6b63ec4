/*
 * Flow side of the subjects matched in an inner trade. The numbers are the account flows of
 * FlowType, so they compare with the stored flow of a subject.
 */
package kd.tmc.fpm.business.domain.enums;

public enum SubjectFlowType implements ITypeEnum {
    /** 流入 */
    INFLOW(FlowType.IN),
    /** 流出 */
    OUTFLOW(FlowType.OUT);

    private final String number;

    SubjectFlowType(FlowType flowType) {
        this.number = flowType.getNumber();
    }

    @Override
    public String getNumber() {
        return number;
    }
}
