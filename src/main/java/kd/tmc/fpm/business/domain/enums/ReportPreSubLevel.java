/*
 * From which org level down subordinate orgs are prepared.
 */
package kd.tmc.fpm.business.domain.enums;

public enum ReportPreSubLevel implements ITypeEnum {
    /** 二级及以下 */
    TWO_AND_BELOW("two_and_below"),
    /** 三级及以下 */
    THREE_AND_BELOW("three_and_below"),
    /** 四级及以下 */
    FOUR_AND_BELOW("four_and_below"),
    /** 五级及以下 */
    FIVE_AND_BELOW("five_and_below"),
    /** 六级及以下 */
    SIX_AND_BELOW("six_and_below");

    private final String number;

    ReportPreSubLevel(String number) {
        this.number = number;
    }

    @Override
    public String getNumber() {
        return number;
    }
}
