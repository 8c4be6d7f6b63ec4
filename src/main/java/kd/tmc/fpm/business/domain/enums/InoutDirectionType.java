/*
 * Fund direction of an in/out collection bill; the number is the stored inoutdirection.
 */
package kd.tmc.fpm.business.domain.enums;

public enum InoutDirectionType implements ITypeEnum {
    /** 流入 */
    IN("in"),
    /** 流出 */
    OUT("out");

    private final String number;

    InoutDirectionType(String number) {
        this.number = number;
    }

    @Override
    public String getNumber() {
        return number;
    }
}
