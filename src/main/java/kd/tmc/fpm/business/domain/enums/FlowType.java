/*
 * Flow direction of an account. The number is the stored flow of an account member. Each flow also
 * has a fixed negative virtual member id, used as the member of the virtual flow dimension of
 * analysis reports (no stored member has a negative id).
 */
package kd.tmc.fpm.business.domain.enums;

public enum FlowType implements ITypeEnum {
    /** 流入 */
    IN("in", -1L),
    /** 流出 */
    OUT("out", -2L),
    /** 流动净额 */
    NETINFLOW("netinflow", -3L);

    private final String number;

    private final Long virtualId;

    FlowType(String number, Long virtualId) {
        this.number = number;
        this.virtualId = virtualId;
    }

    @Override
    public String getNumber() {
        return number;
    }

    public Long getVirtualId() {
        return virtualId;
    }

    public static FlowType getByNumber(String number) {
        return ITypeEnum.getByNumber(number, FlowType.class);
    }

    /**
     * True only when one flow is an inflow and the other an outflow; unknown or empty flows are
     * never opposite.
     */
    public static boolean isOppositeFlowType(String flow, String otherFlow) {
        FlowType one = getByNumber(flow);
        FlowType other = getByNumber(otherFlow);
        return (one == IN && other == OUT) || (one == OUT && other == IN);
    }
}
