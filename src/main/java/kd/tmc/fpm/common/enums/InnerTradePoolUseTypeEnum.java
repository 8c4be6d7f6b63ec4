/*
 * Why the inner trade pool is matched: to view it, to store the data of a submitted report, to
 * verify a report before audit, or to recompute after an adjustment. Each use decides whether a
 * counterparty that has not reported yields a one-sided record and whether records that are zero
 * on both sides are left out.
 */
package kd.tmc.fpm.common.enums;

public enum InnerTradePoolUseTypeEnum {

    /** 查看 */
    VIEW_DATA("view", true, false),
    /** 提交 */
    SUBMIT_DATA("submit", true, true),
    /** 审核校验 */
    VERIFY_DATA("verify", true, true),
    /** 调整 */
    ADJUST_DATA("adjust", false, true);

    private final String number;

    private final boolean verifyOtherSideOrgNotMatchData;

    private final boolean ignoreZeroDiffAmtMatchData;

    InnerTradePoolUseTypeEnum(String number, boolean verifyOtherSideOrgNotMatchData, boolean ignoreZeroDiffAmtMatchData) {
        this.number = number;
        this.verifyOtherSideOrgNotMatchData = verifyOtherSideOrgNotMatchData;
        this.ignoreZeroDiffAmtMatchData = ignoreZeroDiffAmtMatchData;
    }

    public String getNumber() {
        return number;
    }

    public boolean isSubmitData() {
        return this == SUBMIT_DATA;
    }

    /** Whether our rows without a counterparty row become one-sided records. */
    public boolean verifyOtherSideOrgNotMatchData() {
        return verifyOtherSideOrgNotMatchData;
    }

    /** Whether a record whose amounts are zero on both sides is left out. */
    public boolean ignoreZeroDiffAmtMatchData() {
        return ignoreZeroDiffAmtMatchData;
    }

    /** The constant with the given number, or null. */
    public static InnerTradePoolUseTypeEnum getByNumber(String number) {
        for (InnerTradePoolUseTypeEnum value : values()) {
            if (value.number.equals(number)) {
                return value;
            }
        }
        return null;
    }
}
