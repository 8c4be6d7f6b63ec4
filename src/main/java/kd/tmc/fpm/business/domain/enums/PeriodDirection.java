/*
 * Balance direction of an account: an opening-balance account takes the earliest child period, a
 * closing-balance account the latest. The number is the stored perioddirection of the account.
 */
package kd.tmc.fpm.business.domain.enums;

public enum PeriodDirection implements ITypeEnum {
    /** 期初 */
    BEGINNING("beginning"),
    /** 期末 */
    ENDING("ending");

    private final String number;

    PeriodDirection(String number) {
        this.number = number;
    }

    @Override
    public String getNumber() {
        return number;
    }

    public boolean isBeginning() {
        return this == BEGINNING;
    }

    public boolean isEnding() {
        return this == ENDING;
    }
}
