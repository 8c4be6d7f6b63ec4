/*
 * Counterparty kind of an in/out collection bill. The number is the stored opusertype, which is
 * also the basedata entity of the counterparty (as InoutOpUserTypeEnum codes are).
 */
package kd.tmc.fpm.business.domain.enums;

public enum OpUserType implements ITypeEnum {
    /** 客户 */
    BD_CUSTOMER("bd_customer"),
    /** 供应商 */
    BD_SUPPLIER("bd_supplier"),
    /** 职员 */
    BOS_USER("bos_user"),
    /** 公司 */
    BOS_ORG("bos_org");

    private final String number;

    OpUserType(String number) {
        this.number = number;
    }

    @Override
    public String getNumber() {
        return number;
    }
}
