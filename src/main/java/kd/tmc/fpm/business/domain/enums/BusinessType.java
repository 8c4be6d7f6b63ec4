/*
 * Business kind of an in/out collection bill; the number is the stored businesstype.
 */
package kd.tmc.fpm.business.domain.enums;

public enum BusinessType implements ITypeEnum {
    /** 收款 */
    RECEIPT("receipt"),
    /** 付款 */
    PAYMENT("payment");

    private final String number;

    BusinessType(String number) {
        this.number = number;
    }

    @Override
    public String getNumber() {
        return number;
    }
}
