/*
 * Which side of the internal offset an analysis shows: the data before the offset, after it, or
 * both.
 */
package kd.tmc.fpm.business.domain.enums;

public enum InternalOffsetStateType implements ITypeEnum {
    /** 抵消前 */
    BEFORE_OFFSET("before_offset"),
    /** 抵消后 */
    AFTER_OFFSET("after_offset"),
    /** 抵消前和抵消后 */
    BEFORE_AND_AFTER_OFFSET("before_and_after_offset");

    private final String number;

    InternalOffsetStateType(String number) {
        this.number = number;
    }

    @Override
    public String getNumber() {
        return number;
    }

    /**
     * True when the state asks for offset data, so the offset has to be computed.
     */
    public static boolean checkOffset(InternalOffsetStateType state) {
        return state == AFTER_OFFSET || state == BEFORE_AND_AFTER_OFFSET;
    }
}
